/*
 * Robolectric tests of the image screen's preview and of ImageTextRenderer reuse. The first test
 * checks the size label, zoom steps, full screen and Back, and shows that the info sheet returns
 * on each visit until "don't show" is ticked. The second test renders with one renderer twice to
 * check that the second image's width comes only from its own lines. Native graphics mode gives
 * the bitmaps real sizes.
 */
package com.dalverex.nebesht;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.imagetext.ImageTextRenderer;
import com.dalverex.nebesht.ui.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewJobsTest {

	@Test
	public void thePreviewZoomsGoesFullScreenAndShowsTheInfoSheetUntilTicked() throws Exception {
		MainActivity main = ImageScreen.poem();
		ImageActivity image = ImageScreen.image(main);

		Bitmap shown = ImageScreen.shown(image);
		String size = ((TextView) image.findViewById(R.id.tv_ia_BitmapSize)).getText().toString();
		// The size label starts with the shown bitmap's width and height in the form "(WxH ~ ".
		assertTrue(size, size.startsWith("(" + shown.getWidth() + "x" + shown.getHeight() + " ~ "));

		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());

		TextView zoom = image.findViewById(R.id.tv_ia_Zoom);
		// The zoom label uses Persian digits. Each zoom-in adds 10 and each zoom-out takes 10
		// away: 100, 110, 120, then back to 110.
		assertEquals(AppUtils.toPersianDigits("100%"), zoom.getText().toString());
		image.findViewById(R.id.ib_ia_ZoomIn).performClick();
		image.findViewById(R.id.ib_ia_ZoomIn).performClick();
		StartApp.settle();
		assertEquals(AppUtils.toPersianDigits("120%"), zoom.getText().toString());
		image.findViewById(R.id.ib_ia_ZoomOut).performClick();
		StartApp.settle();
		assertEquals(AppUtils.toPersianDigits("110%"), zoom.getText().toString());

		image.findViewById(R.id.ib_ia_FullScreen).performClick();
		StartApp.settle();
		assertEquals(View.GONE, image.findViewById(R.id.ll_ia_SettingsAll).getVisibility());
		assertEquals(View.VISIBLE, image.findViewById(R.id.ib_ia_FullScreenBack).getVisibility());
		// In full screen, Back restores the settings panel instead of closing the screen.
		image.onBackPressed();
		StartApp.settle();
		assertEquals(View.VISIBLE, image.findViewById(R.id.ll_ia_SettingsAll).getVisibility());
		assertFalse(image.isFinishing());

		// a second visit shows the sheet again until "don't show" is ticked
		ImageScreen.image(main);
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(sheet, again);
		((CheckBox) again.findViewById(R.id.cb_sif_DontShow)).setChecked(true);
		assertFalse(again.isShowing());
		ImageScreen.image(main);
		assertTrue(ShadowDialog.getLatestDialog() == again);
	}

	/** Configures the renderer as the image screen does on each render, then draws the line. */
	private static Bitmap render(ImageTextRenderer renderer, String line) {
		// configure returns "SET_PROP_OK" on success, and it is called with the same values before
		// every render.
		assertEquals("SET_PROP_OK", renderer.configure("DEFAULT", 40f, false, Color.BLACK, Color.WHITE,
				66, 66, 66, 66, 1, 1, 1, 1.25f, 20f,
				false, Color.WHITE, 1f, false, Color.LTGRAY, 5f, 1f, 1f,
				false, Color.BLACK, 30f, false, Color.GRAY, 4f, 35f, 18f, false, Color.GRAY, 0f));
		ArrayList<ImageTextRenderer.TextLine> lines = new ArrayList<>();
		// One line with zeros for both numeric fields.
		lines.add(new ImageTextRenderer.TextLine(line, 0, 0));
		return renderer.render(lines, "", false);
	}

	@Test
	public void aSecondRenderIsAsWideAsItsOwnLines() {
		// The first render measures a long line. A second render of "short" with the same renderer
		// must be exactly as wide as one from a fresh renderer, so no width carries over from the
		// earlier render.
		ImageTextRenderer renderer = new ImageTextRenderer(RuntimeEnvironment.getApplication());
		render(renderer, "a much longer line than the next one");
		int fresh = render(new ImageTextRenderer(RuntimeEnvironment.getApplication()), "short").getWidth();
		assertEquals(fresh, render(renderer, "short").getWidth());
	}
}

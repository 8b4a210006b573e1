/*
 * Robolectric tests of the image screen's settings, using the ImageScreen helpers to open the
 * sample poem and reach the image creator with native graphics so rendered bitmaps can be
 * compared. The first test walks a table of setting dialogs: for each row it opens the dialog from
 * its label, changes one control, presses Select, waits for the render and checks that the stored
 * value and the preview both changed. It then reopens the dialog and presses Default and Select.
 * The second test turns each group switch off and checks that the stored state survives reopening
 * the screen.
 */
package com.dalverex.nebesht;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes the preview a real drawn bitmap, so Bitmap.sameAs comparisons tell
 * renders apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSettingsJobsTest {

	/** Setting label, stored value, the control changed (seek bar or radio group) and to what, then Select and Default. */
	private static final Object[][] DIALOGS = {
			{R.id.tv_ia_Font, "imageTextFont", R.id.rg_dtf_Style, R.id.rb_dtf_Vazir, R.id.btn_dtf_Select, R.id.btn_dtf_Default},
			{R.id.tv_ia_TextSize, "imageTextSize", R.id.sb_dts_Size, 30, R.id.btn_dts_Select, R.id.btn_dts_Default},
			{R.id.tv_ia_TextColor, "imageTextColor", R.id.sb_dcp_Red, 250, R.id.btn_dcp_Select, R.id.btn_dcp_Default},
			{R.id.tv_ia_BgColor, "imageBgColor", R.id.sb_dcp_Blue, 100, R.id.btn_dcp_Select, R.id.btn_dcp_Default},
			{R.id.tv_ia_ImageMargin, "imageMarginTop", R.id.sb_dim_Top, 120, R.id.btn_dim_Select, R.id.btn_dim_Default},
			{R.id.tv_ia_ColType, "imageColType", R.id.rg_dct_ColType, R.id.rb_dct_ColType3, R.id.btn_dct_Select, R.id.btn_dct_Default},
			{R.id.tv_ia_Style, "imageTextStyle", R.id.rg_dts_Style, R.id.rb_dts_Stroke, R.id.btn_dts_Select, R.id.btn_dts_Default},
			{R.id.tv_ia_NumSpace, "imageNumSpace", R.id.sb_dns_NumSpace, 3, R.id.btn_dns_Select, R.id.btn_dns_Default},
			{R.id.tv_ia_LineSpacing, "imageLineSpace", R.id.sb_dls_Space, 6, R.id.btn_dls_Select, R.id.btn_dls_Default},
			{R.id.tv_ia_VerseSpacing, "imageVerseSpace", R.id.sb_dls_Space, 50, R.id.btn_dls_Select, R.id.btn_dls_Default},
			{R.id.tv_ia_StrokeColor, "imageStrokeColor", R.id.sb_dcp_Red, 10, R.id.btn_dcp_Select, R.id.btn_dcp_Default},
			{R.id.tv_ia_StrokeWidth, "imageStrokeWidth", R.id.sb_dsw_Width, 8, R.id.btn_dsw_Select, R.id.btn_dsw_Default},
			{R.id.tv_ia_ShadowColor, "imageShadowColor", R.id.sb_dcp_Red, 10, R.id.btn_dcp_Select, R.id.btn_dcp_Default},
			{R.id.tv_ia_ShadowRadius, "imageShadowRadius", R.id.sb_dsr_Radius, 20, R.id.btn_dsr_Select, R.id.btn_dsr_Default},
			{R.id.tv_ia_ShadowYOffset, "imageShadowOffsetX", R.id.sb_dso_OffsetX, 28, R.id.btn_dso_Select, R.id.btn_dso_Default},
			{R.id.tv_ia_TitleColor, "imageTitleColor", R.id.sb_dcp_Red, 200, R.id.btn_dcp_Select, R.id.btn_dcp_Default},
			{R.id.tv_ia_TitleSize, "imageTitleSize", R.id.sb_dts_Size, 40, R.id.btn_dts_Select, R.id.btn_dts_Default},
			{R.id.tv_ia_BorderColor, "imageBorderColor", R.id.sb_dcp_Red, 200, R.id.btn_dcp_Select, R.id.btn_dcp_Default},
			{R.id.tv_ia_BorderOptions, "imageBorderWidth", R.id.sb_dib_Width, 15, R.id.btn_dib_Select, R.id.btn_dib_Default},
			{R.id.tv_ia_VerseLineColor, "imageVereLineColor", R.id.sb_dcp_Red, 200, R.id.btn_dcp_Select, R.id.btn_dcp_Default},
			{R.id.tv_ia_VerseLineWidth, "imageVereLineWidth", R.id.sb_dsw_Width, 12, R.id.btn_dsw_Select, R.id.btn_dsw_Default},
	};

	@Test
	public void eachDialogStoresItsValueAndRedrawsAndItsDefaultRestoresTheFirstLook() throws Exception {
		// One image screen serves every row, so each row starts from the state the previous rows
		// left.
		ImageActivity image = ImageScreen.image(ImageScreen.poem());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(image);
		// first is kept for the closing comparison; last always holds the preview from the most
		// recent change, so each row must differ from what the row before it produced.
		Bitmap first = ImageScreen.shown(image), last = first;
		for (Object[] row : DIALOGS) {
			String pref = (String) row[1];
			Dialog dialog = ImageScreen.tap(image, (int) row[0]);
			// row[3] is a radio button id when row[2] is a radio group, and otherwise a seek bar
			// progress value; set chooses by the view's type.
			ImageScreen.set(dialog, (int) row[2], (int) row[3]);
			dialog.findViewById((int) row[4]).performClick();
			ImageScreen.awaitRender(image);
			Object changed = prefs.getAll().get(pref);
			Bitmap now = ImageScreen.shown(image);
			// The key must now exist in the shared preferences and the redraw must differ from the
			// previous bitmap, or the row's key is reported as the failure message.
			assertTrue(pref, changed != null && !now.sameAs(last));
			last = now;

			// A fresh tap opens a new dialog, so the reference from the change step is replaced
			// before pressing Default.
			dialog = ImageScreen.tap(image, (int) row[0]);
			dialog.findViewById((int) row[5]).performClick();
			dialog.findViewById((int) row[4]).performClick();
			// Default followed by Select must store something other than the changed value, so
			// Default must reset the control and not leave it as it was.
			assertNotEquals(pref, changed, prefs.getAll().get(pref));
		}
		// Only the last Default has no wait of its own, so the final render is awaited here before
		// comparing.
		ImageScreen.awaitRender(image);
		// After every row is back at its default, the preview must match the very first render
		// pixel for pixel, so each default must reproduce the untouched settings.
		assertTrue(ImageScreen.shown(image).sameAs(first));
	}

	@Test
	public void eachGroupSwitchesOffStoredAndTheScreenReopensSo() throws Exception {
		MainActivity main = ImageScreen.poem();
		// main is kept because the image screen is later reopened from the same poem screen.
		ImageActivity image = ImageScreen.image(main);
		Bitmap last = ImageScreen.shown(image);
		int[] drawn = {R.id.sw_ia_SettingsStroke, R.id.sw_ia_SettingsShadow, R.id.sw_ia_SettingsTitle,
				R.id.sw_ia_SettingsBorder, R.id.sw_ia_SettingsVerseLine};
		// Each switch is clicked once; the preview must change each time, with the switch's
		// resource name as the failure message.
		for (int id : drawn) {
			image.findViewById(id).performClick();
			ImageScreen.awaitRender(image);
			Bitmap now = ImageScreen.shown(image);
			assertFalse(image.getResources().getResourceEntryName(id), now.sameAs(last));
			last = now;
		}
		// the general switch only opens and closes its panel; the renderer does not read it
		image.findViewById(R.id.sw_ia_SettingsGeneral).performClick();
		// The stored flag reads false with true as the fallback, so the click must have written
		// false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(image).getBoolean("imageSettingGeneral", true));

		// A second image screen started from the same poem must show the last render exactly, so
		// the switch states come back from storage.
		ImageActivity reopened = ImageScreen.image(main);
		assertTrue(ImageScreen.shown(reopened).sameAs(last));
		int off = ContextCompat.getColor(image, R.color.textSecondary);
		for (String group : new String[]{"General", "Stroke", "Shadow", "Title", "Border", "VerseLine"}) {
			// Switch and caption ids are looked up by name, so these lookups depend on the layout
			// keeping the sw_ia_Settings… and tv_ia_Settings…Cap naming.
			int id = image.getResources().getIdentifier("sw_ia_Settings" + group, "id", image.getPackageName());
			int label = image.getResources().getIdentifier("tv_ia_Settings" + group + "Cap", "id", image.getPackageName());
			assertFalse(group, ((CompoundButton) reopened.findViewById(id)).isChecked());
			// Each caption of a switched-off group must use the textSecondary color, including
			// General's.
			assertEquals(group, off, ((TextView) reopened.findViewById(label)).getCurrentTextColor());
		}
	}
}

/*
 * Robolectric tests of the image-making rules: which font names configure accepts, how
 * ImageTextRenderer.render sizes its bitmap, and which lines PoemDatabaseHelper.getLinesText keeps
 * for a selection. The size test measures the verses with a Paint set up on its own. It predicts
 * width and height for each of the four column modes from the widest verse, the margins, the line
 * spacing and the extra gap, and compares them with the rendered bitmap.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.imagetext.ImageTextRenderer;
import com.dalverex.nebesht.imagetext.ImageTextRenderer.TextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {
	/**
	 * Four short verses of space-separated words, so each one's width can be measured word by
	 * word.
	 */
	private static final String[] VERSES = {"aa bbb", "cccc dd ee", "f gg", "hhh ii"};

	/**
	 * Fixes size 20, black on white and line spacing 1.5. It varies the font, the top, side and
	 * bottom margins, the column mode and the extra gap; the fourth margin is always twice the
	 * side margin.
	 */
	private static String configure(ImageTextRenderer renderer, String font, int top, int side, int bottom, int mode, float extra) {
		return renderer.configure(font, 20f, false, 0xFF000000, 0xFFFFFFFF, top, side, bottom, 2 * side,
				mode, 1, 1, 1.5f, extra, false, 0, 0, false, 0, 0, 0, 0,
				false, 0, 0, false, 0, 0, 0, 0, false, 0, 0);
	}

	private static ArrayList<TextLine> lines() {
		ArrayList<TextLine> lines = new ArrayList<>();
		// The third field alternates 0, 1, 0, 1, so the verses form two pairs.
		for (int i = 0; i < VERSES.length; i++) lines.add(new TextLine(VERSES[i], 0, i % 2));
		return lines;
	}

	@Test
	public void configureAcceptsTheReservedAndAssetFontNamesAndReportsAFailure() {
		ImageTextRenderer renderer = new ImageTextRenderer(RuntimeEnvironment.getApplication());
		// Reserved names and file names are all accepted, even a font file that does not exist.
		// Only a null name is reported as a failure.
		for (String font : new String[]{"vazir", "DEFAULT", "google.ttf", "no-such-font.ttf"})
			assertEquals(font, "SET_PROP_OK", configure(renderer, font, 0, 0, 0, 1, 0));
		assertNotEquals("SET_PROP_OK", configure(renderer, null, 0, 0, 0, 1, 0));
	}

	@Test
	public void renderSizesTheImageFromTheWidestLineTheMarginsAndTheColumnType() {
		Context context = RuntimeEnvironment.getApplication();
		// The test expects the renderer to measure with these same Paint settings.
		Paint paint = new Paint();
		paint.setLinearText(true);
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(20f);
		float widest = 0;
		for (String verse : VERSES) {
			float width = 0;
			// Each word is measured with its trailing space, and a verse's width is the sum.
			for (String word : verse.split(" ")) width += paint.measureText(word + " ");
			widest = Math.max(widest, width);
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float lineHeight = metrics.bottom - metrics.top + metrics.leading;

		// Width multipliers for modes 1 to 4 in turn.
		List<Double> factors = Arrays.asList(1.1, 1.6, 2.2, 2.2);
		for (int mode = 1; mode <= 4; mode++) {
			ImageTextRenderer renderer = new ImageTextRenderer(context);
			configure(renderer, "DEFAULT", 30, 10, 50, mode, 8f);
			Bitmap bitmap = renderer.render(lines(), "", false);
			// With side margin 10, the side margins add 10 + 20 = 30 beyond ceil(factor × widest).
			int width = (int) Math.ceil(factors.get(mode - 1) * widest) + 10 + 20;
			// Mode 4 puts each pair on one row, so four verses take two rows.
			int rows = mode == 4 ? VERSES.length / 2 : VERSES.length;
			// Height = top 30 + ceil(rows × lineHeight × 1.5) + 2 pairs × 8 extra (16) + bottom
			// 50. The bitmap adds width/10 + 20 more below that.
			int text = (int) (30 + (int) Math.ceil(rows * lineHeight * 1.5f) + VERSES.length / 2f * 8f) + 50;
			assertEquals("width, mode " + mode, width, bitmap.getWidth());
			assertEquals("height, mode " + mode, text + (int) (width / 10f + 20), bitmap.getHeight());
		}
		// An empty line list renders no bitmap at all.
		assertNull(new ImageTextRenderer(context).render(new ArrayList<>(), "", false));
	}

	@Test
	public void getLinesTextKeepsTheLinesASelectionTouches() throws Exception {
		StartApp.launch();
		StartApp.settle();
		PoemDatabaseHelper db = new PoemDatabaseHelper(RuntimeEnvironment.getApplication());
		// An empty selection returns every line of the poem.
		ArrayList<TextLine> all = db.getLinesText(ImageScreen.POEM, "", null);
		String second = all.get(1).getText(), third = all.get(2).getText();

		List<TextLine> part = db.getLinesText(ImageScreen.POEM, second.substring(4) + "\n" + third.substring(0, 3), null);
		assertEquals(2, part.size());
		assertEquals(second, part.get(0).getText());
		assertEquals(third, part.get(1).getText());
		// inside one line; digits, brackets and spaces do not count
		part = db.getLinesText(ImageScreen.POEM, "(12) " + third.substring(2, 9), null);
		assertEquals(1, part.size());
		assertEquals(third, part.get(0).getText());

		StringBuilder whole = new StringBuilder();
		for (TextLine line : all) whole.append(line.getText()).append('\n');
		// Selecting the whole text keeps every line, and text that is not in the poem throws.
		assertEquals(all.size(), db.getLinesText(ImageScreen.POEM, whole.toString(), null).size());
		assertThrows(RuntimeException.class, () -> db.getLinesText(ImageScreen.POEM, "not in the poem", null));
		db.close();
	}
}

/*
 * Robolectric tests of how ImageActivity is opened: from a poem's image button, from the
 * what's-new and intro dialogs, and with a bad poem id. ImageScreen opens the poem and the image
 * screen. Each test reads the extras on the intent the app builds: ARG_NAME_ID for the poem, and
 * ARG_TEXT for a selected passage or the "imageCreatorSeen" marker. Native graphics mode lets the
 * rendered bitmaps have real sizes.
 */
package com.dalverex.nebesht;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageOpenJobsTest {

	@Test
	public void thePoemsImageButtonSendsThePoemOrOnlyTheSelectedLines() throws Exception {
		MainActivity main = ImageScreen.poem();
		ImageActivity whole = ImageScreen.image(main);
		// With nothing selected, the whole poem is sent by id and the text extra is empty.
		assertEquals(ImageScreen.POEM, whole.getIntent().getLongExtra("ARG_NAME_ID", 0));
		assertEquals("", whole.getIntent().getStringExtra("ARG_TEXT"));

		TextView lines = main.findViewById(R.id.tv_fl_Lines);
		String text = lines.getText().toString();
		String[] verses = text.split("\n");
		// The selection starts 3 characters into verse 2 and ends 4 characters into verse 3, so it
		// spans two lines. indexOf takes the first place each verse appears.
		int start = text.indexOf(verses[2]) + 3, end = text.indexOf(verses[3]) + 4;
		Selection.setSelection((Spannable) lines.getText(), start, end);
		ImageActivity part = ImageScreen.image(main);
		// The text extra carries exactly the selected characters, not the whole lines.
		assertEquals(text.substring(start, end), part.getIntent().getStringExtra("ARG_TEXT"));
		// two of the fourteen lines: a much shorter image of the same width
		assertEquals(ImageScreen.shown(whole).getWidth(), ImageScreen.shown(part).getWidth(), 3);
		assertTrue(ImageScreen.shown(part).getHeight() < ImageScreen.shown(whole).getHeight() / 2);
	}

	@Test
	public void theIntroAndWhatsNewDialogsOpenAShortRandomPoemAndMarkTheCreatorSeen() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		// On first launch the what's-new dialog is on top; its positive button starts the image
		// screen marked "imageCreatorSeen".
		AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
		news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.settle();
		Intent fromNews = shadowOf(main).getNextStartedActivity();
		assertEquals("imageCreatorSeen", fromNews.getStringExtra("ARG_TEXT"));

		// once the float toolbar sheet is off, a poem shows the intro dialog
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("floatToolbarInfo", false).commit();
		main.navigateTo("AP_GOTO_LINES", null, LinesFragment.createArguments(ImageScreen.POEM, "", false, false, false));
		StartApp.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.settle();
		Intent fromIntro = shadowOf(main).getNextStartedActivity();
		assertEquals("imageCreatorSeen", fromIntro.getStringExtra("ARG_TEXT"));

		// Starting the screen from the intro's intent must pick a poem (id above 0), render it,
		// and store imageCreatorSeen as true.
		ImageActivity image = ImageScreen.start(fromIntro);
		assertTrue(fromIntro.getLongExtra("ARG_NAME_ID", 0) > 0);
		assertTrue(ImageScreen.shown(image).getHeight() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("imageCreatorSeen", false));
	}

	@Test
	public void aMissingPoemIdShowsTheErrorAndClosesTheScreen() throws Exception {
		StartApp.launch();
		StartApp.settle();
		// An id of 0 names no poem: the screen shows an error dialog, and its neutral button
		// finishes the activity.
		ImageActivity image = org.robolectric.Robolectric.buildActivity(ImageActivity.class,
				new Intent(Intent.ACTION_VIEW).putExtra("ARG_NAME_ID", 0L)).setup().get();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		StartApp.settle();
		assertTrue(image.isFinishing());
	}
}

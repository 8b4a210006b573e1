/*
 * Robolectric tests of the settings screen. Pressing Back validates the search result limit and
 * the toolbar auto-hide delay: a bad value shows a snackbar and keeps the screen open, while good
 * values are saved to the default shared preferences and the screen finishes. Export and import
 * are driven through a picker launched for a result, which is answered with a content URI backed
 * by in-memory streams. The helpers back and pick both end by reading the snackbar through
 * ScreenSteps.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own freshly set up
	 * SettingsActivity.
	 */
	private final SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

	/** Presses Back with these two values and returns the snackbar shown, if any. */
	private String back(String resultCount, String delay) {
		((EditText) settings.findViewById(R.id.et_sa_ResultCount)).setText(resultCount);
		((EditText) settings.findViewById(R.id.et_sa_FloatToolbarAutoHideDelay)).setText(delay);
		settings.onBackPressed();
		return ScreenSteps.snackbar(settings);
	}

	@Test
	public void backChecksTheResultLimitAndTheAutoHideDelay() {
		// The first two cases both give the search-limit error: 10001 is one above the 10000
		// accepted further down, and "x" is not a number.
		assertEquals(settings.getString(R.string.sett_search_limit_error), back("10001", "4"));
		assertEquals(settings.getString(R.string.sett_search_limit_error), back("x", "4"));
		// With a delay of 0, the delay error is shown instead, so 0 lies outside the accepted
		// delay range.
		assertEquals(settings.getString(R.string.sett_lines_float_toolbar_auto_hide_delay_error), back("0", "0"));
		// None of the rejected presses closed the screen; only the valid pair below finishes it.
		assertFalse(settings.isFinishing());
		back("10000", "30");
		assertTrue(settings.isFinishing());
		// A default of -1 makes the check fail if the key was never written.
		assertEquals(10000, PreferenceManager.getDefaultSharedPreferences(settings).getInt("searchLimit", -1));
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(settings).getInt("floatToolbarAutoHideDelay", -1));
	}

	/** Taps the button, answers the picker with uri and returns the snackbar shown. */
	private String pick(int button, Uri uri, boolean confirm) throws Exception {
		settings.findViewById(button).performClick();
		// The request intent taken here is the one the button started, so that receiveResult
		// matches it.
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		// Only import asks for confirmation in a dialog; export goes through without one.
		if (confirm)
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return ScreenSteps.snackbar(settings);
	}

	@Test
	public void exportThenImportGivesBackTheStarsAndNotes() throws Exception {
		NoteDatabase db = new NoteDatabase(settings);
		// The arguments are the poet id 1 and the poem id 2131, and the note is tied to the same
		// poem and poet.
		db.addFavorite(1, 2131, "دیوان مهرو > دوبیتی‌ها", "دوبیتی ۲");
		db.addNote("Rain", "drops", 2131, 1);
		db.close();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		Uri exported = Uri.parse("content://picker/backup.db");
		// Bytes written to this URI land in file, which is fed back as the import source at the
		// second pick.
		shadowOf(settings.getContentResolver()).registerOutputStream(exported, file);
		assertEquals(settings.getString(R.string.msg_export_done), pick(R.id.btn_sa_Export, exported, false));

		// The live data is changed after the export: the star is removed and a second note is
		// added, and the import must undo both.
		db = new NoteDatabase(settings);
		db.deleteStar(db.getFavoriteId(1, 2131));
		db.addNote("Other", "", 0, 0);
		db.close();
		Uri picked = Uri.parse("content://picker/picked.db");
		shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(file.toByteArray()));
		assertEquals(settings.getString(R.string.msg_import_done), pick(R.id.btn_sa_Import, picked, true));
		db = new NoteDatabase(settings);
		// After the import the star on 2131 is back, and only the exported note remains, so notes
		// are replaced, not merged.
		assertEquals(2131, db.getStars(-1).get(0).getNameId());
		ArrayList<Book> notes = db.getNotes(-1);
		db.close();
		assertEquals(1, notes.size());
		assertEquals("Rain", notes.get(0).getTitle());
		assertEquals("drops", notes.get(0).getBody());
	}

	@Test
	public void aFailedExportOrImportSaysSo() throws Exception {
		// No stream is registered for this URI, so both steps fail; the messages are only checked
		// to begin with the error strings.
		Uri nowhere = Uri.parse("content://nowhere/user.db");
		assertTrue(pick(R.id.btn_sa_Export, nowhere, false).startsWith(settings.getString(R.string.msg_export_error)));
		assertTrue(pick(R.id.btn_sa_Import, nowhere, true).startsWith(settings.getString(R.string.msg_import_error)));
	}
}

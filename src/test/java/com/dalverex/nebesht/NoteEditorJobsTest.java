/*
 * Robolectric tests of the note editor, reached both from a poem screen and from the notes list.
 * The first test writes a note for poem 2131 and sends it through share, print, copy and paste,
 * then saves it through the unsaved-changes prompt, follows its link back to the poem and deletes
 * it. The second test checks that titles are trimmed, that empty or duplicate titles are refused,
 * and that editing an existing note keeps the list at one entry. State is checked through intents,
 * the clipboard, a printer's web view and a fresh NoteDatabase.
 */
package com.dalverex.nebesht;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.ui.HtmlPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorJobsTest {

	/**
	 * Returns the view cast to EditText by the declared return type, so it fails if the id is not
	 * an EditText.
	 */
	private static EditText field(MainActivity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * Unlike a bare performClick, this waits for the work the tap starts to settle.
	 */
	private static void tap(MainActivity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		StartApp.settle();
	}

	@Test
	public void poemNoteIsSharedPrintedCopiedPastedLinkedAndDeleted() throws Exception {
		// The stored poem id 2131 gives the start screen's restore button a poem to reopen; the
		// saved note is later looked up by that same id.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("lastNameId", 2131).commit();
		MainActivity activity = ScreenSteps.start();
		tap(activity, R.id.ib_fs_Restore);
		ScreenSteps.closeDialog();
		activity.findViewById(R.id.ib_fl_Note).performClick();
		// Opening a note from the poem asks a question first, and the positive answer opens the
		// editor.
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		field(activity, R.id.et_fn_Title).setText("Rain");
		field(activity, R.id.et_fn_Note).setText("drops");

		tap(activity, R.id.ib_fn_Share);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text starts with the title, a blank line, the body and another blank line, in
		// that order.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Rain\n\ndrops\n\n"));
		tap(activity, R.id.ib_fn_Print);
		// The printer keeps its web view in a private static field, so it is read by reflection
		// and get(null) is used since no instance is needed.
		Field page = HtmlPrinter.class.getDeclaredField("pendingView");
		page.setAccessible(true);
		// The printed page must contain the title as an h3 heading followed by the body as a
		// paragraph.
		assertTrue(shadowOf((WebView) page.get(null)).getLastLoadDataWithBaseURL().data.contains("<h3>Rain</h3><p>drops</p>"));
		tap(activity, R.id.ib_fn_Copy);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts only the body on the clipboard, not the title.
		assertEquals("drops", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		clipboard.setPrimaryClip(ClipData.newPlainText("", "+rain"));
		// Position 5 is the end of "drops", so the paste goes after it: "drops" + "+rain" gives
		// "drops+rain".
		field(activity, R.id.et_fn_Note).setSelection(5);
		tap(activity, R.id.ib_fn_Paste);
		assertEquals("drops+rain", field(activity, R.id.et_fn_Note).getText().toString());

		// Back with unsaved changes asks first; Yes saves the note.
		activity.onBackPressed();
		StartApp.settle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.msg_note_unsaved), message.getText().toString());
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		NoteDatabase db = new NoteDatabase(activity);
		// The note is found by its poem's id, which shows that saving from the poem screen links
		// the note to 2131.
		long noteId = db.getNoteId(2131);
		assertEquals("drops+rain", db.getNote(noteId).getBody());

		// The note's link opens its poem.
		tap(activity, R.id.ib_fl_Note);
		// Reopening from the poem loads the saved title, so the earlier save kept both fields.
		assertEquals("Rain", field(activity, R.id.et_fn_Title).getText().toString());
		tap(activity, R.id.ib_fn_Link);
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		ScreenSteps.closeDialog();
		// Following the link and closing the dialog lands on a poem screen again, since its lines
		// view exists.
		assertNotNull(activity.findViewById(R.id.tv_fl_Lines));

		// Delete, with the fields edited, closes the editor without offering to save.
		tap(activity, R.id.ib_fl_Note);
		field(activity, R.id.et_fn_Note).setText("edited");
		tap(activity, R.id.ib_fn_Delete);
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(activity.findViewById(R.id.tv_fl_Lines));
		// A count of zero shows that the edited text was not saved as a new note when Delete was
		// pressed.
		assertEquals(0, db.getNoteCount());
		db.close();
	}

	@Test
	public void saveRefusesAnEmptyOrTakenTitleAndEditsInPlace() throws Exception {
		MainActivity activity = ScreenSteps.start();
		tap(activity, R.id.ll_fs_Notes);
		tap(activity, R.id.fab_fn_New);
		// A title of two spaces counts as empty, so titles are trimmed before being checked.
		field(activity, R.id.et_fn_Title).setText("  ");
		field(activity, R.id.et_fn_Note).setText("text");
		activity.findViewById(R.id.btn_fn_Save).performClick();
		// The snackbar is read right after the click, without settling, so the refusal must be
		// shown straight away.
		assertEquals(activity.getString(R.string.msg_note_empty_title), ScreenSteps.snackbar(activity));
		field(activity, R.id.et_fn_Title).setText("A");
		tap(activity, R.id.btn_fn_Save);

		tap(activity, R.id.fab_fn_New);
		// " A " trims to the title already saved, so this save must be refused as a duplicate.
		field(activity, R.id.et_fn_Title).setText(" A ");
		activity.findViewById(R.id.btn_fn_Save).performClick();
		assertEquals(activity.getString(R.string.msg_note_duplicate_title), ScreenSteps.snackbar(activity));
		// After the refusal the editor stays open with its fields.
		assertNotNull(activity.findViewById(R.id.et_fn_Title));
		activity.findViewById(R.id.btn_fn_Cancel).performClick();
		// The negative answer to the cancel prompt leaves without saving the second note.
		ScreenSteps.answer(AlertDialog.BUTTON_NEGATIVE);

		ListView list = activity.findViewById(R.id.lv_fn_Notes);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		StartApp.settle();
		field(activity, R.id.et_fn_Title).setText("B");
		tap(activity, R.id.btn_fn_Save);
		list = activity.findViewById(R.id.lv_fn_Notes);
		// Renaming the opened note to "B" keeps one entry in the list, so saving an existing note
		// updates it instead of adding a copy.
		assertEquals(1, list.getCount());
		assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.tv_in_Title)).getText().toString());
	}
}

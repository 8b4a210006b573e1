/*
 * Robolectric test of the notes list: a note written from poem 2131 must be listed with a link
 * icon, open in the editor, export to a picked file and be deleted from the poet's notes. rowMenu
 * long-presses a row and taps an item of the context menu dialog, using findList to find that
 * dialog's list inside its window. Export is completed by registering an in-memory output stream
 * for a content Uri and passing it back as the picker's result.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

	/** Long-presses the row and taps the context menu item at index (0 delete, 1 export). */
	private static void rowMenu(ListView list, int row, int index) throws Exception {
		// A long press opens the context menu as a dialog, which is then the latest dialog.
		list.getChildAt(row).performLongClick();
		ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		menu.performItemClick(menu.getChildAt(index), index, menu.getItemIdAtPosition(index));
		StartApp.settle();
	}

	/**
	 * Searches depth-first in child order and returns the first ListView found, the root included;
	 * it returns null when the tree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		return null;
	}

	@Test
	public void poemNoteIsListedOpenedExportedAndDeleted() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("lastNameId", 2131).commit();
		MainActivity activity = ScreenSteps.start();
		// A note written from the poem screen.
		activity.findViewById(R.id.ib_fs_Restore).performClick();
		StartApp.settle();
		ScreenSteps.closeDialog();
		activity.findViewById(R.id.ib_fl_Note).performClick();
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		((EditText) activity.findViewById(R.id.et_fn_Title)).setText("Rain");
		((EditText) activity.findViewById(R.id.et_fn_Note)).setText("A poem of rain");
		activity.findViewById(R.id.btn_fn_Save).performClick();
		StartApp.settle();
		// Going back to the start screen before opening Notes makes the list load after the save.
		ScreenSteps.backTo(activity, R.id.ll_fs_Notes);

		activity.findViewById(R.id.ll_fs_Notes).performClick();
		StartApp.settle();
		ListView list = activity.findViewById(R.id.lv_fn_Notes);
		assertEquals(1, list.getCount());
		assertEquals("Rain", ((TextView) list.getChildAt(0).findViewById(R.id.tv_in_Title)).getText().toString());
		// The link icon is shown because the note was written from a poem.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_in_Link).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		StartApp.settle();
		assertEquals("A poem of rain", ((EditText) activity.findViewById(R.id.et_fn_Note)).getText().toString());
		// Going back to the list forces a fresh lookup of the ListView below, since the screen may
		// have been rebuilt.
		ScreenSteps.backTo(activity, R.id.lv_fn_Notes);

		// Export: the create-document picker hands back a Uri and the file holds the note.
		list = activity.findViewById(R.id.lv_fn_Notes);
		rowMenu(list, 0, 1);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
		// The suggested file name is Nebesht_ followed by a four-digit group, then two-digit
		// groups joined by _ and -, and ends in .txt.
		assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).matches("Nebesht_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.txt"));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		Uri uri = Uri.parse("content://picker/notes.txt");
		// The shadow content resolver sends writes for this Uri into the byte array, so the
		// exported bytes can be read back.
		shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
		// The picker's answer is delivered as a RESULT_OK result carrying the Uri, which triggers
		// the write.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(activity.getString(R.string.msg_export_done), ScreenSteps.snackbar(activity));
		// Written in the platform charset, as the app writes it.
		assertArrayEquals("عنوان : Rain\nیادداشت : A poem of rain".getBytes(), file.toByteArray());

		// The poet's notes (the poets list's note badge) hold it too; there it is deleted.
		activity.navigateTo("AP_GOTO_POETS", null, null);
		StartApp.settle();
		((RecyclerView) activity.findViewById(R.id.rv_fp_Poets)).getChildAt(0).findViewById(R.id.tv_ip_NoteCount).performClick();
		StartApp.settle();
		list = activity.findViewById(R.id.lv_fn_Notes);
		assertEquals(1, list.getCount());
		rowMenu(list, 0, 0);
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		// The list adapter refreshes in place, so the same ListView reference now reports zero
		// rows.
		assertEquals(0, list.getCount());
		NoteDatabase db = new NoteDatabase(activity);
		assertEquals(0, db.getNoteCount());
		db.close();
	}
}

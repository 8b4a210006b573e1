/*
 * Drives the search screen. It checks field searches steered by radio buttons for match mode and
 * place, the two-letter refusal, and opening a result with its match highlighted. It also checks a
 * top-bar search limited to the opened title, the number sheet, and voice input fed back as a
 * recognizer result. The helpers all read the activity field, so openSearch or the test must set
 * it first.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	private Activity activity;

	private void openSearch() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		activity.findViewById(R.id.ll_fs_Search).performClick();
		StartApp.settle();
	}

	/**
	 * type is the radio id for the match mode and place the radio id for what is searched; the
	 * result list is returned after Go.
	 */
	private ListView search(String query, int type, int place) throws Exception {
		((EditText) activity.findViewById(R.id.et_fs_Query)).setText(query);
		((RadioButton) activity.findViewById(type)).setChecked(true);
		((RadioButton) activity.findViewById(place)).setChecked(true);
		activity.findViewById(R.id.ib_fs_Go).performClick();
		StartApp.settle();
		return activity.findViewById(R.id.lv_fs_Result);
	}

	private SearchResult row(ListView list, int i) {
		return (SearchResult) list.getAdapter().getItem(i);
	}

	/**
	 * The fragment now in the main container, used to tell which screen is showing.
	 */
	private Fragment current() {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
	}

	@Test
	public void searchFindsAndOpensThePoemWithTheMatchHighlighted() throws Exception {
		openSearch();
		((EditText) activity.findViewById(R.id.et_fs_Query)).setText("ab");
		activity.findViewById(R.id.ib_fs_Go).performClick();
		// Only idle, not settle, so the snackbar is still showing when read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.msg_search_error_text),
				((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

		ListView list = search("بندر", R.id.rb_fs_End, R.id.rb_fs_Names);
		// Matching word endings within names finds a single name.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("شب بندر", row(list, 0).getText());

		list = search("گذشتم", R.id.rb_fs_WholeWord, R.id.rb_fs_Lines);
		assertEquals(2130L, row(list, 0).getId());
		// No row view is passed; only position 0 is used to open the result.
		list.performItemClick(null, 0, 0);
		StartApp.settle();
		assertTrue(current() instanceof LinesFragment);
		assertEquals(2130L, ((LinesFragment) current()).getNameId());
		Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.tv_fl_Lines)).getText();
		BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		assertTrue(marks.length > 0);
		// The first mark spans exactly the searched word.
		assertEquals("گذشتم", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());
	}

	@Test
	public void topSearchSearchesTheTypedTextWithinTheTitle() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		activity.findViewById(R.id.ll_fs_Poets).performClick();
		StartApp.settle();
		activity.findViewById(R.id.ib_ma_Search).performClick();
		EditText bar = activity.findViewById(R.id.et_ma_Search);
		bar.setText("باران");
		bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StartApp.settle();
		assertTrue(current() instanceof SearchFragment);
		// The typed text carries over into the search screen's query field.
		assertEquals("باران", ((EditText) activity.findViewById(R.id.et_fs_Query)).getText().toString());
		ListView list = activity.findViewById(R.id.lv_fs_Result);
		assertTrue(list.getAdapter().getCount() > 0);
		// Poet 2 has "باران" too, but only the opened title (poet 1's) is searched.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(row(list, i).getDescription().startsWith("مهرو دشتی - "));
	}

	@Test
	public void numberSheetAndVoiceSearch() throws Exception {
		openSearch();
		activity.findViewById(R.id.btn_fs_Number).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		((EditText) sheet.findViewById(R.id.et_ssn_Number)).setText("7");
		// Typing the number starts the search without a button; each row is type 1 and contains
		// the digit 7.
		StartApp.settle();
		ListView list = activity.findViewById(R.id.lv_fs_Result);
		assertTrue(list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(row(list, i).getType() == 1 && row(list, i).getText().contains("۷"));
		sheet.dismiss();

		activity.findViewById(R.id.ib_fs_Voice).performClick();
		// The voice button starts a speech recognizer intent; the result is handed back as if a
		// recognizer had answered.
		Intent voice = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		ArrayList<String> heard = new ArrayList<>();
		heard.add("کوچهٔ نخلا");
		shadowOf(activity).receiveResult(voice, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		StartApp.settle();
		assertEquals("کوچهٔ نخلا", ((EditText) activity.findViewById(R.id.et_fs_Query)).getText().toString());
		// The same ListView is checked after the voice search, so its adapter is refreshed in
		// place.
		assertEquals(2130L, row(list, 0).getId());
	}
}

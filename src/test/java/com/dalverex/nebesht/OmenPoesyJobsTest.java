/*
 * Robolectric tests of the omen and poesy screens and of how they, and search, behave when a query
 * fails. The omen test draws an omen and opens its poem, checking the title bar. The poesy test
 * filters lines by their first letter and opens the poem of the first line. The last test renames
 * the Lines table in the app's database so queries on it fail, then checks that the omen, poesy
 * and search controls stay enabled and visible. current reads whichever fragment sits in the main
 * container.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OmenPoesyJobsTest {
	/**
	 * The field is set by each test so that current can reach the activity's fragment manager.
	 */
	private Activity activity;

	/**
	 * Reads the fragment now in the main container, which changes with every navigation.
	 */
	private Fragment current() {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
	}

	@Test
	public void omenDrawsAPoemPairAndOpensIt() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		// The start screen's omen button is hidden in this build; the screen is opened by its tag.
		((MainActivity) activity).navigateTo("AP_GOTO_OMEN", null, null);
		StartApp.settle();
		activity.findViewById(R.id.btn_fo_OmenGo).performClick();
		// Two settles are used because the draw seems to need more than one pass to fill its
		// views.
		StartApp.settle();
		StartApp.settle();
		// The omens panel must be visible with the title, the next title and the omen text all
		// filled in.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_fo_Omens).getVisibility());
		String title = ((TextView) activity.findViewById(R.id.tv_fo_OmenTitle)).getText().toString();
		assertFalse(title.isEmpty());
		assertFalse(((TextView) activity.findViewById(R.id.tv_fo_OmenNextTitle)).getText().toString().isEmpty());
		assertTrue(((TextView) activity.findViewById(R.id.tv_fo_Omen)).getText().length() > 0);

		activity.findViewById(R.id.ll_fo_Omen).performClick();
		StartApp.settle();
		assertTrue(current() instanceof LinesFragment);
		// The opened poem's title bar ends with " > " and the omen's title, so the omen led to
		// that poem.
		assertTrue(((MainActivity) activity).getTitleText().endsWith(" > " + title));
	}

	@Test
	public void poesyListsLinesByFirstLetterAndOpensThePoem() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		activity.findViewById(R.id.ll_fs_Poesy).performClick();
		StartApp.settle();
		// The options toggle row is hidden in this build; Back closes an open panel first.
		activity.findViewById(R.id.ib_fp_ShowOptions).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The toggle opens the options panel, and the first Back only closes it, so the poesy
		// screen stays current.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_fp_Options).getVisibility());
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.ll_fp_Options).getVisibility());
		assertTrue(current() instanceof PoesyFragment);

		RecyclerView letters = activity.findViewById(R.id.rv_fp_Alphabets);
		letters.findViewHolderForAdapterPosition(2).itemView.performClick(); // "ب"
		StartApp.settle();
		ListView list = activity.findViewById(R.id.lv_fp_Lines);
		assertTrue(list.getAdapter().getCount() > 0);
		// Every listed line must start with the tapped letter and have a non-empty second line.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Track track = (Track) list.getAdapter().getItem(i);
			assertTrue(track.getLine1().startsWith("ب") && !track.getLine2().isEmpty());
		}
		Track first = (Track) list.getAdapter().getItem(0);
		// A null view is allowed here; the click is read by position 0, which opens the first
		// line's poem.
		list.performItemClick(null, 0, 0);
		StartApp.settle();
		assertTrue(current() instanceof LinesFragment);
		// The opened poem's name id equals the first line's id.
		assertEquals(first.getId(), ((LinesFragment) current()).getNameId());
	}

	@Test
	public void aFailedQueryLeavesTheOmenPoesyAndSearchControlsUsable() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		// The app's database is opened directly and its Lines table is renamed, so queries that
		// read Lines fail.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("ALTER TABLE Lines RENAME TO Lines_");
		db.close();

		((MainActivity) activity).navigateTo("AP_GOTO_OMEN", null, null);
		StartApp.settle();
		activity.findViewById(R.id.btn_fo_OmenGo).performClick();
		StartApp.settle();
		// After the failed draw the go button is enabled again, so it can be pressed once more.
		assertTrue(activity.findViewById(R.id.btn_fo_OmenGo).isEnabled());

		((MainActivity) activity).navigateTo("AP_GOTO_POESY", null, null);
		StartApp.settle();
		RecyclerView letters = activity.findViewById(R.id.rv_fp_Alphabets);
		letters.findViewHolderForAdapterPosition(2).itemView.performClick();
		StartApp.settle();
		// The letter list stays enabled and the lines list stays shown after the failed letter
		// query.
		assertTrue(letters.isEnabled() && activity.findViewById(R.id.lv_fp_Lines).isShown());

		((MainActivity) activity).navigateTo("AP_GOTO_SEARCH", null, null);
		StartApp.settle();
		((EditText) activity.findViewById(R.id.et_fs_Query)).setText("گذشتم");
		activity.findViewById(R.id.ib_fs_Go).performClick();
		StartApp.settle();
		// After the failed search the go button is enabled again and the result list is still
		// shown.
		assertTrue(activity.findViewById(R.id.ib_fs_Go).isEnabled() && activity.findViewById(R.id.lv_fs_Result).isShown());
	}
}

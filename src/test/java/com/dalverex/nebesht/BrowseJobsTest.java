/*
 * Walks the poem browser: from the start screen into poets, titles, poem names and one poem's
 * lines, checking row counts, count labels and the breadcrumb title at each step. It then works
 * the poet list: its star and note badges, the filter field, drag reordering driven through
 * SwipeCallback, and hiding a poet through the visibility dialog. Small helpers start the app with
 * its first dialog closed, tap list rows and read texts and row colours.
 */
package com.dalverex.nebesht;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapters.PoetListAdapter;
import com.dalverex.nebesht.adapters.SwipeCallback;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3 of issue 6: browsing poets, titles and poems; and TitlesFragment's rows. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	static MainActivity start() throws Exception {
		MainActivity activity = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		// The start leaves a dialog open; closing it first lets clicks reach the main screen, and
		// a start with no dialog would throw here.
		ShadowDialog.getLatestDialog().dismiss();
		return activity;
	}

	static void tapRow(MainActivity activity, int position) throws Exception {
		ListView list = activity.findViewById(R.id.lv_ft_Titles);
		// getChildAt counts only rows laid out on screen, so position must be a visible row; the
		// row id passed along comes from the adapter.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		StartApp.settle();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int color(RecyclerView.ViewHolder row) {
		// getCurrent reads the drawable of the current state when the background is a state list;
		// the cast fails if that drawable is not a plain colour.
		return ((ColorDrawable) row.itemView.getBackground().getCurrent()).getColor();
	}

	@Test
	public void poetsButtonOpensTitlesThenPoemsWithFirstLinesThenThePoem() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.ll_fs_Poets).performClick();
		StartApp.settle();
		assertEquals("دیوان مهرو", text(activity, R.id.tv_ma_Title));
		ListView titles = activity.findViewById(R.id.lv_ft_Titles);
		assertEquals(2, titles.getCount());
		assertEquals("(۸ مورد)", ((TextView) titles.getChildAt(0).findViewById(R.id.tv_it_Count)).getText().toString());
		tapRow(activity, 0);
		assertTrue(StartJobsTest.screen(activity) instanceof NamesFragment);
		// The names list reuses the lv_ft_Titles id, so the same lookup now reads poem names,
		// eight of them.
		ListView names = activity.findViewById(R.id.lv_ft_Titles);
		assertEquals(8, names.getCount());
		assertEquals("(دلم چون خاک تشنه‌ست در دشت)",
				((TextView) names.getChildAt(1).findViewById(R.id.tv_in_Start)).getText().toString());
		tapRow(activity, 1);
		assertTrue(StartJobsTest.screen(activity) instanceof LinesFragment);
		// The title bar joins the path from poet through title to poem with " > ".
		assertEquals("دیوان مهرو > دوبیتی‌ها > دوبیتی ۲", text(activity, R.id.tv_ma_Title));
		assertTrue(text(activity, R.id.tv_fl_Lines).startsWith("دلم چون خاک تشنه‌ست در دشت\n"));
	}

	@Test
	public void titleRowsOpenSubTitlesOrPoems() throws Exception {
		MainActivity activity = start();
		// navigateTo opens the titles under id 11 directly, without the poets button.
		activity.navigateTo("AP_GOTO_TITLES", null, TitlesFragment.createArgs(11, "FRAG_TAG_POETS"));
		StartApp.settle();
		// Row 1 of this list has sub-titles and opens another titles list, while row 0 of that
		// list is a poem and opens its lines.
		tapRow(activity, 1);
		assertTrue(StartJobsTest.screen(activity) instanceof TitlesFragment);
		assertEquals("دیوان مهرو > غزل‌ها", text(activity, R.id.tv_ma_Title));
		tapRow(activity, 0);
		assertTrue(StartJobsTest.screen(activity) instanceof LinesFragment);
		assertEquals("دیوان مهرو > غزل‌ها > غزل ۱", text(activity, R.id.tv_ma_Title));
	}

	@Test
	public void poetListFiltersHidesReordersAndOpensBadgesAndAPoetWithoutSubTitles() throws Exception {
		MainActivity activity = start();
		// A favourite and a note are stored before the poets screen opens, so the second poet row
		// gets badge counts and the first gets none.
		NoteDatabase notes = new NoteDatabase(activity);
		notes.addFavorite(2, 2143, "سروده‌های نسیم", "باران");
		notes.addNote("title", "body", 2143, 2);
		notes.close();
		activity.navigateTo("AP_GOTO_POETS", null, null);
		StartApp.settle();
		RecyclerView poets = activity.findViewById(R.id.rv_fp_Poets);
		assertEquals(2, poets.getAdapter().getItemCount());
		assertFalse(poets.getChildAt(0).findViewById(R.id.tv_ip_StarCount).isShown());
		TextView stars = poets.getChildAt(1).findViewById(R.id.tv_ip_StarCount);
		assertEquals("۱", stars.getText().toString());

		// The filter row is hidden in this build, but its field still marks and finds a name.
		EditText filter = activity.findViewById(R.id.et_fp_SearchText);
		filter.setText("نسیم");
		// findMatchIndex gives the adapter position of the row the filter text marks.
		assertEquals(1, ((PoetListAdapter) poets.getAdapter()).findMatchIndex());
		activity.onBackPressed();
		// Only the main looper is idled here, which is enough for these screen changes.
		shadowOf(Looper.getMainLooper()).idle();
		// Back first clears the filter text and stays on the poets screen instead of leaving it.
		assertEquals("", filter.getText().toString());
		assertTrue(StartJobsTest.screen(activity) instanceof PoetsFragment);

		stars.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartJobsTest.screen(activity) instanceof StarsFragment);
		activity.onBackPressed();
		StartApp.settle();
		// The list is looked up again after returning from the stars and notes screens.
		poets = activity.findViewById(R.id.rv_fp_Poets);
		poets.getChildAt(1).findViewById(R.id.tv_ip_NoteCount).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartJobsTest.screen(activity) instanceof NotesFragment);
		activity.onBackPressed();
		StartApp.settle();

		// A dragged row is plain; the drag ends with the row's clear callback, which keeps the new
		// order and gives back the row's filter mark ("نسیم" marks row 1, not row 0).
		poets = activity.findViewById(R.id.rv_fp_Poets);
		PoetListAdapter adapter = (PoetListAdapter) poets.getAdapter();
		adapter.setQuery("نسیم");
		// The callback is driven by direct calls instead of touches: select for drag, move, then
		// clear.
		SwipeCallback drag = new SwipeCallback(adapter);
		RecyclerView.ViewHolder row = poets.findViewHolderForAdapterPosition(1);
		RecyclerView.ViewHolder other = poets.findViewHolderForAdapterPosition(0);
		drag.onSelectedChanged(row, ItemTouchHelper.ACTION_STATE_DRAG);
		// While dragged the row's background colour is 0, fully transparent.
		assertEquals(0, color(row));
		drag.onMove(poets, row, other);
		drag.clearView(poets, row);
		// After clear the matching row gets its mark back: 0x33FFB300 has alpha 0x33, 51 of 255,
		// about 20% opaque.
		assertEquals(0x33FFB300, color(row));
		drag.onSelectedChanged(other, ItemTouchHelper.ACTION_STATE_DRAG);
		drag.clearView(poets, other);
		// The other row does not match the query, so its clear leaves it unmarked.
		assertEquals(0, color(other));
		adapter.setQuery("");
		activity.onBackPressed();
		activity.navigateTo("AP_GOTO_POETS", null, null);
		StartApp.settle();
		poets = activity.findViewById(R.id.rv_fp_Poets);
		// With the query emptied and the screen reopened, id 21 now heads the list, so the moved
		// order was kept.
		assertEquals(21, poets.getAdapter().getItemId(0));

		activity.findViewById(R.id.ib_fp_ShowHide).performClick();
		StartApp.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.lv_dpv_Poets)).getChildAt(0).findViewById(R.id.cb_ipv_Visible).performClick();
		dialog.findViewById(R.id.btn_dpv_Apply).performClick();
		StartApp.settle();
		assertEquals("11", PreferenceManager.getDefaultSharedPreferences(activity).getString("poets_Invisible", ""));
		assertEquals(1, poets.getAdapter().getItemCount());

		poets.getChildAt(0).performClick();
		StartApp.settle();
		assertTrue(StartJobsTest.screen(activity) instanceof NamesFragment);
		assertEquals("سروده‌های نسیم", text(activity, R.id.tv_ma_Title));
		// With one poet left, its row opens the poem names directly, seven of them, as this poet
		// has no sub-titles.
		assertEquals(7, ((ListView) activity.findViewById(R.id.lv_ft_Titles)).getCount());
	}
}

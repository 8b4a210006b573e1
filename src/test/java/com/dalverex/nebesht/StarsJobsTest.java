/*
 * Robolectric tests of starred poems on MainActivity. A star is made by reopening the last-read
 * poem (preference lastNameId) with the start screen's restore button and tapping its star. The
 * first test then checks the stars list for title, path and first line, opening a row, unstarring
 * there, the per-poet list reached through the poets list's star badge, and the row's delete
 * button. The second test drives StarAdapter directly with a recycled row. StartApp.settle follows
 * each step that hands work to worker threads.
 */
package com.dalverex.nebesht;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapters.StarAdapter;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.model.StarredLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StarsJobsTest {

	/** Opens the last poem read with the start screen's restore button and taps its star. */
	private static void starLastPoem(MainActivity activity) throws Exception {
		// The restore button reopens the poem stored in lastNameId, so callers set that preference
		// before starting the activity.
		activity.findViewById(R.id.ib_fs_Restore).performClick();
		StartApp.settle();
		ScreenSteps.closeDialog();
		activity.findViewById(R.id.ib_fl_Star).performClick();
		StartApp.settle();
		// Goes back until the view ll_fs_Stars, the start screen's stars button, is present again.
		ScreenSteps.backTo(activity, R.id.ll_fs_Stars);
	}

	private static ListView openStars(MainActivity activity) throws Exception {
		activity.findViewById(R.id.ll_fs_Stars).performClick();
		// The list's child rows are read by the callers, so the screen must settle first.
		StartApp.settle();
		return activity.findViewById(R.id.lv_fs_Stars);
	}

	@Test
	public void starredPoemIsListedWithItsFirstLineOpensAndIsDeleted() throws Exception {
		// commit writes the value synchronously, so it is stored before the activity starts and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("lastNameId", 2131).commit();
		MainActivity activity = ScreenSteps.start();
		starLastPoem(activity);
		ListView list = openStars(activity);
		assertEquals(1, list.getCount());
		assertEquals("دوبیتی ۲", ((TextView) list.getChildAt(0).findViewById(R.id.tv_is_Title)).getText().toString());
		assertEquals("دیوان مهرو > دوبیتی‌ها", ((TextView) list.getChildAt(0).findViewById(R.id.tv_is_Path)).getText().toString());
		// The third text of the row is the poem's first line, shown in parentheses.
		assertEquals("(دلم چون خاک تشنه‌ست در دشت)", ((TextView) list.getChildAt(0).findViewById(R.id.tv_is_Line)).getText().toString());

		// A row opens its poem; the star taken off there is gone from the list on Back.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		StartApp.settle();
		ScreenSteps.closeDialog();
		// The opened poem's lines begin with the same first line the row showed.
		assertTrue(((TextView) activity.findViewById(R.id.tv_fl_Lines)).getText().toString().startsWith("دلم چون خاک"));
		activity.findViewById(R.id.ib_fl_Star).performClick();
		// Taking off a star asks for confirmation, and the positive button confirms.
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		ScreenSteps.backTo(activity, R.id.lv_fs_Stars);
		// Back reloads the list, so the star removed on the poem screen no longer shows.
		assertEquals(0, ((ListView) activity.findViewById(R.id.lv_fs_Stars)).getCount());

		// One poet's stars (the poets list's star badge), then the row's delete button.
		ScreenSteps.backTo(activity, R.id.ll_fs_Stars);
		starLastPoem(activity);
		activity.navigateTo("AP_GOTO_POETS", null, null);
		StartApp.settle();
		RecyclerView poets = activity.findViewById(R.id.rv_fp_Poets);
		// Row 0 is the poet of poem 2131, and its star badge opens that poet's stars only.
		poets.getChildAt(0).findViewById(R.id.tv_ip_StarCount).performClick();
		StartApp.settle();
		// The screen title carries the poet's name in parentheses.
		assertEquals("نشان‌شده‌ها (دیوان مهرو)", ((TextView) activity.findViewById(R.id.tv_ma_Title)).getText().toString());
		list = activity.findViewById(R.id.lv_fs_Stars);
		assertEquals(1, list.getCount());
		list.getChildAt(0).findViewById(R.id.ib_is_Delete).performClick();
		ScreenSteps.answer(AlertDialog.BUTTON_POSITIVE);
		// The delete updates the same list at once, with no settle, and the database count below
		// confirms it.
		assertEquals(0, list.getCount());
		NoteDatabase db = new NoteDatabase(activity);
		assertEquals(0, db.getStarCount());
		db.close();
	}

	@Test
	public void aRecycledRowShowsNoLateLineOfTheStarItShowedBefore() throws Exception {
		MainActivity activity = ScreenSteps.start();
		ArrayList<StarredLine> stars = new ArrayList<>();
		stars.add(new StarredLine(1, 2131, 2131, "دوبیتی ۲", ""));
		stars.add(new StarredLine(2, 1, 1, "شعری که دیگر نیست", "")); // a poem with no lines
		StarAdapter adapter = new StarAdapter(activity, R.layout.item_star, stars, null);
		ListView parent = new ListView(activity);
		// getView starts finding row 0's first line off the main thread; the result is posted back
		// later.
		View row = adapter.getView(0, null, parent);
		Thread.sleep(500); // the first row's line is found; the main thread has not shown it yet
		// The same row view is reused for the poem with no lines before the late result for 2131
		// arrives.
		adapter.getView(1, row, parent);
		StartApp.settle();
		// After settling, the late line for 2131 must not appear, so tv_is_Line stays hidden.
		assertEquals(View.GONE, row.findViewById(R.id.tv_is_Line).getVisibility());
	}
}

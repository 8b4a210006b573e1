/*
 * Robolectric tests that drive the launched app through the daily-poem screen, the daily refresh
 * of stored poems, and the biography screens. Each test launches through StartApp.launch() and
 * calls StartApp.settle() after every click or navigation before it reads views. The daily-poem
 * state lives in the default SharedPreferences under numbered keys (dailyPoemNameId1,
 * dailyPoemDate1, and so on) and dailyPoemLastDate. The tests read these keys, and one test edits
 * them, to check how a refresh shifts the slots.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.Entry;
import com.dalverex.nebesht.ui.BuildInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DailyPoemBioJobsTest {
	/**
	 * Set by each test from StartApp.launch(); every helper below reads views through it.
	 */
	private Activity activity;

	/**
	 * Returns the fragment now held in the main container, so a test can tell which screen a
	 * navigation ended on. The cast assumes the launched activity is a FragmentActivity.
	 */
	private Fragment current() {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
	}

	@Test
	public void dailyPoemShowsTodaysPoemSavesPoetsAndOpensThePoem() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		activity.findViewById(R.id.ll_fs_DailyPoem).performClick();
		StartApp.settle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ListView list = activity.findViewById(R.id.lv_fdp_Poems);
		// Row 0 of the list is today's poem: its date must match BuildInfo.getDateString with
		// these exact arguments, and its id must match slot 1 in the preferences.
		Entry today = (Entry) list.getAdapter().getItem(0);
		assertEquals(BuildInfo.getDateString((byte) 1, true, (byte) 1), today.getDate());
		assertEquals(prefs.getLong("dailyPoemNameId1", -1), today.getId());

		// The poets button is hidden in this build; its dialog stores the chosen root titles.
		activity.findViewById(R.id.ib_fdp_Poets).performClick();
		StartApp.settle();
		Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Select-none clears every tick first, so after one row is ticked, that poet alone is
		// saved.
		dialog.findViewById(R.id.ib_dsp_PoetsSelNone).performClick();
		ListView poets = dialog.findViewById(R.id.lv_dsp_Poets);
		// Builds row 1 straight from the adapter and ticks its checkbox. The stored value for that
		// single choice is expected to be "(21)".
		poets.getAdapter().getView(1, null, poets).findViewById(R.id.cb_isp_Poet).performClick();
		dialog.findViewById(R.id.btn_dsp_Save).performClick();
		assertEquals("(21)", prefs.getString("dailyPoemPoets", ""));

		// A null view is enough here: only the position and id are used to open the poem.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		StartApp.settle();
		assertTrue(current() instanceof LinesFragment);
		assertEquals(today.getId(), ((LinesFragment) current()).getNameId());
	}

	@Test
	public void refreshDailyPoemsAddsOnePoemADay() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		DailyPoemFragment.refreshDailyPoems(activity);
		long first = prefs.getLong("dailyPoemNameId1", -1);
		assertTrue(first > 0);
		// A second refresh on the same day must change nothing: slot 1 keeps its id and slot 2
		// stays empty (-1).
		DailyPoemFragment.refreshDailyPoems(activity);
		assertEquals(first, prefs.getLong("dailyPoemNameId1", -1));
		assertEquals(-1, prefs.getLong("dailyPoemNameId2", -1));

		// Setting the last date to "yesterday" makes the next refresh treat today as a new day.
		// commit() writes synchronously, so refresh sees the values. The old poem then moves to
		// slot 2 with its date, and slot 1 gets a new poem stamped with the new last date.
		prefs.edit().putString("dailyPoemLastDate", "yesterday").putString("dailyPoemDate1", "yesterday").commit();
		DailyPoemFragment.refreshDailyPoems(activity);
		assertNotEquals(first, prefs.getLong("dailyPoemNameId1", -1));
		assertEquals(first, prefs.getLong("dailyPoemNameId2", -1));
		assertEquals("yesterday", prefs.getString("dailyPoemDate2", ""));
		assertEquals(prefs.getString("dailyPoemLastDate", ""), prefs.getString("dailyPoemDate1", ""));
	}

	@Test
	public void biographyOfTheAppsPoetAndOfEachPoetInTheList() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		activity.findViewById(R.id.ll_fs_Bio).performClick();
		StartApp.settle();
		assertTrue(bioText().startsWith(asset("bio")));

		((MainActivity) activity).navigateTo("AP_GOTO_BIO_LIST", null, null);
		StartApp.settle();
		ListView list = activity.findViewById(R.id.lv_fbl_BioList);
		assertEquals(2, list.getAdapter().getCount());
		// getChildAt uses the laid-out row views, so the list must have been laid out by the
		// settle above. Tapping the poet's name in row 1 is expected to show the text of
		// assets/bios/21.
		list.getChildAt(1).findViewById(R.id.tv_ibp_Poet).performClick();
		StartApp.settle();
		assertTrue(current() instanceof BioFragment);
		assertTrue(bioText().startsWith(asset("bios/21")));
		// Back must return to the list rather than leave it.
		activity.onBackPressed();
		StartApp.settle();
		assertTrue(current() instanceof BioListFragment);
	}

	private String bioText() {
		return ((TextView) activity.findViewById(R.id.tv_fb_Bio)).getText().toString();
	}

	/**
	 * Reads only the first line of an asset as UTF-8, so the checks above compare the start of the
	 * shown text.
	 */
	private String asset(String name) throws Exception {
		try (InputStream in = ((Context) activity).getAssets().open(name)) {
			return new Scanner(in, "UTF-8").nextLine();
		}
	}
}

/*
 * Tests of the first launch and a later launch, both through StartApp.launch, and of the start
 * screen's buttons. screen returns the fragment held in fl_ma_Container, which is how each test
 * tells which screen is showing. The first run is checked by unzip progress, the dbVerify
 * preference and main.db's modification time, which a later launch must leave unchanged. The
 * buttons test seeds one star, one note and a last poem, then checks each button's screen, the
 * counts and the restore button.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2 of issue 6: first run and later start, and the start screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	static Object screen(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
	}

	@Test
	public void firstRunInstallsOnceAndTheDatabaseCheckPassesWithoutADialog() throws Exception {
		Activity first = StartApp.launch().get();
		StartApp.settle();
		// On the first run the unzip progress bar reaches 100.
		assertEquals(100, ((ProgressBar) first.findViewById(R.id.pb_ma_Unzip)).getProgress());
		ShadowDialog.getLatestDialog().dismiss();
		// The first dialog is dismissed, and the one then on top is kept to check that no new
		// dialog replaces it.
		Dialog news = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.ll_fs_Poets).performClick();
		StartApp.settle();
		assertTrue(screen(first) instanceof TitlesFragment);
		// Opening poets waits for the database check, and the check passes without showing a
		// dialog.
		assertSame(news, ShadowDialog.getLatestDialog());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("dbVerify", false));

		File db = first.getDatabasePath("main.db");
		// The installed file's modification time is recorded so that a reinstall on the later
		// launch would show.
		long installed = db.lastModified();
		Activity later = StartApp.launch().get();
		// A later launch goes straight to StartFragment, even before settling.
		assertTrue(screen(later) instanceof StartFragment);
		StartApp.settle();
		assertEquals(View.GONE, later.findViewById(R.id.ll_ma_FirstRun).getVisibility());
		assertEquals(0, ((ProgressBar) later.findViewById(R.id.pb_ma_Unzip)).getProgress());
		// main.db was not rewritten by the later launch.
		assertEquals(installed, db.lastModified());
	}

	@Test
	public void startButtonsOpenTheirScreensCountsShowAndRestoreReopensThePoem() throws Exception {
		Activity activity = StartApp.launch().get();
		StartApp.settle();
		ShadowDialog.getLatestDialog().dismiss();
		// With no stars, notes or last poem yet, these three views are hidden.
		assertFalse(activity.findViewById(R.id.tv_fs_StarCount).isShown());
		assertFalse(activity.findViewById(R.id.ib_fs_Restore).isShown());
		assertFalse(activity.findViewById(R.id.ll_fs_Omen).isShown());
		NoteDatabase notes = new NoteDatabase(activity);
		notes.addFavorite(1, 2130, "a", "b");
		notes.addNote("title", "body", 2130, 1);
		notes.close();
		// The last poem, 2131, is what the restore button reopens at the end.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("lastNameId", 2131).commit();

		// Stars and notes open at once; the other buttons wait for the database check on a worker.
		int[] buttons = {R.id.ll_fs_Stars, R.id.ll_fs_Notes, R.id.ll_fs_Search, R.id.ll_fs_Bio,
				R.id.ll_fs_Poesy, R.id.ll_fs_DailyPoem};
		Class<?>[] screens = {StarsFragment.class, NotesFragment.class, SearchFragment.class,
				BioFragment.class, PoesyFragment.class, DailyPoemFragment.class};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// The first two buttons need only the main looper; the rest wait for the worker's
			// database check, so they need a settle.
			if (i < 2) shadowOf(Looper.getMainLooper()).idle();
			else StartApp.settle();
			assertSame(screens[i], screen(activity).getClass());
			// Back returns to the start screen before the next button is tapped.
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The main looper runs three more seconds of queued work before the counts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Counts are shown in Persian digits within parentheses, one star and one note here.
		assertEquals("(۱)", ((TextView) activity.findViewById(R.id.tv_fs_StarCount)).getText().toString());
		assertEquals("(۱)", ((TextView) activity.findViewById(R.id.tv_fs_NoteCount)).getText().toString());
		activity.findViewById(R.id.ib_fs_Restore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(activity) instanceof LinesFragment);
		assertEquals("دیوان مهرو > دوبیتی‌ها > دوبیتی ۲",
				((TextView) activity.findViewById(R.id.tv_ma_Title)).getText().toString());
	}
}

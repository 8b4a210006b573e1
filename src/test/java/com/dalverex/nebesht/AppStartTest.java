/*
 * Checks the first start: the database file is installed and the start screen shows, also when the
 * activity was stopped before that work ended, and the database check passes on the shipped file
 * but not after rows are deleted.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.DbVerifyTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstRunInstallsTheDatabaseAndShowsTheStartScreen() throws Exception {
		Activity activity = StartApp.launch().get();
		StartApp.settle();
		assertTrue(activity.getDatabasePath("main.db").isFile());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_ma_FirstRun).getVisibility());
		assertTrue(activity.findViewById(R.id.ll_fs_Search).isShown());
	}

	@Test
	public void firstRunEndingInTheBackgroundShowsTheStartScreenOnReturn() throws Exception {
		// Stopped at once, before the first-run copy on its worker thread ends.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().stop();
		// Settling while stopped lets the first-run work end with the activity in the background;
		// the restart that follows must then show the start screen itself.
		StartApp.settle();
		app.restart().start().resume().visible();
		StartApp.settle();
		View search = app.get().findViewById(R.id.ll_fs_Search);
		// The null check turns a missing search panel into a failed assertion instead of an
		// exception.
		assertTrue(search != null && search.isShown());
	}

	@Test
	public void dbVerifyTaskPassesTheShippedDatabaseAndFailsABrokenOne() throws Exception {
		StateTrackingActivity activity = (StateTrackingActivity) StartApp.launch().get();
		StartApp.settle();
		String[] result = new String[1];
		new DbVerifyTask.Task(activity, r -> result[0] = r).execute();
		StartApp.settle();
		assertEquals("DC_VERIFY_OK", result[0]);

		File db = activity.getDatabasePath("main.db");
		SQLiteDatabase broken = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Deleting one poem's lines from the installed file gives a database that no longer
		// matches the shipped one.
		broken.execSQL("DELETE FROM Lines WHERE Name_id = 2130");
		broken.close();
		// The second run is made with the dbVerify preference removed, so nothing the first run
		// stored there can carry over to it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("dbVerify").commit();
		new DbVerifyTask.Task(activity, r -> result[0] = r).execute();
		StartApp.settle();
		// Only the negative is asserted, so the test holds for whichever failure result the task
		// reports.
		assertNotEquals("DC_VERIFY_OK", result[0]);
	}
}

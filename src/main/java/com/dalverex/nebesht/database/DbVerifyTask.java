package com.dalverex.nebesht.database;

import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

/** Checks off the main thread that the poem database is usable before a screen that reads it opens. */
public class DbVerifyTask {

	public interface Callback {
		void onResult(String result);
	}

	/**
	 * The callback gets "DC_VERIFY_OK" when PoemDatabaseHelper.verifyData passes, else its
	 * diagnostic text; a failure is also told to the user in a snackbar. A passed check is kept in
	 * the "dbVerify" preference, as StartFragment keeps it, and is not repeated.
	 */
	public static class Task extends BackgroundTask<Void, Void, String> {
		private final WeakReference<StateTrackingActivity> activityRef;
		private final Callback callback;

		public Task(StateTrackingActivity activity, Callback callback) {
			this.activityRef = new WeakReference<>(activity);
			this.callback = callback;
		}

		@Override
		protected String doInBackground(Void... voids) {
			StateTrackingActivity activity = activityRef.get();
			// The callback still runs with DC_NO_ACTIVITY. No snackbar is shown, since the
			// activity is gone.
			if (activity == null) return "DC_NO_ACTIVITY";
			if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dbVerify", false))
				return "DC_VERIFY_OK";
			final PoemDatabaseHelper db = new PoemDatabaseHelper(activity.getApplicationContext());
			String result = db.verifyData();
			db.close();
			// verifyData's success text is compared ignoring case.
			boolean ok = "VERIFY_OK".equalsIgnoreCase(result);
			// A failure stores false, so the check runs again next time.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("dbVerify", ok).apply();
			return ok ? "DC_VERIFY_OK" : result;
		}

		@Override
		protected void onPostExecute(String result) {
			StateTrackingActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing() && !"DC_VERIFY_OK".equals(result))
				AppUtils.showSnackbarRes(activity.findViewById(android.R.id.content), R.string.msg_db_verify, Snackbar.LENGTH_LONG);
			// The callback runs even when the activity is finishing or gone.
			if (callback != null) callback.onResult(result);
		}
	}
}

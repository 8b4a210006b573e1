package com.dalverex.nebesht.ui;

import android.content.Context;
import android.os.Bundle;

import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.database.PoemDatabaseHelper;

/** Finds off the main thread the poem the image creator opens: a random poem short enough for an image. */
public class ImageIdLoader {

	public interface Callback {
		void onResult(boolean success, Exception error, Bundle result);
	}

	/** The callback runs on the main thread; on success the Bundle holds the poem id as long "ARG_IMAGE_NAME_ID". */
	public static void loadImageId(StateTrackingActivity activity, Callback callback) {
		// Only the application context is kept, so the running task does not hold the activity.
		new LoadTask(activity.getApplicationContext(), callback).execute();
	}

	private static class LoadTask extends BackgroundTask<Void, Void, Bundle> {
		private final Context context;
		private final Callback callback;
		private Exception error = null;

		LoadTask(Context context, Callback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected Bundle doInBackground(Void... voids) {
			// Any exception, including one from the database helper, is caught and passed to the
			// callback.
			try {
				final PoemDatabaseHelper db = new PoemDatabaseHelper(context);
				Bundle result = new Bundle();
				result.putLong("ARG_IMAGE_NAME_ID", db.randomNameId());
				db.close();
				return result;
			} catch (Exception ex) {
				// Kept in the task and read on the main thread in onPostExecute.
				error = ex;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bundle result) {
			// Success needs both no error and a result. With a null callback the outcome is
			// dropped.
			if (callback != null) callback.onResult(error == null && result != null, error, result);
		}
	}
}

/*
 * Lists the user's starred lines, either for one poet or for the id the caller passes, by loading
 * them from NoteDatabase off the main thread with StarsLoadTask and filling them into the list
 * that StarAdapter already shows. The poet id and name come in through the Bundle built by
 * createArgs and are read in onCreate. onCreateView uses the name in the title, and onViewCreated
 * passes the id to the load task. A callback from the adapter deletes a star after the user
 * confirms. Tapping a row opens the lines screen for that star's poem through the
 * FragmentNavigator captured in onAttach.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.adapters.StarAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.model.StarredLine;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StarsFragment extends StateTrackingFragment {
	/**
	 * The adapter holds this same list object; the load task and the delete handler change it in
	 * place and then notify the adapter, so it is only replaced together with the adapter in
	 * onViewCreated.
	 */
	private ArrayList<StarredLine> stars;
	private StarAdapter adapter;
	private FragmentNavigator navigator;
	/**
	 * Keeps 0 when no arguments are set; the start screen passes -1 through createArgs.
	 */
	private long poetId = 0;
	private String poetName = "";
	
  public static StarsFragment newInstance(Bundle args) {
    StarsFragment fragment = new StarsFragment();
    fragment.setArguments(args);
    return fragment;
  }

	/**
	 * The keys must match the ones onCreate reads back.
	 */
	public static Bundle createArgs(long poetId, String poetName) {
		Bundle args = new Bundle();
		args.putLong("ARG_POET_ID", poetId);
		args.putString("ARG_POET_NAME", poetName);
		return args;
	}
	
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The stars are loaded again for each new view, so a star removed on the poem screen is not
    // shown after Back.
    	stars = new ArrayList<StarredLine>();
    	new StarsLoadTask((MainActivity) requireActivity(), this)
        .execute(poetId);
    ((ListView) view.findViewById(R.id.lv_fs_Stars))
        .setAdapter(adapter = new StarAdapter(getActivity(), R.layout.item_star, stars, (v, itemId, itemPosition) -> {
					// Runs when the adapter reports a row to delete; itemId goes to deleteStar and
					// itemPosition is the row's index in stars.
					final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
					builder.setTitle(R.string.msg_warning);
					builder.setMessage(R.string.msg_star_delete_confirm);
					// Not cancelable, so the dialog closes only through its Yes or No button.
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
					builder.setPositiveButton(R.string.msg_yes, (dialog, which) -> {
						final NoteDatabase db = new NoteDatabase(getContext());
						// The row leaves the list only when the database reports at least one
						// deleted row, so the screen and the store stay in step; a result of 0
						// leaves the list as it was.
						if (db.deleteStar(itemId) >= 1) {
							stars.remove(itemPosition);
							adapter.notifyDataSetChanged();
						}
						db.close();
						dialog.dismiss();
					});
					builder.show();
				}));

    ((ListView) view.findViewById(R.id.lv_fs_Stars))
        .setOnItemClickListener((parent, row, position, id) -> navigator.navigateTo("AP_GOTO_LINES", null,
						LinesFragment.createArguments(stars.get(position).getNameId(), "", false, false, true)));
    ((ListView) view.findViewById(R.id.lv_fs_Stars))
        .setEmptyView(view.findViewById(R.id.tv_fs_Empty));
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    if (activity instanceof FragmentNavigator) {
      navigator = (FragmentNavigator) activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	setState("StarsFragment");
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
			poetId = getArguments().getLong("ARG_POET_ID");
			poetName = getArguments().getString("ARG_POET_NAME");
		}
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  	String title = getString(R.string.stars);
  	// Example: with poetName "X" the title is the stars label followed by " (X)", and an empty
  	// name leaves the bare label.
  	title += poetName.isEmpty() ? "" : " (" + poetName + ")";
  	((MainActivity) requireActivity()).showTitleText(title, 2);
    return inflater.inflate(R.layout.fragment_stars, container, false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    navigator = null;
  }

	/**
	 * Static and holding only weak references, so a pending load does not keep the activity or the
	 * fragment alive.
	 */
	private static class StarsLoadTask
			extends BackgroundTask<Object, Void, ArrayList<StarredLine>> {
		private final WeakReference<MainActivity> activityRef;
		private final WeakReference<StarsFragment> fragmentRef;
		private Exception error = null;

		StarsLoadTask(MainActivity activity, StarsFragment fragment) {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<StarredLine> doInBackground(Object... args) {
			ArrayList<StarredLine> result = null;
			try {
				MainActivity activity = activityRef.get();
				final NoteDatabase db = new NoteDatabase(activity.getApplicationContext());
				result = db.getStars((Long) args[0]);
				db.close();
			} catch (Exception ex) {
				error = ex;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<StarredLine> result) {
			MainActivity activity = activityRef.get();
			if (error == null) {
				final StarsFragment frag = fragmentRef.get();
				if (frag != null && frag.isViewReady()) {
					// The view is checked again inside the posted block because it may be
					// destroyed before the block runs; in that case a fetch error toast is shown
					// instead.
					new Handler(Looper.getMainLooper()).post(() -> {
						if (!frag.isViewReady()) {
							MainActivity.showToast(activity
							, R.string.msg_data_fetch_error);
							return;
						}
						// Clearing and refilling the existing list, rather than assigning a new
						// one, keeps the adapter bound to the object it displays.
						frag.stars.clear();
						frag.stars.addAll(result);
						frag.adapter.notifyDataSetChanged();
					});
				}
				// The loading indicator is hidden whether or not the fragment could take the
				// result.
				if (activity != null)
					MainActivity.showLoading(activity, false, "");
			} else {
				if (activity != null) {
					MainActivity.showLoading(activity, false, "");
					MainActivity.showToast(activity
						, R.string.msg_data_fetch_error);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the loading indicator that onPostExecute later hides; if the activity is
			// already gone the task is cancelled.
			MainActivity activity = activityRef.get();
			if (activity != null)
				MainActivity.showLoading(activity, true, "");
			else
				cancel(true);
		}
	}
}

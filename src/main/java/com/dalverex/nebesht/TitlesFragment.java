/*
 * Shows the child titles of one title id, loading them off the main thread with TitlesLoadTask and
 * filling them into the list that TitleAdapter displays. Tapping a row opens the next level, which
 * is a poem's lines, another instance of this same screen, or the names list, chosen from flags on
 * the tapped entry. The title id and a source tag come in through createArgs and are read in
 * onCreate. onCreateView shows the title path for that id, and onAttach throws unless the activity
 * implements FragmentNavigator.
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

import com.dalverex.nebesht.adapters.TitleAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.TitleEntry;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TitlesFragment extends StateTrackingFragment {
  /**
   * Read from ARG_POET_ID: the start screen passes the root title id, and nested screens pass the
   * id of the row that was tapped.
   */
  long poetId;
  String from;
	private ArrayList<TitleEntry> titles;
	private TitleAdapter adapter;
	private FragmentNavigator navigator;

	public static Bundle createArgs(long poetId, String from) {
		Bundle args = new Bundle();
		args.putLong("ARG_POET_ID", poetId);
		args.putString("ARG_FROM", from);
		return args;
	}

  public static TitlesFragment newInstance(Bundle args) {
    TitlesFragment fragment = new TitlesFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The load runs only the first time a view is created; when the fragment comes back from the
    // back stack, titles still holds the earlier rows and only a new adapter is built over them.
    if (adapter == null || titles == null) {
      titles = new ArrayList<TitleEntry>();
    	new TitlesLoadTask((MainActivity) requireActivity(), this)
					.execute(poetId, "");
    }
    ((ListView) view.findViewById(R.id.lv_ft_Titles))
        .setAdapter(adapter = new TitleAdapter(getActivity(), R.layout.item_title, titles));

    ((ListView) view.findViewById(R.id.lv_ft_Titles))
        .setOnItemClickListener((parent, row, position, id) -> {
          // id is the row id that the adapter reports for the tapped position, and it becomes the
          // next title id. A poem opens its lines; otherwise an entry with children opens another
          // TitlesFragment one level down, and an entry without children opens the names list.
          if (titles.get(position).isPoem())
            navigator.navigateTo("AP_GOTO_LINES", null,
							LinesFragment.createArguments(id, "", false, false, true));
            else if (titles.get(position).hasChildren())
            navigator.navigateTo("AP_GOTO_TITLES", null,
            		TitlesFragment.createArgs(id, "FRAG_TAG_TITLES"));
          else
            navigator.navigateTo("AP_GOTO_NAMES", null,
						NamesFragment.createArguments(id, ""));
        });
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    if (activity instanceof FragmentNavigator) {
      navigator = (FragmentNavigator) activity;
    } else {
      // If the host cannot navigate, this fails when the fragment attaches rather than on the
      // first tap.
      throw new RuntimeException(activity.toString() + " must implement FragmentNavigator");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	setState("TitlesFragment");
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
			poetId = getArguments().getLong("ARG_POET_ID");
			from =  getArguments().getString("ARG_FROM");
		}
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The title path lookup runs on the main thread each time the view is created.
    final PoemDatabaseHelper db = new PoemDatabaseHelper(requireContext());
    String title = db.getTitlePathById(poetId);
    db.close();
		((MainActivity) requireActivity()).showTitleText(title, 2);
    return inflater.inflate(R.layout.fragment_titles, container, false);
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
	private static class TitlesLoadTask
			extends BackgroundTask<Object, Void, ArrayList<TitleEntry>> {
		private final WeakReference<MainActivity> activityRef;
		private final WeakReference<TitlesFragment> fragmentRef;
		private Exception error = null;

		TitlesLoadTask(MainActivity activity, TitlesFragment fragment) {
			super();
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<TitleEntry> doInBackground(Object... args) {
			ArrayList<TitleEntry> result = null;
			try {
				// The query starts only after mediumAnimTime has passed. An interrupt during the
				// wait, like any other failure, is stored in error and ends in the fetch error
				// toast.
				Thread.sleep(MainActivity.mediumAnimTime);
				MainActivity activity = activityRef.get();
				final PoemDatabaseHelper db = new PoemDatabaseHelper(activity.getApplicationContext());
				// Only args[0], the title id, is read here.
				result = db.getChildren((Long) args[0]);
				db.close();
			} catch (Exception ex) {
				error = ex;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<TitleEntry> result) {
			MainActivity activity = activityRef.get();
			if (error == null) {
				final TitlesFragment frag = fragmentRef.get();
				// The view is checked now and again inside the posted block, since it may be gone
				// by the time the block runs.
				if (frag != null && frag.isViewReady()) {
					new Handler(Looper.getMainLooper()).post(() -> {
						if (!frag.isViewReady()) {
							MainActivity.showToast(activity
									, R.string.msg_data_fetch_error);
							return;
						}
						// Replacing the contents rather than the list object keeps the adapter
						// bound to the list it displays.
						frag.titles.clear();
						frag.titles.addAll(result);
						frag.adapter.notifyDataSetChanged();
					});
				}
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
			// Shows the loading indicator that onPostExecute hides; if the activity is already
			// gone the task is cancelled.
			MainActivity activity = activityRef.get();
			if (activity != null)
				MainActivity.showLoading(activity, true, "");
			else
				cancel(true);
		}
	}
}

/*
 * Shows the poems of one title as a list and opens the lines of a tapped poem. onCreate takes the
 * title id from the arguments. onCreateView shows the title's path in the activity and inflates
 * the list layout. onViewCreated binds the list and, on first creation only, starts NamesLoadTask.
 * That task loads the names on a background thread and fills the fragment's list in place on the
 * main thread, holding the fragment and activity only weakly. Taps go through the navigator the
 * host activity provides while the fragment is attached.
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

import com.dalverex.nebesht.adapters.NameAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The poems of one title. MainActivity reads titleId to keep the toolbar search inside the title.
 */
public class NamesFragment extends StateTrackingFragment {
	long titleId;
	private ArrayList<NameItem> names;
	private NameAdapter adapter;
	private FragmentNavigator navigator;

	/**
	 * Builds the Bundle that newInstance expects; of its two values, onCreate reads back only
	 * ARG_TITLE_ID.
	 */
	public static Bundle createArguments(long titleId, String from) {
		Bundle args = new Bundle();
		args.putLong("ARG_TITLE_ID", titleId);
		args.putString("ARG_FROM", from);
		return args;
	}

	public static NamesFragment newInstance(Bundle args) {
		NamesFragment fragment = new NamesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loads only on first creation; a recreated view rebinds to the names already held.
		if (adapter == null || names == null) {
			names = new ArrayList<NameItem>();
			new NamesLoadTask((MainActivity) requireActivity(), this)
					.execute(titleId);
		}
		// The titles layout serves here too: one list and nothing else.
		ListView list = view.findViewById(R.id.lv_ft_Titles);
		// The adapter is rebuilt on each view creation but always wraps the same names list. The
		// load task notifies whichever adapter the field holds when its result arrives.
		list.setAdapter(adapter = new NameAdapter(getActivity(), R.layout.item_name, names));
		// The clicked row's id, as the adapter reports it, is passed to LinesFragment as the poem
		// to open. navigator is set only while attached to an activity that implements
		// FragmentNavigator.
		list.setOnItemClickListener((parent, row, position, id) -> navigator.navigateTo("AP_GOTO_LINES", null,
				LinesFragment.createArguments(id, "", false, false, true)));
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
		setState("NamesFragment");
		super.onCreate(savedInstanceState);
		// Without arguments, titleId keeps its default of 0.
		if (getArguments() != null) {
			titleId = getArguments().getLong("ARG_TITLE_ID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title path is read on the main thread before the view exists, and the helper is
		// closed right after this one lookup.
		final PoemDatabaseHelper db = new PoemDatabaseHelper(requireContext());
		String title = db.getTitlePathById(titleId);
		db.close();
		((MainActivity) requireActivity()).showTitleText(title, 2);
		return inflater.inflate(R.layout.fragment_titles, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		navigator = null;
	}

	private static class NamesLoadTask
			extends BackgroundTask<Object, Void, ArrayList<NameItem>> {
		/**
		 * Weak references let the activity and fragment be collected if they go away while the
		 * task sleeps or queries.
		 */
		private final WeakReference<MainActivity> activityRef;
		private final WeakReference<NamesFragment> fragmentRef;
		/**
		 * Set on the worker thread and read in onPostExecute. Any failure, including a missing
		 * activity or an interrupted sleep, lands here and leaves the result null.
		 */
		private Exception error = null;

		NamesLoadTask(MainActivity activity, NamesFragment fragment) {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<NameItem> doInBackground(Object... args) {
			ArrayList<NameItem> result = null;
			try {
				// Waits out the screen transition, as the titles list does.
				Thread.sleep(MainActivity.mediumAnimTime);
				MainActivity activity = activityRef.get();
				final PoemDatabaseHelper db = new PoemDatabaseHelper(activity.getApplicationContext());
				// args[0] is the titleId that onViewCreated passed to execute, boxed as a Long.
				result = db.getNamesList((Long) args[0]);
				db.close();
			} catch (Exception ex) {
				error = ex;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<NameItem> result) {
			MainActivity activity = activityRef.get();
			// The loading indicator is hidden whether or not the load failed.
			if (activity != null)
				MainActivity.showLoading(activity, false, "");
			if (error != null) {
				if (activity != null)
					MainActivity.showToast(activity, R.string.msg_data_fetch_error);
				return;
			}
			final NamesFragment frag = fragmentRef.get();
			if (frag != null && frag.isViewReady()) {
				// The update is posted and isViewReady is checked again, since the view can be
				// torn down in between. The list is filled in place, so the adapter built on it
				// sees the new names.
				new Handler(Looper.getMainLooper()).post(() -> {
					if (!frag.isViewReady()) return;
					frag.names.clear();
					frag.names.addAll(result);
					frag.adapter.notifyDataSetChanged();
				});
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity activity = activityRef.get();
			// Without an activity, the task asks to be cancelled and shows no indicator.
			if (activity != null)
				MainActivity.showLoading(activity, true, "");
			else
				cancel(true);
		}
	}
}

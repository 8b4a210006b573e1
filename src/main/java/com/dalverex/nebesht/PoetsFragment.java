/*
 * Shows the poets as a reorderable, searchable RecyclerView, loading them off the main thread from
 * the poem database using a saved order and a hidden set, both read from default shared
 * preferences. onViewCreated starts a PoetsLoadTask, builds the adapter over the fragment's poets
 * list, and wires row actions to the navigator, dragging to the ItemTouchHelper and order changes
 * to a saved order string. The task disables the search box while it runs; on success it hands the
 * filtered list to the adapter and re-enables search. The visibility dialog reruns the same load,
 * and typing in the search box sets the adapter's query and scrolls to the first match.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapters.PoetListAdapter;
import com.dalverex.nebesht.adapters.SwipeCallback;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.dialog.PoetVisibilityDialog;
import com.dalverex.nebesht.model.ImageInfo;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PoetsFragment extends StateTrackingFragment {
    private ArrayList<ImageInfo> poets;
    private PoetListAdapter adapter;

    private ItemTouchHelper touchHelper;

    private RecyclerView poetsList;
    private TextView emptyView;
    private EditText searchText;
    private FragmentNavigator navigator;

    public static PoetsFragment newInstance() {
        return new PoetsFragment();
    }

    /**
     * Disabled search is drawn at half opacity; nothing happens once the view is no longer ready,
     * since the load task can call this through a fragment reference that outlives its view.
     */
    private void setSearchEnabled(boolean enabled) {
        if (searchText != null && isViewReady()) {
            searchText.setEnabled(enabled);
            searchText.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both values feed the load task: "poets_Order" goes to getSortedPoets and
        // "poets_Invisible" holds the hidden ids read by PoetVisibilityDialog.parseIds; missing
        // keys yield empty strings.
        var prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        var order = prefs.getString("poets_Order", "");
        var excl = prefs.getString("poets_Invisible", "");

        // Create the list if it is missing
        if (adapter == null || poets == null) {
             poets = new ArrayList<>();
        }

        // Start loading
        new PoetsLoadTask((MainActivity)requireActivity(), this).execute(order, excl);

        poetsList = view.findViewById(R.id.rv_fp_Poets);
        poetsList.setHasFixedSize(false);

        emptyView = view.findViewById(R.id.tv_fp_PoetsEmpty);
        // The adapter shares the poets list created above; its callbacks, in order, handle a row
        // tap, the stars action, the notes action, two callbacks that do nothing, drag start and
        // the order-changed event.
        adapter = new PoetListAdapter(getActivity(), poets, (v, poetId, pos) -> {
            // A short-lived database helper picks the destination: a poet with child titles opens
            // TitlesFragment tagged as coming from the poets screen, any other goes straight to
            // NamesFragment with an empty second argument.
            var helper = new PoemDatabaseHelper(getContext());
            boolean hasTitles = helper.hasChildTitles(poetId);
            helper.close();

            if(hasTitles) {
                navigator.navigateTo("AP_GOTO_TITLES", null, TitlesFragment.createArgs(poetId, "FRAG_TAG_POETS"));
            } else {
                navigator.navigateTo("AP_GOTO_NAMES", null, NamesFragment.createArguments(poetId, ""));
            }

        }, (v, poetId, pos) -> {
            // Takes the id and name from the adapter at the clicked position rather than from the
            // poetId parameter.
            navigator.navigateTo("AP_GOTO_STARS_POET", null, StarsFragment.createArgs(adapter.getPoetIdAt(pos), adapter.getPoetName(pos)));

        }, (v, poetId, pos) -> {
            navigator.navigateTo("AP_GOTO_NOTES_POET", null, NotesFragment.createArguments(adapter.getPoetIdAt(pos), adapter.getPoetName(pos)));

        }, (f, fid, t, tid) -> {

        }, (pos, id) -> {

        },
        (holder) -> {touchHelper.startDrag(holder);
        }, (v) -> {
            // Save the current poet order
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
                .edit()
                .putString("poets_Order", adapter.buildOrderCase())
                .apply();
        });

        // The divider is added only when the drawable resolves; otherwise the list shows no
        // separators.
        var divider = new DividerItemDecoration(requireContext(), RecyclerView.VERTICAL);
        Drawable dr = ContextCompat.getDrawable(requireContext(), R.drawable.bg_divider_rv);
        if(dr != null) {
            divider.setDrawable(dr);
            poetsList.addItemDecoration(divider);
        }

        poetsList.setAdapter(adapter);
        poetsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The drag callback above calls touchHelper.startDrag, and touchHelper is assigned here
        // within onViewCreated, before any user input can reach a drag handle.
        var swipeCallback = new SwipeCallback(adapter);
        touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(poetsList);

        view.findViewById(R.id.ib_fp_ShowHide).setOnClickListener(v -> {
            // The preferences are read again when the dialog reports back, so the reload uses the
            // values stored now rather than those read when the view was created.
            new PoetVisibilityDialog(requireActivity(), isVisible -> {
                // Re-load data using fragment reference
                var orderNow = prefs.getString("poets_Order", "");
                var exclNow  = prefs.getString("poets_Invisible", "");

                // Create the list if it is missing
                if (adapter == null || poets == null) {
                    poets = new ArrayList<>();
                }
                new PoetsLoadTask((MainActivity)requireActivity(), this).execute(orderNow, exclNow);
            }).show();
        });

        // Setting empty text also fires afterTextChanged, which clears the adapter's query.
        view.findViewById(R.id.ib_fp_SearchClear).setOnClickListener(v -> {
            searchText.setText("");
            adapter.notifyDataSetChanged(); // refresh all
        });

        searchText = view.findViewById(R.id.et_fp_SearchText);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed, so whitespace-only input counts as empty and causes no
                // scroll; a non-empty query scrolls to the adapter's match index, and a negative
                // index (no match) leaves the scroll position alone.
                adapter.setQuery(s.toString().trim());
                adapter.notifyDataSetChanged();
                if(!s.toString().trim().isEmpty()) {
                    int pos = adapter.findMatchIndex();
                    if(pos >= 0)
                        poetsList.scrollToPosition(pos);
                }
            }
        });
    }

    /**
     * Returns true only when there was non-blank text to clear; whitespace-only text is left
     * untouched and false is returned.
     */
    boolean clearSearchText() {
        if(!searchText.getText().toString().trim().isEmpty()) {
            searchText.setText("");
            return true;
        }
        return false;
    }

    // -------- attach the navigator --------
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // navigator stays null when the host does not implement FragmentNavigator, and onDetach
        // clears it again.
        if (context instanceof FragmentNavigator) navigator = (FragmentNavigator) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setState("PoetsFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle saveInstance) {
        ((MainActivity)requireActivity()).showTitleText(getString(R.string.poets),2);
        View v = inflater.inflate(R.layout.fragment_poets, container, false);
        // The search row is set to GONE when Nebesht.isNotNebesht() is true; the search box inside
        // it is still found and wired in onViewCreated.
        v.findViewById(R.id.ll_fp_Search).setVisibility(Nebesht.isNotNebesht() ? View.GONE : View.VISIBLE);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    // -------- loader task that targets the fragment --------
    private static class PoetsLoadTask extends BackgroundTask<Object, Void, ArrayList<ImageInfo>> {
        /**
         * Weak references let the activity and fragment be released while the task runs, so every
         * phase re-reads them before use.
         */
        private final WeakReference<MainActivity> actRef;
        private final WeakReference<PoetsFragment> fragRef;
        /**
         * Holds any exception thrown in doInBackground so onPostExecute can report it on the main
         * thread with a toast.
         */
        private Exception lastError = null;

        PoetsLoadTask(MainActivity act, PoetsFragment frag) {
            this.actRef = new WeakReference<>(act);
            this.fragRef = new WeakReference<>(frag);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            var act = actRef.get();
            // If either reference is already cleared, the task is cancelled before the background
            // work.
            if (act != null) MainActivity.showLoading(act, true, "");
            else { cancel(true); }
            var frag = fragRef.get();
            if(frag != null) {
                frag.setSearchEnabled(false);
            }else{ cancel(true); }
        }

        @Override
        protected ArrayList<ImageInfo> doInBackground(Object... objects) {
            ArrayList<ImageInfo> result = null;
            try {
                // The database query starts only after mediumAnimTime has passed.
                Thread.sleep(MainActivity.mediumAnimTime);
                var act = actRef.get();
                var dbh = new PoemDatabaseHelper(act.getApplicationContext());
                result = dbh.getSortedPoets((String) objects[0]);
                dbh.close();
                // remove hidden poets
                String excluded = (String) objects[1];
                var ids = PoetVisibilityDialog.parseIds(excluded);
                // Walks backwards so a removal never shifts an index still to be visited: with
                // five poets whose hidden ones sit at positions 1 and 3, index 3 goes first and
                // index 1 still points at the right poet.
                for (int i = result.size()-1; i >= 0; i--) {
                    if (ids.contains(result.get(i).getId())) result.remove(i);
                }
            } catch (Exception e) {
                lastError = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ImageInfo> result) {
            var act = actRef.get();
            if(lastError == null) {
                var frag = fragRef.get();
                if(frag != null && frag.isViewReady()) {
                    // The update is posted to the main looper, and isViewReady is checked again
                    // inside because the view can be torn down between the check and the run; in
                    // that case a fetch-error toast is shown instead.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!frag.isViewReady()) {
                            MainActivity.showToast(act, R.string.msg_data_fetch_error);
                            return;
                        }
                        if (frag.emptyView != null) {
                            // The empty view appears only when no poets remain after filtering,
                            // for example when every poet is hidden.
                            frag.emptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                        frag.adapter.setPoets(result);
                        frag.setSearchEnabled(true);
                    });
                }
                // The loading indicator is hidden here, without waiting for the posted list update
                // to run.
                if(act != null)
                    MainActivity.showLoading(act, false, "");
            }else{
                // On failure the adapter keeps whatever poets it held before.
                if(act != null) {
                    MainActivity.showLoading(act, false, "");
                    MainActivity.showToast(act, R.string.msg_data_fetch_error);
                }
            }
        }
    }
}

/*
 * Lets the user pick a letter from a horizontal alphabet and a set of poets, then lists matching
 * entries found in the background by PoemSearchTask; tapping a result opens it through the host's
 * FragmentNavigator. The poet list is read synchronously from PoemDatabaseHelper when the view is
 * created, and its check states feed the search through the adapter's checked-ids text. A
 * collapsible options panel is driven by optionsState and animateOptions. While a search runs,
 * setOptionsEnabled(false) dims and locks the screen, and the task's completion fills the shared
 * results list and unlocks it.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.adapters.AlphabetAdapter;
import com.dalverex.nebesht.adapters.SearchResultAdapter;
import com.dalverex.nebesht.adapters.SelectPoetAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.model.Track;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PoesyFragment extends StateTrackingFragment {

    // -1 before the first animation, 0 options hidden, 1 options shown
    private int optionsState = -1;
    private LinearLayout poesyLayout;
    private ImageButton showOptionsButton;
    private View optionsPanel;
    /**
     * Alphabet entries built in onCreate; the tapped one becomes the first search argument.
     */
    private ArrayList<String> letters;
    private RecyclerView alphabetView;
    private AlphabetAdapter letterAdapter;
    private ArrayList<Poet> poets;
    private SelectPoetAdapter poetAdapter;
    /**
     * List shared with resultAdapter; searches replace its contents in place, so the adapter shows
     * them after notifyDataSetChanged.
     */
    private ArrayList<Track> results;
    private SearchResultAdapter resultAdapter;
    private ListView linesList;
    private TextView countView;
    private String selectedLetter = "";
    /**
     * Most recent search, kept so it can be cancelled before a new one starts or by cancelSearch.
     */
    private PoemSearchTask searchTask;
    /**
     * Title text captured when a letter is tapped; onHiddenChanged restores it when the fragment
     * is shown again, and it stays empty until the first tap.
     */
    private String lastTitle = "";
    private FragmentNavigator navigator;

    public PoesyFragment() {
        // Required empty public constructor
    }

    public static PoesyFragment newInstance() {
        return new PoesyFragment();
    }

    /**
     * Toggles the options panel by sliding it and turning the toggle button half a turn. From
     * state 0 the panel slides up from its full height (say 300 px, moving from 300 to 0) and
     * becomes visible, giving state 1. From 1 or -1 it slides down by its height, is set to GONE,
     * and the state becomes 0. State -1 uses zero duration, so the first call only settles the
     * panel hidden.
     */
    private void animateOptions() {

        TranslateAnimation animation;
        RotateAnimation rotate;
        if (optionsState != 1 && optionsState != -1) {
            animation = new TranslateAnimation(0, 0, optionsPanel.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            rotate = new RotateAnimation(0,180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new DecelerateInterpolator());
        } else {
            animation = new TranslateAnimation(0, 0, 0, optionsPanel.getHeight());
            animation.setInterpolator(new AccelerateInterpolator());
            rotate = new RotateAnimation(0,-180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new AccelerateInterpolator());
        }

        animation.setDuration((optionsState == -1) ? 0 : MainActivity.shortAnimTime );
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isViewReady()) {
                    return;
                }
                // Visibility and state change only when the slide ends; if the view is gone by
                // then, the state is left unchanged.
                optionsPanel.setVisibility((optionsState == 1 || optionsState == -1) ? View.GONE : View.VISIBLE);
                optionsState = (optionsState == 1 || optionsState == -1) ? 0 : 1;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rotate.setDuration((optionsState == -1) ?0 : MainActivity.shortAnimTime);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isViewReady()) {
                    return;
                }
                // The icon is picked from optionsState as it stands when the rotation ends.
                showOptionsButton.setImageResource((optionsState == 1 || optionsState == -1) ?
                        R.drawable.ic_expand_less : R.drawable.ic_expand_more);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }});

        optionsPanel.startAnimation(animation);
        showOptionsButton.startAnimation(rotate);

    }

    /**
     * Locks or unlocks the letters, the toggle button and the layout, dims the layout to half
     * opacity when locked, and hides the result list while locked.
     */
    private void setOptionsEnabled(boolean enable) {
        if (!isViewReady()) {
            return;
        }
        letterAdapter.setSelectable(enable);
        linesList.setVisibility(enable ? View.VISIBLE : View.GONE);
        // After shortAnimTime the list scrolls smoothly back to its first row, after checking
        // again that the view still exists.
        linesList.postDelayed(() -> {
            if (!isViewReady()) {
                return;
            }
            linesList.smoothScrollToPositionFromTop(0,0, MainActivity.shortAnimTime);
        }, MainActivity.shortAnimTime);
        alphabetView.setEnabled(enable);
        showOptionsButton.setEnabled(enable);
        // By Java precedence this reads (!enable && optionsState == 1) || optionsState == -1: it
        // closes an open panel when locking, and it also runs while the state is still -1.
        if (!enable && optionsState == 1 || optionsState == -1) {
            animateOptions();
        }
        poesyLayout.setEnabled(enable);
        poesyLayout.setAlpha(enable ? 1 : 0.5f);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        poesyLayout = view.findViewById(R.id.fragment_Poesy);

        showOptionsButton = view.findViewById(R.id.ib_fp_ShowOptions);
        optionsPanel = view.findViewById(R.id.ll_fp_Options);
        // Called before the panel is laid out; with state -1 the zero-length animation just leaves
        // it hidden and sets state 0 at the end.
        animateOptions();

        alphabetView = view.findViewById(R.id.rv_fp_Alphabets);
        alphabetView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
        // A letter tap saves the current title, cancels any running search, and starts a new one
        // with the letter and the checked poets' ids text.
        letterAdapter = new AlphabetAdapter(getContext(), letters, (vi, pos) -> {
            lastTitle = ((MainActivity)requireActivity()).getTitleText();
            selectedLetter = letters.get(pos);
            cancelSearch();
            searchTask = new PoemSearchTask((MainActivity) requireActivity(), this);
            searchTask.execute(selectedLetter, poetAdapter.getCheckedIdsText());
        });
        alphabetView.setAdapter(letterAdapter);

        // Poets are read on the calling thread before the adapter is built.
        PoemDatabaseHelper db = new PoemDatabaseHelper(getContext());
        poets = db.getPoets();
        db.close();
        // A check change stores the new state on the Poet itself and refreshes the list.
        poetAdapter = new SelectPoetAdapter(getContext(), R.layout.item_select_poet, poets, (pos, isChecked, vi) -> {
            poets.get(pos).setChecked(isChecked);
            poetAdapter.notifyDataSetChanged();
        });
        ListView poetList = view.findViewById(R.id.lv_fp_Poets);
        poetList.setAdapter(poetAdapter);
        linesList = view.findViewById(R.id.lv_fp_Lines);
        results = new ArrayList<>();
        resultAdapter = new SearchResultAdapter(requireContext(), R.layout.item_alphabet_result, results);
        linesList.setAdapter(resultAdapter);
        // Opens the tapped result, passing its id and its two lines joined by a newline.
        linesList.setOnItemClickListener((parent, row, position, id) -> {
            Track track = results.get(position);
            navigator.navigateTo(
                    "AP_GOTO_LINES_FROM_SEARCH",
                    this,
                    LinesFragment.createArguments(
                            track.getId(),
                            track.getLine1() + "\n" + track.getLine2(),
                            true,
                            false,
                            true
                    )
            );
        });
        // The empty view shows while results holds no rows, including before the first search.
        linesList.setEmptyView(view.findViewById(R.id.tv_fp_Empty));
        countView = view.findViewById(R.id.tv_fp_Count);

        showOptionsButton.setOnClickListener(v -> {
            animateOptions();
        });

        view.findViewById(R.id.ib_fp_PoetsSelAll).setOnClickListener(v -> {
            poetAdapter.setAllChecked(true);
        });
        view.findViewById(R.id.ib_fp_PoetsSelNone).setOnClickListener(v -> {
            poetAdapter.setAllChecked(false);
        });

    }

    /**
     * Returns true when the call only closed an open panel; otherwise it cancels any running
     * search and returns false.
     */
    boolean collapseOptionsIfOpen() {
        if (optionsState == 1) {
            animateOptions();
            return true;
        }
        cancelSearch();
        return false;
    }

    /**
     * Does nothing before the first search has been started.
     */
    void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            navigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setState("PoesyFragment");
        super.onCreate(savedInstanceState);
        // Fixed one-character entries, 33 in all, in the order the alphabet row shows them.
        letters = new ArrayList<>(32);
        letters.add("آ");
        letters.add("ا");
        letters.add("ب");
        letters.add("پ");
        letters.add("ت");
        letters.add("ث");
        letters.add("ج");
        letters.add("چ");
        letters.add("ح");
        letters.add("خ");
        letters.add("د");
        letters.add("ذ");
        letters.add("ر");
        letters.add("ز");
        letters.add("ژ");
        letters.add("س");
        letters.add("ش");
        letters.add("ص");
        letters.add("ض");
        letters.add("ط");
        letters.add("ظ");
        letters.add("ع");
        letters.add("غ");
        letters.add("ف");
        letters.add("ق");
        letters.add("ک");
        letters.add("گ");
        letters.add("ل");
        letters.add("م");
        letters.add("ن");
        letters.add("و");
        letters.add("ه");
        letters.add("ی");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((MainActivity)requireActivity()).showTitleText(getString(R.string.poesy), 2);
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.fragment_poesy, container, false);
        // The options toggle row is hidden whenever Nebesht.isNotNebesht() returns true.
        fragmentLayout.findViewById(R.id.ll_fp_ShowOptions).setVisibility(
                Nebesht.isNotNebesht() ? View.GONE : View.VISIBLE 
        );
        return fragmentLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (lastTitle != null && !lastTitle.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).showTitleText(lastTitle, 2);
        }
    }

    /**
     * Searches entries by letter and poet selection in the background, holding the activity and
     * fragment through weak references; execute takes the letter and the poet ids text, in that
     * order.
     */
    private static class PoemSearchTask extends BackgroundTask<Object, Void, ArrayList<Track>> {
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<PoesyFragment> fragmentRef;
        private Exception error = null;

        PoemSearchTask(MainActivity activity, PoesyFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Track> doInBackground(Object... data) {
            ArrayList<Track> result = null;
            try {
                MainActivity activity = activityRef.get();
                PoemDatabaseHelper db = new PoemDatabaseHelper(activity.getApplicationContext());
                // Arguments are cast by position: data[0] is the letter and data[1] is the ids
                // text. A missing activity or any database failure is recorded in error.
                result = db.searchSecondLines((String) data[0], (String) data[1]);
                db.close();
            } catch (Exception e) {
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Track> result) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                PoesyFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isViewReady()) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Posted so the update runs later on the main looper; the view is checked
                    // again, and if it is gone a fetch-error toast is shown instead.
                    mainHandler.post(() -> {
                        if (!fragment.isViewReady()) {
                            MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                            return;
                        }
                        // Contents are replaced in place because resultAdapter holds this same
                        // list.
                        fragment.results.clear();
                        fragment.results.addAll(result);
                        fragment.resultAdapter.notifyDataSetChanged();
                        int count = fragment.results.size();
                        // For example, 12 hits show the found message with the digits from
                        // AppUtils.toPersianDigits("12"); zero hits show the not-found message.
                        fragment.countView.setText((count == 0) ?
                                fragment.getString(R.string.msg_search_not_found) :
                                fragment.getString(R.string.msg_search_found, AppUtils.toPersianDigits(String.valueOf(count)))
                        );
                        // Unlocks the screen and shows the list, which then scrolls to its top
                        // row.
                        fragment.setOptionsEnabled(true);
                    });
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                PoesyFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // On failure the screen is unlocked without a view check here, since
                    // setOptionsEnabled checks the view itself; the previous results stay.
                    fragment.setOptionsEnabled(true);
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                cancel(true);
            }
            PoesyFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isViewReady()) {
                fragment.countView.setText(R.string.msg_searching);
                fragment.setOptionsEnabled(false);
            } else {
                cancel(true);
            }
        }
    }
}

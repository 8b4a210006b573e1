/*
 * Keeps a rolling history of five daily poems in the default SharedPreferences and shows it as a
 * list. refreshDailyPoems adds one new poem id from the database when the stored date differs from
 * today's. loadDailyPoems calls it first, then reads the stored ids and dates, loads those poems
 * and fills the list. Tapping a poem navigates to its lines. The poets button opens a poet
 * selection dialog and is shown only when Nebesht.isNotNebesht() is false.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import com.dalverex.nebesht.adapters.DailyPoemAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.dialog.PoetSelectDialog;
import com.dalverex.nebesht.model.Entry;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BuildInfo;

import java.util.ArrayList;

public class DailyPoemFragment extends StateTrackingFragment {
    private ListView poemList;
    private ImageButton poetsButton;
    private String title = "";
    private FragmentNavigator navigator;

    public static DailyPoemFragment newInstance() {
        return new DailyPoemFragment();
    }

    private void loadDailyPoems() {
        refreshDailyPoems(requireActivity());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
        ArrayList<Long> poemIds = new ArrayList<>();
        ArrayList<Entry> dailyPoemsDates = new ArrayList<>();
        // Slots are numbered 1 to 5, because i is incremented before use, so the keys run from
        // "dailyPoemNameId1" to "dailyPoemNameId5".
        for (int i = 0; i < 5; ) {
            ++i;
            long poemId = sp.getLong("dailyPoemNameId".concat(String.valueOf(i)), -1);
            // Empty slots hold the default -1 and are skipped, so the list can show fewer than
            // five poems.
            if (poemId <= 0) {
                continue;
            }
            poemIds.add(poemId);
            String date = sp.getString("dailyPoemDate".concat(String.valueOf(i)), "");
            dailyPoemsDates.add(new Entry(poemId, date, "", "", ""));
        }
        PoemDatabaseHelper db = new PoemDatabaseHelper(requireContext());
        // Each Entry in dailyPoemsDates pairs a poem id with its stored date for loadPoemsByIds.
        ArrayList<Entry> dailyPoems = db.loadPoemsByIds(poemIds, dailyPoemsDates);
        db.close();
        DailyPoemAdapter poemAdapter = new DailyPoemAdapter(getActivity(), R.layout.item_daily_poem, dailyPoems);
        poemList.setAdapter(poemAdapter);
        // The id passed on is the row id the ListView reports for the tapped item, not its
        // position.
        poemList.setOnItemClickListener((parent, view, position, id) -> navigator.navigateTo("AP_GOTO_LINES_FROM_SEARCH",
                this, LinesFragment.createArguments(id, "", false, false, true)));
        poetsButton.setOnClickListener(v -> new PoetSelectDialog(requireContext(), res -> AppUtils.showSnackbarRes(requireActivity()
                .findViewById(android.R.id.content), R.string.msg_export_done,
                Snackbar.LENGTH_LONG)).show());
    }

    static void refreshDailyPoems(Context context) {
        // The stored history changes only when this date string differs from dailyPoemLastDate, so
        // repeated calls with the same date do nothing.
        String dateStr = BuildInfo.getDateString((byte) 1, true, (byte) 1);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String lastDate = AppUtils.nullToEmpty(sp.getString("dailyPoemLastDate", ""));
        if (lastDate.equals(dateStr)) {
            // No need for update
            return;
        }

        // Retrieve old daily poem ids
        ArrayList<Long> poemIds = new ArrayList<>();
        ArrayList<String> poemDates = new ArrayList<>();
        // Reads all five slots, empty ones as -1, so list index i-1 lines up with slot i.
        for (int i = 0; i < 5; ) {
            ++i;
            long poemId = sp.getLong("dailyPoemNameId".concat(String.valueOf(i)), -1);
            poemIds.add(poemId);
            String date = sp.getString("dailyPoemDate".concat(String.valueOf(i)), "");
            poemDates.add(date);
        }
        long newPoemId;
        PoemDatabaseHelper db = new PoemDatabaseHelper(context);
        // Draws again until the id is not among the five stored ones, so no poem repeats within
        // the history. When isNotNebesht is false, the draw is limited by the dailyPoemPoets
        // preference.
        do {
            if (Nebesht.isNotNebesht()) {
                newPoemId = db.getRandomNameIdAny();
            } else {
                String poets = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .getString("dailyPoemPoets", "");
                newPoemId = db.getRandomNameIdByPoet(poets);
            }
        } while (poemIds.indexOf(newPoemId) != -1);
        // Putting the new id first makes six entries, and only the first five are written back, so
        // the oldest drops out: [a,b,c,d,e] becomes [n,a,b,c,d].
        poemIds.add(0, newPoemId);
        db.close();
        poemDates.add(0, dateStr);
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < 5; ) {
            // ++i inside the key turns i into the slot number, so i-1 is the matching list index,
            // with slot 1 taking index 0.
            editor.putLong("dailyPoemNameId".concat(String.valueOf(++i)), poemIds.get(i - 1));
            editor.putString("dailyPoemDate".concat(String.valueOf(i)), poemDates.get(i - 1));
        }
        editor.putString("dailyPoemLastDate", dateStr);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // loadDailyPoems can read the new slots as soon as this returns.
        editor.apply();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        poetsButton = view.findViewById(R.id.ib_fdp_Poets);
        // Hidden when isNotNebesht is true, matching refreshDailyPoems, which then ignores the
        // dailyPoemPoets choice.
        if (Nebesht.isNotNebesht()) {
            poetsButton.setVisibility(View.GONE);
        } else {
            poetsButton.setVisibility(View.VISIBLE);
        }
        poemList = view.findViewById(R.id.lv_fdp_Poems);
        // Loading is delayed by MainActivity.longAnimTime on the window's decor view and skipped
        // if the view is no longer ready.
        requireActivity().getWindow().getDecorView().postDelayed(() -> {
            if (!isViewReady()) {
                return;
            }
            loadDailyPoems();
        }, MainActivity.longAnimTime);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            navigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setState("DailyPoemFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.daily_poem);
        ((MainActivity) requireActivity()).showTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_daily_poem, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached host.
        navigator = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (title != null && !title.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).showTitleText(title, 2);
        }
    }
}

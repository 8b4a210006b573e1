/*
 * Lists the poets from the poem database and opens a poet's biography when one is tapped. After a
 * delay, onViewCreated loads the poets into a PoetAdapter. The tap callback builds BioFragment
 * arguments from the tapped poet and asks the navigator, held between onAttach and onDetach, to go
 * to "AP_GOTO_BIO".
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

import com.dalverex.nebesht.adapters.PoetAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.IdName;

import java.util.ArrayList;

public class BioListFragment extends StateTrackingFragment {
    private String title = "";
    private PoetAdapter poetAdapter;
    private ListView poetList;
    private ArrayList<IdName> poets;
    private FragmentNavigator navigator;

    public static BioListFragment newInstance() {
        return new BioListFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        poetList = view.findViewById(R.id.lv_fbl_BioList);
        // Loading waits MainActivity.longAnimTime and is skipped if the view is no longer ready by
        // then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isViewReady()) {
                return;
            }
            PoemDatabaseHelper databaseHelper = new PoemDatabaseHelper(getContext());
            poets = databaseHelper.getPoetList();
            // The helper is closed as soon as the list is read; the list stays in poets so the tap
            // callback can look up the name by position.
            databaseHelper.close();
            poetAdapter = new PoetAdapter(getContext(), R.layout.item_bio_poet, poets, (position, poetId, itemView) -> {
                // navigator is cleared in onDetach, so a tap after that point would hit a null
                // reference.
                navigator.navigateTo("AP_GOTO_BIO", this,
                        BioFragment.newArgs(poetId, poets.get(position).getName())
                );
            });
            poetList.setAdapter(poetAdapter);
        }, MainActivity.longAnimTime);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            // Left null when the host does not implement FragmentNavigator.
            navigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setState("BioListFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.bio_list);
        ((MainActivity) requireActivity()).showTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_bio_list, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-applies the list title when the fragment is shown again, once onCreateView has set
        // it.
        if (title != null && !title.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).showTitleText(title, 2);
        }
    }
}

/*
 * Shows every poet from the database as a checkable row and saves the checked ones as the
 * daily-poem pool. onCreate builds the window, then posts a task that reads the poets, marks those
 * whose IDs appear in the saved dailyPoemPoets text (parsed by PoetVisibilityDialog.parseIds), and
 * attaches a SelectPoetAdapter whose row toggles write back into the same poets list. Save asks
 * the adapter for the checked IDs as text, stores it under dailyPoemPoets and passes that string
 * to the listener. Cancel, back or an outside touch close the dialog without writing anything.
 */
package com.dalverex.nebesht.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.adapters.SelectPoetAdapter;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.ui.AppUtils;

import java.util.ArrayList;

/**
 * Full-screen dialog that lets the user choose the poets used for the daily poem.
 * Selected poet IDs are stored in {@code dailyPoemPoets} in the default SharedPreferences.
 */
public class PoetSelectDialog extends Dialog {

    /**
     * May be null; Save then only stores the selection and closes.
     */
    private final OnPoetsSavedListener listener;
    /**
     * Filled by the posted task in onCreate; the same list is handed to the adapter and changed in
     * place by the row callback.
     */
    private ArrayList<Poet> poets;
    /**
     * Stays null until the posted task runs; the select-all, select-none and Save listeners all go
     * through it.
     */
    private SelectPoetAdapter adapter;

    public PoetSelectDialog(Context context, OnPoetsSavedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_poets);

        int colorPrimary        = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int colorOverlay        = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        int colorStatusBarNight = ContextCompat.getColor(getContext(), R.color.colorStatusBarNight);

        // Night mode dims the root with the overlay colour and gives the title strip the night
        // status-bar colour; otherwise the root stays transparent and the strip uses the primary
        // colour.
        findViewById(R.id.dialog_select_poets).setBackgroundColor(
                !MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);
        findViewById(R.id.ll_dsp_Title).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? colorStatusBarNight : colorPrimary);

        if (getWindow() != null)
            getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.ib_dsp_PoetsSelAll).setOnClickListener(v -> adapter.setAllChecked(true));
        findViewById(R.id.ib_dsp_PoetsSelNone).setOnClickListener(v -> adapter.setAllChecked(false));

        ListView listView = findViewById(R.id.lv_dsp_Poets);

        // Load the poets and mark the saved selection on the next main-thread pass.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main thread after onCreate returns, so the database read happens once
            // the layout is set; the helper is closed as soon as the list is read.
            PoemDatabaseHelper dbHelper = new PoemDatabaseHelper(getContext());
            poets = dbHelper.getPoets();
            dbHelper.close();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // nullToEmpty plus trim make a missing, null or blank value skip marking, which leaves
            // each poet checked or unchecked as getPoets returned it. A saved "(3,7)" checks poets
            // 3 and 7 and unchecks every other poet.
            String eligibleRaw = AppUtils.nullToEmpty(prefs.getString("dailyPoemPoets", ""));
            if (!eligibleRaw.trim().isEmpty()) {
                ArrayList<Long> eligibleIds = PoetVisibilityDialog.parseIds(eligibleRaw);
                for (Poet poet : poets)
                    poet.setChecked(eligibleIds.contains(poet.getId()));
            }

            // Row callback: positionInPages indexes the poets list; the poet's flag is set and the
            // adapter refreshed so the row redraws.
            adapter = new SelectPoetAdapter(getContext(), R.layout.item_poet_visibility, poets,
                    (positionInPages, isSelected, root) -> {
                        poets.get(positionInPages).setChecked(isSelected);
                        adapter.notifyDataSetChanged();
                    });
            listView.setAdapter(adapter);
        });

        findViewById(R.id.btn_dsp_Cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_dsp_Save).setOnClickListener(v -> {
            // Saved as the adapter's text form of the checked IDs, which the posted task reads
            // back through parseIds on the next opening; apply writes to disk in the background.
            String eligible = adapter.getCheckedIdsText();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putString("dailyPoemPoets", eligible)
                    .apply();
            if (listener != null)
                listener.onPoetsSaved(eligible);
            dismiss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    /**
     * Callback fired when the user taps Save, with the selected poet IDs as stored in preferences.
     */
    public interface OnPoetsSavedListener {
        void onPoetsSaved(String eligibleIds);
    }
}

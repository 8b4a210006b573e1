/*
 * Lets the user choose which poets are shown, saving the hidden ones rather than the shown ones.
 * onCreate sets up the window, then posts a task that reads the poets, checks each poet whose ID
 * is absent from the saved poets_Invisible text, and attaches a VisibleAdapter whose row callback
 * writes each toggle into the same list. Apply stores the adapter's unchecked IDs under
 * poets_Invisible and hands that string to the listener; Cancel, back or an outside touch leave
 * the preference as it was. The static parseIds also reads the ID list saved by PoetSelectDialog.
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
import com.dalverex.nebesht.adapters.VisibleAdapter;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.Poet;

import java.util.ArrayList;

/**
 * Dialog that lets the user toggle which poets are visible.
 * Hidden poet IDs are stored in {@code poets_Invisible} in the default SharedPreferences.
 * An empty string means all poets are visible.
 */
public class PoetVisibilityDialog extends Dialog {

    /**
     * May be null; Apply then only stores the hidden IDs and closes.
     */
    private final OnPoetsChangedListener listener;
    /**
     * Filled by the posted task in onCreate and shared with the adapter; the row callback changes
     * it in place.
     */
    private ArrayList<Poet> poets;
    private VisibleAdapter adapter;

    public PoetVisibilityDialog(Context context, OnPoetsChangedListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Parses a comma-separated ID string (with optional surrounding parentheses)
     * into a list of Long values.  Returns an empty list for null or blank input.
     */
    public static ArrayList<Long> parseIds(String raw) {
        // Null, empty and all-whitespace input give a new empty list rather than an exception.
        // Otherwise every "(" and ")" anywhere in the string is removed and the rest is split on
        // commas: "(3,7)" becomes "3,7" and then [3, 7]. Each token must be a bare decimal long
        // with no spaces, since Long.parseLong throws NumberFormatException for anything else and
        // that reaches the caller.
        if (raw == null || raw.trim().isEmpty()) return new ArrayList<>();
        String stripped = raw.replace("(", "").replace(")", "");
        ArrayList<Long> ids = new ArrayList<>();
        for (String token : stripped.split(","))
            ids.add(Long.parseLong(token));
        return ids;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_poet_visibility);

        int colorPrimary        = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int colorOverlay        = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        int colorStatusBarNight = ContextCompat.getColor(getContext(), R.color.colorStatusBarNight);

        findViewById(R.id.dialog_poet_visibility).setBackgroundColor(
                !MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);
        findViewById(R.id.ll_dpv_Title).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? colorStatusBarNight : colorPrimary);

        if (getWindow() != null)
            getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Both work through adapter, which is created only in the posted task below.
        findViewById(R.id.ib_dpv_ShowAll).setOnClickListener(v -> adapter.setAllVisible(true));
        findViewById(R.id.ib_dpv_HideAll).setOnClickListener(v -> adapter.setAllVisible(false));

        ListView listView = findViewById(R.id.lv_dpv_Poets);

        // Load the poets and apply the saved visibility from preferences on the next main-thread pass.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main thread after onCreate returns; the helper is closed as soon as the
            // poets are read.
            PoemDatabaseHelper dbHelper = new PoemDatabaseHelper(getContext());
            poets = dbHelper.getPoets();
            dbHelper.close();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // With nothing saved, parseIds returns an empty list, so every poet starts checked,
            // that is visible. Otherwise a poet is checked exactly when its ID is missing from the
            // list: a saved "(3)" unchecks poet 3 and checks the rest.
            ArrayList<Long> invisibleIds = parseIds(prefs.getString("poets_Invisible", ""));
            for (Poet poet : poets)
                poet.setChecked(!invisibleIds.contains(poet.getId()));

            // Row callback: positionInPages indexes the poets list; the flag is set and the
            // adapter refreshed so the row redraws.
            adapter = new VisibleAdapter(getContext(), R.layout.item_poet_visibility, poets,
                    (positionInPages, isSelected, root) -> {
                        poets.get(positionInPages).setChecked(isSelected);
                        adapter.notifyDataSetChanged();
                    });
            listView.setAdapter(adapter);
        });

        findViewById(R.id.btn_dpv_Cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_dpv_Apply).setOnClickListener(v -> {
            // Stores the IDs of the unchecked rows, the inverse of what is shown, which the posted
            // task reads back through parseIds on the next opening.
            String invisible = adapter.getUncheckedIds();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putString("poets_Invisible", invisible)
                    .apply();
            if (listener != null)
                listener.onPoetsChanged(invisible);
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
     * Callback fired when the user taps Apply, with the hidden poet IDs as stored in preferences.
     */
    public interface OnPoetsChangedListener {
        void onPoetsChanged(String invisibleIds);
    }
}

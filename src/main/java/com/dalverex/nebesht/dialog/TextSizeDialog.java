/*
 * Lets the user pick a text size with a seek bar and shows it on a TextView holding a random poem
 * excerpt. textSize is the one working value: seek bar drags, the default button and Select all go
 * through it, and updateSample copies it and sampleText into the view. A posted database lookup
 * fills in the excerpt after onCreate returns and refreshes the view.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;

public class TextSizeDialog extends Dialog {

    public interface TextSizeCallback {
        void onSelected(float size);
    }

    private final TextSizeCallback callback;
    private String sampleText;
    private final boolean canReset;
    private final float defaultSize;
    private TextView sampleView;
    private AppCompatSeekBar seekBar;
    /**
     * Passed to TextView.setTextSize(float), which treats it as scaled pixels; from the bar it
     * ranges from 8 to 96.
     */
    private float textSize;

    public TextSizeDialog(Context context, float size, boolean canReset, float defaultSize,
                          TextSizeCallback callback) {
        super(context);
        this.textSize = size;
        this.canReset = canReset;
        this.defaultSize = defaultSize;
        this.callback = callback;
    }

    /**
     * Copies both the current text and the current size to the view, so any change to either field
     * needs this call to show.
     */
    private void updateSample() {
        sampleView.setText(sampleText);
        sampleView.setTextSize(textSize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_size);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_text_size).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        if(getWindow() != null)
            getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_font_size);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        sampleView = findViewById(R.id.tv_dts_Sample);
        sampleView.setText(R.string.app_name);
        seekBar = findViewById(R.id.sb_dts_Size);
        // Progress 0 to 88 maps to size 8 to 96.
        seekBar.setMax(88);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by setProgress from code arrive with fromUser false and are
                // ignored, so only dragging updates textSize here.
                if (fromUser) {
                    textSize = progress + 8f;
                    updateSample();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Converts the starting size to a bar position, e.g. 20 gives progress 12; a fractional
        // size is truncated for the bar only.
        seekBar.setProgress((int) (textSize - 8));
        updateSample();
        Button btnSelect = findViewById(R.id.btn_dts_Select);
        btnSelect.setOnClickListener(v -> {
            if(callback != null)
                callback.onSelected(textSize);
            this.dismiss();
        });
        Button btnDefault = findViewById(R.id.btn_dts_Default);
        btnDefault.setOnClickListener(v -> {
            if(canReset) {
                // The cast happens before subtracting, which gives the same position as truncating
                // afterwards: 18.5 becomes 18 - 8 = 10. The listener ignores this change, so
                // textSize is assigned and the view updated explicitly.
                seekBar.setProgress((int) defaultSize - 8);
                textSize = defaultSize;
                updateSample();
            }
        });
        btnDefault.setVisibility(canReset ? View.VISIBLE : View.GONE);
        Button btnCancel = findViewById(R.id.btn_dts_Close);
        btnCancel.setOnClickListener(v -> this.dismiss());
        // Posted so the database read runs after onCreate returns; the helper is closed after one
        // excerpt is read.
        new Handler(Looper.getMainLooper()).post(() -> {
            PoemDatabaseHelper poemDatabaseHelper = new PoemDatabaseHelper(getContext());
            sampleText = poemDatabaseHelper.getRandomExcerpt();
            poemDatabaseHelper.close();
            updateSample();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the dialog starts, the window background is set to the app's window background
        // color.
        if(getWindow() != null)
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

}

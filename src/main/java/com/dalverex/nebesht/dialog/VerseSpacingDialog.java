/*
 * Lets the user choose extra line spacing for verses with a seek bar from 0 to 60 and previews it
 * on a sample TextView showing a random poem excerpt. The spacing field is shared by the seek bar,
 * the Default button and updatePreview, and Select passes it to SpacingListener before dismissing.
 * The excerpt loads in a main-thread post after onCreate, so the preview text is empty until then.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;

public class VerseSpacingDialog extends Dialog {

    private final SpacingListener listener;
    private final boolean allowDefault;
    private final float defaultSpacing;
    private AppCompatSeekBar sbSpacing;
    /**
     * Kept as a float, so a value such as 12.7 is reported unchanged unless the user drags the
     * bar, which shows it as 12.
     */
    private float spacing;
    private TextView tvSample;
    private String text = "";

    public VerseSpacingDialog(Context context, float currentSpacing, boolean allowDefault, float defaultSpacing, SpacingListener listener)
    {
        super(context);
        spacing = currentSpacing;
        this.allowDefault = allowDefault;
        this.defaultSpacing = defaultSpacing;
        this.listener = listener;
    }

    /**
     * The first argument is added to each line's height and the multiplier 1 leaves the base
     * height as it is, so a spacing of 10 adds 10 px between lines.
     */
    private void updatePreview() {
        tvSample.setText(text);
        tvSample.setLineSpacing(spacing,1f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_line_space);
        int color = ContextCompat.getColor(getContext(),R.color.colorOverlay);
        findViewById(R.id.dialog_line_space).setBackgroundColor((MainActivity.isNightMode(getContext())) ? color : Color.TRANSPARENT);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_verse_spacing);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        tvSample = findViewById(R.id.tv_dls_Sample);
        tvSample.setText(R.string.app_name);
        // From Android P on, taller fallback fonts are kept from enlarging lines, so the gap comes
        // from spacing alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tvSample.setFallbackLineSpacing(false);


        sbSpacing = findViewById(R.id.sb_dls_Space);
        // Progress is whole pixels from 0 to 60.
        sbSpacing.setMax(60);
        sbSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags change spacing; programmatic setProgress calls, such as the one
                // in the Default handler, must set it themselves.
                if (fromUser) {
                    spacing = progress;
                    updatePreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ignore
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ignore
            }
        });
        // The cast truncates, so the bar can show less than spacing holds.
        sbSpacing.setProgress((int) spacing);
        updatePreview();

        findViewById(R.id.btn_dls_Select).setOnClickListener(v -> {
            if (listener != null)
                listener.onSpacingSelected(spacing);
            dismiss();
        });
        View cmdDef = findViewById(R.id.btn_dls_Default);
        cmdDef.setOnClickListener(v -> {
            if (allowDefault) {
                // The listener ignores this non-user change, which is why spacing is assigned on
                // the next line.
                sbSpacing.setProgress((int) defaultSpacing);
                spacing = defaultSpacing;
                updatePreview();
            }
        });
        cmdDef.setVisibility(allowDefault ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_dls_Close).setOnClickListener(v -> {
            dismiss();
        });

        // The helper is opened for one read and closed right away.
        new Handler(Looper.getMainLooper()).post(() -> {
            PoemDatabaseHelper dbHelper = new PoemDatabaseHelper(getContext());
            text = dbHelper.getRandomExcerpt();
            dbHelper.close();

            updatePreview();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    public interface SpacingListener {
        void onSpacingSelected(float newSpacing);
    }
}

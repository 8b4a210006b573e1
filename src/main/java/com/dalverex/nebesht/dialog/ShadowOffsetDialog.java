/*
 * Lets the user pick a text-shadow offset on two sliders and see it drawn on a sample line before
 * confirming. The offsetX and offsetY fields hold the state: slider drags, the lock toggle and the
 * Default button update them and call renderPreview, which redraws a bitmap after a short delay,
 * and Select passes them to the listener. Each slider runs 0 to 30 and maps to an offset by
 * subtracting 15. With the lock on, dragging either slider sets both axes and both bars to one
 * value, and the lock state is kept in preferences under imageShadowOffsetLock.
 */
package com.dalverex.nebesht.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.imagetext.FontCache;

/**
 * Dialog for choosing the X/Y shadow offset, with a rendered text preview and an optional
 * lock that keeps both axes equal.
 */
public class ShadowOffsetDialog extends Dialog {

    private final OnOffsetSelectedListener listener;
    private final boolean allowReset;
    /**
     * Restored by the Default button, and only when allowReset is true.
     */
    private final float defaultX;
    private final float defaultY;
    /**
     * Shadow offsets passed to setShadowLayer; written by the constructor, slider drags, the lock
     * toggle and Default, and read by renderPreview and Select.
     */
    private float offsetX;
    private float offsetY;
    private ImageView previewView;
    /**
     * Null until the posted database task at the end of onCreate sets it.
     */
    private String sampleText;
    private AppCompatSeekBar offsetXBar;
    private AppCompatSeekBar offsetYBar;

    /**
     * @param context    the current context
     * @param initialX   the x-axis offset to pre-fill the bar and preview with
     * @param initialY   the y-axis offset to pre-fill the bar and preview with
     * @param allowReset whether to show the Default button and allow reverting to
     *                   {@code defaultX}/{@code defaultY}
     * @param defaultX   the x-axis value restored when Default is tapped
     * @param defaultY   the y-axis value restored when Default is tapped
     * @param listener   callback invoked with the chosen offsets when Select is tapped;
     *                   not called if the dialog is cancelled
     */
    public ShadowOffsetDialog(Context context, float initialX, float initialY, boolean allowReset,
                              float defaultX, float defaultY, OnOffsetSelectedListener listener) {
        super(context);
        offsetX = initialX;
        offsetY = initialY;
        this.allowReset = allowReset;
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        this.listener = listener;
    }

    /** Redraws the preview bitmap with the current {@link #offsetX}/{@link #offsetY} values.
     */
    private void renderPreview() {
        // The drawing runs on the main thread after MainActivity.shortAnimTime and reads
        // previewView's width and height at that moment; Bitmap.createBitmap throws
        // IllegalArgumentException if either is 0, so the view must be laid out by then. Each call
        // posts its own redraw, so quick drags queue several and the last one posted is drawn
        // last.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setFakeBoldText(true);
            paint.setTextSize(TextStyleDialog.fitTextSize(paint, previewView.getWidth(), sampleText));
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
            // Right alignment makes the x passed to drawText the right end of the line.
            paint.setTextAlign(Paint.Align.RIGHT);
            // Blur radius 5 in light gray; positive offsets move the shadow right and down,
            // negative ones left and up.
            paint.setShadowLayer(5.0f, offsetX, offsetY, Color.LTGRAY);
            Bitmap bmp = Bitmap.createBitmap(previewView.getWidth(),
                    previewView.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bmp);
            // x sits 1% in from the right edge, so a width of 500 gives 495; y, the baseline, sits
            // at half the height.
            canvas.drawText(sampleText, (previewView.getWidth() - previewView.getWidth() / 100f),
                    (previewView.getHeight() / 2f), paint);
            previewView.setImageBitmap(bmp);
        }, MainActivity.shortAnimTime);
    }

    /**
     * Sets the same progress value on all provided bars, animated on API 24+.
     *
     * @param bars       array of SeekBars to update
     * @param innerValue base progress value
     * @param innerOff   additional offset added to {@code innerValue}
     */
    static void setBarsProgress(AppCompatSeekBar[] bars, float innerValue, float innerOff) {
        // Programmatic setProgress reports fromUser false, so the slider listeners ignore these
        // calls and don't loop. The sum is truncated toward zero: 1.5 plus 15 gives 16. The
        // animated setProgress(int, boolean) exists only from API 24 (N); older versions jump at
        // once.
        for (SeekBar bar : bars) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                bar.setProgress((int) (innerValue + innerOff), true);
            else
                bar.setProgress((int) (innerValue + innerOff));
        }
    }

    /** Variant of {@link #setBarsProgress} that accepts integer arguments instead of float.
     */
    static void setBarsProgressInt(AppCompatSeekBar[] bars, int innerValue, int innerOff) {
        // Same as setBarsProgress but with no truncation step; SeekBar clamps a sum outside 0..max
        // to the nearest end.
        for (SeekBar bar : bars) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                bar.setProgress(innerValue + innerOff, true);
            else
                bar.setProgress(innerValue + innerOff);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shadow_offset);
        int overlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_shadow_offset)
                .setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : overlay);
        if (getWindow() != null)
            getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        setTitle(getContext().getString(R.string.image_shadow_x).concat(" - ")
                .concat(getContext().getString(R.string.image_shadow_y)));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Restored before the change listener is attached, so this setChecked neither saves nor
        // averages the offsets.
        boolean isLock = prefs.getBoolean("imageShadowOffsetLock", false);
        AppCompatToggleButton propLock = findViewById(R.id.tb_dso_PropLock);
        propLock.setChecked(isLock);
        propLock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Turning the lock on averages the two axes: X 4 and Y -2 give 1, so both bars go
                // to 16 and both fields to 1. Turning it off keeps the offsets and only saves the
                // state.
                float midValue = (offsetX + offsetY) / 2f;
                setBarsProgress(new AppCompatSeekBar[]{offsetYBar, offsetXBar}, midValue, 15f);
                offsetX = midValue;
                offsetY = midValue;
                renderPreview();
            }
            prefs.edit().putBoolean("imageShadowOffsetLock", isChecked).apply();
        });

        previewView = findViewById(R.id.iv_dso_Sample);
        offsetXBar = findViewById(R.id.sb_dso_OffsetX);
        // Progress 0..30 maps to offsets -15..15 through progress minus 15, so progress 20 gives
        // an offset of 5.
        offsetXBar.setMax(30);
        offsetXBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the programmatic setProgress calls from setBarsProgress,
                // Default and the initial fill, so only drags change the offsets here.
                if (fromUser) {
                    // Centre the slider at 0 so negative offsets are representable.
                    if (propLock.isChecked()) {
                        offsetX = (progress - 15f);
                        offsetY = (progress - 15f);
                        // Brings the other bar to the same progress; this bar is already there.
                        setBarsProgress(new AppCompatSeekBar[]{offsetYBar, offsetXBar}, progress, 0f);
                    } else {
                        offsetX = (progress - 15f);
                    }
                    renderPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        offsetYBar = findViewById(R.id.sb_dso_OffsetY);
        offsetYBar.setMax(30);
        offsetYBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Centre the slider at 0 so negative offsets are representable.
                    if (propLock.isChecked()) {
                        offsetX = (progress - 15f);
                        offsetY = (progress - 15f);
                        setBarsProgress(new AppCompatSeekBar[]{offsetYBar, offsetXBar}, progress, 0f);
                    } else {
                        offsetY = (progress - 15f);
                    }
                    renderPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Offsets are truncated into progress, so 2.7 gives 17 and -2.7 gives 12, yet the fields
        // keep 2.7 and -2.7 until a bar is dragged. These calls come after the listeners are set
        // but are programmatic, so no offset changes.
        offsetXBar.setProgress((int) (offsetX + 15));
        offsetYBar.setProgress((int) (offsetY + 15));

        // First render with the initial offsets; the excerpt task below renders again once
        // sampleText is set.
        renderPreview();

        Button btn = findViewById(R.id.btn_dso_Select);
        // Offsets given to the constructor or as defaults reach the listener unchanged, even
        // outside -15..15, if no slider is dragged.
        btn.setOnClickListener(v -> {
            if (listener != null)
                listener.onOffsetSelected(offsetX, offsetY);
            dismiss();
        });
        btn = findViewById(R.id.btn_dso_Default);
        // The bar listeners ignore these programmatic moves, so the fields are written directly
        // afterwards. With allowReset false the button is hidden and a click does nothing.
        btn.setOnClickListener(v -> {
            if (allowReset) {
                offsetXBar.setProgress((int) (defaultX + 15f));
                offsetYBar.setProgress((int) (defaultY + 15f));
                this.offsetX = defaultX;
                this.offsetY = defaultY;
                renderPreview();
            }
        });
        btn.setVisibility(allowReset ? View.VISIBLE : View.GONE);
        btn = findViewById(R.id.btn_dso_Close);
        btn.setOnClickListener(v -> dismiss());

        // Reads a random excerpt on the main thread after onCreate returns, closes the helper,
        // then redraws the preview with that text.
        new Handler(Looper.getMainLooper()).post(() -> {
            PoemDatabaseHelper dbHelper = new PoemDatabaseHelper(getContext());
            sampleText = dbHelper.getRandomExcerpt();
            dbHelper.close();
            renderPreview();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    /** Callback invoked with the distance components (X,Y) the user selected. */
    public interface OnOffsetSelectedListener {
        /**
         * Receives the values passed to setShadowLayer, each within -15..15 when set by a slider.
         */
        void onOffsetSelected(float x, float y);
    }
}

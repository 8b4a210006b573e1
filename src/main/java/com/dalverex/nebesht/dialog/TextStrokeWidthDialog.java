/*
 * Lets the user pick an outline stroke width with a seek bar and previews it by drawing a random
 * poem excerpt as stroked text into a bitmap. strokeWidth is the single working value: the seek
 * bar listener, the default button and the select button read or write it, and drawSample renders
 * whatever it holds when its delayed task runs. onCreate posts a database lookup whose result
 * replaces sampleText and triggers a redraw.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.imagetext.FontCache;

public class TextStrokeWidthDialog extends Dialog {

    public interface StrokeWidthCallback {
        /**
         * Receives the chosen width only when Select is pressed; Close, a back press or a touch
         * outside report nothing.
         */
        void onSelected(float width);
    }

    private final StrokeWidthCallback callback;
    private String sampleText;
    private final boolean canReset;
    private final float defaultWidth;
    private ImageView sampleView;
    private AppCompatSeekBar seekBar;
    /**
     * Outline width in pixels; from the seek bar it equals progress directly, so it ranges from 0
     * to 14.
     */
    private float strokeWidth;

    public TextStrokeWidthDialog(Context context, float strokeWidth, boolean canReset,
                              float defaultWidth, StrokeWidthCallback callback) {
        super(context);
        this.strokeWidth = strokeWidth;
        this.canReset = canReset;
        this.defaultWidth = defaultWidth;
        this.callback = callback;
    }

    /**
     * Rendering is delayed by MainActivity.shortAnimTime, so the view size, text and width are
     * read when the task runs rather than at the call. Each run creates a new bitmap the size of
     * sampleView and swaps it in.
     */
    private void drawSample() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Canvas canvas = new Canvas();
            Paint textPaint = new Paint();
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            // Text size is fitted to the view width by TextStyleDialog.fitTextSize before the
            // outline width is applied.
            textPaint.setTextSize(TextStyleDialog.fitTextSize(textPaint, sampleView.getWidth(), sampleText));
            // Only the outline of each glyph is drawn, with rounded corners; a width of 0 draws
            // Android's one-pixel hairline rather than nothing.
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeMiter(14f);
            textPaint.setStrokeWidth(strokeWidth);
            textPaint.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            Bitmap smallTextBmp = Bitmap.createBitmap(sampleView.getWidth(),
                    sampleView.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(smallTextBmp);
            // Right-aligned text ends 1% in from the right edge: a 400-pixel-wide view gives x =
            // 400 - 4 = 396, with the baseline at half the height.
            canvas.drawText(sampleText, sampleView.getWidth() - sampleView.getWidth() / 100f,
                    sampleView.getHeight() / 2f, textPaint);
            sampleView.setImageBitmap(smallTextBmp);
        }, MainActivity.shortAnimTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_stroke_width);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_stroke_width).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        if(getWindow() != null)
            getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_width);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        sampleView = findViewById(R.id.iv_dsw_Sample);
        seekBar = findViewById(R.id.sb_dsw_Width);
        // Unlike the size and shadow dialogs there is no offset, so progress 0 to 14 is the width
        // itself.
        seekBar.setMax(14);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by setProgress from code arrive with fromUser false and are
                // skipped, so only dragging changes strokeWidth through this listener.
                if (fromUser) {
                    strokeWidth = progress;
                    drawSample();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The starting width is truncated for the bar, e.g. 3.7 gives progress 3, while the field
        // keeps 3.7 until the user drags.
        seekBar.setProgress((int) strokeWidth);
        drawSample();
        Button btnSelect = findViewById(R.id.btn_dsw_Select);
        btnSelect.setOnClickListener(v -> {
            if(callback != null)
                callback.onSelected(strokeWidth);
            this.dismiss();
        });
        Button btnDefault = findViewById(R.id.btn_dsw_Default);
        btnDefault.setOnClickListener(v -> {
            if(canReset) {
                // The listener ignores this change from code, so the width is set explicitly and
                // the sample redrawn.
                seekBar.setProgress((int) defaultWidth);
                strokeWidth = defaultWidth;
                drawSample();
            }
        });
        btnDefault.setVisibility(canReset ? View.VISIBLE : View.GONE);
        Button btnCancel = findViewById(R.id.btn_dsw_Close);
        btnCancel.setOnClickListener(v -> this.dismiss());
        // Posted so the database read runs after onCreate returns; the helper is closed right
        // after one excerpt is fetched.
        new Handler(Looper.getMainLooper()).post(() -> {
            PoemDatabaseHelper poemDatabaseHelper = new PoemDatabaseHelper(getContext());
            sampleText = poemDatabaseHelper.getRandomExcerpt();
            poemDatabaseHelper.close();
            drawSample();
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

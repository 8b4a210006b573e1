/*
 * Lets the user pick a text shadow radius with a seek bar and previews it by drawing a random poem
 * excerpt into a bitmap with that shadow. The radius field is the single working value: the seek
 * bar listener, the default button and the select button all read or write it, and drawSample
 * renders whatever it holds when its delayed task runs. onCreate posts a database lookup for the
 * sample text, and that task stores the excerpt in sampleText and redraws the preview.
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

public class ShadowRadiusDialog extends Dialog {

    /**
     * Receives the chosen radius only when Select is pressed; Close, a back press or a touch
     * outside report nothing.
     */
    public interface ShadowRadiusCallback {
        void onSelected(float radius);
    }

    private final ShadowRadiusCallback callback;
    private String sampleText;
    private final boolean canReset;
    private final float defaultRadius;
    private ImageView sampleView;
    private AppCompatSeekBar seekBar;
    /**
     * Shadow blur radius; when set from the seek bar it is progress + 1, so it lies between 1 and
     * 25.
     */
    private float radius;

    public ShadowRadiusDialog(Context context, float radius, boolean canReset,
                              float defaultRadius, ShadowRadiusCallback callback) {
        super(context);
        this.radius = radius;
        this.canReset = canReset;
        this.defaultRadius = defaultRadius;
        this.callback = callback;
    }

    /**
     * Rendering is deferred by MainActivity.shortAnimTime, so the view's width and height, the
     * text and the radius are read when the task runs, not when drawSample is called. Each run
     * builds a fresh bitmap the size of sampleView and replaces the previous image.
     */
    private void drawSample() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Canvas canvas = new Canvas();
            Paint textPaint = new Paint();
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setFakeBoldText(true);
            // The text size comes from TextStyleDialog.fitTextSize for the current view width.
            textPaint.setTextSize(TextStyleDialog.fitTextSize(textPaint, sampleView.getWidth(), sampleText));
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // The shadow sits 6 pixels left of and 6 pixels below the text, blurred by the current
            // radius.
            textPaint.setShadowLayer(radius, -6f, 6f, Color.LTGRAY);
            Bitmap smallTextBmp = Bitmap.createBitmap(sampleView.getWidth(),
                    sampleView.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(smallTextBmp);
            // With right alignment, x is the right end of the text, 1% in from the edge: for a
            // 500-pixel-wide view it is 500 - 5 = 495, and the baseline sits at half the height.
            canvas.drawText(sampleText, sampleView.getWidth() - sampleView.getWidth() / 100f,
                    sampleView.getHeight() / 2f, textPaint);
            sampleView.setImageBitmap(smallTextBmp);
        }, MainActivity.shortAnimTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shadow_radius);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        // In night mode the root is tinted with the overlay color; otherwise it stays transparent.
        findViewById(R.id.dialog_shadow_radius).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        if(getWindow() != null)
            getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_shadow_radius);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        sampleView = findViewById(R.id.iv_dsr_Sample);
        seekBar = findViewById(R.id.sb_dsr_Radius);
        // Progress 0 to 24 maps to radius 1 to 25.
        seekBar.setMax(24);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calls to setProgress from code arrive with fromUser false and are ignored here,
                // so only dragging changes the radius through this listener.
                if (fromUser) {
                    radius = progress + 1f;
                    drawSample();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Converts the starting radius to a bar position, e.g. 9.0 gives progress 8; a fractional
        // radius is truncated for the bar while the field keeps its exact value.
        seekBar.setProgress((int) (radius - 1));
        drawSample();
        Button btnSelect = findViewById(R.id.btn_dsr_Select);
        btnSelect.setOnClickListener(v -> {
            if(callback != null)
                callback.onSelected(radius);
            this.dismiss();
        });
        Button btnDefault = findViewById(R.id.btn_dsr_Default);
        btnDefault.setOnClickListener(v -> {
            if(canReset) {
                // The listener ignores this change from code, so the radius is assigned explicitly
                // and the sample redrawn afterwards.
                seekBar.setProgress((int) (defaultRadius - 1));
                radius = defaultRadius;
                drawSample();
            }
        });
        btnDefault.setVisibility(canReset ? View.VISIBLE : View.GONE);
        Button btnCancel = findViewById(R.id.btn_dsr_Close);
        btnCancel.setOnClickListener(v -> this.dismiss());
        // Posted so the database read runs after onCreate returns; the helper is closed as soon as
        // one excerpt has been read.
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
        // Each time the dialog starts, the window background is replaced with the app's window
        // background color.
        if(getWindow() != null)
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

}

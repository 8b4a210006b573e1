/*
 * Lets the user tune a border's width, gap and corner radius with three seek bars, previews the
 * result as a drawn bitmap, and hands the values to BorderListener when Select is pressed.
 * borderWidth, borderSpace and borderRadius hold the working values. They start from the
 * constructor arguments and change only through user moves of a bar or the Default button.
 * refreshSample reads them in a delayed main-thread task. Close, cancel or an outside touch
 * dismisses without calling the listener.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;

public class ImageBorderDialog extends Dialog {

    /**
     * May be null; Select then just dismisses.
     */
    private final BorderListener listener;
    /**
     * Decides both whether the Default button is visible and whether its click does anything.
     */
    private final boolean resetEnabled;
    private final float defaultWidth;
    private final float defaultSpace;
    private final float defaultRadius;

    private ImageView sampleView;
    private AppCompatSeekBar widthSeekBar;
    private AppCompatSeekBar spaceSeekBar;
    private AppCompatSeekBar radiusSeekBar;

    private float borderWidth;
    private float borderSpace;
    private float borderRadius;

    public interface BorderListener {
        void onBorderChosen(float width, float space, float radius);
    }

    public ImageBorderDialog(
            Context context,
            float width,
            float space,
            float radius,
            boolean resetEnabled,
            float defaultWidth,
            float defaultSpace,
            float defaultRadius,
            BorderListener listener) {
        super(context);

        this.borderWidth = width;
        this.borderSpace = space;
        this.borderRadius = radius;
        this.resetEnabled = resetEnabled;
        this.defaultWidth = defaultWidth;
        this.defaultSpace = defaultSpace;
        this.defaultRadius = defaultRadius;
        this.listener = listener;
    }

    /**
     * Drawing is posted to the main looper after MainActivity.shortAnimTime, and the view's size
     * is read when the task runs, not when this is called. A square the height of the view is
     * centred horizontally and framed with a 1-pixel line; the border is drawn inside it as a
     * rounded rectangle inset by (space + width) / 1.5 and stroked at width / 1.5.
     */
    private void refreshSample() {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    Canvas canvas = new Canvas();
                    Paint border = new Paint();
                    border.setAntiAlias(true);
                    border.setStyle(Paint.Style.STROKE);
                    Bitmap bitmap = Bitmap.createBitmap(sampleView.getWidth(), sampleView.getHeight(), Bitmap.Config.ARGB_8888);
                    canvas.setBitmap(bitmap);

                    // Example: for a 300x100 view, the square spans x 100 to 200 and y 0 to 100;
                    // with width 6 and space 9 the inset is 6 + 4 = 10, giving an inner rectangle
                    // of 110..190 by 10..90 and a stroke of 4.
                    RectF rect = new RectF(sampleView.getWidth() / 2f - sampleView.getHeight() / 2f, 0,
                            sampleView.getWidth() / 2f + sampleView.getHeight() / 2f, sampleView.getHeight());
                    RectF rectIn = new RectF(rect);
                    rectIn.top += borderSpace / 1.5f + borderWidth / 1.5f;
                    rectIn.left += borderSpace / 1.5f + borderWidth / 1.5f;
                    rectIn.bottom -= borderSpace / 1.5f + borderWidth / 1.5f;
                    rectIn.right -= borderSpace / 1.5f + borderWidth / 1.5f;

                    border.setColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
                    border.setStrokeWidth(1);
                    canvas.drawRect(rect, border);

                    border.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
                    border.setStrokeWidth(borderWidth / 1.5f);
                    // The radius is used unscaled for both corner axes, unlike width and space,
                    // which are divided by 1.5.
                    canvas.drawRoundRect(rectIn, borderRadius, borderRadius, border);

                    sampleView.setImageBitmap(bitmap);
                },
                MainActivity.shortAnimTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_border);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_image_border).setBackgroundColor(MainActivity.isNightMode(getContext()) ? colorOverlay : Color.TRANSPARENT);
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // The title joins two string resources with a fixed letter and a space between them.
        setTitle(getContext().getString(R.string.image_border_settings).concat("ی").concat(" ")
                .concat(getContext().getString(R.string.image_border)));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.iv_dib_Sample);
        widthSeekBar = findViewById(R.id.sb_dib_Width);
        // Progress maps one-to-one onto the width, so width ranges 0 to 20; the space and radius
        // bars below allow 0 to 50.
        widthSeekBar.setMax(20);
        widthSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags write the field; programmatic setProgress calls, at
                        // startup and from Default, are ignored here, so those paths set the
                        // fields themselves.
                        if (fromUser) {
                            borderWidth = progress;
                            refreshSample();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        spaceSeekBar = findViewById(R.id.sb_dib_Space);
        spaceSeekBar.setMax(50);
        spaceSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            borderSpace = progress;
                            refreshSample();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        radiusSeekBar = findViewById(R.id.sb_dib_Radius);
        radiusSeekBar.setMax(50);
        radiusSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            borderRadius = progress;
                            refreshSample();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // The cast truncates, so a width of 2.7 puts the bar at 2 while borderWidth keeps 2.7
        // until the user drags the bar. Values above a bar's maximum are clamped on the bar only.
        widthSeekBar.setProgress((int) borderWidth);
        spaceSeekBar.setProgress((int) borderSpace);
        radiusSeekBar.setProgress((int) borderRadius);

        // Queued with the shortAnimTime delay, like every refresh.
        refreshSample();

        findViewById(R.id.btn_dib_Select)
                .setOnClickListener(
                        v -> {
                            if (listener != null) {
                                listener.onBorderChosen(borderWidth, borderSpace, borderRadius);
                            }
                            dismiss();
                        });

        Button btnDefault = findViewById(R.id.btn_dib_Default);
        btnDefault.setOnClickListener(
                v -> {
                    if (resetEnabled) {
                        // These calls only move the bars, because the listeners skip non-user
                        // changes; the next three lines are what actually change the values.
                        widthSeekBar.setProgress((int) defaultWidth);
                        spaceSeekBar.setProgress((int) defaultSpace);
                        radiusSeekBar.setProgress((int) defaultRadius);

                        borderWidth = defaultWidth;
                        borderSpace = defaultSpace;
                        borderRadius = defaultRadius;

                        refreshSample();
                    }
                });
        // With resetEnabled false the button is hidden, and its click handler also checks the
        // flag.
        btnDefault.setVisibility(resetEnabled ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_dib_Close).setOnClickListener(v -> dismiss());

        // Redraw the sample once more on the next main-loop pass.
        new Handler(Looper.getMainLooper()).post(this::refreshSample);
    }

    /**
     * The window size is set in onCreate (full width, height wrapped to content); here only the
     * background color is applied, on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}

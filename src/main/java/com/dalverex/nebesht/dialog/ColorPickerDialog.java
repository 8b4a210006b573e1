/*
 * Shows a color chooser with red, green, blue and optional alpha sliders and passes the chosen
 * color to a listener. The four int channel fields hold the working state: setColor fills them
 * from a packed color and moves the sliders, and each slider change comes back through
 * onProgressChanged, which stores that channel and refreshes the preview swatch and hex label. The
 * select button packs the channels with currentColor and hands the result to the listener before
 * closing; close and cancel report nothing.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;

// custom Color Picker Dialog
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Shown unchanged in a separate swatch beside the live preview, and the first value loaded
     * into the channels.
     */
    private final int initialColor;
    /**
     * When false, the alpha slider is hidden and the label has six hex digits, but alpha still
     * comes from initialColor and is part of the color returned.
     */
    private final boolean showAlpha;
    /**
     * Controls both whether the default button is shown and whether its click resets to
     * defaultColor.
     */
    private final boolean resettable;
    private final int defaultColor;
    private final OnColorSelectedListener listener;

    private View colorPreview;
    private AppCompatSeekBar redSeekBar;
    private AppCompatSeekBar greenSeekBar;
    private AppCompatSeekBar blueSeekBar;
    private AppCompatSeekBar alphaSeekBar;
    private TextView colorText;

    /**
     * The channel fields are the color being edited; setColor loads each as 0 to 255 and
     * currentColor packs them with Color.argb.
     */
    private int red;
    private int green;
    private int blue;
    private int alpha;

    public interface OnColorSelectedListener {
        void onColorSelected(int selectedColor);
    }

    public ColorPickerDialog(Context context, int initialColor, boolean resettable, int defaultColor, boolean showAlpha, OnColorSelectedListener listener) {
        super(context);
        this.initialColor = initialColor;
        this.resettable = resettable;
        this.defaultColor = defaultColor;
        this.showAlpha = showAlpha;
        this.listener = listener;
    }

    /**
     * Maps any value outside 0 to 255 to 0 rather than to the nearest bound, so 300 and -5 both
     * print as 00.
     */
    private static int clampChannel(int value) {
        return value < 0 || value > 255 ? 0 : value;
    }

    /**
     * Eight uppercase hex digits in alpha, red, green, blue order: a=255, r=18, g=52, b=86 gives
     * FF123456.
     */
    private static String formatArgbHex(int a, int r, int g, int b) {
        return String.format(
                "%02X%02X%02X%02X",
                clampChannel(a),
                clampChannel(r),
                clampChannel(g),
                clampChannel(b)
        );
    }

    /**
     * Same as formatArgbHex without the alpha pair, so 18, 52, 86 gives 123456.
     */
    private static String formatRgbHex(int r, int g, int b) {
        return String.format(
                "%02X%02X%02X",
                clampChannel(r),
                clampChannel(g),
                clampChannel(b)
        );
    }

    private int currentColor() {
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Unpacks all four channels first so the preview shows the new color, then moves each slider;
     * a slider whose value changes calls onProgressChanged, which writes back the same channel and
     * refreshes the label.
     */
    private void setColor(int color) {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        alpha = Color.alpha(color);

        colorPreview.setBackgroundColor(currentColor());

        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        alphaSeekBar.setProgress(alpha);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);

        //set background color for this dialog (overlay color in nightmode)
        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_color_picker)
                .setBackgroundColor(
                        !MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);

        if (getWindow() != null)
            getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );

        setTitle(R.string.msg_select_color);

        setCancelable(true);
        setCanceledOnTouchOutside(true);


        colorPreview = findViewById(R.id.v_dcp_ColorNew);

        redSeekBar = findViewById(R.id.sb_dcp_Red);
        greenSeekBar = findViewById(R.id.sb_dcp_Green);
        blueSeekBar = findViewById(R.id.sb_dcp_Blue);
        alphaSeekBar = findViewById(R.id.sb_dcp_Alpha);
        colorText = findViewById(R.id.tv_dcp_Color);


        // Hidden rather than removed, so the alpha slider still receives progress from setColor.
        alphaSeekBar.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        colorText.setText(
                showAlpha
                        ? "#".concat(formatArgbHex(alpha, red, green, blue))
                        : "#".concat(formatRgbHex(red, green, blue))
        );


        // One listener serves all four sliders; onProgressChanged tells them apart by view id.
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        alphaSeekBar.setOnSeekBarChangeListener(this);


        Button selectButton = findViewById(R.id.btn_dcp_Select);
        // With a null listener the button still closes the dialog.
        selectButton.setOnClickListener(v -> {
            if (listener != null)
                listener.onColorSelected(currentColor());

            dismiss();
        });

        Button defaultButton = findViewById(R.id.btn_dcp_Default);
        defaultButton.setOnClickListener(v -> {
            if (resettable)
                setColor(defaultColor);
        });
        defaultButton.setVisibility(!resettable ? View.GONE : View.VISIBLE);

        Button closeButton = findViewById(R.id.btn_dcp_Close);
        closeButton.setOnClickListener(v -> dismiss());


        // show the initial color for comparison
        findViewById(R.id.v_dcp_ColorCurrent).setBackgroundColor(initialColor);

        // Runs last, after the sliders have their listener, so slider moves from loading the
        // initial color also update the label.
        setColor(initialColor);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.sb_dcp_Red)
            red = progress;
        else if (seekBar.getId() == R.id.sb_dcp_Green)
            green = progress;
        else if (seekBar.getId() == R.id.sb_dcp_Blue)
            blue = progress;
        else if (seekBar.getId() == R.id.sb_dcp_Alpha)
            alpha = progress;

        colorPreview.setBackgroundColor(currentColor());

        colorText.setText(
                showAlpha
                        ? "#".concat(formatArgbHex(alpha, red, green, blue))
                        : "#".concat(formatRgbHex(red, green, blue))
        );
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // ignore
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // ignore
    }

    /**
     * Sets the window background color each time the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(
                    ContextCompat.getColor(getContext(), R.color.windowBackground))
            );
    }
}

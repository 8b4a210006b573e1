/*
 * Shows a dialog for choosing one of three text styles, fill, stroke or fill plus stroke, coded 1
 * to 3, and previews the choice by drawing a random poem excerpt into the sample image. The style
 * field is shared by the radio group listener, the Default button and updatePreview, and each
 * selection change redraws the preview. The excerpt loads in a main-thread post after onCreate,
 * and that post also draws a preview. Select reports the checked style through StyleListener and
 * then dismisses; Close and cancelling report nothing.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.imagetext.FontCache;

public class TextStyleDialog extends Dialog {

    /**
     * Gets the chosen code from the Select button; when null, Select only dismisses.
     */
    private final StyleListener listener;
    /**
     * When false, the Default button is hidden and its handler does nothing.
     */
    private final boolean allowDefault;
    private final int defaultStyle;
    private RadioGroup rgStyle;
    private ImageView ivSample;
    /**
     * Preview text; it stays null until the excerpt post in onCreate runs.
     */
    private String text;
    /**
     * Current style code: 1 fill, 2 stroke, 3 fill plus stroke.
     */
    private int style;

    public TextStyleDialog(Context context, int style, boolean allowDefault, int defaultStyle, StyleListener listener)
    {
        super(context);
        this.style = style;
        this.allowDefault = allowDefault;
        this.defaultStyle = defaultStyle;
        this.listener = listener;
    }

    /**
     * Finds the smallest whole text size whose measured width reaches pRequestedWidth, stepping up
     * one point at a time from 1, so the text can overrun by up to one step. For example, if the
     * text measures 10 px per point and the width is 195, sizes 1 to 19 fall short and 20 (200 px)
     * is returned. Null or empty text returns 1 without touching the paint; otherwise the paint is
     * left at the returned size.
     */
    static float fitTextSize(Paint pOriginal, float pRequestedWidth, String pText) {

        float size = 1f; //start with 1pt

        if (pText == null || pText.isEmpty())
            return size;

        pOriginal.setTextSize(size);

        // grow the size until the text fills the requested width
        while (pOriginal.measureText(pText) < pRequestedWidth) {
            pOriginal.setTextSize(++size);
        }

        return size;
    }

    /**
     * The drawing is posted with a delay of MainActivity.shortAnimTime, so it reads style, text
     * and the view's size when the delay ends, not when this is called.
     */
    private void updatePreview() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
            paint.setTextSize(fitTextSize(paint,ivSample.getWidth(),text));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeMiter(14f);
            paint.setStrokeWidth(1.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Unknown codes keep Paint's default FILL style.
            switch (style) {
                case 1:
                    paint.setStyle(Paint.Style.FILL);
                    break;
                case 2:
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                case 3:
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    break;
                default:
                    break;
            }
            Bitmap bmp = Bitmap.createBitmap(ivSample.getWidth(), ivSample.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bmp);
            // CENTER alignment makes x the middle of the text, and y is the baseline at half the
            // height.
            canvas.drawText(text, ivSample.getWidth() / 2f, ivSample.getHeight() / 2f, paint);
            ivSample.setImageBitmap(bmp);
        }, MainActivity.shortAnimTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect before setContentView, so this order is needed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_style);
        int color = ContextCompat.getColor(getContext(),R.color.colorOverlay);
        // Night mode tints the content root with the overlay colour; otherwise the root is
        // transparent over the window background set in onStart.
        findViewById(R.id.dialog_text_style).setBackgroundColor((MainActivity.isNightMode(getContext())) ? color : Color.TRANSPARENT);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_style);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        ivSample = findViewById(R.id.iv_dts_Sample);
        rgStyle = findViewById(R.id.rg_dts_Style);

        // An unmatched id leaves style unchanged, but the preview still redraws.
        rgStyle.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_dts_Fill:
                    style = 1;
                    break;
                case R.id.rb_dts_Stroke:
                    style = 2;
                    break;
                case R.id.rb_dts_FillStroke:
                    style = 3;
                    break;
            }
            updatePreview();
        });
        int rbStyle;
        // Any code other than 2 or 3 preselects Fill; when the selection changes, check fires the
        // listener above, which syncs style and schedules a preview.
        switch (style) {
            default:
            case 1:
                rbStyle = R.id.rb_dts_Fill;
                break;
            case 2:
                rbStyle = R.id.rb_dts_Stroke;
                break;
            case 3:
                rbStyle = R.id.rb_dts_FillStroke;
                break;
        }
        rgStyle.check(rbStyle);

        findViewById(R.id.btn_dts_Select).setOnClickListener(v -> {
            if (listener != null) {
                // Reads the radio group, not the style field, and reports 1 when no known button
                // is checked.
                int newStyle = 1;
                switch (rgStyle.getCheckedRadioButtonId()) {
                    case R.id.rb_dts_Fill:
                        newStyle = 1;
                        break;
                    case R.id.rb_dts_Stroke:
                        newStyle = 2;
                        break;
                    case R.id.rb_dts_FillStroke:
                        newStyle = 3;
                        break;
                }
                listener.onStyleSelected(newStyle);
            }
            dismiss();
        });
        View cmdDef = findViewById(R.id.btn_dts_Default);
        cmdDef.setOnClickListener(v -> {
            if (allowDefault) {
                int rbDef;
                // Codes 1 to 3 select their buttons, and style is then set directly to
                // defaultStyle.
                switch (defaultStyle) {
                    default:
                        rbDef = R.id.rb_dct_ColType1;
                        break;
                    case 1:
                        rbDef = R.id.rb_dts_Fill;
                        break;
                    case 2:
                        rbDef = R.id.rb_dts_Stroke;
                        break;
                    case 3:
                        rbDef = R.id.rb_dts_FillStroke;
                        break;
                }
                rgStyle.check(rbDef);
                style = defaultStyle;
            }
        });
        cmdDef.setVisibility(allowDefault ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_dts_Close).setOnClickListener(v -> {
            dismiss();
        });

        // Defers the database read to a later main-thread message; the helper is closed right
        // after its one read.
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

    /**
     * Called by Select with the style code 1 to 3.
     */
    public interface StyleListener {
        void onStyleSelected(int newStyle);
    }
}

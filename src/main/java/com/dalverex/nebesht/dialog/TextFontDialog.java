/*
 * Lets the user choose one of six fonts and whether text is fake bold, previewing a random poem
 * excerpt in a TextView. Fonts are named by strings: asset file names loaded through
 * FontCache.getFontByName, "vazir" loaded from a font resource, and "DEFAULT" for the platform
 * typeface. Two radio groups hold the live choice; their listeners update selectedFont and
 * fakeBold and call applyFont, while applyFont and the Select button work the font out again from
 * the checked buttons rather than from those fields. The string-to-button mapping is written out
 * several times in both directions, so adding a font means editing every one of those switches.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.imagetext.FontCache;

public class TextFontDialog extends Dialog {

    public interface TextFontCallback {
        /**
         * font is one of the six identifier strings; bold is true when the fake bold button is
         * checked.
         */
        void onSelected(String font, boolean bold);
    }

    private final TextFontCallback callback;
    private String sampleText;
    private TextView sampleView;
    /**
     * Identifier that mirrors the checked style button; set by the constructor, the style listener
     * and the reset button.
     */
    private String selectedFont;
    private boolean fakeBold;
    private RadioGroup styleGroup;
    private RadioGroup fakeBoldGroup;
    private final boolean canReset;
    private final String defaultFont;
    private final boolean defaultFakeBold;

    public TextFontDialog(Context context, String font, boolean fakeBold, boolean canReset,
                          String defaultFont, boolean defaultFakeBold, TextFontCallback callback) {
        super(context);
        this.selectedFont = font;
        this.fakeBold = fakeBold;
        this.canReset = canReset;
        this.defaultFont = defaultFont;
        this.defaultFakeBold = defaultFakeBold;
        this.callback = callback;
    }

    /**
     * Reads the checked style button instead of selectedFont, so the preview always matches the
     * screen; no checked button or an unknown id falls through to vazir.
     */
    private void applyFont() {
        sampleView.setText(sampleText);
        String font;
        switch (styleGroup.getCheckedRadioButtonId()) {
            case R.id.rb_dtf_Nastaligh1:
                font = "iran_nastaliq_1.ttf";
                break;
            case R.id.rb_dtf_Nastaligh2:
                font = "iran_nastaliq_2.ttf";
                break;
            case R.id.rb_dtf_Nastaligh3:
                font = "miremad.ttf";
                break;
            case R.id.rb_dtf_Google:
                font = "google.ttf";
                break;
            case R.id.rb_dtf_Android:
                font = "DEFAULT";
                break;
            case R.id.rb_dtf_Vazir:
            default:
                font = "vazir";
                break;
        }
        // The style passed to setTypeface; for BOLD, a TextView synthesizes bold when the typeface
        // has no bold variant.
        int bold = fakeBoldGroup.getCheckedRadioButtonId() == R.id.rb_dtf_FakeBold ? Typeface.BOLD : Typeface.NORMAL;
        // These comparisons ignore case.
        if(font.equalsIgnoreCase("vazir"))
            sampleView.setTypeface(FontCache.getFontById(getContext().getApplicationContext(), R.font.vazir), bold);
        else if(font.equalsIgnoreCase("DEFAULT"))
            sampleView.setTypeface(Typeface.DEFAULT, bold);
        else
            sampleView.setTypeface(FontCache.getFontByName(getContext().getApplicationContext(), font), bold);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_font);
        int overlayColor = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_text_font).setBackgroundColor(
                MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
        if(getWindow() != null)
            getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.image_font);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        sampleView = findViewById(R.id.tv_dtf_Sample);
        styleGroup = findViewById(R.id.rg_dtf_Style);
        // check() from code fires this listener too, so the initial selection and the reset button
        // also refresh the preview.
        styleGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_dtf_Nastaligh1:
                    selectedFont = "iran_nastaliq_1.ttf";
                    break;
                case R.id.rb_dtf_Nastaligh2:
                    selectedFont = "iran_nastaliq_2.ttf";
                    break;
                case R.id.rb_dtf_Nastaligh3:
                    selectedFont = "miremad.ttf";
                    break;
                case R.id.rb_dtf_Google:
                    selectedFont = "google.ttf";
                    break;
                case R.id.rb_dtf_Android:
                    selectedFont = "DEFAULT";
                    break;
                case R.id.rb_dtf_Vazir:
                    selectedFont = "vazir";
                    break;
            }
            applyFont();
        });
        fakeBoldGroup = findViewById(R.id.rg_dtf_FakeBold);
        fakeBoldGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            fakeBold = checkedId == R.id.rb_dtf_FakeBold;
            applyFont();
        });
        // Maps the caller's font string to its button so the group opens on the current choice.
        int styleId;
        switch (selectedFont) {
            case "iran_nastaliq_1.ttf":
                styleId = R.id.rb_dtf_Nastaligh1;
                break;
            case "iran_nastaliq_2.ttf":
                styleId = R.id.rb_dtf_Nastaligh2;
                break;
            case "miremad.ttf":
                styleId = R.id.rb_dtf_Nastaligh3;
                break;
            case "google.ttf":
                styleId = R.id.rb_dtf_Google;
                break;
            case "DEFAULT":
                styleId = R.id.rb_dtf_Android;
                break;
            case "vazir":
                styleId = R.id.rb_dtf_Vazir;
                break;
            default:
                styleId = R.id.rb_dts_Fill;
        }
        styleGroup.check(styleId);
        // Selects the bold or normal button from the starting flag, which also fires the bold
        // listener and redraws.
        fakeBoldGroup.check(fakeBold ? R.id.rb_dtf_FakeBold : R.id.rb_dtf_Normal);
        Button btnSelect = findViewById(R.id.btn_dtf_Select);
        // Reports the font read from the checked button, falling back to vazir, and the bold state
        // from the bold group, then closes; with no callback it only closes.
        btnSelect.setOnClickListener(v -> {
            if(callback != null) {
                String font;
                switch (styleGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_dtf_Nastaligh1:
                        font = "iran_nastaliq_1.ttf";
                        break;
                    case R.id.rb_dtf_Nastaligh2:
                        font = "iran_nastaliq_2.ttf";
                        break;
                    case R.id.rb_dtf_Nastaligh3:
                        font = "miremad.ttf";
                        break;
                    case R.id.rb_dtf_Google:
                        font = "google.ttf";
                        break;
                    case R.id.rb_dtf_Android:
                        font = "DEFAULT";
                        break;
                    case R.id.rb_dtf_Vazir:
                    default:
                        font = "vazir";
                        break;
                }
                callback.onSelected(font, fakeBoldGroup.getCheckedRadioButtonId() == R.id.rb_dtf_FakeBold);
            }
            this.dismiss();
        });
        Button btnDefault = findViewById(R.id.btn_dtf_Default);
        btnDefault.setOnClickListener(v -> {
            // Checking the default buttons fires the group listeners and redraws when the checked
            // button changes; the fields are also assigned directly so they hold the defaults even
            // when no change occurred.
            if(canReset) {
                int defaultStyleId;
                switch (defaultFont) {
                    case "iran_nastaliq_1.ttf":
                        defaultStyleId = R.id.rb_dtf_Nastaligh1;
                        break;
                    case "iran_nastaliq_2.ttf":
                        defaultStyleId = R.id.rb_dtf_Nastaligh2;
                        break;
                    case "miremad.ttf":
                        defaultStyleId = R.id.rb_dtf_Nastaligh3;
                        break;
                    case "google.ttf":
                        defaultStyleId = R.id.rb_dtf_Google;
                        break;
                    case "DEFAULT":
                        defaultStyleId = R.id.rb_dtf_Android;
                        break;
                    case "vazir":
                        defaultStyleId = R.id.rb_dtf_Vazir;
                        break;
                    default:
                        defaultStyleId = R.id.rb_dct_ColType1;
                }
                styleGroup.check(defaultStyleId);
                selectedFont = defaultFont;
                fakeBoldGroup.check(defaultFakeBold ? R.id.rb_dtf_FakeBold : R.id.rb_dtf_Normal);
                fakeBold = defaultFakeBold;
            }
        });
        btnDefault.setVisibility(canReset ? View.VISIBLE : View.GONE);
        Button btnCancel = findViewById(R.id.btn_dtf_Close);
        btnCancel.setOnClickListener(v -> this.dismiss());
        // Posted so the database read runs after onCreate returns; the helper is closed right
        // after one excerpt is read, then the preview is applied.
        new Handler(Looper.getMainLooper()).post(() -> {
            PoemDatabaseHelper poemDatabaseHelper = new PoemDatabaseHelper(getContext());
            sampleText = poemDatabaseHelper.getRandomExcerpt();
            poemDatabaseHelper.close();
            applyFont();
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

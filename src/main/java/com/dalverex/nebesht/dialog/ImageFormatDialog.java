/*
 * Lets the user choose an image file format, JPEG as 0 or PNG as 1, and a quality from 10 to 100
 * percent, and returns both through FormatListener when Select is pressed. The format field
 * follows the radio group and the quality field follows the seek bar, offset by 10. The Default
 * button, shown only when resetEnabled is true, puts both back to the given defaults. Closing or
 * cancelling dismisses without calling the listener.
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
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.ui.BuildInfo;

import java.util.Locale;

public class ImageFormatDialog extends Dialog {

    private final FormatListener listener;
    private final boolean resetEnabled;
    private final int defaultFormat;
    private final int defaultQuality;

    private RadioGroup formatGroup;
    private TextView qualityLabel;
    private AppCompatSeekBar qualitySeekBar;

    private int format;
    private int quality;

    public interface FormatListener {
        void onFormatChosen(int format, int quality);
    }

    public ImageFormatDialog(
            Context context,
            int format,
            int quality,
            boolean resetEnabled,
            int defaultFormat,
            int defaultQuality,
            FormatListener listener) {
        super(context);

        this.format = format;
        this.quality = quality;
        this.resetEnabled = resetEnabled;
        this.defaultFormat = defaultFormat;
        this.defaultQuality = defaultQuality;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_format);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_image_format).setBackgroundColor(MainActivity.isNightMode(getContext()) ? colorOverlay : Color.TRANSPARENT);
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        setTitle(R.string.image_file_format);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        formatGroup = findViewById(R.id.rg_dif_FileFormat);
        qualityLabel = findViewById(R.id.tv_dif_Quality);
        qualitySeekBar = findViewById(R.id.sb_dif_Quality);

        // Unlike the seek bar listener, this has no user-only guard, so programmatic check calls
        // update format too; an id other than the two buttons leaves format as it was.
        formatGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_dif_JPEG:
                    format = 0;
                    break;
                case R.id.rb_dif_PNG:
                    format = 1;
                    break;
            }
        });

        // Progress 0..90 plus the offset of 10 gives quality 10..100; for example progress 65
        // gives quality 75 and the label "75%" after localizeDigits.
        qualitySeekBar.setMax(90);
        qualitySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls are ignored here, so the startup and
                        // Default paths set quality and the label themselves.
                        if (fromUser) {
                            quality = progress + 10;
                            qualityLabel.setText(BuildInfo.localizeDigits(String.format(Locale.ENGLISH, "%d%%", quality)));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // Any format other than 0 selects the PNG button.
        formatGroup.check(format == 0 ? R.id.rb_dif_JPEG : R.id.rb_dif_PNG);
        // The offset is reversed for the bar: quality 80 puts it at progress 70. The label shows
        // the quality field itself.
        qualitySeekBar.setProgress(quality - 10);
        qualityLabel.setText(BuildInfo.localizeDigits(String.format(Locale.ENGLISH, "%d%%", quality)));

        findViewById(R.id.btn_dif_Select)
                .setOnClickListener(
                        v -> {
                            if (listener != null) {
                                listener.onFormatChosen(format, quality);
                            }
                            dismiss();
                        });

        Button btnDefault = findViewById(R.id.btn_dif_Default);
        btnDefault.setOnClickListener(
                v -> {
                    if (resetEnabled) {
                        // The radio check updates format through the group listener, and the next
                        // line sets the same value directly.
                        formatGroup.check(defaultFormat == 0 ? R.id.rb_dif_JPEG : R.id.rb_dif_PNG);
                        format = defaultFormat;

                        // The bar move is ignored by its listener, so quality and the label are
                        // set explicitly after it.
                        qualitySeekBar.setProgress(defaultQuality - 10);
                        quality = defaultQuality;
                        qualityLabel.setText(BuildInfo.localizeDigits(String.format(Locale.ENGLISH, "%d%%", quality)));
                    }
                });
        btnDefault.setVisibility(resetEnabled ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_dif_Close).setOnClickListener(v -> dismiss());
    }

    /**
     * Height is wrapped to content in onCreate; on each start only the window background color is
     * set here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}

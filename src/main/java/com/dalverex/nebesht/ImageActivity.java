/*
 * Turns a poem, identified by an id passed in the intent, into a styled image. The screen shows a
 * zoomable preview, six collapsible settings groups whose values are kept in default shared
 * preferences, and buttons to save or share the picture. Each settings change writes its
 * preference, updates the matching field and calls refreshPreview. That starts a new RenderTask
 * after canceling the previous one. The task loads the poem lines and title from
 * PoemDatabaseHelper, passes the current fields to ImageTextRenderer through buildRendererParams,
 * and hands the bitmap back to the activity, which recycles it on cancellation, render failure and
 * destruction. Save and share both render first and write the bitmap only when that render reports
 * success.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.BitmapCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.controls.TouchImageView;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.dialog.ColorPickerDialog;
import com.dalverex.nebesht.dialog.ColumnTypeDialog;
import com.dalverex.nebesht.dialog.ImageBorderDialog;
import com.dalverex.nebesht.dialog.ImageFormatDialog;
import com.dalverex.nebesht.dialog.ImageMarginDialog;
import com.dalverex.nebesht.dialog.LineSpacingDialog;
import com.dalverex.nebesht.dialog.VerseLineWidthDialog;
import com.dalverex.nebesht.dialog.NumSpacingDialog;
import com.dalverex.nebesht.dialog.PathPickerDialog;
import com.dalverex.nebesht.dialog.ShadowOffsetDialog;
import com.dalverex.nebesht.dialog.ShadowRadiusDialog;
import com.dalverex.nebesht.dialog.TextStrokeWidthDialog;
import com.dalverex.nebesht.dialog.TextFontDialog;
import com.dalverex.nebesht.dialog.TextSizeDialog;
import com.dalverex.nebesht.dialog.TextStyleDialog;
import com.dalverex.nebesht.dialog.VerseSpacingDialog;
import com.dalverex.nebesht.imagetext.ImageTextRenderer;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * onCreate rebuilds all state from the intent and from preferences and never reads
 * savedInstanceState itself; view fields are filled by bindViews, and the style fields mirror
 * preference keys one to one.
 */
public class ImageActivity extends StateTrackingActivity {
    //region Fields
    //region Controls
    private AdView adView;
    /**
     * Custom header used while the support action bar is hidden: eight quick taps toggle debug
     * lines, a long press copies getDebugInfo to the clipboard, and setControlsEnabled dims it to
     * half opacity while a render runs.
     */
    private RelativeLayout actionBar;
    /**
     * Holds the last render's size text; startRender empties it, so a tap during a render shows
     * nothing, and a tap with text shows it in a dialog with Persian digits.
     */
    private TextView bitmapSizeLabel;
    /**
     * Indeterminate spinner faded in and out by setProcessing, which tints it white on every call.
     */
    private ProgressBar processing;
    /**
     * Zoomable view that displays the activity's bitmap; onCreate caps it at 4x zoom and 2x on
     * double tap and does not rotate the image to fit.
     */
    private TouchImageView preview;
    private ImageButton zoomOutButton;
    private TextView zoomLabel;
    private ImageButton zoomInButton;
    private ImageButton fullScreenButton;
    private ImageButton fullScreenBackButton;

    /**
     * Outer container of all settings groups; hidden in full screen and dimmed while rendering,
     * together with actionBar and buttons.
     */
    private LinearLayout allSettings;
    private LinearLayout buttons;
    /**
     * Each settings group has the same five parts: a cap frame whose tag is "OPEN" or "CLOSE", an
     * icon shown only while the group's switch is on, a cap label colored primary or secondary by
     * that switch, the switch itself, and the collapsible layout holding the group's option
     * labels. The group fields below repeat this pattern for stroke, shadow, title, border and
     * verse line.
     */
    private FrameLayout generalCap;
    private ImageView generalIcon;
    private TextView generalCapLabel;
    private SwitchCompat generalSwitch;
    private LinearLayout generalSettings;
    private TextView fontLabel;
    private TextView textSizeLabel;
    private TextView textColorLabel;
    private TextView bgColorLabel;
    private TextView marginLabel;
    private TextView colTypeLabel;
    private TextView styleLabel;
    private TextView numSpaceLabel;
    private TextView lineSpacingLabel;
    private TextView verseSpacingLabel;
    private FrameLayout strokeCap;
    private ImageView strokeIcon;
    private TextView strokeCapLabel;
    private SwitchCompat strokeSwitch;
    private LinearLayout strokeSettings;
    private TextView strokeColorLabel;
    private TextView strokeWidthLabel;
    private FrameLayout shadowCap;
    private ImageView shadowIcon;
    private TextView shadowCapLabel;
    private SwitchCompat shadowSwitch;
    private LinearLayout shadowSettings;
    private TextView shadowColorLabel;
    private TextView shadowRadiusLabel;
    private TextView shadowXOffsetLabel;
    private TextView shadowYOffsetLabel;
    private FrameLayout titleCap;
    private ImageView titleIcon;
    private TextView titleCapLabel;
    private SwitchCompat titleSwitch;
    private LinearLayout titleSettings;
    private TextView titleColorLabel;
    private TextView titleSizeLabel;
    private FrameLayout borderCap;
    private ImageView borderIcon;
    private TextView borderCapLabel;
    private SwitchCompat borderSwitch;
    private LinearLayout borderSettings;
    private TextView borderColorLabel;
    private TextView borderOptionsLabel;
    private FrameLayout verseLineCap;
    private ImageView verseLineIcon;
    private TextView verseLineCapLabel;
    private SwitchCompat verseLineSwitch;
    private LinearLayout verseLineSettings;
    private TextView verseLineColorLabel;
    private TextView verseLineWidthLabel;
    /**
     * The save, format and share buttons are looked up in onCreate after the settings listeners,
     * not in bindViews; setControlsEnabled uses them only from render callbacks, which run after
     * onCreate.
     */
    private Button saveButton;
    private ImageButton fileFormatButton;
    private Button shareButton;
    //endregion Controls

    //region Internal Variables
    private int tapCount = 0;
    /**
     * Last zoom reported by the preview, in percent; the scale listener animates the zoom label
     * from this value to the new one and then stores the new one. For example, a scale of 1.5 is
     * stored as 150.
     */
    private int zoomPercent = 100;
    /**
     * Copied into each new RenderTask and passed on to ImageTextRenderer.render, so toggling it
     * with the eight-tap gesture only affects the next render.
     */
    private boolean debugLines = false;
    /**
     * Poem id from ARG_NAME_ID; -1 means none was given, and onCreate stops with an error dialog
     * for any value below 1.
     */
    private long nameId = -1;
    /**
     * Passed with nameId to PoemDatabaseHelper.getLinesText; emptied when the intent carried only
     * the imageCreatorSeen marker.
     */
    private String text = "";
    /**
     * Flipped only by fullScreenButton's listener; onBackPressed and the full screen back button
     * both click that button, so the flag and the window state stay in step.
     */
    private boolean fullScreen = false;

    // drawing objects
    private Bitmap bitmap;

    // preferences
    private String fontName;
    /**
     * Style values read in loadPreferences, changed only after their dialog's result has been
     * persisted, and read by buildRendererParams when a render starts; they are sent to the
     * renderer exactly as stored.
     */
    private float textSize;
    private boolean fakeBold;
    private int textColor;
    private int bgColor;
    private int marginTop;
    private int marginLeft;
    private int marginBottom;
    private int marginRight;
    private int colType;
    private int textStyle;
    private int numSpace;
    private float lineSpace;
    private float verseSpace;
    private int strokeColor;
    private float strokeWidth;
    private int shadowColor;
    private float shadowRadius;
    private float shadowOffsetX;
    private float shadowOffsetY;
    private int titleColor;
    private float titleSize;
    private int borderColor;
    private float borderWidth;
    private float borderSpace;
    private float borderRadius;
    private int verseLineColor;
    private float verseLineWidth;

    /**
     * Pixel defaults derived from 18sp and 16sp in onCreate; they must be set before
     * loadPreferences uses them as fallbacks, and they are also given to the two size dialogs as
     * their defaults.
     */
    private float defaultTextSize;
    private float defaultTitleSize;
    /**
     * Theme text colors for group cap labels: primary while the group's switch is on, secondary
     * while it is off.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * A value of 1 selects PNG and any other value selects JPEG, both for Bitmap.compress and for
     * the file extension; quality is also passed to compress, which ignores it for PNG.
     */
    private int fileFormat;
    private int quality;

    // render task
    private RenderTask renderTask;
    //endregion Internal Variables
    //endregion Fields

    //region Events
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the document picker result that saveImage starts with request code 115. A
        // canceled picker or a missing URI returns without a message; a chosen URI is written by
        // saveToUri and the outcome is reported by onSaveFinished.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        if (requestCode == 115) {
            if (data != null && data.getData() != null) {
                // save as image
                final Uri fileUri = data.getData();
                boolean ret = saveToUri(fileUri);

                onSaveFinished(ret);
            }
        }
    }

    /**
     * In full screen the back key only leaves full screen, through the same toggle as the
     * on-screen button. Otherwise any running render is canceled, which reports false to its
     * callback, before the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (fullScreen) {
            fullScreenButton.callOnClick();
        } else {
            if (renderTask != null) {
                renderTask.cancel();
            }
            super.onBackPressed();
        }
    }

    /**
     * The order of steps matters. Views are bound and every cap is tagged CLOSE before any
     * listener can read a tag. The intent is checked before listeners are attached, so with no
     * valid id only the error dialog responds. Size defaults and theme colors are computed before
     * loadPreferences. loadPreferences runs before the switch listeners exist, so restoring the
     * switch states neither saves nor renders. The first render, the first-run sheet and the ad
     * load are then posted with growing delays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // apply theme colors
        MainActivity.applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.rl_ia_ActionBar));

        // set up actionbar
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        // get views
        bindViews();

        // close settings
        closeAllSettings();

        // receive args
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // get input
            nameId = extras.getLong("ARG_NAME_ID", -1);
            // A missing ARG_TEXT becomes an empty string, so text is never null when it reaches
            // the database query.
            text = extras.getString("ARG_TEXT", "");

            // the text may only be a marker for the image creator being seen
            if ("imageCreatorSeen".equalsIgnoreCase(text)) {
                // When the text equals the imageCreatorSeen marker, ignoring case, only the flag
                // is stored and the text is emptied, so the marker never reaches getLinesText.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("imageCreatorSeen", true).apply();
                // clear the marker
                text = "";
            }
        }

        // check input
        if (nameId < 1) {
            // no valid input
            showNoInputError();
            // Returns without attaching listeners or starting a render; closing the error dialog
            // finishes the activity.
            return;
        }

        // load values
        defaultTextSize = spToPx(18);
        defaultTitleSize = spToPx(16);
        primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.textPrimary);
        secondaryColor = ContextCompat.getColor(getApplicationContext(), R.color.textSecondary);

        // set up handlers
        actionBar.setOnClickListener(view -> {
            // secret code for debugging
            tapCount++;
            // Each tap posts its own five-second reset, so all eight taps must land within five
            // seconds of the earliest tap since the last reset. For example, eight taps spread
            // over 0 to 4.9 seconds toggle the flag, but a reset posted by the tap at 0 seconds
            // clears a slower sequence at the 5-second mark.
            if (tapCount == 8) {
                // toggle debug lines
                debugLines = !debugLines;
                AppUtils.showSnackbar(findViewById(android.R.id.content),
                        "DEBUG LINES ".concat(debugLines ? "ON" : "OFF"), Snackbar.LENGTH_LONG);
                tapCount = 0;
            }
            // reset tapCount
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The posted reset can run after the activity has started finishing, so it does
                // nothing in that case.
                if (isFinishing()) return;
                tapCount = 0;
            }, TimeUnit.SECONDS.toMillis(5));
        });
        actionBar.setOnLongClickListener(view -> {
            MainActivity.copyToClipboard(this, getDebugInfo());
            return true;
        });

        bitmapSizeLabel.setOnClickListener(view -> {
            if (!bitmapSizeLabel.getText().toString().isEmpty()) {
                // show debug info
                String contentText = getString(R.string.msg_image_info).concat("\n").concat(bitmapSizeLabel.getText().toString());
                contentText = AppUtils.toPersianDigits(contentText);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(contentText);
                dialogBuilder.setNeutralButton(R.string.msg_ok, null);
                dialogBuilder.show();
            }
        });

        // The flag is flipped first so setFullScreen receives the new state; the icon swap waits
        // for the short animation time.
        fullScreenButton.setOnClickListener((view) -> {
            fullScreen = !fullScreen;
            setFullScreen(fullScreen);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isFinishing()) return;
                fullScreenButton.setImageDrawable(fullScreen
                        ? AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_fullscreen_off)
                        : AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_fullscreen));
            }, MainActivity.shortAnimTime);
        });

        // The preview is configured before the scale listener is attached and before the initial
        // zoom label is read from it.
        preview.setMaxZoom(4.0f);
        preview.setDoubleTapScale(2.0f);
        preview.setRotateImageToFitScreen(false);
        preview.setScaleChangedListener((newScale, focus) -> {
            // Converts the scale to a rounded percent; for example, a scale of 1.234 becomes 123.
            final int newZoomPercent = Math.round(newScale * 100);

            // Animates the label from the stored percent to the new one over the medium animation
            // time. zoomPercent is overwritten right after start, so a quick second change starts
            // from this target rather than from the label's current value.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(zoomPercent, newZoomPercent);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(MainActivity.mediumAnimTime);
            valueAnimator.setEvaluator(new FloatEvaluator());
            valueAnimator.addUpdateListener((animator) -> {
                // An update can arrive after the activity has started finishing, so the label is
                // checked before each use.
                if (isFinishing() || zoomLabel == null) return;
                final int zoomValue = (int) animator.getAnimatedValue();
                if (zoomLabel != null) {
                    String zoomText = String.format(Locale.ENGLISH, "%d%%", zoomValue);
                    zoomText = AppUtils.toPersianDigits(zoomText);
                    zoomLabel.setText(zoomText);
                }
            });
            valueAnimator.start();

            this.zoomPercent = newZoomPercent;
        });
        // A drawing failure inside the preview is handled like a failed setImageBitmap: the error
        // is shown and the bitmap is dropped.
        preview.setDrawFailedListener(e ->
                onRenderFailed(e));
        zoomLabel.setVisibility(View.VISIBLE);
        // Seeds the label from the preview's current zoom before any scale event arrives; a zoom
        // of 1.0 shows 100% in Persian digits.
        String zoomText = String.format(Locale.ENGLISH, "%d%%", Math.round(preview.getCurrentZoom() * 100));
        zoomText = AppUtils.toPersianDigits(zoomText);
        zoomLabel.setText(zoomText);
        fullScreenBackButton.setVisibility(View.GONE);
        fullScreenBackButton.setOnClickListener((view) -> {
            fullScreenButton.callOnClick();
        });
        // Each tap on the zoom buttons changes the scale by 0.1, which is 10 percentage points on
        // the label.
        zoomInButton.setOnClickListener((view) -> {
            preview.setZoom(preview.getCurrentZoom() + .1f);
        });
        zoomOutButton.setOnClickListener((view) -> {
            preview.setZoom(preview.getCurrentZoom() - .1f);
        });

        // refresh settings
        loadPreferences();

        //region Main Settings
        generalCap.setOnClickListener((view) -> onSettingsCapClicked(view));
        // Every group switch follows the same pattern. The switch is already checked when its
        // listener runs, so turning it on opens a closed group through onSettingsCapClicked, which
        // also closes the other groups, and turning it off closes an open group the same way. Then
        // the icon and label color follow the switch and the state is persisted. This general
        // switch does not re-render, because buildRendererParams sends only the other five
        // switches.
        generalSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // auto open
            if (checked) {
                if (generalCap.getTag().toString().equalsIgnoreCase("CLOSE")) {
                    onSettingsCapClicked(generalCap);
                }
            } else {
                if (generalCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                    onSettingsCapClicked(generalCap);
                }
            }
            // enable/disable color
            generalIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            generalCapLabel.setTextColor(checked ? primaryColor : secondaryColor);
            // save
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingGeneral", checked).apply();
        });
        // Font and fake bold come back together; both are persisted and stored in fields before
        // refreshPreview, so the new task reads them. The "google.ttf" default matches the
        // fallback in loadPreferences.
        fontLabel.setOnClickListener((view) -> {
            new TextFontDialog(this, fontName, fakeBold, true, "google.ttf", false, (newFont, fakeBoldEnabled) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("imageTextFont", newFont).apply();
                this.fontName = newFont;
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageFakeBold", fakeBoldEnabled).apply();
                this.fakeBold = fakeBoldEnabled;
                // update
                refreshPreview();
            }).show();
        });
        textSizeLabel.setOnClickListener((view) -> {
            // Every option dialog receives the current value and the same default that
            // loadPreferences falls back to, here defaultTextSize.
            new TextSizeDialog(this, textSize, true, defaultTextSize, (newTextSize) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageTextSize", newTextSize).apply();
                this.textSize = newTextSize;
                // update
                refreshPreview();
            }).show();
        });
        textColorLabel.setOnClickListener((view) -> {
            // The default color passed to each picker is the same one loadPreferences falls back
            // to for that key.
            new ColorPickerDialog(this, textColor, true, 0xFF6B007D, true, (newColor) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageTextColor", newColor).apply();
                // Tints the label's first compound drawable with the new color, as loadPreferences
                // does at startup, so the swatch always shows the stored value.
                DrawableCompat.setTint(
                        DrawableCompat.wrap(textColorLabel.getCompoundDrawables()[0]), newColor);
                this.textColor = newColor;
                // update
                refreshPreview();
            }).show();
        });
        bgColorLabel.setOnClickListener((view) -> {
            new ColorPickerDialog(this, bgColor, true, 0xFFE6E4E3, true, (newColor) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageBgColor", newColor).apply();
                DrawableCompat.setTint(
                        DrawableCompat.wrap(bgColorLabel.getCompoundDrawables()[0]), newColor);
                this.bgColor = newColor;
                // update
                refreshPreview();
            }).show();
        });
        marginLabel.setOnClickListener((view) -> {
            // All four margins are edited in one dialog, and each is persisted under its own key;
            // 66 is the default for all four, as in loadPreferences.
            new ImageMarginDialog(this, marginTop, marginLeft, marginBottom, marginRight,
                    true, 66, 66, 66, 66, (newMarginTop, newMarginLeft, newMarginBottom, newMarginRight) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginTop", newMarginTop).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginLeft", newMarginLeft).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginBottom", newMarginBottom).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageMarginRight", newMarginRight).apply();
                this.marginTop = newMarginTop;
                this.marginLeft = newMarginLeft;
                this.marginBottom = newMarginBottom;
                this.marginRight = newMarginRight;
                // update
                refreshPreview();
            }).show();
        });
        // The column type, text style and number spacing dialogs all use 1 as their default,
        // matching loadPreferences.
        colTypeLabel.setOnClickListener((view) -> {
            new ColumnTypeDialog(this, colType, true, 1, (newColType) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageColType", newColType).apply();
                this.colType = newColType;
                // update
                refreshPreview();
            }).show();
        });
        styleLabel.setOnClickListener((view) -> {
            new TextStyleDialog(this, textStyle, true, 1, (newTextStyle) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageTextStyle", newTextStyle).apply();
                this.textStyle = newTextStyle;
                // update
                refreshPreview();
            }).show();
        });
        numSpaceLabel.setOnClickListener((view) -> {
            new NumSpacingDialog(this, numSpace, true, 1, (newNumSpace) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageNumSpace", newNumSpace).apply();
                this.numSpace = newNumSpace;
                // update
                refreshPreview();
            }).show();
        });
        lineSpacingLabel.setOnClickListener((view) -> {
            // Line spacing defaults to 1.25 and verse spacing to 20, the same fallbacks
            // loadPreferences uses.
            new LineSpacingDialog(this, lineSpace, true, 1.25f, (newLineSpacing) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageLineSpace", newLineSpacing).apply();
                this.lineSpace = newLineSpacing;
                // update
                refreshPreview();
            }).show();
        });
        verseSpacingLabel.setOnClickListener((view) -> {
            new VerseSpacingDialog(this, verseSpace, true, 20f, (newVerseSpace) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageVerseSpace", newVerseSpace).apply();
                this.verseSpace = newVerseSpace;
                // update
                refreshPreview();
            }).show();
        });
        //endregion Main Settings

        // automatic refresh
        //region Stroke Settings
        strokeCap.setOnClickListener((view) -> onSettingsCapClicked(view));
        // Unlike the general switch, this switch changes what buildRendererParams sends, so it
        // re-renders immediately.
        strokeSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // auto open
            if (checked) {
                if (strokeCap.getTag().toString().equalsIgnoreCase("CLOSE")) {
                    onSettingsCapClicked(strokeCap);
                }
            } else {
                if (strokeCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                    onSettingsCapClicked(strokeCap);
                }
            }
            // enable/disable color
            strokeIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            strokeCapLabel.setTextColor(checked ? primaryColor : secondaryColor);
            // save
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingStroke", checked).apply();
            refreshPreview();
        });
        strokeColorLabel.setOnClickListener((view) -> {
            new ColorPickerDialog(this, strokeColor, true, Color.WHITE, true, (newColor) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageStrokeColor", newColor).apply();
                DrawableCompat.setTint(
                        DrawableCompat.wrap(strokeColorLabel.getCompoundDrawables()[0]), newColor);
                this.strokeColor = newColor;
                // update
                refreshPreview();
            }).show();
        });
        strokeWidthLabel.setOnClickListener((view) -> {
            // Stroke width defaults to 1, the same fallback loadPreferences uses.
            new TextStrokeWidthDialog(this, strokeWidth, true, 1f, (newStrokeWidth) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageStrokeWidth", newStrokeWidth).apply();
                this.strokeWidth = newStrokeWidth;
                // update
                refreshPreview();
            }).show();
        });
        //endregion Stroke Settings

        // automatic refresh
        //region Shadow Settings
        shadowCap.setOnClickListener((view) -> onSettingsCapClicked(view));
        // Same open/close, persist and re-render pattern as the stroke switch; the shadow state
        // reaches the renderer as enableShadow.
        shadowSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // auto open
            if (checked) {
                if (shadowCap.getTag().toString().equalsIgnoreCase("CLOSE")) {
                    onSettingsCapClicked(shadowCap);
                }
            } else {
                if (shadowCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                    onSettingsCapClicked(shadowCap);
                }
            }
            // enable/disable color
            shadowIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            shadowCapLabel.setTextColor(checked ? primaryColor : secondaryColor);
            // save
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingShadow", checked).apply();
            refreshPreview();
        });
        shadowColorLabel.setOnClickListener((view) -> {
            new ColorPickerDialog(this, shadowColor, true, Color.LTGRAY, true, (newColor) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageShadowColor", newColor).apply();
                DrawableCompat.setTint(
                        DrawableCompat.wrap(shadowColorLabel.getCompoundDrawables()[0]), newColor);
                this.shadowColor = newColor;
                // update
                refreshPreview();
            }).show();
        });
        shadowRadiusLabel.setOnClickListener((view) -> {
            // Shadow radius defaults to 5, the same fallback loadPreferences uses.
            new ShadowRadiusDialog(this, shadowRadius, true, 5f, (newShadowRadius) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageShadowRadius", newShadowRadius).apply();
                this.shadowRadius = newShadowRadius;
                // update
                refreshPreview();
            }).show();
        });
        // One dialog edits both shadow offsets, each defaulting to 1, and both are stored before
        // the re-render.
        shadowXOffsetLabel.setOnClickListener((view) -> {
            new ShadowOffsetDialog(this, shadowOffsetX, shadowOffsetY, true,
                    1f, 1f, (newShadowOffsetX, newShadowOffsetY) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageShadowOffsetX", newShadowOffsetX).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageShadowOffsetY", newShadowOffsetY).apply();
                this.shadowOffsetX = newShadowOffsetX;
                this.shadowOffsetY = newShadowOffsetY;
                // update
                refreshPreview();
            }).show();
        });
        // Delegates so that both offset labels open the same two-value dialog.
        shadowYOffsetLabel.setOnClickListener((view) -> shadowXOffsetLabel.callOnClick());
        //endregion Shadow Settings

        // automatic refresh
        //region Title Settings
        titleCap.setOnClickListener((view) -> onSettingsCapClicked(view));
        // Same pattern again; the title switch decides whether titleColor and titleSize are
        // applied by the renderer.
        titleSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // auto open
            if (checked) {
                if (titleCap.getTag().toString().equalsIgnoreCase("CLOSE")) {
                    onSettingsCapClicked(titleCap);
                }
            } else {
                if (titleCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                    onSettingsCapClicked(titleCap);
                }
            }
            // enable/disable color
            titleIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            titleCapLabel.setTextColor(checked ? primaryColor : secondaryColor);
            // save
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingTitle", checked).apply();
            refreshPreview();
        });
        titleColorLabel.setOnClickListener((view) -> {
            new ColorPickerDialog(this, titleColor, true, Color.BLACK, true, (newColor) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageTitleColor", newColor).apply();
                DrawableCompat.setTint(
                        DrawableCompat.wrap(titleColorLabel.getCompoundDrawables()[0]), newColor);
                this.titleColor = newColor;
                // update
                refreshPreview();
            }).show();
        });
        titleSizeLabel.setOnClickListener((view) -> {
            // Title size defaults to defaultTitleSize, the 16sp value computed in onCreate.
            new TextSizeDialog(this, titleSize, true, defaultTitleSize, (newSize) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageTitleSize", newSize).apply();
                this.titleSize = newSize;
                // update
                refreshPreview();
            }).show();
        });
        //endregion Title Settings

        // automatic refresh
        //region Border Settings
        borderCap.setOnClickListener((view) -> onSettingsCapClicked(view));
        // Same pattern for the border group; the switch state is sent as enableBorder.
        borderSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // auto open
            if (checked) {
                if (borderCap.getTag().toString().equalsIgnoreCase("CLOSE")) {
                    onSettingsCapClicked(borderCap);
                }
            } else {
                if (borderCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                    onSettingsCapClicked(borderCap);
                }
            }
            // enable/disable color
            borderIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            borderCapLabel.setTextColor(checked ? primaryColor : secondaryColor);
            // save
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingBorder", checked).apply();
            refreshPreview();
        });
        borderColorLabel.setOnClickListener((view) -> {
            new ColorPickerDialog(this, borderColor, true, Color.GRAY, true, (newColor) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageBorderColor", newColor).apply();
                DrawableCompat.setTint(
                        DrawableCompat.wrap(borderColorLabel.getCompoundDrawables()[0]), newColor);
                this.borderColor = newColor;
                // update
                refreshPreview();
            }).show();
        });
        borderOptionsLabel.setOnClickListener((view) -> {
            // Border width, spacing and corner radius share one dialog; 4, 35 and 18 are the same
            // fallbacks loadPreferences uses.
            new ImageBorderDialog(this, borderWidth, borderSpace, borderRadius, true, 4f, 35f, 18f,
                    (newBorderWidth, newBorderSpace, newBorderRadius) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageBorderWidth", newBorderWidth).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageBorderSpace", newBorderSpace).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageBorderRadius", newBorderRadius).apply();
                this.borderWidth = newBorderWidth;
                this.borderSpace = newBorderSpace;
                this.borderRadius = newBorderRadius;
                // update
                refreshPreview();
            }).show();
        });
        //endregion Border Settings

        // automatic refresh
        //region Verse Line Settings
        verseLineCap.setOnClickListener((view) -> onSettingsCapClicked(view));
        // The verse line keys are imageSettingVereLine, imageVereLineColor and imageVereLineWidth,
        // spelled the same way in loadPreferences; changing a key in only one place would stop the
        // saved value from being restored.
        verseLineSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // auto open
            if (checked) {
                if (verseLineCap.getTag().toString().equalsIgnoreCase("CLOSE")) {
                    onSettingsCapClicked(verseLineCap);
                }
            } else {
                if (verseLineCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                    onSettingsCapClicked(verseLineCap);
                }
            }
            // enable/disable color
            verseLineIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            verseLineCapLabel.setTextColor(checked ? primaryColor : secondaryColor);
            // save
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("imageSettingVereLine", checked).apply();
            refreshPreview();
        });
        verseLineColorLabel.setOnClickListener((view) -> {
            new ColorPickerDialog(this, verseLineColor, true, Color.GRAY, true, (newColor) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageVereLineColor", newColor).apply();
                DrawableCompat.setTint(
                        DrawableCompat.wrap(verseLineColorLabel.getCompoundDrawables()[0]), newColor);
                this.verseLineColor = newColor;
                // update
                refreshPreview();
            }).show();
        });
        verseLineWidthLabel.setOnClickListener((view) -> {
            // Verse line width defaults to 0, the same fallback loadPreferences uses.
            new VerseLineWidthDialog(this, verseLineWidth, true, 0f, (newVerseLineWidth) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("imageVereLineWidth", newVerseLineWidth).apply();
                this.verseLineWidth = newVerseLineWidth;
                // update
                refreshPreview();
            }).show();
        });
        //endregion Verse Line Settings

        // save and share buttons
        saveButton = findViewById(R.id.btn_ia_Save);
        // Renders again with the current settings and saves only when that task reports success; a
        // cancellation or failure reports false, and nothing is written.
        saveButton.setOnClickListener((view) -> {
            startRender((success) -> {
                if (success) {
                    saveImage();
                }
            });
        });
        fileFormatButton = findViewById(R.id.ib_ia_FileFormat);
        // Format and quality are only stored and do not re-render: they affect the compression in
        // saveToFile and saveToUri and the file name extension, not the bitmap. The 0 and 100
        // defaults match loadPreferences.
        fileFormatButton.setOnClickListener((view) -> {
            new ImageFormatDialog(this, fileFormat, quality, true, 0, 100,
                    (format, newQuality) -> {
                // save
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageFileFormat", format).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("imageQuality", newQuality).apply();
                fileFormat = format;
                quality = newQuality;
            }).show();
        });
        shareButton = findViewById(R.id.btn_ia_Share);
        // Share follows the same flow as save: it renders first and calls shareImage only when the
        // render succeeds.
        shareButton.setOnClickListener((view) -> {
            startRender((success) -> {
                if (success) {
                    shareImage();
                }
            });
        });

        // render preview
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The first render is posted after the short animation time rather than run inline in
            // onCreate.
            refreshPreview();
        }, MainActivity.shortAnimTime);

        // show first run info dialog
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // showFirstRunInfo checks both its stored flag and isFinishing, so a call that lands
            // after the activity has started finishing does nothing.
            showFirstRunInfo();
        }, MainActivity.mediumAnimTime);

        // load ads
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The ad load waits twice the long animation time; loadAd returns early if the
            // activity is finishing by then.
            loadAd();
        }, MainActivity.longAnimTime * 2);
    }

    /**
     * Detaches the ad listener before destroying the ad view, then recycles the bitmap the
     * activity owns, ignoring any recycle error because the activity is ending.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
        // release resources
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                // ignore
            }
        }
        super.onDestroy();
    }

    /**
     * Forwards the pause to the ad view; adView stays null until loadAd assigns it.
     */
    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * Resumes the ad view after the base resume; this is skipped while adView is still null.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }
    //endregion Events

    //region Methods
    //region Child Classes
    public static class RenderTask extends BackgroundTask<Void, Void, Bitmap> {
        /**
         * Reports a render's outcome. true comes only from onPostExecute after the bitmap has been
         * stored on the activity; false comes from cancel, from the early exits when the activity
         * or view is gone, and from failures.
         */
        public interface RenderCallback {
            void onResult(boolean success);
        }

        /**
         * Weak references let the activity and preview be garbage-collected while a task is
         * pending; every step re-reads them and gives up when either is gone.
         */
        private final WeakReference<ImageActivity> activityRef;
        private final WeakReference<ImageView> viewRef;
        private final RenderCallback callback;
        private final long nameId;
        private final String text;
        private final boolean debugLines;
        /**
         * Passed to getLinesText, so canceling the task can also stop the poem query.
         */
        private final CancellationSignal cancelSignal;
        private Throwable error = null;

        /**
         * Captures nameId, text and debugLines at creation, so later changes to those activity
         * fields only reach the next task; style values are read from the activity later, in
         * doInBackground.
         */
        RenderTask(ImageActivity activity, ImageView view,
                   long nameId, String text, boolean debugLines,
                   RenderCallback callback) {
            activityRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(view);
            this.callback = callback;
            this.nameId = nameId;
            this.text = text;
            this.debugLines = debugLines;
            cancelSignal = new CancellationSignal();
        }

        /**
         * Cancels the query signal at most once, then cancels the task with cancel(true), then
         * reports false to the callback immediately instead of leaving that to onCancelled.
         */
        private void cancel() {
            if (!cancelSignal.isCanceled()) {
                try {
                    cancelSignal.cancel();
                } catch (OperationCanceledException e) {
                    // ignore
                }
            }
            cancel(true);
            if (callback != null) {
                callback.onResult(false);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            final ImageActivity activity = activityRef.get();
            // Returns false before opening the database when the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) {
                if (callback != null) callback.onResult(false);
                return null;
            }
            try {
                // get text
                PoemDatabaseHelper dbHelper = new PoemDatabaseHelper(activity.getApplicationContext());
                ArrayList<ImageTextRenderer.TextLine> lines;
                String titlePath;
                try {
                    // Both queries use the same helper; the lines come back as
                    // ImageTextRenderer.TextLine values ready for render, and titlePath is passed
                    // to render alongside them.
                    lines = dbHelper.getLinesText(nameId, text, cancelSignal);
                    titlePath = dbHelper.getTitlePath(nameId);
                } finally {
                    // The helper is closed before rendering begins (or when a query throws), so
                    // the database is not held open during the slow drawing step.
                    dbHelper.close();
                }

                // create text renderer
                ImageTextRenderer renderer = new ImageTextRenderer(activity.getApplicationContext());
                // set renderer properties
                String result = activity.buildRendererParams(renderer);

                // configure returns SET_PROP_OK on success and a message otherwise; that message
                // is carried in the exception text and later shown by showError in onPostExecute.
                if (!result.equalsIgnoreCase("SET_PROP_OK")) {
                    throw new Exception("TextPainter setProp failed!\n" + result);
                }

                // Uses the debugLines value captured when this task was created, not the current
                // activity field.
                final Bitmap bitmap = renderer.render(lines, titlePath, debugLines);

                // Waits the short animation time before returning; an InterruptedException here,
                // like any other exception, falls into the catch below and counts as a failed
                // render.
                Thread.sleep(MainActivity.shortAnimTime);

                // return the final bitmap
                return bitmap;
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError is caught as well, so an image too large for memory ends as a
                // failed render carrying its message; the stored error makes onPostExecute treat
                // the result as a failure.
                error = e;
                if (callback != null) callback.onResult(false);
                return null;
            }
        }

        /**
         * Also called directly by onPostExecute with null on failure, so both paths share this
         * cleanup. The preview is cleared before the activity's bitmap is recycled so the view
         * does not keep drawing a recycled bitmap; then the controls are enabled again and the
         * spinner fades out.
         */
        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            ImageActivity activity = activityRef.get();
            ImageView view = viewRef.get();
            // With the activity or view gone there is nothing to restore, so only the callback is
            // told.
            if (activity == null || activity.isFinishing() || view == null) {
                if (callback != null) callback.onResult(false);
                return;
            }

            // release the old bitmap
            view.setImageDrawable(null);
            if (activity.bitmap != null) {
                try {
                    activity.bitmap.recycle();
                } catch (Exception e) {
                    // ignore
                }
            }

            // hide progress bar
            activity.setControlsEnabled(true);
            activity.setProcessing(false, null);
        }

        /**
         * A null bitmap or a stored error shows the error dialog, reuses onCancelled for cleanup
         * and reports false. On success the new bitmap becomes the activity's and is faded into
         * the preview, its size is written to the label, the controls return and the callback
         * receives true.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            System.gc();
            final ImageActivity activity = activityRef.get();
            final ImageView view = viewRef.get();
            if (activity == null || activity.isFinishing() || view == null) {
                if (callback != null) callback.onResult(false);
                return;
            }

            if (bitmap == null || error != null) {
                // error is still null when render returned null without throwing; showError then
                // receives an empty detail, which still adds the detail heading.
                activity.showError(error == null ? "" : error.getMessage());
                onCancelled(null);
                if (callback != null) callback.onResult(false);
                return;
            }

            // post the result
            activity.bitmap = bitmap;
            // The bitmap is assigned to the activity before showPreview, because showPreview reads
            // it from the activity field.
            activity.showPreview(true);

            // show bitmap size info
            final String sizeInMb = AppUtils.formatFileSize(BitmapCompat.getAllocationByteCount(bitmap), true);
            // For example, a 1080x1920 bitmap shows "(1080x1920 ~ S)", where S is
            // AppUtils.formatFileSize of its allocation byte count; the label keeps ASCII digits,
            // and the tap dialog converts them to Persian digits.
            String text = String.format(Locale.ENGLISH, "(%dx%d ~ %s)",
                    bitmap.getWidth(), bitmap.getHeight(), sizeInMb);
            activity.bitmapSizeLabel.setText(text);

            // hide progress bar
            activity.setControlsEnabled(true);
            activity.setProcessing(false, null);
            if (callback != null) callback.onResult(true);
        }

        /**
         * Disables every setting and button and clears the preview before the work starts, so no
         * setting can change while the renderer reads the fields. If the activity is already gone,
         * only the callback is told.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageActivity activity = activityRef.get();
            if (activity == null) {
                if (callback != null) callback.onResult(false);
                return;
            }

            // show progress bar
            activity.setControlsEnabled(false);
            activity.preview.setImageDrawable(null);
            activity.setProcessing(true, null);
        }
    }
    //endregion Child Classes

    //region Helper Methods
    private void loadPreferences() {
        // Reads every style value with the same fallbacks the dialogs use as defaults, tints the
        // color swatches, and restores each group switch along with its icon and label color.
        // onCreate calls this before any switch listener is attached, so setChecked here neither
        // persists nor renders. It relies on defaultTextSize, defaultTitleSize and the theme
        // colors being set first.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        fontName = prefs.getString("imageTextFont", "google.ttf");
        textSize = prefs.getFloat("imageTextSize", defaultTextSize);
        fakeBold = prefs.getBoolean("imageFakeBold", false);
        textColor = prefs.getInt("imageTextColor", 0xFF6B007D);
        bgColor = prefs.getInt("imageBgColor", 0xFFE6E4E3);
        marginTop = prefs.getInt("imageMarginTop", 66);
        marginLeft = prefs.getInt("imageMarginLeft", 66);
        marginBottom = prefs.getInt("imageMarginBottom", 66);
        marginRight = prefs.getInt("imageMarginRight", 66);
        colType = prefs.getInt("imageColType", 1);
        textStyle = prefs.getInt("imageTextStyle", 1);
        numSpace = prefs.getInt("imageNumSpace", 1);
        lineSpace = prefs.getFloat("imageLineSpace", 1.25f);
        verseSpace = prefs.getFloat("imageVerseSpace", 20);

        strokeColor = prefs.getInt("imageStrokeColor", Color.WHITE);
        strokeWidth = prefs.getFloat("imageStrokeWidth", 1);

        shadowColor = prefs.getInt("imageShadowColor", Color.LTGRAY);
        shadowRadius = prefs.getFloat("imageShadowRadius", 5f);
        shadowOffsetX = prefs.getFloat("imageShadowOffsetX", 1f);
        shadowOffsetY = prefs.getFloat("imageShadowOffsetY", 1f);

        titleColor = prefs.getInt("imageTitleColor", Color.BLACK);
        titleSize = prefs.getFloat("imageTitleSize", defaultTitleSize);

        borderColor = prefs.getInt("imageBorderColor", Color.GRAY);
        borderWidth = prefs.getFloat("imageBorderWidth", 4f);
        borderSpace = prefs.getFloat("imageBorderSpace", 35);
        borderRadius = prefs.getFloat("imageBorderRadius", 18);

        verseLineColor = prefs.getInt("imageVereLineColor", Color.GRAY);
        verseLineWidth = prefs.getFloat("imageVereLineWidth", 0f);

        // JPEG (0) at quality 100 is the starting format until the user picks another in
        // ImageFormatDialog.
        fileFormat = prefs.getInt("imageFileFormat", 0);
        quality = prefs.getInt("imageQuality", 100);

        // update text colors
        DrawableCompat.setTint(
                DrawableCompat.wrap(textColorLabel.getCompoundDrawables()[0]), textColor);
        // Each color label's first compound drawable serves as its swatch; the same tint is
        // reapplied whenever a picker returns a color.
        DrawableCompat.setTint(
                DrawableCompat.wrap(bgColorLabel.getCompoundDrawables()[0]), bgColor);
        DrawableCompat.setTint(
                DrawableCompat.wrap(strokeColorLabel.getCompoundDrawables()[0]), strokeColor);
        DrawableCompat.setTint(
                DrawableCompat.wrap(shadowColorLabel.getCompoundDrawables()[0]), shadowColor);
        DrawableCompat.setTint(
                DrawableCompat.wrap(titleColorLabel.getCompoundDrawables()[0]), titleColor);
        DrawableCompat.setTint(
                DrawableCompat.wrap(borderColorLabel.getCompoundDrawables()[0]), borderColor);
        DrawableCompat.setTint(
                DrawableCompat.wrap(verseLineColorLabel.getCompoundDrawables()[0]), verseLineColor);

        // update switches and color
        generalSwitch.setChecked(prefs.getBoolean("imageSettingGeneral", true));
        // Icon visibility and label color are set here by hand because the listeners that normally
        // update them are attached after this method runs.
        generalIcon.setVisibility(generalSwitch.isChecked() ? View.VISIBLE : View.GONE);
        generalCapLabel.setTextColor(generalSwitch.isChecked() ? primaryColor : secondaryColor);
        strokeSwitch.setChecked(prefs.getBoolean("imageSettingStroke", true));
        strokeIcon.setVisibility(strokeSwitch.isChecked() ? View.VISIBLE : View.GONE);
        strokeCapLabel.setTextColor(strokeSwitch.isChecked() ? primaryColor : secondaryColor);
        shadowSwitch.setChecked(prefs.getBoolean("imageSettingShadow", true));
        shadowIcon.setVisibility(shadowSwitch.isChecked() ? View.VISIBLE : View.GONE);
        shadowCapLabel.setTextColor(shadowSwitch.isChecked() ? primaryColor : secondaryColor);
        titleSwitch.setChecked(prefs.getBoolean("imageSettingTitle", true));
        titleIcon.setVisibility(titleSwitch.isChecked() ? View.VISIBLE : View.GONE);
        titleCapLabel.setTextColor(titleSwitch.isChecked() ? primaryColor : secondaryColor);
        borderSwitch.setChecked(prefs.getBoolean("imageSettingBorder", true));
        borderIcon.setVisibility(borderSwitch.isChecked() ? View.VISIBLE : View.GONE);
        borderCapLabel.setTextColor(borderSwitch.isChecked() ? primaryColor : secondaryColor);
        verseLineSwitch.setChecked(prefs.getBoolean("imageSettingVereLine", true));
        verseLineIcon.setVisibility(verseLineSwitch.isChecked() ? View.VISIBLE : View.GONE);
        verseLineCapLabel.setTextColor(verseLineSwitch.isChecked() ? primaryColor : secondaryColor);
    }

    /**
     * Compresses the activity's bitmap into the given file, as PNG when fileFormat is 1 and as
     * JPEG otherwise, at the chosen quality; any exception returns false. The media scanner is
     * asked to index the file only after a successful write and only when scanMedia is true, which
     * shareImage turns off for its temporary file.
     */
    private boolean saveToFile(File fileToSave, boolean scanMedia) {
        try (FileOutputStream out = new FileOutputStream(fileToSave)) {
            bitmap.compress(fileFormat == 1
                            ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    quality, out);
            out.flush();
        } catch (Exception e) {
            return false;
        }
        if (scanMedia)
            scanMedia(fileToSave.getPath());
        return true;
    }

    /**
     * Writes to a content URI chosen in the document picker; a null stream from the content
     * resolver counts as failure. On success the URI string, not a file path, is passed to
     * scanMedia.
     */
    private boolean saveToUri(Uri fileUri) {
        // opens a stream for writing the file; it is closed when the block ends
        try (OutputStream out = getContentResolver().openOutputStream(fileUri)) {
            if (out == null)
                return false;
            // write the image to the stream
            bitmap.compress(fileFormat == 1
                            ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    quality, out);
            out.flush();
        } catch (Exception e) {
            return false;
        }
        // scan media
        scanMedia(fileUri.toString());
        return true;
    }

    /**
     * Requests a scan of a single path, with no MIME types and no completion callback, so the
     * caller never learns the outcome.
     */
    private void scanMedia(String path) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Needs a bitmap at least one pixel tall; otherwise the user is told the image is empty. It
     * writes a temporary file into the app's external files directory, wraps it in a FileProvider
     * URI and sends it through a chooser titled with the app name. A failed write or file creation
     * shows the save-error snackbar.
     */
    private void shareImage() {
        if (bitmap != null && bitmap.getHeight() >= 1 && bitmap.getHeight() >= 1) {
            try {
                // write the image to a temporary file
                File externalFilesDir = getBaseContext().getExternalFilesDir(null);
                final String ext = (fileFormat == 1 ? ".png" : ".jpg");
                // createTempFile inserts a generated number between the timestamped prefix and the
                // extension, so two shares within the same second still get different files.
                File fileToShare = File.createTempFile(createFileBaseName(), ext, externalFilesDir);
                if (saveToFile(fileToShare, false)) {
                    // use file provider
                    Uri shareUri = FileProvider.getUriForFile(getApplicationContext(),
                            "com.example.nebesht.dashtestani.provider", fileToShare);

                    // create share intent
                    final Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Grants the receiving app read access to the provider URI; the same URI goes
                    // into both the intent data and EXTRA_STREAM.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setDataAndType(shareUri, getContentResolver().getType(shareUri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.app_name)));
                } else {
                    AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                            R.string.msg_image_save_error, Snackbar.LENGTH_LONG);
                }
            } catch (IOException e) {
                AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                        R.string.msg_image_save_error, Snackbar.LENGTH_LONG);
            }
            // Both the success path and the error paths return here, so the empty-image message is
            // reached only when there is no usable bitmap.
            return;
        }
        AppUtils.showSnackbarRes(findViewById(android.R.id.content), R.string.msg_image_empty, Snackbar.LENGTH_LONG);
    }

    /**
     * Success shows a snackbar; failure calls showError(null), which shows only the generic error
     * text with no detail.
     */
    private void onSaveFinished(boolean success) {
        if (success) {
            // show success message
            AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                    R.string.msg_image_task_success, Snackbar.LENGTH_LONG);
        } else {
            showError(null);
        }
    }

    /**
     * The suggested name is computed before the branch, so both paths use the same timestamped
     * name and extension. From KitKat on, the system document picker chooses the target and the
     * result comes back in onActivityResult under request code 115; older versions use
     * PathPickerDialog rooted at external storage and write the file directly.
     */
    private void saveImage() {
        final String saveFileName = getImageFileName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // use doc picker
            final Intent getFileNameIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*")
                    .putExtra("android.content.extra.SHOW_ADVANCED", true)
                    .putExtra(Intent.EXTRA_TITLE, saveFileName);

            // start picking a file name
            try {
                startActivityForResult(getFileNameIntent, 115);
            } catch (ActivityNotFoundException e) {
                // Thrown when no app handles ACTION_CREATE_DOCUMENT; MainActivity.showSafError
                // reports it and nothing is saved.
                MainActivity.showSafError(ImageActivity.this);
            }
        } else {
            // use path picker dialog
            new PathPickerDialog(this,
                    (String path) -> {
                        // save as image
                        final String filePath = path.concat("/").concat(saveFileName);
                        // The chosen directory and file name are joined with a slash, and this
                        // path is media-scanned after a successful write.
                        final boolean ret = saveToFile(new File(filePath), true);

                        onSaveFinished(ret);
                    }, "", Environment.getExternalStorageDirectory().toString(),
                    getString(R.string.msg_path_picker_title), getString(R.string.msg_select),
                    getString(R.string.msg_cancel), getString(R.string.msg_path_caption)).show();
        }
    }

    /**
     * Collapses every group with zero duration and tags each cap CLOSE. onCreate runs this right
     * after bindViews, so every cap has a tag before a switch listener or onSettingsCapClicked
     * calls getTag().toString() on it.
     */
    private void closeAllSettings() {
        // close settings
        ImageActivity.collapse(generalSettings, true);
        generalCap.setTag("CLOSE");
        ImageActivity.collapse(strokeSettings, true);
        strokeCap.setTag("CLOSE");
        ImageActivity.collapse(shadowSettings, true);
        shadowCap.setTag("CLOSE");
        ImageActivity.collapse(titleSettings, true);
        titleCap.setTag("CLOSE");
        ImageActivity.collapse(borderSettings, true);
        borderCap.setTag("CLOSE");
        ImageActivity.collapse(verseLineSettings, true);
        verseLineCap.setTag("CLOSE");
    }

    /**
     * Sends every style field and five of the six group switches to ImageTextRenderer.configure in
     * one call and returns its status string. The general switch is not sent, so it only controls
     * its own panel. RenderTask compares the returned string with SET_PROP_OK.
     */
    private String buildRendererParams(ImageTextRenderer renderer) {
        // check enable switches
        boolean enableStroke = strokeSwitch.isChecked();
        boolean enableShadow = shadowSwitch.isChecked();
        boolean enableTitle = titleSwitch.isChecked();
        boolean enableBorder = borderSwitch.isChecked();
        boolean enableVerseLine = verseLineSwitch.isChecked();

        // send properties to the renderer
        return renderer.configure(fontName, textSize, fakeBold,
                textColor, bgColor,
                marginTop, marginLeft, marginBottom, marginRight,
                colType, textStyle, numSpace, lineSpace, verseSpace,
                enableStroke, strokeColor, strokeWidth,
                enableShadow, shadowColor, shadowRadius, shadowOffsetX, shadowOffsetY,
                enableTitle, titleColor, titleSize,
                enableBorder, borderColor, borderWidth,
                borderSpace, borderRadius,
                enableVerseLine, verseLineColor, verseLineWidth);
    }

    /**
     * Fades the spinner in when value is true and out when it is false, over the short animation
     * time; a non-blank infoMessage is first shown as a snackbar. Every call from this file passes
     * null as the message.
     */
    private void setProcessing(boolean value, String infoMessage) {
        if (infoMessage != null && !infoMessage.trim().isEmpty()) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), infoMessage, Snackbar.LENGTH_LONG);
        }

        // Without a spinner view, only the message above is shown.
        if (processing == null) return;

        // update progress bar color
        if (processing.getIndeterminateDrawable() != null) {
            processing.getIndeterminateDrawable().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN));
        }

        processing.clearAnimation();
        // Fading in goes from 0 to 1 alpha with acceleration; fading out goes from 1 to 0 with
        // deceleration.
        final ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(processing, View.ALPHA,
                value ? 0 : 1, value ? 1 : 0);
        fadeAnim.setInterpolator(value ? new AccelerateInterpolator() : new DecelerateInterpolator());
        fadeAnim.setDuration(MainActivity.shortAnimTime);
        fadeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only the end of the fade sets the final visibility, so a fade-out ends with the
                // spinner GONE and a fade-in leaves it VISIBLE.
                processing.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
        // Made visible before either fade starts, so a fade-out is actually seen before the end
        // listener hides the spinner.
        processing.setVisibility(View.VISIBLE);
        fadeAnim.start();
    }

    /**
     * Accordion logic keyed by the clicked cap's id, with each cap's tag recording whether its
     * group is open. An open group always collapses on click; a closed group expands only while
     * its switch is on, and then every other open group collapses, so at most one group is open at
     * a time. The six cases differ only in which group they open; an id not listed does nothing.
     */
    private void onSettingsCapClicked(View view) {
        // check the clicked view value
        int viewId = view.getId();
        switch (viewId) {
            case R.id.fl_ia_SettingsGeneralCap: {
                if (view.getTag().toString().equalsIgnoreCase("OPEN")) {
                    collapse(generalSettings, false);
                    view.setTag("CLOSE");
                } else {
                    // With the switch off, clicking a closed cap does nothing; a group opens again
                    // when its switch is turned on, through the switch listener.
                    if (generalSwitch.isChecked()) {
                        expand(generalSettings);
                        view.setTag("OPEN");
                        // close other settings
                        if (strokeCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(strokeSettings, false);
                            strokeCap.setTag("CLOSE");
                        }
                        if (shadowCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(shadowSettings, false);
                            shadowCap.setTag("CLOSE");
                        }
                        if (titleCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(titleSettings, false);
                            titleCap.setTag("CLOSE");
                        }
                        if (borderCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(borderSettings, false);
                            borderCap.setTag("CLOSE");
                        }
                        if (verseLineCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(verseLineSettings, false);
                            verseLineCap.setTag("CLOSE");
                        }
                    }
                }
                break;
            }
            // Same open-or-collapse steps as the general case, applied to the stroke group.
            case R.id.fl_ia_SettingsStrokeCap: {
                if (view.getTag().toString().equalsIgnoreCase("OPEN")) {
                    collapse(strokeSettings, false);
                    view.setTag("CLOSE");
                } else {
                    if (strokeSwitch.isChecked()) {
                        expand(strokeSettings);
                        view.setTag("OPEN");
                        // close other settings
                        if (generalCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(generalSettings, false);
                            generalCap.setTag("CLOSE");
                        }
                        if (shadowCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(shadowSettings, false);
                            shadowCap.setTag("CLOSE");
                        }
                        if (titleCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(titleSettings, false);
                            titleCap.setTag("CLOSE");
                        }
                        if (borderCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(borderSettings, false);
                            borderCap.setTag("CLOSE");
                        }
                        if (verseLineCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(verseLineSettings, false);
                            verseLineCap.setTag("CLOSE");
                        }
                    }
                }
                break;
            }
            case R.id.fl_ia_SettingsShadowCap: {
                if (view.getTag().toString().equalsIgnoreCase("OPEN")) {
                    collapse(shadowSettings, false);
                    view.setTag("CLOSE");
                } else {
                    if (shadowSwitch.isChecked()) {
                        expand(shadowSettings);
                        view.setTag("OPEN");
                        // close other settings
                        if (generalCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(generalSettings, false);
                            generalCap.setTag("CLOSE");
                        }
                        if (strokeCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(strokeSettings, false);
                            strokeCap.setTag("CLOSE");
                        }
                        if (titleCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(titleSettings, false);
                            titleCap.setTag("CLOSE");
                        }
                        if (borderCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(borderSettings, false);
                            borderCap.setTag("CLOSE");
                        }
                        if (verseLineCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(verseLineSettings, false);
                            verseLineCap.setTag("CLOSE");
                        }
                    }
                }
                break;
            }
            case R.id.fl_ia_SettingsTitleCap: {
                if (view.getTag().toString().equalsIgnoreCase("OPEN")) {
                    collapse(titleSettings, false);
                    view.setTag("CLOSE");
                } else {
                    if (titleSwitch.isChecked()) {
                        expand(titleSettings);
                        view.setTag("OPEN");
                        // close other settings
                        if (generalCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(generalSettings, false);
                            generalCap.setTag("CLOSE");
                        }
                        if (strokeCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(strokeSettings, false);
                            strokeCap.setTag("CLOSE");
                        }
                        if (shadowCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(shadowSettings, false);
                            shadowCap.setTag("CLOSE");
                        }
                        if (borderCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(borderSettings, false);
                            borderCap.setTag("CLOSE");
                        }
                        if (verseLineCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(verseLineSettings, false);
                            verseLineCap.setTag("CLOSE");
                        }
                    }
                }
                break;
            }
            case R.id.fl_ia_SettingsBorderCap: {
                if (view.getTag().toString().equalsIgnoreCase("OPEN")) {
                    collapse(borderSettings, false);
                    view.setTag("CLOSE");
                } else {
                    if (borderSwitch.isChecked()) {
                        expand(borderSettings);
                        view.setTag("OPEN");
                        // close other settings
                        if (generalCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(generalSettings, false);
                            generalCap.setTag("CLOSE");
                        }
                        if (strokeCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(strokeSettings, false);
                            strokeCap.setTag("CLOSE");
                        }
                        if (shadowCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(shadowSettings, false);
                            shadowCap.setTag("CLOSE");
                        }
                        if (titleCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(titleSettings, false);
                            titleCap.setTag("CLOSE");
                        }
                        if (verseLineCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(verseLineSettings, false);
                            verseLineCap.setTag("CLOSE");
                        }
                    }
                }
                break;
            }
            case R.id.fl_ia_SettingsVerseLineCap: {
                if (view.getTag().toString().equalsIgnoreCase("OPEN")) {
                    collapse(verseLineSettings, false);
                    view.setTag("CLOSE");
                } else {
                    if (verseLineSwitch.isChecked()) {
                        expand(verseLineSettings);
                        view.setTag("OPEN");
                        // close other settings
                        if (generalCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(generalSettings, false);
                            generalCap.setTag("CLOSE");
                        }
                        if (strokeCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(strokeSettings, false);
                            strokeCap.setTag("CLOSE");
                        }
                        if (shadowCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(shadowSettings, false);
                            shadowCap.setTag("CLOSE");
                        }
                        if (titleCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(titleSettings, false);
                            titleCap.setTag("CLOSE");
                        }
                        if (borderCap.getTag().toString().equalsIgnoreCase("OPEN")) {
                            collapse(borderSettings, false);
                            borderCap.setTag("CLOSE");
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Looks up the header, the preview controls, the settings container and the five parts of each
     * of the six groups. The save, format and share buttons and the ad view are found elsewhere.
     * This must run before closeAllSettings and loadPreferences, which use these fields.
     */
    private void bindViews() {
        actionBar = findViewById(R.id.rl_ia_ActionBar);

        processing = findViewById(R.id.pb_ia_Processing);
        bitmapSizeLabel = findViewById(R.id.tv_ia_BitmapSize);
        fullScreenButton = findViewById(R.id.ib_ia_FullScreen);
        zoomLabel = findViewById(R.id.tv_ia_Zoom);
        preview = findViewById(R.id.iv_ia_Preview);
        fullScreenBackButton = findViewById(R.id.ib_ia_FullScreenBack);
        zoomInButton = findViewById(R.id.ib_ia_ZoomIn);
        zoomOutButton = findViewById(R.id.ib_ia_ZoomOut);

        allSettings = findViewById(R.id.ll_ia_SettingsAll);
        // general
        generalCap = findViewById(R.id.fl_ia_SettingsGeneralCap);
        generalIcon = findViewById(R.id.iv_ia_SettingsGeneralCap);
        generalCapLabel = findViewById(R.id.tv_ia_SettingsGeneralCap);
        generalSwitch = findViewById(R.id.sw_ia_SettingsGeneral);
        generalSettings = findViewById(R.id.ll_ia_SettingsGeneral);
        fontLabel = findViewById(R.id.tv_ia_Font);
        textSizeLabel = findViewById(R.id.tv_ia_TextSize);
        textColorLabel = findViewById(R.id.tv_ia_TextColor);
        bgColorLabel = findViewById(R.id.tv_ia_BgColor);
        marginLabel = findViewById(R.id.tv_ia_ImageMargin);
        colTypeLabel = findViewById(R.id.tv_ia_ColType);
        styleLabel = findViewById(R.id.tv_ia_Style);
        numSpaceLabel = findViewById(R.id.tv_ia_NumSpace);
        lineSpacingLabel = findViewById(R.id.tv_ia_LineSpacing);
        verseSpacingLabel = findViewById(R.id.tv_ia_VerseSpacing);
        // stroke
        strokeCap = findViewById(R.id.fl_ia_SettingsStrokeCap);
        strokeIcon = findViewById(R.id.iv_ia_SettingsStrokeCap);
        strokeCapLabel = findViewById(R.id.tv_ia_SettingsStrokeCap);
        strokeSwitch = findViewById(R.id.sw_ia_SettingsStroke);
        strokeSettings = findViewById(R.id.ll_ia_SettingsStroke);
        strokeColorLabel = findViewById(R.id.tv_ia_StrokeColor);
        strokeWidthLabel = findViewById(R.id.tv_ia_StrokeWidth);
        // shadow
        shadowCap = findViewById(R.id.fl_ia_SettingsShadowCap);
        shadowIcon = findViewById(R.id.iv_ia_SettingsShadowCap);
        shadowCapLabel = findViewById(R.id.tv_ia_SettingsShadowCap);
        shadowSwitch = findViewById(R.id.sw_ia_SettingsShadow);
        shadowSettings = findViewById(R.id.ll_ia_SettingsShadow);
        shadowColorLabel = findViewById(R.id.tv_ia_ShadowColor);
        shadowRadiusLabel = findViewById(R.id.tv_ia_ShadowRadius);
        shadowXOffsetLabel = findViewById(R.id.tv_ia_ShadowXOffset);
        shadowYOffsetLabel = findViewById(R.id.tv_ia_ShadowYOffset);
        // title
        titleCap = findViewById(R.id.fl_ia_SettingsTitleCap);
        titleIcon = findViewById(R.id.iv_ia_SettingsTitleCap);
        titleCapLabel = findViewById(R.id.tv_ia_SettingsTitleCap);
        titleSwitch = findViewById(R.id.sw_ia_SettingsTitle);
        titleSettings = findViewById(R.id.ll_ia_SettingsTitle);
        titleColorLabel = findViewById(R.id.tv_ia_TitleColor);
        titleSizeLabel = findViewById(R.id.tv_ia_TitleSize);
        // border
        borderCap = findViewById(R.id.fl_ia_SettingsBorderCap);
        borderIcon = findViewById(R.id.iv_ia_SettingsBorderCap);
        borderCapLabel = findViewById(R.id.tv_ia_SettingsBorderCap);
        borderSwitch = findViewById(R.id.sw_ia_SettingsBorder);
        borderSettings = findViewById(R.id.ll_ia_SettingsBorder);
        borderColorLabel = findViewById(R.id.tv_ia_BorderColor);
        borderOptionsLabel = findViewById(R.id.tv_ia_BorderOptions);
        // verse line
        verseLineCap = findViewById(R.id.fl_ia_SettingsVerseLineCap);
        verseLineIcon = findViewById(R.id.iv_ia_SettingsVerseLineCap);
        verseLineCapLabel = findViewById(R.id.tv_ia_SettingsVerseLineCap);
        verseLineSwitch = findViewById(R.id.sw_ia_SettingsVerseLine);
        verseLineSettings = findViewById(R.id.ll_ia_SettingsVerseLine);
        verseLineColorLabel = findViewById(R.id.tv_ia_VerseLineColor);
        verseLineWidthLabel = findViewById(R.id.tv_ia_VerseLineWidth);

        buttons = findViewById(R.id.ll_ia_Buttons);
    }

    /**
     * Not cancelable, so the only way out is Close, which dismisses the dialog and finishes the
     * activity after the short animation time.
     */
    private void showNoInputError() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.msg_error);
        dialogBuilder.setMessage(R.string.msg_image_no_input);
        dialogBuilder.setNeutralButton(R.string.msg_close, (dialogInterface, which) -> {
            dialogInterface.dismiss();
            // leave the activity shortly after closing the dialog
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, MainActivity.shortAnimTime);
        });
        // Blocks the back key and outside taps, so the activity stays until Close is pressed.
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * Shows the info sheet while imageFirstInfo is true, which is its default. Any change of the
     * checkbox stores the inverse of the new state and dismisses the sheet, so checking "don't
     * show" stores false and the sheet never appears again.
     */
    private void showFirstRunInfo() {
        // ensure prerequisites
        final boolean notFirstRun = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("imageFirstInfo", true);
        if (notFirstRun || isFinishing()) return;

        // show sheet + checkbox
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        final View contentView = getLayoutInflater().inflate(R.layout.sheet_image_info, null);
        bottomSheetDialog.setContentView(contentView);

        // get checkbox
        final CheckBox checkBox = contentView.findViewById(R.id.cb_sif_DontShow);
        checkBox.setOnCheckedChangeListener((compoundButton, willHide) -> {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("imageFirstInfo", !willHide).apply();
            bottomSheetDialog.dismiss();
        });

        // show sheet
        bottomSheetDialog.setDismissWithAnimation(true);
        // Forces the sheet into the fully expanded state when it is shown, using the Material
        // design_bottom_sheet container; if that view is not found, the sheet keeps its default
        // state.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            final BottomSheetDialog newDialog = (BottomSheetDialog) dialogInterface;
            final FrameLayout bottomSheetLayout =
                    newDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetLayout != null) {
                BottomSheetBehavior
                        .from(bottomSheetLayout).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * A null message shows only the generic error; any non-null message, even an empty one, adds
     * the detail heading and the message below it.
     */
    private void showError(String logMessage) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.msg_error);
        String dialogMessage = getString(R.string.msg_image_task_error);
        if (logMessage != null) {
            dialogMessage = dialogMessage.concat("\n\n")
                    .concat(getString(R.string.msg_image_task_error_msg))
                    .concat("\n")
                    .concat(logMessage);
        }
        dialogBuilder.setMessage(dialogMessage);
        dialogBuilder.setNeutralButton(R.string.msg_close, null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * Renders without a callback, so the result is seen only in the preview, the size label and
     * any error dialog.
     */
    private void refreshPreview() {
        startRender(null);
    }

    /**
     * Converts scaled pixels with the display metrics, so the result follows the user's font
     * scale; for example, 18sp at a scaled density of 2 gives 36 px.
     */
    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Cancels the previous task first, which reports false to its callback, so a save or share
     * still waiting on that task is dropped. Emptying the size label hides stale information until
     * the new render fills it in.
     */
    private void startRender(RenderTask.RenderCallback callback) {
        if (renderTask != null) {
            renderTask.cancel();
        }
        bitmapSizeLabel.setText("");
        // The task reads nameId, text and debugLines now and the style fields later; preview is
        // the view it clears and fills.
        renderTask = new RenderTask(this, preview, nameId, text, debugLines, callback);
        renderTask.execute();
    }

    /**
     * Turns every setting control and the save, format and share buttons on or off together, and
     * dims the header, settings and buttons to half opacity while they are off. The preview, zoom
     * and full screen buttons stay usable during a render.
     */
    private void setControlsEnabled(boolean value) {
        generalCap.setEnabled(value);
        generalSwitch.setEnabled(value);
        generalCapLabel.setEnabled(value);
        fontLabel.setEnabled(value);
        textSizeLabel.setEnabled(value);
        textColorLabel.setEnabled(value);
        bgColorLabel.setEnabled(value);
        marginLabel.setEnabled(value);
        colTypeLabel.setEnabled(value);
        styleLabel.setEnabled(value);
        numSpaceLabel.setEnabled(value);
        lineSpacingLabel.setEnabled(value);
        verseSpacingLabel.setEnabled(value);
        strokeCap.setEnabled(value);
        strokeSwitch.setEnabled(value);
        strokeCapLabel.setEnabled(value);
        strokeColorLabel.setEnabled(value);
        strokeWidthLabel.setEnabled(value);
        shadowCap.setEnabled(value);
        shadowSwitch.setEnabled(value);
        shadowCapLabel.setEnabled(value);
        shadowColorLabel.setEnabled(value);
        shadowRadiusLabel.setEnabled(value);
        shadowXOffsetLabel.setEnabled(value);
        shadowYOffsetLabel.setEnabled(value);
        titleCap.setEnabled(value);
        titleSwitch.setEnabled(value);
        titleCapLabel.setEnabled(value);
        titleColorLabel.setEnabled(value);
        titleSizeLabel.setEnabled(value);
        borderCap.setEnabled(value);
        borderSwitch.setEnabled(value);
        borderCapLabel.setEnabled(value);
        borderColorLabel.setEnabled(value);
        borderOptionsLabel.setEnabled(value);
        verseLineCap.setEnabled(value);
        verseLineSwitch.setEnabled(value);
        verseLineCapLabel.setEnabled(value);
        verseLineColorLabel.setEnabled(value);
        verseLineWidthLabel.setEnabled(value);

        saveButton.setEnabled(value);
        fileFormatButton.setEnabled(value);
        shareButton.setEnabled(value);

        actionBar.setAlpha(value ? 1 : .5f);
        allSettings.setAlpha(value ? 1 : .5f);
        buttons.setAlpha(value ? 1 : .5f);
    }

    /**
     * From API level R the window stops fitting the system windows while full screen is on; before
     * that, FLAG_FULLSCREEN is set or cleared. The header, settings and buttons are hidden and the
     * back button appears. After the medium animation time the bitmap is set again without
     * animation and the preview is refreshed so it fills the changed space.
     */
    private void setFullScreen(boolean enable) {
        if (isFinishing()) return;

        // toggle fullscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(!enable); // toggle status bar and taskbar
        } else {
            // Copies the window attributes, sets or clears the one flag with a bit mask, and
            // writes them back, leaving all other flags as they were.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            if (enable) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            getWindow().setAttributes(attrs);
        }

        // views
        actionBar.setVisibility(enable ? View.GONE : View.VISIBLE); // toggle ui
        allSettings.setVisibility(enable ? View.GONE : View.VISIBLE); // toggle ui
        buttons.setVisibility(enable ? View.GONE : View.VISIBLE); // toggle ui
        fullScreenBackButton.setVisibility(enable ? View.VISIBLE : View.GONE);

        // Skipped when no bitmap exists yet, for example when full screen is toggled before the
        // first render finishes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // refresh image view after some time
            // the preview image uses the full view space in fullscreen mode
            // so it makes sense to refresh it on every fullscreen toggle event
            if (bitmap != null) {
                showPreview(false);
                preview.refreshView();
            }
        }, MainActivity.mediumAnimTime);
    }

    /**
     * Acts only on a bitmap that is not recycled and is at least 1x1, while the activity is
     * neither finishing nor destroyed. With animation it fades the old image out, sets the bitmap
     * when the fade ends and fades it in; without animation it sets the bitmap directly. A failing
     * setImageBitmap goes to onRenderFailed.
     */
    private void showPreview(boolean withAnimation) {
        if (isFinishing()) return;
        if (bitmap != null && !bitmap.isRecycled()
                && bitmap.getWidth() >= 1 && bitmap.getHeight() >= 1
                && preview != null) {
            // isDestroyed exists only from API level JELLY_BEAN_MR1, so older devices skip this
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                return;

            // show bitmap
            if (withAnimation) {
                // hide old image
                ObjectAnimator animator = ObjectAnimator.ofFloat(preview, View.ALPHA, 1, 0);
                animator.setDuration(MainActivity.shortAnimTime);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // running fade out
                        if (isFinishing()) return;
                        // The bitmap and the activity can change during the fade-out, for example
                        // when a cancellation recycles the bitmap, so the same checks run again
                        // before the bitmap is shown.
                        if (bitmap != null && !bitmap.isRecycled()
                                && bitmap.getWidth() >= 1 && bitmap.getHeight() >= 1
                                && preview != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                                return;

                            // show new image
                            try {
                                preview.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                onRenderFailed(e);
                            }
                            // fade the new image in
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(preview, View.ALPHA, 0, 1);
                            // The fade-in starts even if setImageBitmap failed and onRenderFailed
                            // cleared the preview.
                            fadeIn.setDuration(MainActivity.shortAnimTime);
                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.start();
                        }
                    }
                });
                // start fade in/out animation
                preview.clearAnimation(); // stop fade out
                // The fade-out runs first; the new image is set only from its end listener.
                animator.start(); // start fade in/out
            } else {
                // show new image as it is
                try {
                    preview.setImageBitmap(bitmap);
                } catch (Exception e) {
                    onRenderFailed(e);
                }
            }
        }
    }

    /**
     * Shows the exception's message, clears the preview, and recycles and drops the bitmap. When
     * bitmap is already null, the recycle call throws inside the try and is ignored, so bitmap
     * stays null.
     */
    private void onRenderFailed(Exception e) {
        showError(e.getMessage());
        preview.setImageDrawable(null);
        try {
            // handle error by removing invalid bitmaps
            bitmap.recycle();
            bitmap = null;
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Plain-text dump of nameId and every style field, copied to the clipboard by a long press on
     * the header. Colors print as signed decimal ints, so any opaque color appears as a negative
     * number.
     */
    private String getDebugInfo() {
        String ret = "";
        ret += "TextPainter Properties:\n";
        ret += "mNameId= " + nameId + "\n";
        ret += "textFont= " + fontName + "\n";
        ret += "textSize= " + textSize + "\n";
        ret += "fakeBold= " + fakeBold + "\n";
        ret += "textColor= " + textColor + "\n";
        ret += "bgColor= " + bgColor + "\n";
        ret += "marginTop= " + marginTop + "\n"; // margins
        ret += "marginLeft= " + marginLeft + "\n";
        ret += "marginBottom= " + marginBottom + "\n";
        ret += "marginRight= " + marginRight + "\n";
        ret += "colType= " + colType + "\n";
        ret += "textStyle= " + textStyle + "\n";
        ret += "numSpace= " + numSpace + "\n";
        ret += "lineSpace= " + lineSpace + "\n";
        ret += "verseSpace= " + verseSpace + "\n";
        ret += "strokeColor= " + strokeColor + "\n";
        ret += "strokeWidth= " + strokeWidth + "\n";
        ret += "shadowColor= " + shadowColor + "\n";
        ret += "shadowRadius= " + shadowRadius + "\n";
        ret += "shadowOffsetX= " + shadowOffsetX + "\n";
        ret += "shadowOffsetY= " + shadowOffsetY + "\n";
        ret += "titleColor= " + titleColor + "\n";
        ret += "titleSize= " + titleSize + "\n";
        ret += "borderColor= " + borderColor + "\n";
        ret += "borderWidth= " + borderWidth + "\n";
        ret += "borderSpace= " + borderSpace + "\n";
        ret += "borderRadius= " + borderRadius + "\n";
        ret += "verseLineColor= " + verseLineColor + "\n";
        ret += "verseLineWidth= " + verseLineWidth + "\n";
        return ret;
    }

    /**
     * Assigns adView here, so onPause, onResume and onDestroy see null until this runs. The view
     * is kept hidden until an ad loads and hidden again on failure. A request is sent only when
     * MainActivity.isStoreDateValid() returns true; otherwise the view stays hidden with its
     * listener attached.
     */
    private void loadAd() {
        if (isFinishing()) return;
        adView = findViewById(R.id.av_ia_Main);
        if (adView == null) return;
        // Hidden before the listener is attached, so the slot takes no space unless an ad actually
        // loads.
        adView.setVisibility(View.GONE);
        // add a listener to adView
        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(loadAdError);
            }
        };
        adView.setAdListener(listener);
        // create an ad request and load the adView
        if (MainActivity.isStoreDateValid()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Name offered to the picker: the timestamped base name plus .png when fileFormat is 1, and
     * .jpg otherwise.
     */
    private String getImageFileName() {
        final String ext = (fileFormat == 1 ? ".png" : ".jpg");
        return createFileBaseName().concat(ext);
    }

    /**
     * The base name is "Nebesht_" followed by the current local time in the pattern
     * yyyy_MM_dd-HH_mm_ss; Locale.ENGLISH keeps the digits ASCII whatever the device language.
     */
    private String createFileBaseName() {
        return "Nebesht_".concat((new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.ENGLISH)).format(new Date()));
    }

    /**
     * Asynchronously hides the specified View.
     *
     * @param view the View that should be hidden with this method
     */
    public static void collapse(final View view, boolean hideImmediately) {
        // Starts from the current measured height; a view that has never been measured reports 0,
        // which also makes the duration below 0.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is hidden instead of set to height 0; its layout
                // height keeps the last shrunk value until expand measures it again.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // For example, a view 200 px tall at interpolated time 0.25 becomes 200 - 50 =
                    // 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration grows with height at 2 ms per dp; for example, 300 px at density 2 is 150
        // dp and 300 ms, and hideImmediately forces 0.
        int heightDp = (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density);
        animation.setInterpolator(new AccelerateInterpolator(1.5f));
        animation.setDuration(hideImmediately ? 0 : heightDp * 2);
        view.startAnimation(animation);
    }

    /**
     * Asynchronously shows the specified View, growing it to its measured height.
     *
     * @param view the View that should be shown with this method
     */
    public static void expand(final View view) {
        // Measures at the parent's current width exactly and with unbounded height to learn the
        // natural height; if the parent has not been laid out yet, its width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int targetHeight = view.getMeasuredHeight();
        // Starts at 1 px and visible, so the group grows from almost nothing instead of flashing
        // at full size.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Ends on WRAP_CONTENT rather than the measured pixel height, so later content
                // changes can resize the open group; for example, at time 0.5 with a 240 px target
                // the height is 120 px.
                view.getLayoutParams().height = interpolatedTime == 1 ?
                        ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Uses the same 2 ms per dp timing as collapse, but there is no immediate option here.
        int heightDp = (int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density);
        animation.setInterpolator(new DecelerateInterpolator(1.5f));
        animation.setDuration(heightDp * 2);
        view.startAnimation(animation);
    }
    //endregion Helper Methods
    //endregion Methods
}

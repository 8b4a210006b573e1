/*
 * Shows the app's settings screen: it reads stored values from the default shared preferences into
 * the controls, then attaches listeners so most controls write each change back at once. The
 * search result limit and the floating toolbar auto-hide delay are text fields with no listener;
 * onBackPressed checks their ranges, saves them, and keeps the user on the screen while either is
 * invalid. The screen also exports and imports the "user.db" database, through the system document
 * picker on KitKat and later (finished in onActivityResult by request code) or by copying straight
 * to or from the external storage root on older versions. Changing the display mode reapplies the
 * theme colors when the night state changes.
 */
package com.dalverex.nebesht;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.dialog.ColorPickerDialog;
import com.dalverex.nebesht.dialog.PoetSelectDialog;
import com.dalverex.nebesht.imagetext.FontCache;
import com.dalverex.nebesht.ui.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Keeps only references to the controls; every setting value lives in the default shared
 * preferences, which loadPreferences reads and the listeners and onBackPressed write.
 */
public class SettingsActivity extends StateTrackingActivity
{
    /**
     * Used only when the screen is opened with the "GOTO" extra, to scroll down to the floating
     * toolbar section.
     */
    private ScrollView scrollMain;
    private ImageButton textColorButton;
    private RadioGroup fontSizeGroup;
    private AppCompatSeekBar lineSpaceSeekBar;
    private CheckBox numerationCheck;
    /**
     * Has no change listener; its text is parsed, checked against the range 0 to 10000 and stored
     * under "searchLimit" only in onBackPressed.
     */
    private EditText resultCountInput;
    private CheckBox alwaysExactSearchCheck;
    private CheckBox showLastLineCheck;
    private CheckBox showStarCountCheck;
    private CheckBox showNoteCountCheck;
    private CheckBox keepScreenLightCheck;
    private RadioGroup displayModeGroup;
    /**
     * The floating toolbar enable box controls the enabled state of the auto-hide box, the move
     * box and the delay input, both in loadPreferences and in its own listener.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private CheckBox floatToolbarEnableCheck;
    @SuppressWarnings("FieldCanBeLocal")
    private CheckBox floatToolbarAutoHideCheck;
    /**
     * Stored under "floatToolbarAutoHideDelay" only from onBackPressed, and only when it parses to
     * a whole number from 1 to 30.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private EditText floatToolbarAutoHideDelayInput;
    @SuppressWarnings("FieldCanBeLocal")
    private CheckBox floatToolbarCanMoveCheck;
    private RadioGroup linesToolbarGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setState("SettingsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Colors the content view and the custom action bar layout; the display mode listener
        // calls this again when the night state flips, so the screen restyles without being
        // recreated.
        MainActivity.applyThemeColors(SettingsActivity.this,
            findViewById(android.R.id.content),
            findViewById(R.id.ll_sa_ActionBar));

        // The "system" display option appears only on Android 10 and later, matching
        // isSystemNightMode, which is always false below that level, and loadPreferences, which
        // picks mode 4 as the default only there.
        findViewById(R.id.rb_sa_display_mode_System).setVisibility(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE);


        scrollMain = findViewById(R.id.sv_sa_ScrollMain);
        fontSizeGroup = findViewById(R.id.rg_sa_FontSize);
        textColorButton = findViewById(R.id.ib_sa_TextColor);
        lineSpaceSeekBar = findViewById(R.id.sb_sa_LineSpace);
        numerationCheck = findViewById(R.id.cb_sa_Numeration);
        // Each check box gets the vazir typeface from FontCache, fetched through the application
        // context.
        numerationCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
        resultCountInput = findViewById(R.id.et_sa_ResultCount);
        alwaysExactSearchCheck = findViewById(R.id.cb_sa_AlwaysExact);
        alwaysExactSearchCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
        showLastLineCheck = findViewById(R.id.cb_sa_ShowLast);
        showLastLineCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
        showStarCountCheck = findViewById(R.id.cb_sa_ShowStarCount);
        showStarCountCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
        showNoteCountCheck = findViewById(R.id.cb_sa_ShowNoteCount);
        showNoteCountCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
        keepScreenLightCheck = findViewById(R.id.cb_sa_ScreenLight);
        keepScreenLightCheck.setTypeface(FontCache.getFontById(getApplicationContext(), R.font.vazir));
        displayModeGroup = findViewById(R.id.rg_sa_DisplayMode);
        linesToolbarGroup = findViewById(R.id.rg_sa_LinesToolbar);
        floatToolbarEnableCheck = findViewById(R.id.cb_sa_FloatToolbarEnable);
        floatToolbarAutoHideCheck = findViewById(R.id.cb_sa_FloatToolbarAutoHide);
        floatToolbarAutoHideDelayInput = findViewById(R.id.et_sa_FloatToolbarAutoHideDelay);
        floatToolbarCanMoveCheck = findViewById(R.id.cb_sa_FloatToolbarCanMove);
        View dailyPoemPoetsDivider = findViewById(R.id.v_sa_DailyPoemPoets);
        TextView dailyPoemPoetsTitle = findViewById(R.id.tv_sa_DailyPoemPoets);
        Button dailyPoemPoetsButton = findViewById(R.id.btn_sa_DailyPoemPoets);
        Button resetOrderButton = findViewById(R.id.btn_sa_ResetOrder);
        View resetOrderDivider = findViewById(R.id.v_sa_ResetOrderDivider);

        // When isNotNebesht is true, the daily poem poets controls and the poet order reset
        // controls are hidden together; otherwise all five are shown.
        if (Nebesht.isNotNebesht())
        {
            dailyPoemPoetsButton.setVisibility(View.GONE);
            dailyPoemPoetsDivider.setVisibility(View.GONE);
            dailyPoemPoetsTitle.setVisibility(View.GONE);
            resetOrderButton.setVisibility(View.GONE);
            resetOrderDivider.setVisibility(View.GONE);
        }
        else
        {
            dailyPoemPoetsButton.setVisibility(View.VISIBLE);
            dailyPoemPoetsDivider.setVisibility(View.VISIBLE);
            dailyPoemPoetsTitle.setVisibility(View.VISIBLE);
            resetOrderButton.setVisibility(View.VISIBLE);
            resetOrderDivider.setVisibility(View.VISIBLE);
        }

        // Runs before any listener is attached, so checking radio buttons and boxes here does not
        // write preferences back or trigger the theme reapply in the display mode listener.
        loadPreferences();

        // Maps the radio buttons to sizes 1, 2 and 3; the static MainActivity.fontSizeMode is
        // updated alongside the stored "fontSize" so code reading that field sees the new size
        // right away.
        fontSizeGroup.setOnCheckedChangeListener((radioGroup, radioId) -> {
            switch (radioId)
            {
                case R.id.rb_sa_font_size_Small:
                    MainActivity.fontSizeMode = 1;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("fontSize", 1).apply();
                    break;
                case R.id.rb_sa_font_size_Medium:
                    MainActivity.fontSizeMode = 2;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("fontSize", 2).apply();
                    break;
                case R.id.rb_sa_font_size_Large:
                    MainActivity.fontSizeMode = 3;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("fontSize", 3).apply();
                    break;
            }
        });

        // The dialog starts from the stored "linesTextColor", or from the textPrimary resource
        // color when nothing is stored, and that resource color is also passed in as the default.
        textColorButton.setOnClickListener(v -> {
            int defaultColor = ContextCompat.getColor(getApplicationContext(),
                R.color.textPrimary);
            int currentColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("linesTextColor", defaultColor);
            ColorPickerDialog colorPicker =
                new ColorPickerDialog(SettingsActivity.this,
                    currentColor,
                    true,
                    defaultColor,
                    false,
                    color -> {
                        // The chosen color is stored and the button's tint updated at once, so the
                        // button always shows the current text color.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("linesTextColor", color).apply();
                        textColorButton.setColorFilter(color);
                    });

            colorPicker.show();
        });

        numerationCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("linesNumeration", isChecked).apply();
        });

        lineSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user are stored; a programmatic setProgress leaves the stored
                // value untouched.
                if (fromUser)
                {
                    // Line spacing is 1 plus one eighth of the progress, so progress 0 gives 1.0,
                    // 4 gives 1.5 and 8 gives 2.0; loadPreferences applies the inverse mapping.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putFloat("linesLineSpace", 1 + (float)progress / 8).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        alwaysExactSearchCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
            .putBoolean("alwaysExactSearch", isChecked).apply());

        showLastLineCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
            .putBoolean("showLastLine", isChecked).apply());

        showStarCountCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
            .putBoolean("showStarCount", isChecked).apply());

        showNoteCountCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
            .putBoolean("showNoteCount", isChecked).apply());

        keepScreenLightCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
            .putBoolean("keepScreenLight", isChecked).apply());

        // Stores "displayMode" as 1 normal, 2 night, 3 last and 4 system, and where the mode fixes
        // the night state it also writes "nightMode".
        displayModeGroup.setOnCheckedChangeListener((radioGroup, radioId) -> {
            // Captured before the writes, so it can be compared with the night state afterwards.
            boolean oldNightMode = MainActivity.isNightMode(SettingsActivity.this);
            switch (radioId)
            {
                case R.id.rb_sa_display_mode_Normal:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("displayMode", 1).apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("nightMode", false).apply();
                    break;
                case R.id.rb_sa_display_mode_Night:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("displayMode", 2).apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("nightMode", true).apply();
                    break;
                // "Last" writes only the mode and leaves "nightMode" as it was, so the night state
                // comes from whatever was stored before.
                case R.id.rb_sa_display_mode_Last:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("displayMode", 3).apply();
                    break;
                // "System" copies the device's current night setting into "nightMode" at the
                // moment it is chosen.
                case R.id.rb_sa_display_mode_System:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("displayMode", 4).apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("nightMode", isSystemNightMode(SettingsActivity.this)).apply();
                    break;
            }

            // Theme colors are reapplied only when the night state actually changed; switching,
            // for example, from normal to last while already in day mode skips the restyle.
            if (oldNightMode != MainActivity.isNightMode(SettingsActivity.this))
            {
                MainActivity.applyThemeColors(SettingsActivity.this,
                    findViewById(android.R.id.content),
                    findViewById(R.id.ll_sa_ActionBar));
            }
        });

        // Stores 1 for a toolbar at the top and 2 for one at the bottom; loadPreferences treats a
        // missing value as 1.
        linesToolbarGroup.setOnCheckedChangeListener((radioGroup, radioId) -> {
            switch (radioId)
            {
                case R.id.rb_sa_lines_toolbar_Top:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("linesToolbar", 1).apply();
                    break;
                case R.id.rb_sa_lines_toolbar_Bottom:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("linesToolbar", 2).apply();
                    break;
            }
        });

        // Turning the floating toolbar off disables its dependent controls but keeps their checked
        // states and stored values.
        floatToolbarEnableCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            floatToolbarAutoHideCheck.setEnabled(floatToolbarEnableCheck.isChecked());
            // The delay input is editable only when both the toolbar and its auto-hide option are
            // on.
            floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
                && floatToolbarAutoHideCheck.isChecked());
            floatToolbarCanMoveCheck.setEnabled(floatToolbarEnableCheck.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("floatToolbarEnable", isChecked).apply();
        });

        // Recomputes the same delay-input rule as the enable listener, since either box can change
        // it.
        floatToolbarAutoHideCheck.setOnCheckedChangeListener((buttonView,
                                                                isChecked) -> {
            floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
                && floatToolbarAutoHideCheck.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("floatToolbarAutoHide", isChecked).apply();
        });

        floatToolbarCanMoveCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
            .putBoolean("floatToolbarCanMove", isChecked).apply());

        // Opens PoetSelectDialog; its callback shows a snackbar over the content view.
        dailyPoemPoetsButton.setOnClickListener( v -> {
            PoetSelectDialog poetSelectDialog = new PoetSelectDialog(SettingsActivity.this,
                p -> AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                    R.string.msg_export_done,
                    Snackbar.LENGTH_LONG));
            poetSelectDialog.show();
        });

        // These codes must equal the ones in onActivityResult, which uses them to tell an export
        // result from an import result.
        final int REQUEST_CODE_EXPORTDB = 1980;
        final int REQUEST_CODE_IMPORTDB = 1359;

        Button exportButton = findViewById(R.id.btn_sa_Export);
        exportButton.setOnClickListener(v -> {
            // On KitKat and later the user picks a target file in the document picker, and the
            // copy runs in onActivityResult once a URI comes back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // The suggested file name is the Nebesht prefix followed by "user.db", the same
                // name the older branch writes to the storage root.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra("android.content.extra.SHOW_ADVANCED", true)
                    .putExtra(Intent.EXTRA_TITLE, Nebesht.getPrefix().concat("user.db"));
                try
                {
                    startActivityForResult(intent, REQUEST_CODE_EXPORTDB);
                }
                catch (ActivityNotFoundException e)
                {
                    // Reached when no activity on the device can handle the document picker
                    // intent.
                    MainActivity.showSafError(SettingsActivity.this);
                }
            }
            else
            {
                // A storage root that is not writable goes to the error snackbar, so the message
                // below always shows the path.
                String path = "";
                try
                {
                    // Older versions copy directly to the external storage root, under the same
                    // prefixed file name.
                    File root = Environment.getExternalStorageDirectory();
                    if (root.canWrite())
                    {
                        File currentDB = this.getDatabasePath("user.db");
                        File backupDB = new File(root,
                            Nebesht.getPrefix().concat("user.db"));
                        // When no database file exists, the copy is skipped but the path is still
                        // set, so the done message appears.
                        if (currentDB.exists())
                        {
                            // Both channels are closed by the try-with-resources block once
                            // transferFrom returns.
                            try (FileChannel src = new FileInputStream(currentDB).getChannel();
                                 FileChannel dst = new FileOutputStream(backupDB).getChannel())
                            {
                                dst.transferFrom(src, 0, src.size());
                            }
                        }
                        path = backupDB.getPath();
                    }
                    else
                    {
                        // Thrown so the catch below shows its message in the error snackbar and
                        // returns before the done message.
                        throw new Exception("Storage root is not writable!");
                    }
                }
                catch (Exception e)
                {
                    AppUtils.showSnackbar(findViewById(android.R.id.content),
                        getString(R.string.msg_export_error) + "\n" + e.getMessage(),
                        Snackbar.LENGTH_LONG);
                    return;
                }
                AppUtils.showSnackbar(findViewById(android.R.id.content),
                    getString(R.string.msg_export_done) + "\n" + path,
                    Snackbar.LENGTH_LONG);
            }
        });
        Button importButton = findViewById(R.id.btn_sa_Import);
        importButton.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Uses GET_CONTENT to pick the source file; the chosen URI is handled under
                // REQUEST_CODE_IMPORTDB in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, Nebesht.getPrefix().concat("user.db"));
                try
                {
                    startActivityForResult(intent, REQUEST_CODE_IMPORTDB);
                }
                catch (ActivityNotFoundException e)
                {
                    MainActivity.showSafError(SettingsActivity.this);
                }
            }
            else
            {
                try
                {
                    File root = Environment.getExternalStorageDirectory();
                    // If the storage root cannot be read, this branch shows no message at all.
                    if (root.canRead())
                    {
                        final File destinationDB = this.getDatabasePath("user.db");
                        final File sourceDB = new File(root,
                            Nebesht.getPrefix().concat("user.db"));
                        // The copy waits for confirmation in a dialog that cannot be cancelled, so
                        // only the yes or no button closes it.
                        if (sourceDB.exists())
                        {
                            AlertDialog.Builder dialog =
                                new AlertDialog.Builder(SettingsActivity.this);
                            dialog.setTitle(R.string.msg_warning);
                            dialog.setMessage(R.string.msg_import_confirm);
                            dialog.setCancelable(false);
                            dialog.setNegativeButton(R.string.msg_no, (dialogInterface, i) ->
                                dialogInterface.dismiss());
                            dialog.setPositiveButton(R.string.msg_yes, (dialogInterface, i) -> {
                                try
                                {
                                    // Overwrites the app's own database file with the prefixed
                                    // file from the storage root; both channels close when the
                                    // block ends.
                                    try (FileChannel dst = new FileOutputStream(destinationDB).getChannel();
                                         FileChannel src = new FileInputStream(sourceDB).getChannel())
                                    {
                                        dst.transferFrom(src, 0, src.size());
                                    }
                                }
                                catch (Exception e)
                                {
                                    // On failure the error snackbar shows the exception message
                                    // and the done message is skipped.
                                    AppUtils.showSnackbar(findViewById(android.R.id.content),
                                        getString(R.string.msg_import_error) + "\n" + e.getMessage(),
                                        Snackbar.LENGTH_LONG);
                                    return;
                                }
                                dialogInterface.dismiss();
                                AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                                    R.string.msg_import_done,
                                    Snackbar.LENGTH_LONG);
                            });
                            dialog.show();
                        }
                        else
                        {
                            // Reached when the prefixed file is absent from the storage root; no
                            // dialog is shown.
                            AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                                R.string.msg_import_filenotfound,
                                Snackbar.LENGTH_LONG);
                        }
                    }
                }
                catch (Exception e)
                {
                    AppUtils.showSnackbar(findViewById(android.R.id.content),
                        getString(R.string.msg_import_error) + "\n" + e.getMessage(),
                        Snackbar.LENGTH_LONG);
                }
            }
        });
        Button resetPoetsOrder = findViewById(R.id.btn_sa_ResetOrder);
        resetPoetsOrder.setOnClickListener(v -> {
            // Removing the key, rather than writing a value, leaves any reader of "poets_Order" to
            // fall back to its own default order.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .remove("poets_Order").apply();
            AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                R.string.msg_poet_order_reset,
                Snackbar.LENGTH_LONG);
        });

        resetPoetsOrder.setVisibility(Nebesht.isNotNebesht() ? View.GONE : View.VISIBLE);

        Button about = findViewById(R.id.btn_sa_About);
        about.setOnClickListener(v -> {
            // Opens AboutActivity using the application context.
            Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        });

        // Callers can pass a layout id under "GOTO"; getInt returns 0 when the key is missing, so
        // only the floating toolbar layout id triggers the scroll.
        Bundle extra = getIntent().getExtras();
        if (extra != null)
        {
            if (extra.getInt("GOTO") == R.id.ll_sa_FloatToolbar)
            {
                LinearLayout floatToolbarLayout = findViewById(R.id.ll_sa_FloatToolbar);
                // The scroll waits mediumAnimTime first, because the layout's getBottom is
                // meaningful only after the view has been laid out.
                new Handler(getMainLooper()).postDelayed(
                    () -> {
                        scrollMain.smoothScrollTo(0, floatToolbarLayout.getBottom());

                        // After the scroll, a second delay of the same length flashes the ripple
                        // on the section so it stands out; ripples exist only from Lollipop on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            new Handler(getMainLooper()).postDelayed(
                                () -> pressRipple(floatToolbarLayout),
                                MainActivity.mediumAnimTime);
                        }

                        },
                MainActivity.mediumAnimTime);
            }
        }
    }

    /**
     * Reads every setting with a fallback default (font size 2, line spacing 1.5, search limit
     * 100, star and note counts and the last line shown, floating toolbar on and movable,
     * auto-hide off with a delay of 4) and puts it into its control; a stored number outside a
     * switch's cases leaves that group unchecked.
     */
    private void loadPreferences()
    {
        SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        switch (sharedPref.getInt("fontSize", 2))
        {
            case 1:
                fontSizeGroup.check(R.id.rb_sa_font_size_Small);
                break;
            case 2:
                fontSizeGroup.check(R.id.rb_sa_font_size_Medium);
                break;
            case 3:
                fontSizeGroup.check(R.id.rb_sa_font_size_Large);
                break;
        }

        textColorButton.setColorFilter(sharedPref.getInt("linesTextColor",
            ContextCompat.getColor(
                getApplicationContext(), R.color.textPrimary)));

        float lineSpacing = sharedPref.getFloat("linesLineSpace", 1.5f);
        // Reverses the seek bar mapping: 1.5 gives round(0.5 * 8) = 4, and 1.0 gives 0.
        lineSpaceSeekBar.setProgress(Math.round((lineSpacing -1) * 8));

        numerationCheck.setChecked(sharedPref.getBoolean("linesNumeration", false));

        String resultCount = String.valueOf(sharedPref.getInt("searchLimit", 100));
        resultCountInput.setText(resultCount);

        alwaysExactSearchCheck.setChecked(sharedPref.getBoolean("alwaysExactSearch", false));

        showLastLineCheck.setChecked(sharedPref.getBoolean("showLastLine", true));

        showStarCountCheck.setChecked(sharedPref.getBoolean("showStarCount", true));

        showNoteCountCheck.setChecked(sharedPref.getBoolean("showNoteCount", true));

        keepScreenLightCheck.setChecked(sharedPref.getBoolean("keepScreenLight", false));

        // -1 marks a display mode that was never stored; the default is then "system" on Android
        // 10 and later and "normal" below.
        int displayMode = sharedPref.getInt("displayMode", -1);
        if (displayMode == -1)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                displayMode = 4;
            else
                displayMode = 1;
        }
        switch (displayMode)
        {
            case 1:
                displayModeGroup.check(R.id.rb_sa_display_mode_Normal);
                break;
            case 2:
                displayModeGroup.check(R.id.rb_sa_display_mode_Night);
                break;
            case 3:
                displayModeGroup.check(R.id.rb_sa_display_mode_Last);
                break;
            case 4:
                displayModeGroup.check(R.id.rb_sa_display_mode_System);
                break;
        }

        switch (sharedPref.getInt("linesToolbar", 1))
        {
            case 1:
                linesToolbarGroup.check(R.id.rb_sa_lines_toolbar_Top);
                break;
            case 2:
                linesToolbarGroup.check(R.id.rb_sa_lines_toolbar_Bottom);
                break;
        }

        // Enabled states are set here by hand because the listeners that normally keep them in
        // step are attached only after this method returns.
        floatToolbarEnableCheck.setChecked(sharedPref.getBoolean("floatToolbarEnable",
            true));
        floatToolbarAutoHideCheck.setChecked(sharedPref.getBoolean("floatToolbarAutoHide",
            false));
        floatToolbarAutoHideCheck.setEnabled(floatToolbarEnableCheck.isChecked());
        floatToolbarCanMoveCheck.setChecked(sharedPref.getBoolean("floatToolbarCanMove",
            true));
        floatToolbarCanMoveCheck.setEnabled(floatToolbarEnableCheck.isChecked());
        int delayValue = sharedPref.getInt("floatToolbarAutoHideDelay", 4);
        String delayText = String.valueOf(delayValue);
        floatToolbarAutoHideDelayInput.setText(delayText);
        floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
            && floatToolbarAutoHideCheck.isChecked());
    }

    /**
     * True only on Android 10 and later when the current configuration's night bits equal
     * UI_MODE_NIGHT_YES; an undefined or "no" night value gives false.
     */
    public static boolean isSystemNightMode(Context context)
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            && ((context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Simulates a tap highlight: a RippleDrawable background is put into the pressed and enabled
     * state, then cleared after mediumAnimTime; any other background is left alone.
     */
    private void pressRipple(View v)
    {
        android.graphics.drawable.Drawable background = v.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (background instanceof RippleDrawable)
            {
                RippleDrawable rd =
                    (RippleDrawable)background;
                rd.setState(new int[]{android.R.attr.state_pressed,
                    android.R.attr.state_enabled});

                new Handler(getMainLooper()).postDelayed(
                    () -> rd.setState(new int[]{}),
                    MainActivity.mediumAnimTime);
            }
        }
    }

    /**
     * Checks the search limit first and then the auto-hide delay; on the first failure it focuses
     * and selects that field, shows an error snackbar and stays on the screen, and it leaves only
     * when both values are valid.
     */
    @Override
    public void onBackPressed()
    {
        if (!resultCountInput.getText().toString().isEmpty()
            && isInteger(resultCountInput.getText().toString()))
        {
            int resultCount = Integer.parseInt(resultCountInput.getText().toString());
            // Inclusive bounds, so 0 and 10000 are accepted and 10001 shows the error.
            if (resultCount <= 10000 && resultCount >= 0)
            {
                // The limit is saved here even if the delay check below fails, so a valid limit is
                // kept when the user stays on the screen.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("searchLimit", resultCount).apply();
            }
            else
            {
                // Focus and selection are wrapped so a failure there cannot stop the error
                // snackbar from showing.
                try
                {
                    resultCountInput.requestFocus();
                    resultCountInput.selectAll();
                }
                catch (Exception ignored)
                {
                }
                AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                    R.string.sett_search_limit_error,
                    Snackbar.LENGTH_LONG);
                return;
            }
        }
        else
        {
            try
            {
                resultCountInput.requestFocus();
                resultCountInput.selectAll();
            }
            catch (Exception ignored) {}
            AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                R.string.sett_search_limit_error,
                Snackbar.LENGTH_LONG);
            return;
        }

        // -- Check also for delay value to be correct ---------------------------------
        if (!floatToolbarAutoHideDelayInput.getText().toString().isEmpty()
            && isInteger(floatToolbarAutoHideDelayInput.getText().toString()))
        {
            int delayValue = Integer.parseInt(floatToolbarAutoHideDelayInput.getText().toString());
            // Inclusive bounds of 1 to 30, so "0" or "31" keeps the user on the screen with the
            // delay error.
            if (delayValue <= 30 && delayValue >= 1)
            {
                // This is the only path that calls super.onBackPressed and leaves the screen.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("floatToolbarAutoHideDelay", delayValue).apply();

                // -- All things are correct, so leave this activity ---------------------
                super.onBackPressed();
                // -- All things are correct, so leave this activity ---------------------
            }
            else
            {
                try
                {
                    floatToolbarAutoHideDelayInput.requestFocus();
                    floatToolbarAutoHideDelayInput.selectAll();
                }
                catch (Exception ignored) {}
                AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                    R.string.sett_lines_float_toolbar_auto_hide_delay_error,
                    Snackbar.LENGTH_LONG);
            }
        }
        else
        {
            try
            {
                floatToolbarAutoHideDelayInput.requestFocus();
                floatToolbarAutoHideDelayInput.selectAll();
            }
            catch (Exception ignored) {}
            AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                R.string.sett_lines_float_toolbar_auto_hide_delay_error,
                Snackbar.LENGTH_LONG);
        }
    }

    /**
     * True when Integer.parseInt accepts the text, which includes a leading sign such as "-5" or
     * "+5"; values beyond the int range, such as "99999999999", give false and go down the error
     * branch.
     */
    private static boolean isInteger(String s)
    {
        try
        {
            //noinspection ResultOfMethodCallIgnored
            Integer.parseInt(s);
        }
        catch(NumberFormatException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless the picker returned RESULT_OK with data and a URI, so cancelling the
     * picker leaves everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (resultCode == RESULT_OK && resultData != null)
        {
            Uri uri = resultData.getData();
            if (uri == null) return;

            // Must match the request codes in onCreate so the result goes to the right branch.
            final int REQUEST_CODE_EXPORTDB = 1980;
            final int REQUEST_CODE_IMPORTDB = 1359;

            if (requestCode == REQUEST_CODE_EXPORTDB)
            {
                File currentDB = getDatabasePath("user.db");
                // The output stream from the content resolver is closed by the try-with-resources
                // block, even when the copy fails.
                try (OutputStream output =
                        getContentResolver().openOutputStream(uri))
                {
                    if (currentDB.exists() && output != null)
                    {
                        try (InputStream input = new FileInputStream(currentDB))
                        {
                            int size;
                            // Copies in 1024-byte chunks; read returns -1 at the end of the file,
                            // which ends the loop.
                            byte[] buffer = new byte[1024];
                            while ((size = input.read(buffer)) > 0) output.write(buffer, 0, size);
                            output.flush();
                        }
                    }
                    else
                    {
                        // A missing database or a null stream is turned into an exception so that
                        // the catch shows the export error with this message.
                        throw new Exception("Current DB does not exists; or output is null!");
                    }
                }
                catch (Exception e)
                {
                    AppUtils.showSnackbar(findViewById(android.R.id.content),
                        getString(R.string.msg_export_error) + "\n" + e.getMessage(),
                        Snackbar.LENGTH_LONG);
                    return;
                }
                AppUtils.showSnackbar(findViewById(android.R.id.content),
                    getString(R.string.msg_export_done),
                    Snackbar.LENGTH_LONG);
            }
            if (requestCode == REQUEST_CODE_IMPORTDB)
            {
                try
                {
                    final File currentDB = this.getDatabasePath("user.db");
                    // The input stream is opened before asking for confirmation and stays open
                    // while the dialog is shown; each dialog button is responsible for closing it.
                    final InputStream copyThis = getContentResolver().openInputStream(uri);
                    if (copyThis != null)
                    {
                        AlertDialog.Builder dialog =
                            new AlertDialog.Builder(SettingsActivity.this);
                        dialog.setTitle(R.string.msg_warning);
                        dialog.setMessage(R.string.msg_import_confirm);
                        dialog.setCancelable(false);
                        // Closes the already open stream when the user declines, since the dialog
                        // cannot be dismissed any other way.
                        dialog.setNegativeButton(R.string.msg_no, (dialogInterface, i) -> {
                            try
                            {
                                copyThis.close();
                            }
                            catch (IOException ignored)
                            {
                            }
                            dialogInterface.dismiss();
                        });
                        dialog.setPositiveButton(R.string.msg_yes, (dialogInterface, i) -> {
                            // Declaring copyThis as a resource closes it after the copy, whether
                            // the copy succeeds or fails.
                            try (InputStream input = copyThis;
                                 OutputStream output = new FileOutputStream(currentDB))
                            {
                                int size;
                                byte[] buffer = new byte[1024];
                                while ((size = input.read(buffer)) > 0)
                                    output.write(buffer, 0, size);
                                output.flush();
                            }
                            catch (Exception e)
                            {
                                AppUtils.showSnackbar(findViewById(android.R.id.content),
                                    getString(R.string.msg_import_error) + "\n" + e.getMessage(),
                                    Snackbar.LENGTH_LONG);
                                return;
                            }
                            dialogInterface.dismiss();
                            AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                                R.string.msg_import_done,
                                Snackbar.LENGTH_LONG);
                        });
                        dialog.show();
                    }
                    else
                    {
                        // Turned into an exception so the outer catch shows the import error.
                        throw new Exception("Input is null!");
                    }
                }
                catch (Exception e)
                {
                    // Also catches failures from opening the URI, such as a file that no longer
                    // exists.
                    AppUtils.showSnackbar(findViewById(android.R.id.content),
                        getString(R.string.msg_import_error) + "\n" + e.getMessage(),
                        Snackbar.LENGTH_LONG);
                }
            }
        }
    }
}

/*
 * Hosts every content screen of the app in one fragment container under a custom top bar, which
 * holds search, logo, night-mode and menu buttons and a title, and it also runs first-run database
 * unpacking, day/night theming, the banner ad and the app's dialogs. onCreate settles the
 * night-mode preference and caches text sizes and animation times in static fields that the static
 * helpers read. It then either unpacks the database through DatabaseUnzipTask, or opens the start
 * screen at once and defers setupViews. navigateTo turns a tag into one fragment transaction and
 * then sets the top-bar buttons, while onBackPressed gives the visible fragment first claim on
 * back and then recomputes the buttons from getCurrentFragmentTag. isSearchMode is flipped only by
 * the search and cancel button listeners, so other code leaves search mode by clicking those
 * buttons.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.dialog.BugReportDialog;
import com.dalverex.nebesht.dialog.ErrorReportDialog;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.ImageIdLoader;
import com.dalverex.nebesht.ui.ReportApi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements FragmentNavigator through navigateTo, which takes a tag, an optional fragment and
 * optional arguments; it is the only method here that commits fragment transactions.
 */
public class MainActivity extends StateTrackingActivity implements FragmentNavigator {
    private ImageButton searchButton;
    private ImageButton searchCancelButton;
    private ImageButton logoButton;
    private ImageButton nightModeButton;
    private ImageButton menuButton;
    private TextView titleView;
    private EditText searchEditText;
    private AdView adView;
    public boolean isStarted = false;
    /**
     * In-memory copy of the "nightMode" preference; checkThemeChanged compares it with the stored
     * value on each resume, and animateNightModeButton reads it to choose the icon.
     */
    public boolean isNightMode = false;
    /**
     * Re-read from the "keepScreenLight" preference in setupViews and onResume, which add or clear
     * the window's keep-screen-on flag to match.
     */
    public boolean keepScreenOn = false;
    /**
     * Flipped only by the search and cancel button listeners just before they call
     * toggleSearchMode, so code that must leave search mode clicks one of those buttons instead of
     * writing this field.
     */
    private boolean isSearchMode = false;
    // Set when the first-run unpacking ends after the state was saved; onResume shows the start screen.
    private boolean startPending = false;
    /**
     * Ids for the search screen, with -1 meaning none; when performSearch sets one of them from a
     * titles or names screen, it resets the other to -1.
     */
    public long pendingTitleId = -1;
    public long pendingNameId = -1;

    /**
     * Static values that onCreate fills from resources and that static helpers such as showLoading
     * and animateSlide read; until the first onCreate they keep Java defaults, so the animation
     * times are 0 and animations end at once.
     */
    public static int highlightColor;
    public static float textMicroSize;
    public static float textSmallSize;
    public static float textMediumSize;
    public static float textLargeSize;
    public static int shortAnimTime;
    public static int mediumAnimTime;
    public static int longAnimTime;
    public static int fontSizeMode = 2;
    
    /**
     * Reads night mode from the stored preference, not from a field, so any activity can call it.
     * In night mode the root view gets the overlay colour and the toolbar the night status-bar
     * colour; in day mode the root is transparent and the toolbar gets the primary colour. Colours
     * change at once, with no animation, unlike toggleNightMode.
     */
    public static void applyThemeColors(AppCompatActivity activity, View rootView, View toolbar) {
        boolean nightMode = isNightMode(activity);
        int primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary);
        int overlayColor = ContextCompat.getColor(activity, R.color.colorOverlay);
        int nightStatusBarColor = ContextCompat.getColor(activity, R.color.colorStatusBarNight);
        rootView.setBackgroundColor(nightMode ? overlayColor : Color.TRANSPARENT);
        toolbar.setBackgroundColor(nightMode ? nightStatusBarColor : primaryColor);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(nightMode ? nightStatusBarColor : primaryColor);
        }
    }

    /**
     * Decides whether loadAd may request an ad. When the fixed store string, lowercased with the
     * English locale, starts with the checked prefix, ads are allowed only from a fixed calendar
     * day onward; for any other string the answer is true at once.
     */
    public static boolean isStoreDateValid() {
        // Cafe Bazaar builds show no ads before this date
        if ("playStoreDashtestani".toLowerCase(Locale.ENGLISH).startsWith("cafebazar")) {
            // Calendar.getInstance starts at the current moment and only year, month and day are
            // overwritten, so the threshold keeps the current hour, minute and second; MONTH
            // counts from zero, so the value set is one below the usual month number.
            Calendar cafeBazaarDate = Calendar.getInstance();
            cafeBazaarDate.set(Calendar.YEAR, 2019);
            cafeBazaarDate.set(Calendar.MONTH, 4);
            cafeBazaarDate.set(Calendar.DAY_OF_MONTH, 28);
            long cafeBazaarStartDate = cafeBazaarDate.getTimeInMillis();
            // The comparison is inclusive, so the check passes from the threshold instant itself.
            return System.currentTimeMillis() >= cafeBazaarStartDate;
        } else {
            return true;
        }
    }
    
    /**
     * Unpacks the poem database on first run; the type arguments mean no input, Integer progress
     * values for the first-run progress bar and a Boolean success result. The activity is held
     * through a WeakReference so a running task does not keep a finished activity in memory, and
     * every callback reads it again and gives up when it is gone.
     */
    static class DatabaseUnzipTask extends BackgroundTask<Void, Integer, Boolean> {
        private final WeakReference<MainActivity> activityReference;
        
        DatabaseUnzipTask(MainActivity activity) {
            activityReference = new WeakReference<>(activity);
        }
        
        @Override
        @SuppressLint("ApplySharedPref")
        protected Boolean doInBackground(Void... voids) {
            // If the activity has already been collected, nothing is unpacked and the result is
            // false; onPostExecute then also finds no activity and does nothing.
            MainActivity activity = activityReference.get();
            if (activity != null) {
                // The helper gets the application context, so it holds no reference to the
                // activity while it works.
                PoemDatabaseHelper poemDatabaseHelper = new PoemDatabaseHelper(activity.getApplicationContext());
                // ensureDatabase reports progress through the callback; each value goes to
                // publishProgress and comes back as progress[0] in onProgressUpdate. The helper is
                // closed whether the result is true or false.
                boolean result = poemDatabaseHelper.ensureDatabase(progress -> publishProgress(progress));
                poemDatabaseHelper.close();
                return result;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips all UI work when the activity is gone or finishing, since its views and
            // fragment manager can no longer be used.
            MainActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                // The fragment commit can throw IllegalStateException after the state has been
                // saved; it is swallowed. A start screen skipped for a saved state shows in onResume.
                try {
                    if (result) {
                        // Hides the first-run panel that onCreate made visible, then wires the top
                        // bar; on this path setupViews runs here instead of from the delayed post
                        // in onCreate.
                        activity.findViewById(R.id.ll_ma_FirstRun).setVisibility(View.GONE);
                        activity.setupViews();
                        // navigateTo returns without committing while the state is saved, so this
                        // flag must be read before the call; onResume clears it and calls
                        // navigateTo again.
                        activity.startPending = activity.getSupportFragmentManager().isStateSaved();
                        activity.navigateTo("AP_START", null, null);
                    } else {
                        // On failure the user gets a dialog that cannot be cancelled and whose
                        // only button closes the activity.
                        activity.showDatabaseError();
                    }
                } catch (IllegalStateException ex) {
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            MainActivity activity = activityReference.get();
            if (activity != null) {
                // Any exception while updating the bar, such as a missing view, is dropped, so a
                // late progress value cannot crash the unpacking.
                try {
                    if (!activity.isFinishing()) {
                        ProgressBar progressBar = activity.findViewById(R.id.pb_ma_Unzip);
                        progressBar.setProgress(progress[0]);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * Fades the loading bar in or out over shortAnimTime and, when the message is not blank, also
     * shows it as a long snackbar. The snackbar appears even in an activity with no loading bar,
     * because the null check on the bar comes after it.
     */
    public static void showLoading(AppCompatActivity activity, boolean show, String message) {
        ProgressBar loadingBar = activity.findViewById(R.id.pb_ma_Loading);
        if (message != null && !message.trim().isEmpty()) {
            AppUtils.showSnackbar(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        }
        if (loadingBar == null) return;
        // Tints the spinning drawable white with SRC_IN, which keeps the drawable's alpha and
        // replaces its colour.
        if (loadingBar.getIndeterminateDrawable() != null) {
            loadingBar.getIndeterminateDrawable().setColorFilter(androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, androidx.core.graphics.BlendModeCompat.SRC_IN));
        }
        loadingBar.clearAnimation();
        // Showing runs alpha from 0 to 1 on an accelerating curve; hiding runs it from 1 to 0 on a
        // decelerating one.
        ObjectAnimator animator = ObjectAnimator.ofFloat(loadingBar, View.ALPHA, show ? 0 : 1, show ? 1 : 0)
                .setDuration(shortAnimTime);
        animator.setInterpolator(show ? new AccelerateInterpolator() : new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The final visibility is set only when the fade ends, so a hidden bar becomes
                // GONE and stops taking layout space only after it has faded out.
                loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        // The bar is made visible before either fade, so a fade-out can actually be seen; for a
        // hide, the end listener then sets GONE.
        loadingBar.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * Swaps the night-mode button's icon with a fade: it fades out, sets the icon from
     * isNightMode, then fades back in, each half taking shortAnimTime. Callers must update
     * isNightMode first, because the icon is read only when the fade-out ends.
     */
    private void animateNightModeButton() {
        ObjectAnimator animator = ObjectAnimator
                .ofFloat(nightModeButton, View.ALPHA, 1, 0)
                .setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Converts 15 dp to pixels for the screen density, for example 30 px at a density
                // of 2.0, and applies it on all four sides.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                nightModeButton.setPadding(padding, padding, padding, padding);
                // The icon shows the other mode: the day icon while night mode is on, the night
                // icon otherwise.
                nightModeButton.setImageResource(isNightMode ? R.drawable.ic_day_mode : R.drawable.ic_night_mode);
                ObjectAnimator.ofFloat(nightModeButton, View.ALPHA, 0, 1)
                        .setDuration(shortAnimTime)
                        .start();
            }
        });
        nightModeButton.clearAnimation();
        animator.start();
    }

    /**
     * Fades the view out, changes its size and text while it is invisible, then fades it back in.
     * The call is skipped when the trimmed old and new texts are equal, so a repeated title does
     * not flicker. Size codes 0 to 3 pick micro, small, medium or large, and any other value keeps
     * the current size.
     */
    private void animateTextChange(TextView view, String newText, int size) {
        if (view == null) return;
        if (view.getText().toString().trim().equals(newText.trim())) return;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0).setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                switch (size) {
                    case 0:
                        // The cached sizes come from getDimension, which returns pixels, so the
                        // unit here must be COMPLEX_UNIT_PX; a scaled unit would apply the density
                        // a second time.
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textMicroSize);
                        break;
                    case 1:
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
                        break;
                    case 2:
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textMediumSize);
                        break;
                    case 3:
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLargeSize);
                        break;
                }
                view.setText(newText);
                ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1)
                        .setDuration(shortAnimTime)
                        .start();
            }
        });
        view.clearAnimation();     
        animator.start();
    }

    /**
     * Runs an ARGB blend from one colour to the other after the given delay and writes each
     * frame's colour to the view's background, so a transparent start fades smoothly into an
     * opaque end.
     */
    private void animateBackgroundColor(View view, int colorFrom, int colorTo, long duration, long delay) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(duration);
        colorAnimation.setStartDelay(delay);
        colorAnimation.addUpdateListener(animator -> view.setBackgroundColor((int) animator.getAnimatedValue()));
        colorAnimation.start();
    }

    /**
     * Grows the view horizontally from nothing to full width to show it, or shrinks it to hide it.
     * It returns at once when the view is already in the wanted state, judged by visibility alone,
     * so repeated calls with the same value do nothing. A hidden view ends INVISIBLE, not GONE, so
     * it keeps its place in the layout.
     */
    private void animateScaleX(View view, boolean state) {
        if ((state && view.getVisibility() == View.VISIBLE) || (!state && view.getVisibility() != View.VISIBLE))
            return;
        ObjectAnimator animator = ObjectAnimator
                .ofFloat(view, View.SCALE_X, state ? 0 : 1, state ? 1 : 0)
                .setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
            }
        });
        view.clearAnimation();
        // A view must be visible for its growth to be seen, so visibility is set before the
        // animation when showing, and only at the end when hiding.
        if (state) view.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * The vertical form of animateScaleX, with the same state rules; the top-bar buttons and the
     * title are shown and hidden through it.
     */
    private void animateScaleY(View view, boolean state) {
        if ((state && view.getVisibility() == View.VISIBLE) || (!state && view.getVisibility() != View.VISIBLE))
            return;
        ObjectAnimator animator = ObjectAnimator
                .ofFloat(view, View.SCALE_Y, state ? 0 : 1, state ? 1 : 0)
                .setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
            }
        });
        view.clearAnimation();
        if (state) view.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * Slides a view in from 100 px to the right while fading it in, or out to the right while
     * fading it out, staggered by index. For example, index 3 waits 300 ms before moving, and when
     * hiding, GONE is set shortAnimTime plus 300 ms after the call, once the animation has ended.
     */
    public static void animateSlide(final View v, boolean show, int index) {
        if (v == null) return;
        // Cancels any running slide and sets the start translation and alpha directly, so a call
        // made in the middle of another slide starts from a known position.
        v.animate().cancel();
        v.setTranslationX(show ? 100 : 0);
        v.setAlpha(show ? 0 : 1);
        // AnticipateOvershootInterpolator pulls back a little before moving, then passes the end
        // point before settling on it.
        v.animate().alpha(show ? 1 : 0).translationX(show ? 0 : 100).setDuration(shortAnimTime)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .setStartDelay(index * 100);
        if (show) v.setVisibility(View.VISIBLE);
        else
            v.postDelayed(() -> v.setVisibility(View.GONE), shortAnimTime + index * 100);
    }

    /**
     * Flips night mode, animates the content background and the top bar between day and night
     * colours, sets the status bar at once, stores the new value and updates the button icon. With
     * a long animation time of 500 ms, the content fades over 1500 ms, and the top bar starts 500
     * ms later and also takes 1500 ms.
     */
    private void toggleNightMode() {
        isNightMode = !isNightMode;
        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        int colorOverlay = ContextCompat.getColor(this, R.color.colorOverlay);
        int colorStatusBarNight = ContextCompat.getColor(this, R.color.colorStatusBarNight);
        animateBackgroundColor(findViewById(android.R.id.content), isNightMode ? Color.TRANSPARENT : colorOverlay, isNightMode ? colorOverlay : Color.TRANSPARENT, longAnimTime * 3, 0);
        animateBackgroundColor(findViewById(R.id.rl_ma_ActionBar), isNightMode ? colorPrimary : colorStatusBarNight, isNightMode ? colorStatusBarNight : colorPrimary, longAnimTime * 3, longAnimTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(isNightMode ? colorStatusBarNight : colorPrimary);
        }
        // Stored with apply, which updates the in-memory preferences at once, so
        // isNightMode(Context) and checkThemeChanged see the new value immediately.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", isNightMode).apply();
        // Called last because the icon is chosen from the field that was already flipped.
        animateNightModeButton();
    }

    /**
     * Defaults to false, so a device with no stored value counts as day mode until onCreate writes
     * a value.
     */
    public static boolean isNightMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nightMode", false);
    }

    /**
     * Returns the trimmed text of the first clipboard item. When there is no clipboard service, no
     * clip, no first item or empty text, it shows a snackbar and returns "", so callers get ""
     * rather than null in every failing case.
     */
    public String getClipboardText() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null || clipboardManager.getPrimaryClip() == null || clipboardManager.getPrimaryClip().getItemAt(0) == null || TextUtils.isEmpty(clipboardManager.getPrimaryClip().getItemAt(0).getText())) {
            AppUtils.showSnackbarRes(findViewById(android.R.id.content), R.string.msg_paste_empty, Snackbar.LENGTH_LONG);
            return "";
        }
        return clipboardManager.getPrimaryClip().getItemAt(0).getText().toString().trim();
    }

    /**
     * Shares a plain-text message through the system chooser, titled with the app name. The
     * message is built as the text, a blank line, the name, a blank line, the footer string inside
     * braces, a line break and the short link string.
     */
    public void shareText(String text, String name) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT,
                text.concat("\n\n")
                        .concat(name)
                        .concat("\n\n")
                        .concat("{")
                        .concat(getString(R.string.share_footer_desc, getString(R.string.app_name)))
                        .concat("}")
                        .concat("\n")
                        .concat(getString(R.string.short_url))
        );
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.app_name)));
    }
    
    /**
     * Copies text as a plain clip labelled with the app name and confirms it with a snackbar. It
     * does nothing for a null, finishing or destroyed activity; below API 17 isDestroyed is not
     * available, so only finishing is checked there.
     */
    public static void copyToClipboard(StateTrackingActivity activity, String text) {
        if (activity == null || activity.isFinishing()) return;
        boolean isDestroyed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = activity.isDestroyed();
        }
        if (isDestroyed) return;
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(activity.getString(R.string.app_name), text);
        // Without a clipboard service nothing is copied and no confirmation appears.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
            AppUtils.showSnackbarRes(activity.findViewById(android.R.id.content), R.string.msg_text_copied, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Runs from onResume. When the stored night-mode value differs from the field, it applies the
     * stored colours without animation, flips the field to match and fades in the matching icon.
     */
    private void checkThemeChanged() {
        if (isNightMode(this) != isNightMode) {
            applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.rl_ma_ActionBar));
            isNightMode = !isNightMode;
            animateNightModeButton();
        }
    }

    /**
     * Keeps the banner hidden until an ad arrives; the listener shows it on load and hides it on
     * failure. A request is sent only when isStoreDateValid allows it; otherwise the view stays
     * hidden and no request is made.
     */
    private void loadAd() {
        adView = findViewById(R.id.av_ma_Main);
        if (adView == null) return;
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        if (isStoreDateValid()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Wires the top bar and schedules the start-up dialogs and background work; it is called
     * either by DatabaseUnzipTask after unpacking or by a delayed post in onCreate. With a long
     * animation time of 500 ms, the last-error dialog comes after 1500 ms, the ad after 2500 ms
     * and the update check after 5000 ms, each skipped if the activity is finishing by then.
     */
    private void setupViews() {
        keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepScreenLight", false);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Sets the night-mode icon to match the state that onCreate settled.
        animateNightModeButton();
        nightModeButton.setOnClickListener(v -> toggleNightMode());
        // Both listeners flip the same flag, so the search and cancel buttons act as one toggle,
        // and toggleSearchMode shows whichever of the two applies.
        searchButton.setOnClickListener(v -> {
            isSearchMode = !isSearchMode;
            toggleSearchMode();
        });
        searchCancelButton.setOnClickListener(v -> {
            isSearchMode = !isSearchMode;
            toggleSearchMode();
        });
        // Builds the overflow menu on every tap, so item visibility follows the current screen.
        // Home is hidden on the start screen, the error report shows only on the poem lines
        // screen, and the night-mode item shows the mode it would switch to. The button stays
        // selected while the popup is open.
        menuButton.setOnClickListener(v -> {
            menuButton.setSelected(true);
            PopupMenu popupMenu = new PopupMenu(MainActivity.this, menuButton);
            popupMenu.inflate(R.menu.mnu_main);
            MenuPopupHelper menuPopupHelper = new MenuPopupHelper(MainActivity.this, (MenuBuilder) popupMenu.getMenu(), menuButton);
            // MenuPopupHelper shows the PopupMenu's menu anchored to the same button, with item
            // icons forced to show.
            menuPopupHelper.setForceShowIcon(true);
            popupMenu.getMenu().findItem(R.id.mnu_home)
                    .setVisible(!"FRAG_TAG_START".equals(getCurrentFragmentTag()));
            popupMenu.getMenu().findItem(R.id.mnu_night_mode)
                    .setIcon(isNightMode ? R.drawable.ic_day_mode : R.drawable.ic_night_mode);
            popupMenu.getMenu().findItem(R.id.mnu_night_mode)
                    .setTitle(isNightMode ? R.string.mnu_day_mode : R.string.mnu_night_mode);
            popupMenu.getMenu().findItem(R.id.mnu_error_report)
                    .setVisible("FRAG_TAG_LINES".equals(getCurrentFragmentTag()));
            popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(item.getItemId()));
            menuPopupHelper.setOnDismissListener(() -> menuButton.setSelected(false));
            menuPopupHelper.show();
        });
        // Drops to a single line when two lines would not fit: with a line height of 40 px the
        // test needs 76 px, so a view 70 px high gets one line.
        if (titleView.getLineHeight() * 1.9 > titleView.getHeight()) {
            titleView.setMaxLines(1);
        }
        // Tapping a title that wraps, or any title on the poem lines screen, opens it in a dialog
        // with a copy button; each " > " separator becomes a line break.
        titleView.setOnClickListener(v -> {
            if (titleView.getLineCount() > 1 || "FRAG_TAG_LINES".equals(getCurrentFragmentTag())) {
                showTextDialog(titleView.getText().toString().replace(" > ", "\n"), true);
            }
        });
        // The Go, Done and Search keyboard actions all run the search, so whichever action key the
        // keyboard shows will work; other actions fall through to default handling.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(v);
                return true;
            }
            return false;
        });
        searchEditText.setOnTouchListener((v, event) -> {
            final int DRAWABLE_LEFT = 0;
            final int DRAWABLE_RIGHT = 2;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap on the right drawable is consumed without searching
                if (searchEditText.getCompoundDrawables()[DRAWABLE_RIGHT] != null &&
                        (event.getX() >= (searchEditText.getRight() - searchEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))) {
                    return true;
                }
                // A tap whose x lies within the left drawable's width counts as a tap on that
                // drawable and runs the search; any other touch returns false so normal text
                // editing goes on.
                if (searchEditText.getCompoundDrawables()[DRAWABLE_LEFT] != null &&
                        (event.getX() <= searchEditText.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width())) {
                    performSearch(v);
                    return true;
                }
            }
            return false;
        });
        // Runs on a later turn of the main loop. It shows the news once per install, keyed on the
        // "4.1" preference, and only while the news string is not empty.
        new Handler(getMainLooper()).post(() -> {
            boolean newsSeen = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("4.1", false);
            if (!newsSeen && !getString(R.string.ver_news_41).isEmpty()) {
                showNewsDialog("4.1", "3.0");
            }
        });
        new Handler(getMainLooper()).postDelayed(() -> {
            if (isFinishing()) return;
            showLastErrorDialog();
        }, longAnimTime * 3L);
        new Handler(getMainLooper()).postDelayed(() -> {
            if (isFinishing()) return;
            loadAd();
        }, longAnimTime * 5L);
        new Handler(getMainLooper()).postDelayed(() -> {
            if (isFinishing()) return;
            checkForUpdate();
        }, longAnimTime * 10L);
    }
    
    /**
     * Maps the fragment now in the container to a tag string by its class; an empty container or
     * an unlisted class gives "", and onBackPressed then leaves the buttons alone.
     */
    private String getCurrentFragmentTag() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
        if (fragment instanceof StartFragment) {
            return "FRAG_TAG_START";
        } else if (fragment instanceof PoetsFragment) {
            return "FRAG_TAG_POETS";
        } else if (fragment instanceof TitlesFragment) {
            return "FRAG_TAG_TITLES";
        } else if (fragment instanceof NamesFragment) {
            return "FRAG_TAG_NAMES";
        } else if (fragment instanceof LinesFragment) {
            return "FRAG_TAG_LINES";
        } else if (fragment instanceof SearchFragment) {
            return "FRAG_TAG_SEARCH";
        } else if (fragment instanceof StarsFragment) {
            return "FRAG_TAG_STARS";
        } else if (fragment instanceof NotesFragment) {
            return "FRAG_TAG_NOTES";
        } else if (fragment instanceof NoteFragment) {
            return "FRAG_TAG_NOTE";
        } else if (fragment instanceof OmenFragment) {
            return "FRAG_TAG_OMEN";
        } else if (fragment instanceof BioListFragment) {
            return "FRAG_TAG_BIO_LIST";
        } else if (fragment instanceof BioFragment) {
            return "FRAG_TAG_BIO";
        } else if (fragment instanceof PoesyFragment) {
            return "FRAG_TAG_POESY";
        } else if (fragment instanceof DailyPoemFragment) {
            return "FRAG_TAG_DAILY_POEM";
        }
        return "";
    }

    /**
     * Sets the four top-bar buttons for a new screen. If search mode is open, it is closed first
     * by clicking the search button, which flips the flag and runs toggleSearchMode, so the search
     * field never carries over to the next screen.
     */
    private void updateActionButtons(boolean showSearch, boolean showLogo, boolean showNightMode, boolean showMenu) {
        if (isSearchMode) {
            searchButton.callOnClick();
        }
        animateScaleY(searchButton, showSearch);
        animateScaleY(logoButton, showLogo);
        animateScaleY(nightModeButton, showNightMode);
        animateScaleY(menuButton, showMenu);
    }

    /**
     * Applies isSearchMode, which the caller has already flipped. Entering search hides the search
     * button and the title and shows the cancel button and the field; leaving does the reverse.
     * The menu button is hidden or shown at once, without animation.
     */
    private void toggleSearchMode() {
        animateScaleY(searchButton, !isSearchMode);
        animateScaleY(searchCancelButton, isSearchMode);
        animateScaleX(searchEditText, isSearchMode);
        animateScaleY(titleView, !isSearchMode);
        menuButton.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);
        if (isSearchMode) {
            try {
                // Focus and select-all make the first keystroke replace the previous query;
                // failures here are ignored so the keyboard is still toggled.
                searchEditText.requestFocus();
                searchEditText.selectAll();
            } catch (Exception ignored) {
            }
            AppUtils.toggleKeyboard(this);
        } else {
            AppUtils.hideKeyboard(searchEditText);
        }
    }

    /**
     * On the poem lines screen, a query of at least 2 characters searches inside that screen;
     * elsewhere at least 3 characters are needed and the search screen opens. For example, "ab"
     * searches the lines screen but shows the length error on a titles screen. Both paths close
     * search mode and hide the keyboard before searching.
     */
    private void performSearch(View view) {
        String searchText = searchEditText.getText().toString().trim();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
        if ("FRAG_TAG_LINES".equals(getCurrentFragmentTag())) {
            if (searchText.length() < 2) {
                AppUtils.showSnackbarRes(findViewById(android.R.id.content), R.string.msg_search_error_text2, Snackbar.LENGTH_LONG);
                return;
            }
            // Clicking the search button while search mode is on flips it off, which closes the
            // field.
            searchButton.callOnClick();
            AppUtils.hideKeyboard(view);
            if (fragment instanceof LinesFragment) {
                ((LinesFragment) fragment).search(searchText);
            }
        } else {
            if (searchText.length() < 3) {
                AppUtils.showSnackbarRes(findViewById(android.R.id.content), R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
                return;
            }
            searchButton.callOnClick();
            AppUtils.hideKeyboard(view);
            // From a titles screen, the fragment's from field decides whether poetId goes into
            // pendingNameId or pendingTitleId, and the other is reset to -1; from a names screen,
            // titleId goes into pendingNameId. On any other screen both ids keep their previous
            // values.
            if (fragment instanceof TitlesFragment) {
                TitlesFragment titlesFragment = (TitlesFragment) fragment;
                if ("FRAG_TAG_TITLES".equals(titlesFragment.from)) {
                    pendingNameId = titlesFragment.poetId;
                    pendingTitleId = -1;
                } else {
                    pendingTitleId = titlesFragment.poetId;
                    pendingNameId = -1;
                }
            }
            if (fragment instanceof NamesFragment) {
                pendingNameId = ((NamesFragment) fragment).titleId;
                pendingTitleId = -1;
            }
            // The search screen reads the pending ids; the query goes in the arguments.
            navigateTo("AP_GOTO_TOP_SEARCH", null, SearchFragment.createArguments(searchText));
        }
    }
    
    /**
     * Shows a plain dialog with a close button; an empty title is left off, so no empty title row
     * appears.
     */
    public void showInfoDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!title.isEmpty()) builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.msg_close, null);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Shows text with a close button and, when highlight is true, a copy button that copies
     * exactly the text shown.
     */
    public void showTextDialog(String text, boolean highlight) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.msg_close, null);
        if (highlight) {
            builder.setNeutralButton(R.string.msg_copy, (dialog, id) -> {
                copyToClipboard(MainActivity.this, text);
                dialog.dismiss();
            });
        }
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Runs the overflow menu item with the given id; it returns true for every item it knows and
     * false otherwise, which leaves unknown ids to default handling.
     */
    private boolean handleMenuItem(int item) {
        switch (item) {
            case R.id.mnu_home:
                if (!"FRAG_TAG_START".equals(getCurrentFragmentTag())) {
                    // Pops the whole back stack to get back to the start screen.
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // Sets the buttons to the start-screen layout directly, since popping the
                    // stack does not go through navigateTo.
                    updateActionButtons(false, false, true, true);
                }
                return true;
            case R.id.mnu_bug_report:
                showBugReportDialog();
                return true;
            case R.id.mnu_night_mode:
                toggleNightMode();
                return true;
            case R.id.mnu_about:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                return true;
            case R.id.mnu_rate_app:
                openRateApp();
                return true;
            case R.id.mnu_error_report:
                showErrorReport();
                return true;
            case R.id.mnu_settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;
            case R.id.mnu_invite:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_invite, getString(R.string.app_name)).concat("\n").concat(getString(R.string.invitation_url)));
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.mnu_invite)));
                return true;
            case R.id.mnu_exit:
                // finish runs about 50 ms later on the main loop, after the menu click handler has
                // returned.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    finish();
                }, 50);
                return true;
        }
        return false;
    }

    /**
     * Ignores blank titles, so the title is never cleared; size takes the same 0 to 3 codes as
     * animateTextChange.
     */
    public void showTitleText(String titleText, int size) {
        if (titleText.trim().isEmpty()) return;
        animateTextChange(titleView, titleText, size);
    }

    /**
     * true hides the top bar with GONE, freeing its space; false shows it.
     */
    public void setActionBarVisible(boolean hidden) {
        findViewById(R.id.rl_ma_ActionBar).setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up an image name id and opens ImageActivity for it only when the lookup succeeded, no
     * exception came back, a bundle came back, the id is positive and the activity is not
     * finishing. Otherwise nothing opens and no message is shown.
     */
    public static void openImageCreator(StateTrackingActivity activity) {
        ImageIdLoader.loadImageId(activity, (success, exception, bundle) -> {
            if (!activity.isFinishing() && success && exception == null && bundle != null) {
                long nameId = bundle.getLong("ARG_IMAGE_NAME_ID", -1);
                if (nameId > 0) {
                    Intent intent = new Intent(activity, ImageActivity.class);
                    intent.putExtra("ARG_NAME_ID", nameId);
                    intent.putExtra("ARG_TEXT", "imageCreatorSeen");
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Opens the app's store page. If an activity of the com.android.vending package can handle the
     * market link, that activity is started directly; otherwise the same page is opened as a web
     * link.
     */
    private void openRateApp() {
        final String packageName = getPackageName();
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name);
                // These flags start the store in its own task and clear any screens above the
                // launched one there.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                startActivity(rateIntent);
                marketFound = true;
                break;
            }
        }
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id="
                            + packageName));
            startActivity(webIntent);
        }
    }

    /**
     * When the "lastError" flag is set, shows a dialog that cannot be cancelled and whose only
     * button opens a bug report filled from the error log. If the log cannot be read, the flag is
     * cleared and nothing is shown; when the dialog is shown, this method leaves the flag set.
     */
    private void showLastErrorDialog() {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("lastError", false)) {
            Bundle bundle = buildErrorReportBundle();
            if (bundle == null) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("lastError", false).apply();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.mnu_bug_report);
            builder.setMessage(R.string.msg_last_error);
            builder.setNeutralButton(R.string.msg_send, (dialog, which) -> {
                BugReportDialog reportDialog = new BugReportDialog(MainActivity.this, bundle);
                // Once the report dialog closes, the soft keyboard is hidden after shortAnimTime,
                // unless the activity is finishing by then.
                reportDialog.setOnDismissListener(dismissDialog ->
                        new Handler(getMainLooper()).postDelayed(() -> {
                            if (isFinishing()) return;
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                            }
                        }, shortAnimTime));
                reportDialog.show();
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Builds the bug-report bundle from the last_error.log file plus stored state; it returns null
     * when the file cannot be opened or read, including when it does not exist.
     */
    private Bundle buildErrorReportBundle() {
        String lastError;
        StringBuilder sb = new StringBuilder();

        try {
            FileInputStream fis = openFileInput("last_error.log");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;
            // Each line gets a trailing newline, so a log with the lines "A" and "B" becomes
            // "A\nB\n".
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            fis.close();
            lastError = sb.toString();
        } catch (IOException e) {
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Missing values fall back to -1 for the id and "N/A" for the terms, so the report always
        // contains every field.
        long lastNameId = prefs.getLong("lastNameId", -1);
        String lastSearchTerm = prefs.getString("lastSearchTerm", "N/A");
        String lastTopSearchTerm = prefs.getString("lastTopSearchTerm", "N/A");
        boolean alwaysExactSearch = prefs.getBoolean("alwaysExactSearch", false);

        lastError += "\nLast Line ID: " + lastNameId;
        lastError += "\nLast Search Term: " + AppUtils.nullToEmpty(lastSearchTerm);
        lastError += "\nLast Top Search Term: " + AppUtils.nullToEmpty(lastTopSearchTerm) + "\n";
        lastError += "\nExact Search is: " + (alwaysExactSearch ? "On" : "Off") + "\n";

        // Lists each stored lifecycle marker as key=value on its own line, with "N/A" for markers
        // that were never written.
        String lastLifeCycle =
                "Last View States:\n" +
                "lastActivityCreate" + "=" + AppUtils.nullToEmpty(prefs.getString("lastActivityCreate", "N/A")) + "\n" +
                "lastActivityStart" + "=" + AppUtils.nullToEmpty(prefs.getString("lastActivityStart", "N/A")) + "\n" +
                "lastActivityResume" + "=" + AppUtils.nullToEmpty(prefs.getString("lastActivityResume", "N/A")) + "\n" +
                "lastActivityPause" + "=" + AppUtils.nullToEmpty(prefs.getString("lastActivityPause", "N/A")) + "\n" +
                "lastActivityStop" + "=" + AppUtils.nullToEmpty(prefs.getString("lastActivityStop", "N/A")) + "\n" +
                "lastActivityDestroy" + "=" + AppUtils.nullToEmpty(prefs.getString("lastActivityDestroy", "N/A")) + "\n" +
                "lastFragmentCreate" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentCreate", "N/A")) + "\n" +
                "lastFragmentAttach" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentAttach", "N/A")) + "\n" +
                "lastFragmentStart" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentStart", "N/A")) + "\n" +
                "lastFragmentResume" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentResume", "N/A")) + "\n" +
                "lastFragmentPause" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentPause", "N/A")) + "\n" +
                "lastFragmentStop" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentStop", "N/A")) + "\n" +
                "lastFragmentDestroy" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentDestroy", "N/A")) + "\n" +
                "lastFragmentDetach" + "=" + AppUtils.nullToEmpty(prefs.getString("lastFragmentDetach", "N/A")) + "\n";

        Bundle bundle = new Bundle();
        bundle.putString("lastError", lastError);
        bundle.putString("lastLifeCycle", lastLifeCycle);
        // Flags whether the combined error text has any non-blank content.
        bundle.putBoolean("lastErrorHasData", !lastError.trim().isEmpty());
        return bundle;
    }

    /**
     * Opens an empty bug report and hides the keyboard shortAnimTime after it closes, unless the
     * activity is finishing by then.
     */
    private void showBugReportDialog() {
        BugReportDialog reportDialog = new BugReportDialog(MainActivity.this);
        reportDialog.setOnDismissListener(dialog ->
                new Handler(getMainLooper()).postDelayed(() -> {
                    if (isFinishing()) return;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                    }
                }, shortAnimTime));
        reportDialog.show();
    }

    /**
     * Static, so other activities can show the same error dialog; its single button just closes
     * it.
     */
    public static void showSafError(AppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.msg_error);
        builder.setMessage(R.string.msg_saf_error);
        builder.setNeutralButton(R.string.msg_ok, null);
        builder.show();
    }

    /**
     * Shows the string resource as a long snackbar, not a toast; a null activity or a blank string
     * shows nothing.
     */
    public static void showToast(AppCompatActivity activity, int msg) {
        if (activity == null) return;
        String message = activity.getString(msg);
        if (!message.trim().isEmpty()) {
            AppUtils.showSnackbar(activity.findViewById(android.R.id.content),
                    message, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Opens the error report for the poem now on the lines screen, passing its name id and title.
     * On any other screen, or with a non-positive id or a blank title, a snackbar explains
     * instead.
     */
    private void showErrorReport() {
        if ("FRAG_TAG_LINES".equals(getCurrentFragmentTag())) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
            if (fragment instanceof LinesFragment) {
                LinesFragment linesFragment = (LinesFragment) fragment;
                String title = linesFragment.getTitle();
                long nameId = linesFragment.getNameId();
                if (nameId > 0 && title != null && !title.trim().isEmpty()) {
                    ErrorReportDialog reportDialog = new ErrorReportDialog(MainActivity.this, nameId, title);
                    reportDialog.setOnDismissListener(dialog ->
                            new Handler(getMainLooper()).postDelayed(() -> {
                                if (isFinishing()) return;
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                                }
                            }, shortAnimTime));
                    reportDialog.show();
                } else {
                    showToast(this, R.string.error_msg_error_line_fragment);
                }
            }
        } else {
            showToast(this, R.string.error_msg_error_line_fragment);
        }
    }

    public String getTitleText() {
        return titleView.getText().toString();
    }
    
    /**
     * Shows the what's-new dialog for version and adds the previous version's notes if those were
     * never seen; both are marked seen once the dialog is dismissed in any way.
     */
    private void showNewsDialog(String version, String previousVersion) {
        if (isFinishing()) return;
        boolean isDestroyed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = isDestroyed();
        }
        if (isDestroyed) return;
       
        // The news shows only for a launch through the MAIN action or the gotoapp action, so
        // launches from the widget's search or poem actions skip it.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (!(Intent.ACTION_MAIN.equalsIgnoreCase(action) ||
                "com.dalverex.nebesht.action.gotoapp".equalsIgnoreCase(action))) return;
        
        // On a device with neither key set, the message holds the 4.1 notes followed by the 3.0
        // notes; with "3.0" already true, only the 4.1 part appears.
        boolean previousNewsSeen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(previousVersion, false);
        String newsMessage = getString(R.string.about_version)
                .concat(" ")
                .concat(AppUtils.toPersianDigits(version))
                .concat("\n")
                .concat(getString(R.string.ver_news_41)) +
                (previousNewsSeen ? "" : ("\n".concat(getString(R.string.about_version))
                        .concat(" ")
                        .concat(AppUtils.toPersianDigits(previousVersion))
                        .concat("\n")
                        .concat(getString(R.string.ver_news_30))));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.about_news);
        builder.setMessage(newsMessage);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.msg_close, null);
        // The add-widget button appears only on API 26 and later, where widget pinning exists, and
        // only while no widget of this app is placed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasWidgetInstalled())
            builder.setNegativeButton(R.string.msg_widget_add, (dialog, which) -> requestWidgetPin());
        builder.setPositiveButton(R.string.image, (dialog, which) -> openImageCreator(MainActivity.this));
        // Dismiss runs after any button or a cancel, so the news is marked seen however the dialog
        // closes.
        builder.setOnDismissListener(dialog -> {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(version, true).apply();
            if (!previousNewsSeen) PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(previousVersion, true).apply();
        });
        builder.show();
    }

    /**
     * Shows the reply passed in by checkForUpdate under the fixed update message, with each "<br>"
     * turned into a line break. The update button opens the store page on the next main-loop turn.
     */
    private void showUpdateDialog(String updateMessage) {
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View layout = inflater.inflate(R.layout.dialog_update, null);
        TextView updateTextView = layout.findViewById(R.id.tv_du_Notes);
        updateTextView.setText(getString(R.string.msg_update_exists)
                .concat(" ")
                .concat("\n")
                .concat(updateMessage.replace("<br>", "\n")));
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setView(layout);
        builder.setPositiveButton(R.string.msg_update, (dialog, which) -> {
            new Handler(getMainLooper()).post(this::openRateApp);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.msg_close, (dialog, which) -> dialog.dismiss());
        builder.setCancelable(true);
        builder.show();
    }


    /**
     * Returns true when at least one WidgetProvider instance is placed; a null id array counts as
     * none.
     */
    private boolean hasWidgetInstalled() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] widgetIds = manager.getAppWidgetIds(
                new ComponentName(getApplicationContext(), WidgetProvider.class));
        return (widgetIds != null && widgetIds.length > 0);
    }

    /**
     * Asks the launcher to pin the widget and shows a snackbar when pinning is unsupported or the
     * request is refused. getSystemService(Class) needs API 23 and requestPinAppWidget needs API
     * 26, and showNewsDialog offers this only on API 26 or later.
     */
    private void requestWidgetPin() {
        AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
        ComponentName myProvider = new ComponentName(getApplicationContext(), WidgetProvider.class);
        if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
            boolean success = appWidgetManager.requestPinAppWidget(myProvider, null, null);
            if (!success) {
                AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                        R.string.msg_widget_pin_not_pinned, Snackbar.LENGTH_LONG);
            }
        } else {
            AppUtils.showSnackbarRes(findViewById(android.R.id.content),
                    R.string.msg_widget_pin_not_supported, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Sends the app name, the version string, the number as a string and the package name to the
     * update check. The callback ignores null or blank replies and opens the update dialog only
     * when the reply starts with "NEWVERSION" in any letter case; Locale.ENGLISH keeps the
     * upper-casing the same whatever the device locale.
     */
    private void checkForUpdate() {
        new ReportApi.UpdateCheckTask(getString(R.string.app_name), "4.1",
                String.valueOf(32693), getPackageName(), data -> {
            if (data == null) return;
            if (data.trim().isEmpty()) return;
            if (data.toUpperCase(Locale.ENGLISH).startsWith("NEWVERSION")) {
                showUpdateDialog(data);
            }
        });
    }

    /**
     * Shown when unpacking fails; it cannot be cancelled and its only button closes the activity,
     * so the app does not go on without a database.
     */
    private void showDatabaseError() {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setTitle(R.string.msg_error);
        // The 2 passed here is the same number as the free-space check in onCreate, formatted
        // through AppUtils.toPersianDigits.
        builder.setMessage(getString(R.string.msg_db_failure,
                AppUtils.toPersianDigits(String.valueOf(2L))));
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.mnu_exit, (dialog, which) -> finish());
        builder.show();
    }

    /**
     * Each if block below checks one tag and, on a match, begins a new transaction; blocks run in
     * order and each overwrites transaction, so the last matching block wins. Tags that need
     * arguments or a fragment are ignored when those are null, and an unknown tag leaves
     * transaction null, so nothing is committed and the buttons stay as they are.
     */
    @Override
    public void navigateTo(String tag, Fragment fragment, Bundle arguments) {
        if (tag == null || tag.trim().isEmpty()) return;
        FragmentTransaction transaction = null;
        boolean showSearch = false;
        boolean showLogo = false;
        boolean showNightMode = false;
        // The start screen uses the platform slide animations and gets no back-stack entry, so
        // back from it pops any earlier entries or, with none left, finishes the activity.
        if ("AP_START".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            transaction.replace(R.id.fl_ma_Container, StartFragment.newInstance());
            showNightMode = true;
        }
        if ("AP_GOTO_POETS".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            // The four animations cover entering and leaving, plus the reverse pair that plays
            // when this entry is popped by back.
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, PoetsFragment.newInstance());
            transaction.addToBackStack("AP_GOTO_POETS");
            showLogo = true;
        }
        if ("AP_GOTO_TITLES".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, TitlesFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_TITLES");
            showSearch = true;
        }
        if ("AP_GOTO_NAMES".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, NamesFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_NAMES");
            showSearch = true;
        }
        if ("AP_GOTO_LINES".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, LinesFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_LINES");
            showSearch = true;
        }
        // Widget launches replace the screen without a back-stack entry, so back from the poem
        // pops any earlier entries or, with none left, finishes the activity; the widget search
        // launch below works the same way.
        if ("AP_GOTO_LINES_FROM_WIDGET".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, LinesFragment.newInstance(arguments));
            showSearch = true;
        }
        if ("AP_GOTO_SEARCH".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, SearchFragment.newInstance());
            transaction.addToBackStack("AP_GOTO_SEARCH");
            showLogo = true;
        }
        if ("AP_GOTO_SEARCH_FROM_WIDGET".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, SearchFragment.newInstance());
            showLogo = true;
        }
        if ("AP_GOTO_TOP_SEARCH".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, SearchFragment.newInstanceFromArgs(arguments));
            transaction.addToBackStack("AP_GOTO_TOP_SEARCH");
            showLogo = true;
        }
        // STARS and STARS_POET open the same fragment class and differ only in the name of the
        // back-stack entry; NOTES and NOTES_POET work the same way.
        if ("AP_GOTO_STARS".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, StarsFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_STARS");
            showLogo = true;
        }
        if ("AP_GOTO_STARS_POET".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, StarsFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_STARS_POET");
            showLogo = true;
        }
        if ("AP_GOTO_NOTES".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, NotesFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_NOTES");
            showLogo = true;
        }
        if ("AP_GOTO_NOTES_POET".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, NotesFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_NOTES_POET");
            showLogo = true;
        }
        if ("AP_GOTO_NOTE".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, NoteFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_NOTE");
            showLogo = true;
        }
        if ("AP_GOTO_OMEN".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, OmenFragment.newInstance());
            transaction.addToBackStack("AP_GOTO_OMEN");
            showLogo = true;
        }
        if ("AP_GOTO_BIO_LIST".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, BioListFragment.newInstance());
            transaction.addToBackStack("AP_GOTO_BIO_LIST");
            showLogo = true;
        }
        if ("AP_GOTO_BIO".equals(tag) && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, BioFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_BIO");
            showLogo = true;
        }
        if ("AP_GOTO_POESY".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, PoesyFragment.newInstance());
            transaction.addToBackStack("AP_GOTO_POESY");
            showLogo = true;
        }
        if ("AP_GOTO_DAILY_POEM".equals(tag)) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.replace(R.id.fl_ma_Container, DailyPoemFragment.newInstance());
            transaction.addToBackStack("AP_GOTO_DAILY_POEM");
            showLogo = true;
        }
        // Instead of replacing, this hides the given fragment and adds the poem on top, so the
        // hidden screen keeps its state; popping this entry reverses both steps and shows it
        // again.
        if ("AP_GOTO_LINES_FROM_SEARCH".equals(tag) &&
                fragment != null && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right,
                    R.anim.exit_to_left);
            transaction.hide(fragment);
            transaction.add(R.id.fl_ma_Container, LinesFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_LINES_FROM_SEARCH");
            showSearch = true;
        }
        if ("AP_GOTO_NAMES_FROM_SEARCH".equals(tag) &&
                fragment != null && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right,
                    R.anim.exit_to_left);
            transaction.hide(fragment);
            transaction.add(R.id.fl_ma_Container, NamesFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_NAMES_FROM_SEARCH");
            showSearch = true;
        }
        // Matches the same tag as the earlier AP_GOTO_BIO block. When a fragment is passed, this
        // later block runs as well, and its hide-and-add transaction replaces the earlier one,
        // which is dropped without being committed.
        if ("AP_GOTO_BIO".equals(tag) &&
                fragment != null && arguments != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right,
                    R.anim.exit_to_left);
            transaction.hide(fragment);
            transaction.add(R.id.fl_ma_Container, BioFragment.newInstance(arguments));
            transaction.addToBackStack("AP_GOTO_BIO");
            showLogo = true;
        }
        // Commits only while the activity is live and its state is not yet saved, since committing
        // after onSaveInstanceState throws; any other exception is swallowed. The buttons change
        // only when the commit did not throw, and the menu button is always shown after
        // navigation.
        if (transaction != null && !isFinishing() && !getSupportFragmentManager().isStateSaved()) {
            try {
                transaction.commit();
                updateActionButtons(showSearch, showLogo, showNightMode, true);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Detaches the ad listener before destroying the ad, so no ad callback reaches the views
     * during teardown. It then stops pending work of a search or poesy screen still in the
     * container and clears keep-screen-on before the base class finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).cancelPendingSearch();
        }
        if (fragment instanceof PoesyFragment) {
            ((PoesyFragment) fragment).cancelSearch();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the base onPause and resumed after the base onResume, which
        // brackets the time the activity is in front.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Re-read on each resume, so a change made in settings takes effect on return, whether it
        // turns the flag on or off.
        keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepScreenLight", false);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Completes a start-screen navigation that DatabaseUnzipTask could not commit because the
        // state was already saved.
        if (startPending) {
            startPending = false;
            navigateTo("AP_START", null, null);
        }
        // Picks up a night-mode value that was stored while this activity was not in front.
        checkThemeChanged();
    }

    @Override
    public void onBackPressed() {
        // The visible fragment, if it is one of these types, may consume the back press; handled
        // becomes true when its hook says so, and only the hook for that fragment's class runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
        boolean handled = false;
        if (fragment instanceof PoetsFragment) {
            handled = ((PoetsFragment) fragment).clearSearchText();
        }
        if (fragment instanceof SearchFragment) {
            handled = ((SearchFragment) fragment).handleBackPressed();
        }
        if (fragment instanceof NoteFragment) {
            handled = ((NoteFragment) fragment).confirmDiscard();
        }
        if (fragment instanceof PoesyFragment) {
            handled = ((PoesyFragment) fragment).collapseOptionsIfOpen();
        }
        if (fragment instanceof LinesFragment) {
            handled = ((LinesFragment) fragment).handleBack();
        }
        
        // Search mode is checked after the hooks, so a back press in search mode may also run the
        // fragment's hook, but it always closes search and never pops a screen.
        if (isSearchMode) {
            searchCancelButton.callOnClick();
            return;
        } else if (!handled) {
            try {
                // super.onBackPressed throws IllegalStateException when the state is already
                // saved; the activity is then finished instead.
                super.onBackPressed();
            } catch (IllegalStateException e) {
                finish();
            }
        }
        
        // The tag is read after the pop, so the buttons match the screen now shown.
        String curFragTag = getCurrentFragmentTag();
        // An empty tag means no recognised screen, so the buttons are left as they are. When a
        // hook handled the press, the same screen stays, and animateScaleY skips buttons already
        // in the right state, so nothing visibly changes.
        if (curFragTag == null || curFragTag.isEmpty()) return;
        boolean showSearch = false;
        boolean showLogo = false;
        boolean showNightMode = false;
        boolean showMenu = false;
        // The start screen shows night mode and menu, the list, search and info screens show the
        // logo, and titles, names and lines show the search button; every listed screen keeps the
        // menu.
        switch (curFragTag) {
            case "FRAG_TAG_START":
                showLogo = false;
                showSearch = false;
                showNightMode = true;
                showMenu = true;
                break;
            case "FRAG_TAG_POETS":
            case "FRAG_TAG_SEARCH":
            case "FRAG_TAG_STARS":
            case "FRAG_TAG_NOTES":
            case "FRAG_TAG_NOTE":
            case "FRAG_TAG_OMEN":
            case "FRAG_TAG_BIO_LIST":
            case "FRAG_TAG_BIO":
            case "FRAG_TAG_POESY":
            case "FRAG_TAG_DAILY_POEM":
                showLogo = true;
                showSearch = false;
                showNightMode = false;
                showMenu = true;
                break;
            case "FRAG_TAG_TITLES":
            case "FRAG_TAG_NAMES":
            case "FRAG_TAG_LINES":
                showLogo = false;
                showSearch = true;
                showNightMode = false;
                showMenu = true;
                break;
        }
        updateActionButtons(showSearch, showLogo, showNightMode, showMenu);
    }

    /**
     * Order matters here: state tracking and the theme are set before super.onCreate, and night
     * mode is settled before setContentView so applyThemeColors reads the final value. The static
     * sizes and animation times are cached before anything that animates runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setState("MainActivity");
        setTheme(R.style.AppMain);
        super.onCreate(savedInstanceState);
        // Initialises the ads SDK with an empty callback; loadAd requests an ad later, from
        // setupViews.
        MobileAds.initialize(getApplicationContext(), initializationStatus -> {
        });
        isNightMode = isNightMode(this);
        // -1 means no display mode was ever chosen. Then API 29 and later default to following the
        // system and older versions to day mode; for example, a first start on API 30 with the
        // system in dark mode stores displayMode 4 and nightMode true.
        int displayMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("displayMode", -1);
        int defaultDisplayMode;
        if (displayMode == -1) {
            if (Build.VERSION.SDK_INT >= 29) {
                defaultDisplayMode = 4;
            } else {
                defaultDisplayMode = 1;
            }
        } else {
            defaultDisplayMode = displayMode;
        }
        // 1: day, 2: night, 4: follow the system
        switch (defaultDisplayMode) {
            case 1:
                if (isNightMode) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", false).apply();
                    isNightMode = false;
                }
                break;
            case 2:
                if (!isNightMode) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", true).apply();
                    isNightMode = true;
                }
                break;
            // Writes 4 back so the default becomes an explicit choice, then copies the system's
            // current night state into the preference on every start, so a system change made
            // while the app was closed is followed. A value other than 1, 2 or 4 leaves the stored
            // night mode as it is.
            case 4:
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("displayMode", 4).apply();
                boolean isSystemNightMode = SettingsActivity.isSystemNightMode(this);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nightMode", isSystemNightMode).apply();
                isNightMode = isSystemNightMode;
                break;
        }
        setContentView(R.layout.activity_main);
        // apply has already updated the in-memory preferences, so applyThemeColors sees the value
        // settled above.
        applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.rl_ma_ActionBar));
        searchButton = findViewById(R.id.ib_ma_Search);
        searchCancelButton = findViewById(R.id.ib_ma_SearchCancel);
        logoButton = findViewById(R.id.ib_ma_Logo);
        nightModeButton = findViewById(R.id.ib_ma_NightMode);
        menuButton = findViewById(R.id.ib_ma_Menu);
        titleView = findViewById(R.id.tv_ma_Title);
        searchEditText = findViewById(R.id.et_ma_Search);
        ActionBar actionBar = getSupportActionBar();
        // Hides the window's action bar; the layout's own top bar, rl_ma_ActionBar, is used
        // instead.
        if (actionBar != null) actionBar.hide();
        highlightColor = ContextCompat.getColor(this, R.color.highlightColor);
        textMicroSize = this.getResources().getDimension(R.dimen.textMicro);
        textSmallSize = this.getResources().getDimension(R.dimen.textSmall);
        textMediumSize = this.getResources().getDimension(R.dimen.textMedium);
        textLargeSize = this.getResources().getDimension(R.dimen.textLarge);
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        PoemDatabaseHelper poemDatabaseHelper = new PoemDatabaseHelper(this);
        if (!poemDatabaseHelper.isDatabaseReady()) {
            poemDatabaseHelper.close();
            // Usable space on the data partition in whole megabytes, rounded down by integer
            // division: 1.5 MB, or 1572864 bytes, gives 1, which is below 2 and shows the exit
            // dialog instead of unpacking.
            long storageInMb = Environment.getDataDirectory().getUsableSpace() / 1024 / 1024;
            if (storageInMb < 2L) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.stat_sys_warning);
                builder.setTitle(R.string.msg_error);
                builder.setMessage(getString(R.string.msg_file_space,
                        AppUtils.toPersianDigits(String.valueOf(2L))));
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.mnu_exit, (dialog, which) -> finish());
                builder.show();
            } else {
                // Shows the first-run panel and its progress bar; DatabaseUnzipTask hides the
                // panel and calls setupViews when it is done.
                findViewById(R.id.ll_ma_FirstRun).setVisibility(View.VISIBLE);
                new DatabaseUnzipTask(this).execute();
            }
        } else {
            poemDatabaseHelper.close();
            // With the database ready, the start screen opens at once, and a widget intent may
            // then replace it.
            navigateTo("AP_START", null, null);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if ("gotoApp".equalsIgnoreCase(bundle.getString("action")) &&
                        "appWidget".equalsIgnoreCase(bundle.getString("from"))) {
                    if ("com.dalverex.nebesht.action.gotoapp".equalsIgnoreCase(getIntent().getAction())) {
                    }
                }
                // A widget search launch needs both matching extras and the matching intent
                // action; it opens the search screen with an empty query in place of the start
                // screen, without a back-stack entry.
                if ("gotoSearch".equalsIgnoreCase(bundle.getString("action")) &&
                        "appWidget".equalsIgnoreCase(bundle.getString("from"))) {
                    if ("com.dalverex.nebesht.action.search".equalsIgnoreCase(getIntent().getAction())) {
                        navigateTo("AP_GOTO_SEARCH_FROM_WIDGET", null,
                                SearchFragment.createArguments(""));
                    }
                }
                if ("gotoPoem".equalsIgnoreCase(bundle.getString("action")) &&
                        "appWidget".equalsIgnoreCase(bundle.getString("from"))) {
                    if ("com.dalverex.nebesht.action.gotopoem".equalsIgnoreCase(getIntent().getAction())) {
                        // getLong returns 0 when nameId is missing, which fails the positive
                        // check, so such a launch stays on the start screen.
                        long nameId = getIntent().getExtras().getLong("nameId");
                        if (nameId > 0) {
                            navigateTo("AP_GOTO_LINES_FROM_WIDGET", null,
                                LinesFragment.createArguments(nameId, "", false, false, false));
                        }
                    }
                }
            }
            // setupViews runs after eight short plus two long animation times, skipped if the
            // activity is finishing by then: with 200 and 500 ms this is 1600 + 1000 = 2600 ms.
            new Handler(getMainLooper()).postDelayed(() -> {
                if (isFinishing()) return;
                setupViews();
            }, (shortAnimTime * 8L) + (longAnimTime * 2L));
        }
    }
}

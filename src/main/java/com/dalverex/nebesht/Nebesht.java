/*
 * Sets process-wide behaviour before any screen appears: a static block enables vector drawables,
 * attachBaseContext installs MultiDex, and onCreate installs a crash handler. On an uncaught
 * exception, the handler formats thread and stack details and writes them to a private file. It
 * then records in preferences whether that write worked and passes the exception on to the
 * previous handler. The static helpers test the fixed application-id string for suffixes to tell
 * flavors apart; for this id, which ends in dashtestani, their results are constant.
 */
package com.dalverex.nebesht;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.dalverex.nebesht.ui.BuildInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application Class used for:
 * - Enabling vector drawables from resources
 * - In-App crash reporting
 * - Attaching base context
 */

public class Nebesht extends MultiDexApplication {

    /**
     * Returns a prefix depending on the app flavor.
     * @return Prefix derived from the application id
     */
    public static String getPrefix() {
        // For this id, substring(21) drops "com.dalverex.nebesht." (21 characters), giving the
        // prefix "nebesht_dashtestani_". The base id alone gives "nebesht_".
        if (isNotNebesht()) {
            return "nebesht_".concat("com.dalverex.nebesht.dashtestani".substring(21)).concat("_");
        } else {
            return "nebesht_";
        }
    }

    /**
     * Neither suffix matches this id, so this returns false.
     */
    public static boolean isHafezOrNebesht() {
        return "com.dalverex.nebesht.dashtestani".toLowerCase(Locale.ENGLISH).endsWith("nebesht") || "com.dalverex.nebesht.dashtestani".toLowerCase(Locale.ENGLISH).endsWith("hafez");
    }

    /**
     * Returns true here, since the id ends in neither excluded suffix.
     */
    public static boolean isPrimaryFlavor() {
        return !"com.dalverex.nebesht.dashtestani".toLowerCase(Locale.ENGLISH).endsWith("sohrab") && !"com.dalverex.nebesht.dashtestani".toLowerCase(Locale.ENGLISH).endsWith("akhavan");
    }

    /**
     * Returns true here, and that result selects the longer prefix in getPrefix.
     */
    public static boolean isNotNebesht() {
        return !"com.dalverex.nebesht.dashtestani".toLowerCase(Locale.ENGLISH).endsWith("nebesht");
    }

    // In-App Crash Reporter:
    private void logUncaughtException(Thread t, Throwable e) {
        final String formattedDate = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.ENGLISH).format(new Date());
        // A null label leaves the date without a bracketed suffix.
        final String debugPostfix = BuildInfo.getBuildLabel((byte) 1, false, (byte) 2);
        String log = "Exception accrued on: ".concat(formattedDate + (debugPostfix == null ? "" : " (".concat(debugPostfix).concat(")"))).concat("\n");
        log += "Thread Name: ".concat(t.getName()).concat(" (ID: ").concat(String.valueOf(t.getId())).concat(")").concat("\n");
        log += "Status: ".concat(t.getState().toString()).concat("\n");
        final String msg = e.getMessage();
        // A throwable without a message is written as *NULL*, so this line is never empty.
        log += "Message: \n".concat(msg == null ? "*NULL*" : msg).concat("\n\n");
        log += "Stack Trace:\n".concat(TextUtils.join("\n", e.getStackTrace()));
        saveErrorLog(log);
    }

    @SuppressLint("ApplySharedPref")
    private boolean saveErrorLog(String log) {
        boolean success;
        // MODE_PRIVATE truncates the file, so only the most recent crash is kept.
        final String filename = "last_error.log";
        try (FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
             OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
            writer.write(log);
            success = true;
        } catch (IOException e) {
            success = false;
        }

        // commit writes synchronously, whereas apply could still be pending when the previous
        // handler ends the process, and the flag would be lost. The flag is false when the file
        // write failed.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("lastError", success)
                .commit();

        return success;
    }

    // In-App Crash Reporter end

    static {
        // Runs once when the class loads, before any activity inflates vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here because secondary dex files must be loaded before any code in them runs,
        // which can be as early as onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up crash handler:
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured first and called after logging, so the usual crash
        // handling still follows; when none existed, logging is all that happens.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            logUncaughtException(t, e);
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        });
    }

}

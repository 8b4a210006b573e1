/*
 * Builds the about screen: onCreate fills labels with version, credit and date strings, and wires
 * click handlers that open web pages, a news dialog, an email chooser and a feedback dialog. The
 * news dialog gets its text from readNewsText, which reads an asset whose name is derived from the
 * version string. The version label set early in onCreate is read again by the email handler for
 * its subject, so that handler depends on this setup having run. Colours come from
 * MainActivity.applyThemeColors, applied to the content root and the action bar.
 */
package com.dalverex.nebesht;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.dialog.FeedbackDialog;
import com.dalverex.nebesht.ui.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends StateTrackingActivity {

    /**
     * Reads the whole asset line by line, ending each line with a newline, then converts digits
     * with AppUtils.toPersianDigits; any failure, such as a missing asset, returns the load-error
     * string instead of throwing.
     */
    private String readNewsText() {
        // Removing the dot gives "wn_v" + "41" + ".txt", that is wn_v41.txt.
        String wnFile = "wn_v".concat("4.1".replace(".", "")).concat(".txt");
        try (InputStream in = getAssets().open(wnFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            StringBuilder builder = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                builder.append(line)
                        .append("\n");
            }

            return AppUtils.toPersianDigits(builder.toString());
        } catch (Exception e) {
            return getString(R.string.about_news_load_error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setState("AboutActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        MainActivity.applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.ll_aa_ActionBar));

        final TextView tvVersion = findViewById(R.id.tv_aa_Version);
        // The label shows the version caption, the digit-converted "4.1", then the converted 32693
        // in brackets; the email handler later copies this exact text into its subject.
        tvVersion.setText(getString(R.string.about_version)
                .concat(" ")
                .concat(AppUtils.toPersianDigits("4.1"))
                .concat(" ")
                .concat("(")
                .concat(String.valueOf(AppUtils.toPersianNumber(32693)))
                .concat(")"));

        final String strDeveloper = getString(R.string.about_developer_cap)
                .concat(" : ")
                .concat(getString(R.string.about_developer_name));

        ((TextView) findViewById(R.id.tv_aa_Developer)).setText(strDeveloper);

        TextView tv = findViewById(R.id.tv_aa_Graphic);
        SpannableString ss = new SpannableString(getString(R.string.about_graphic_cap) + " : " + getString(R.string.about_graphic_name));
        // Underlines from length-4 up to length-1, so the three characters before the last are
        // marked; for a 20-character string that is indices 16 to 18. The string needs at least
        // four characters, or setSpan throws on a negative start.
        ss.setSpan(new UnderlineSpan(), ss.length() - 4, ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        tv.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.design-studio.example"));
            startActivity(i);
        });

        tv = findViewById(R.id.tv_aa_FontCR);
        ss = new SpannableString(getString(R.string.about_font_cap));
        // Here the four characters before the last are underlined: for 20 characters, indices 15
        // to 18.
        ss.setSpan(new UnderlineSpan(), ss.length() - 5, ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        tv.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://rastikerdar.github.io/vazir-font/"));
            startActivity(i);
        });

        final String strTesters = getString(R.string.about_testers_cap)
                .concat(" : ")
                .concat(getString(R.string.about_testers_name));

        ((TextView) findViewById(R.id.tv_aa_Testers)).setText(strTesters);

        findViewById(R.id.tv_about_Privacy).setOnClickListener(v -> {
            String url = getString(R.string.privacy_policy_url);
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });

        findViewById(R.id.tv_about_Terms).setOnClickListener(v -> {
            String url = getString(R.string.terms_and_conditions_url);
            // Same scheme rule as the privacy link.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });

        ((TextView) findViewById(R.id.tv_aa_Copyright)).setText(getString(R.string.about_copyright));

        ((TextView) findViewById(R.id.tv_aa_Date)).setText(getString(R.string.about_date));

        findViewById(R.id.btn_aa_News).setOnClickListener(v -> {
            // Inflated with a null parent because the view is attached to the dialog later through
            // setView.
            final View newsView = LayoutInflater.from(this).inflate(R.layout.dialog_news, null);

            ((TextView) newsView.findViewById(R.id.tv_dn_News)).setText(readNewsText());
            final AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
            alertBox.setIcon(R.mipmap.ic_launcher);
            // The title combines the app name with the same two converted figures shown in the
            // version label.
            alertBox.setTitle(getString(R.string.app_name) + " (نگارش " + AppUtils.toPersianDigits("4.1") + " - " + AppUtils.toPersianNumber(32693) + ")");
            alertBox.setView(newsView);
            alertBox.setNegativeButton(R.string.msg_close, null);
            alertBox.setCancelable(true);
            alertBox.show();
        });

        findViewById(R.id.btn_aa_Email).setOnClickListener(v -> {
            // Device details go into the body below a separator line, leaving room above it for
            // the sender's own message.
            String info = "App: " + getString(R.string.app_name);
            info += "\nOS Version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
            info += "\nModel (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name).concat(" (").concat(tvVersion.getText().toString()).concat(")"));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n_________________________________\n" + info);
            try {
                // If no app can take the intent, the exception is caught and the tap does nothing.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.about_email)));
            } catch (ActivityNotFoundException e) {
                // No Email Client!
            }
        });

        findViewById(R.id.btn_aa_Feedback).setOnClickListener(v -> {
            Dialog feedbackDialog = new FeedbackDialog(this);
            // After dismissal, hiding the soft keyboard is posted to the main looper and delayed
            // by MainActivity.shortAnimTime; the window token comes from the activity's root view,
            // so the call targets the activity window rather than the closed dialog.
            feedbackDialog.setOnDismissListener(dialogInterface -> new Handler(getMainLooper()).postDelayed(() -> {
                final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                }
            }, MainActivity.shortAnimTime));
            feedbackDialog.show();
        });
    }
}

/*
 * Shows a full-screen form that sends an error report, with the title and user id given at
 * construction plus a description, an optional name and an optional email, through
 * ReportApi.BugReportRequest. A Send click runs validateInput. If that passes,
 * setFormEnabled(false) locks the form behind the progress bar and the request is built. Its
 * callback opens one of three result alerts and unlocks the form. When the email is empty,
 * validation opens a warning whose "not interested" button sets notInterested and clicks Send
 * again, so that one pass succeeds without an email. Name and email are reloaded from and saved
 * through BugReportDialog's static helpers.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.ReportApi;

public class ErrorReportDialog extends Dialog {
    private RelativeLayout rootLayout;
    private LinearLayout controlsLayout;
    private ProgressBar progressBar;
    private TextInputEditText errorDescInput;
    private TextInputEditText userNameInput;
    private TextInputEditText userEmailInput;
    private Button sendButton;
    private Button closeButton;

    /**
     * Set only by the email warning's "not interested" button and read by the next validateInput
     * pass with an empty email, which clears it again, so the skip covers a single send attempt.
     */
    private boolean notInterested = false;

    private final String title;
    private final long userId;

    /**
     * Views are bound only in onCreate, so no other method may run before the dialog is shown;
     * validateInput later rejects a userId below 1 and a null or blank title.
     */
    public ErrorReportDialog(Context context, long userId, String title) {
        super(context);
        this.title = title;
        this.userId = userId;
    }

    /**
     * A null Editable becomes an empty string and any other text is trimmed, so "  ab c " becomes
     * "ab c"; the same trimmed values are checked and sent.
     */
    private String textOf(EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * The alert cannot be cancelled, so the user must pick a button. "Add email" only focuses the
     * email field and sends nothing, while "not interested" re-runs the whole Send listener.
     */
    private void showEmailRequestWarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.msg_warning);
        dialog.setMessage(R.string.bug_msg_email_request);
        dialog.setNegativeButton(R.string.msg_not_interested,
                (d, which) -> {
                    notInterested = true;
                    d.dismiss();
                    // The flag must be set before this click; otherwise validateInput would find
                    // it false and open this same warning again.
                    sendButton.callOnClick();
                });
        dialog.setPositiveButton(R.string.msg_add_email,
                (d, which) -> {
                    userEmailInput.requestFocus();
                    d.dismiss();
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showMessage(int message) {
        // The snackbar is anchored on the content view found in this dialog's own window, so it
        // appears over the form rather than the activity.
        AppUtils.showSnackbar(findViewById(android.R.id.content), getContext().getString(message), Snackbar.LENGTH_LONG);
    }

    private void showSendFailed(String error) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.bug_msg_send_failed);
        // The raw result string from the request becomes the alert body as it is.
        dialog.setMessage(error);
        dialog.setNeutralButton(R.string.msg_close, null);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void showNotConnected() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.msg_error);
        dialog.setMessage(R.string.bug_msg_not_connected);
        dialog.setNeutralButton(R.string.msg_close, null);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void showSendSuccess() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.bug_msg_send_success);
        dialog.setMessage(R.string.bug_msg_send_success_thanks);
        // Closing the success alert also dismisses the report dialog itself.
        dialog.setNeutralButton(R.string.msg_close, (d, which) -> {
            dismiss();
            ErrorReportDialog.this.dismiss();
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Checks run in a fixed order: user id, title, description, email. The first failure shows its
     * message and returns false. Name and email are saved only when a non-empty, valid email was
     * typed; the "not interested" path returns true before reaching the saves.
     */
    private boolean validateInput() {
        if (userId < 1) {
            showMessage(R.string.error_msg_error_no_name_id);
            return false;
        }

        if (title == null || title.trim().isEmpty()) {
            showMessage(R.string.error_msg_error_no_title);
            return false;
        }

        String desc = textOf(errorDescInput);
        // The description needs at least four characters and a space: "abc" fails on length,
        // "abcd" fails for lacking a space, and "ab c" passes.
        if (desc.isEmpty() || desc.length() < 4 || !desc.contains(" ")) {
            errorDescInput.requestFocus();
            showMessage(R.string.error_msg_error_no_desc);
            return false;
        }

        String email = textOf(userEmailInput);
        if (email.isEmpty()) {
            // With an empty email, the first Send opens the warning and returns false. "Not
            // interested" then sets the flag and re-clicks Send, this branch returns true, and the
            // flag is reset for later sends.
            if (notInterested) {
                notInterested = false;
                return true;
            } else {
                showEmailRequestWarning();
                return false;
            }
        } else if (!AppUtils.isValidEmail(email)) {
            userEmailInput.requestFocus();
            showMessage(R.string.bug_msg_error_email);
            return false;
        }

        // The name is saved even when empty, overwriting any earlier saved name.
        BugReportDialog.saveName(getContext().getApplicationContext(), textOf(userNameInput));
        BugReportDialog.saveEmail(getContext().getApplicationContext(), textOf(userEmailInput));
        return true;
    }

    /**
     * With false, the progress bar is shown, every input and button is disabled and the controls
     * are dimmed to half opacity; true restores all of it.
     */
    private void setFormEnabled(boolean enabled) {
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        rootLayout.setEnabled(enabled);
        errorDescInput.setEnabled(enabled);
        userNameInput.setEnabled(enabled);
        userEmailInput.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        controlsLayout.setEnabled(enabled);
        controlsLayout.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_error_report);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        // In night mode the root gets the overlay color; otherwise a fully transparent
        // background.
        findViewById(R.id.dialog_error_report).setBackgroundColor(MainActivity.isNightMode(getContext()) ? colorOverlay : Color.TRANSPARENT);
        if (getWindow() != null) {
            // MATCH_PARENT for both sides makes the dialog fill the screen; onStart repeats
            // this.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        setTitle(R.string.mnu_error_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootLayout = findViewById(R.id.dialog_error_report);
        controlsLayout = findViewById(R.id.ll_der_Controls);
        progressBar = findViewById(R.id.pb_der_Wait);

        errorDescInput = findViewById(R.id.tiet_der_ErrorDesc);
        userNameInput = findViewById(R.id.tiet_der_UserName);
        userEmailInput = findViewById(R.id.tiet_der_UserEmail);

        // The inputs are prefilled with the last saved name and email, so a user who once gave
        // them does not retype them.
        userNameInput.setText(BugReportDialog.loadSavedName(getContext().getApplicationContext()));
        userEmailInput.setText(BugReportDialog.loadSavedEmail(getContext().getApplicationContext()));

        sendButton = findViewById(R.id.btn_der_Send);
        sendButton.setOnClickListener(v -> {
            if (!validateInput()) {
                return;
            }

            setFormEnabled(false);

            // The request object is not kept. Its last argument is the callback that receives a
            // result string, and the description, name and email are read again, trimmed, at this
            // moment.
            new ReportApi.BugReportRequest(
                    getContext().getString(R.string.app_name),
                    "4.1",
                    String.valueOf(32693),
                    getContext().getPackageName(),
                    String.valueOf(1),
                    title,
                    userId + "",
                    textOf(errorDescInput),
                    textOf(userNameInput),
                    textOf(userEmailInput),
                    result -> {
                        // Matching ignores case. Any other string, including null, falls through
                        // to the failure alert.
                        if ("NOT_CONNECTED".equalsIgnoreCase(result)) {
                            showNotConnected();
                        } else if ("SUCCESS".equalsIgnoreCase(result)) {
                            showSendSuccess();
                        } else {
                            showSendFailed(result);
                        }
                        // This runs after whichever alert was opened, so the form is unlocked on
                        // success too, beneath the success alert.
                        setFormEnabled(true);
                    });
        });

        closeButton = findViewById(R.id.btn_der_Close);
        closeButton.setOnClickListener(v -> dismiss());
    }

    /**
     * Runs after onCreate on every start: it applies the full-screen size again and sets the
     * window background from the windowBackground color.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}

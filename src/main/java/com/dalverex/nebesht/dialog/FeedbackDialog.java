/*
 * Shows a full-screen feedback form with a feedback text, an optional name and an optional email,
 * and sends them through ReportApi.FeedbackRequest. Send runs validateInput. If that passes, the
 * form is locked behind the progress bar until the request's callback opens an alert for
 * not-connected, success or failure and unlocks it again. An empty email first raises a warning;
 * its "not interested" choice sets notInterested and clicks Send again so that one attempt passes.
 * Name and email are prefilled from and saved through BugReportDialog's static helpers, the same
 * ones the error report form uses.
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

public class FeedbackDialog extends Dialog {
    private RelativeLayout rootLayout;
    private LinearLayout controlsLayout;
    private ProgressBar progressBar;
    private TextInputEditText feedbackDescInput;
    private TextInputEditText userNameInput;
    private TextInputEditText userEmailInput;
    private Button sendButton;
    private Button closeButton;

    /**
     * Consumed and reset by the next validateInput call that finds an empty email, so each "not
     * interested" answer lets exactly one send through.
     */
    private boolean notInterested = false;

    public FeedbackDialog(Context context) {
        super(context);
    }

    /**
     * Returns "" for a null Editable and otherwise trims the text, e.g. " hi there " gives "hi
     * there"; both validation and the request use this trimmed form.
     */
    private String textOf(EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * Not cancellable: "add email" just moves focus to the email field, while "not interested"
     * sets the flag and triggers the Send listener again.
     */
    private void showEmailRequestWarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.msg_warning);
        dialog.setMessage(R.string.bug_msg_email_request);
        dialog.setNegativeButton(R.string.msg_not_interested,
                (d, which) -> {
                    notInterested = true;
                    d.dismiss();
                    // The flag has to be set before this call, or validateInput would open this
                    // warning once more instead of passing.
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

    /**
     * The snackbar is attached to the dialog window's content view so it shows above the form.
     */
    private void showMessage(int message) {
        AppUtils.showSnackbar(findViewById(android.R.id.content), getContext().getString(message), Snackbar.LENGTH_LONG);
    }

    private void showSendFailed(String error) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.bug_msg_send_failed);
        // The failure alert displays whatever result string the request returned.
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
        // Closing this alert also dismisses the feedback dialog.
        dialog.setNeutralButton(R.string.msg_close, (d, which) -> {
            dismiss();
            FeedbackDialog.this.dismiss();
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Checks the feedback text first, then the email. A failed check focuses the offending field
     * where there is one and returns false. Name and email are saved only after a non-empty, valid
     * email; the "not interested" path returns true without saving.
     */
    private boolean validateInput() {
        String feedback = textOf(feedbackDescInput);
        // Feedback must be at least four characters and contain a space: "good" fails, "so good"
        // passes.
        if (feedback.isEmpty() || feedback.length() < 4 || !feedback.contains(" ")) {
            feedbackDescInput.requestFocus();
            showMessage(R.string.feedback_msg_error_empty);
            return false;
        }

        String email = textOf(userEmailInput);
        if (email.isEmpty()) {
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

        // The name is saved as typed, even when empty, replacing any earlier saved name.
        BugReportDialog.saveName(getContext().getApplicationContext(), textOf(userNameInput));
        BugReportDialog.saveEmail(getContext().getApplicationContext(), textOf(userEmailInput));
        return true;
    }

    /**
     * false shows the progress bar, disables the inputs and both buttons and halves the controls'
     * opacity; true undoes all of it.
     */
    private void setFormEnabled(boolean enabled) {
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        rootLayout.setEnabled(enabled);
        feedbackDescInput.setEnabled(enabled);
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
        // Must precede setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);

        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        // In night mode the root takes the overlay color; otherwise its background is transparent.
        findViewById(R.id.dialog_feedback).setBackgroundColor(MainActivity.isNightMode(getContext()) ? colorOverlay : Color.TRANSPARENT);
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        setTitle(R.string.mnu_error_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootLayout = findViewById(R.id.dialog_feedback);
        controlsLayout = findViewById(R.id.ll_dfb_Controls);
        progressBar = findViewById(R.id.pb_dfb_Wait);

        feedbackDescInput = findViewById(R.id.tiet_dfb_FeedbackDesc);
        userNameInput = findViewById(R.id.tiet_dfb_UserName);
        userEmailInput = findViewById(R.id.tiet_dfb_UserEmail);

        // Prefills the last saved contact details so repeat senders need not retype them.
        userNameInput.setText(BugReportDialog.loadSavedName(getContext().getApplicationContext()));
        userEmailInput.setText(BugReportDialog.loadSavedEmail(getContext().getApplicationContext()));

        sendButton = findViewById(R.id.btn_dfb_Send);
        sendButton.setOnClickListener(v -> {
            if (!validateInput()) {
                return;
            }

            setFormEnabled(false);

            // The request is not stored; the feedback, name and email are read fresh and trimmed
            // here, and the trailing lambda handles the result string.
            new ReportApi.FeedbackRequest(
                    getContext().getString(R.string.app_name),
                    "4.1",
                    String.valueOf(32693),
                    getContext().getPackageName(),
                    String.valueOf(1),
                    textOf(feedbackDescInput),
                    textOf(userNameInput),
                    textOf(userEmailInput),
                    result -> {
                        // Comparison ignores case; any other value, null included, goes to the
                        // failure alert.
                        if ("NOT_CONNECTED".equalsIgnoreCase(result)) {
                            showNotConnected();
                        } else if ("SUCCESS".equalsIgnoreCase(result)) {
                            showSendSuccess();
                        } else {
                            showSendFailed(result);
                        }
                        // Always reached after the chosen alert, so the form is usable again
                        // whatever the outcome.
                        setFormEnabled(true);
                    });
        });

        closeButton = findViewById(R.id.btn_dfb_Close);
        closeButton.setOnClickListener(v -> dismiss());
    }

    /**
     * On every start, after onCreate, the window is sized to fill the screen again and given the
     * windowBackground color.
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

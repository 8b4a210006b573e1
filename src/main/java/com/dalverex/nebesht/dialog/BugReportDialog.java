/*
 * Shows a full-screen form for reporting an app problem and sends it through
 * ReportApi.SendReportTask. The send button runs validateInput, which checks the fields in order,
 * may open a warning dialog, and on a valid email stores the name and email in default shared
 * preferences for prefilling next time; only when it passes does setFormEnabled lock the form
 * while the task runs. The task's callback picks a result dialog from the returned text and
 * unlocks the form. When built with a saved error Bundle, onCreate fills and locks the error
 * fields and presses send itself after a short delay, and a successful send then resets the stored
 * debug keys through resetDebugState.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.adapters.StringListAdapter;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.ReportApi;

import java.util.Arrays;

public class BugReportDialog extends Dialog {

    /**
     * Choices offered in the section drop-down, in display order; validateInput compares the
     * chosen text with the eighth entry to decide whether to show the search hint dialog.
     */
    private static final String[] sectionNames = new String[] {"صفحه اصلی",
            "فهرست شعرا", "تنظیم فهرست شعرا", "عناوین مجموعه ها", "عناوین شعرها",
            "نمایش شعر", "ایجاد تصویر", "جستجو", "علاقه ها", "یادداشت ها",
            "یادداشت جدید", "فال", "فهرست زندگینامه", "زندگینامه", "کمک مشاعره",
            "شعر روز", "تنظیم دامنه شعرا", "ویجت برنامه", "تنظیم\u200cهای برنامه",
            "تنظیم\u200cهای ویجت"
    };
    /**
     * Null when the one-argument constructor is used; when set, onCreate reads the keys lastError
     * and lastLifeCycle from it, and the send callback reads lastErrorHasData.
     */
    private Bundle savedState;
    private RelativeLayout rootLayout;
    private LinearLayout controlsLayout;
    private ProgressBar progressBar;
    /**
     * Set by the email warning's decline button so the next validateInput accepts an empty email;
     * validateInput clears it on that same pass, so each skip covers a single send.
     */
    private boolean emailSkipped = false;
    private AutoCompleteTextView sectionInput;
    private TextInputEditText errorMessageInput;
    private TextInputEditText bugDescInput;
    private TextInputEditText userNameInput;
    private TextInputEditText userEmailInput;
    private Button sendButton;
    private Button closeButton;

    public BugReportDialog(Context context) {
        super(context);
    }

    // prefills the form with a stored error report
    public BugReportDialog(Context context, Bundle savedState) {
        super(context);
        this.savedState = savedState;
    }

    /**
     * Returns the trimmed text, or an empty string when the field has no text, so callers can test
     * isEmpty and length without null checks.
     */
    private String readText(EditText input) {
        return (input.getText() == null) ? "" : input.getText().toString().trim();
    }

    /**
     * Yields an empty string when no email has been stored, so onCreate can pass it straight to
     * setText.
     */
    static String loadSavedEmail(Context context) {
        return AppUtils.nullToEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("formUserEmail", ""));
    }

    static String loadSavedName(Context context) {
        return AppUtils.nullToEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("formUserName", ""));
    }

    /**
     * Writes false to lastError and N/A to the last search terms and to every activity and
     * fragment lifecycle key in one edit; apply commits it asynchronously without blocking the UI
     * thread.
     */
    private void resetDebugState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

        editor.putBoolean("lastError", false);

        editor.putString("lastSearchTerm", "N/A");
        editor.putString("lastTopSearchTerm", "N/A");

        editor.putString("lastActivityCreate", "N/A");
        editor.putString("lastActivityStart", "N/A");
        editor.putString("lastActivityResume", "N/A");
        editor.putString("lastActivityPause", "N/A");
        editor.putString("lastActivityStop", "N/A");
        editor.putString("lastActivityDestroy", "N/A");

        editor.putString("lastFragmentCreate", "N/A");
        editor.putString("lastFragmentAttach", "N/A");
        editor.putString("lastFragmentStart", "N/A");
        editor.putString("lastFragmentResume", "N/A");
        editor.putString("lastFragmentPause", "N/A");
        editor.putString("lastFragmentStop", "N/A");
        editor.putString("lastFragmentDestroy", "N/A");
        editor.putString("lastFragmentDetach", "N/A");

        editor.apply();
    }

    /**
     * The stored value is trimmed, and an invalid address leaves any earlier stored email in
     * place.
     */
    static void saveEmail(Context context, String email) {
        //only a valid email is stored
        if (AppUtils.isValidEmail(email))
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("formUserEmail", email.trim())
                .apply();
    }

    /**
     * Skips null or empty names so a blank field does not overwrite a stored name; the value
     * reaching here from validateInput is already trimmed.
     */
    static void saveName(Context context, String name) {
        if (name == null || name.isEmpty())
            return;

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("formUserName", name.trim())
                .apply();
    }

    /**
     * Shown when the email field is empty: declining sets emailSkipped and presses send again so
     * validateInput passes on that run, while choosing to add an email only moves focus to the
     * email field. It cannot be cancelled, so one of the two buttons must be chosen.
     */
    private void showEmailRequiredDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder
                .setTitle(R.string.msg_warning)
                .setMessage(R.string.bug_msg_email_request)
                .setNegativeButton(R.string.msg_not_interested,
                        (dialog, which) -> {
                            // Must be set before callOnClick, because the click runs validateInput
                            // right away and reads this flag.
                            emailSkipped = true;
                            dialog.dismiss();
                            sendButton.callOnClick();
                        })
                .setPositiveButton(R.string.msg_add_email,
                        (dialog, which) -> {
                            userEmailInput.requestFocus();
                            dialog.dismiss();
                        })
                .setCancelable(false);

        dialogBuilder.show();
    }

    /**
     * Looks up the content view through the dialog, so the snackbar appears over this dialog's own
     * window.
     */
    private void showSnackbar(int messageId) {
        AppUtils.showSnackbar(
                findViewById(android.R.id.content),
                getContext().getString(messageId),
                Snackbar.LENGTH_LONG
        );
    }

    /**
     * serverMsg is any result text other than NOT_CONNECTED or SUCCESS, shown as the body of the
     * failure message.
     */
    private void showSendFailedDialog(String serverMsg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder
                .setTitle(R.string.bug_msg_send_failed)
                .setMessage(serverMsg)
                .setNeutralButton(R.string.msg_close, null)
                .setCancelable(true);

        dialogBuilder.show();
    }

    private void showNotConnectedDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder
                .setTitle(R.string.msg_error)
                .setMessage(R.string.bug_msg_not_connected)
                .setNeutralButton(R.string.msg_close, null)
                .setCancelable(true);

        dialogBuilder.show();
    }

    private void showSendSuccessDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder
                .setTitle(R.string.bug_msg_send_success)
                .setMessage(R.string.bug_msg_send_success_thanks)
                .setNeutralButton(R.string.msg_close, (dialog, which) -> {
                    // Closes the message and then the report form itself, so a successful send
                    // ends the report.
                    dialog.dismiss();
                    dismiss();
                })
                .setCancelable(true)
                //closing the message also closes this dialog
                .setOnCancelListener(dialog -> dismiss());

        dialogBuilder.show();
    }

    private void showSearchInfoDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder
                .setTitle(R.string.msg_warning)
                .setMessage(R.string.bug_msg_search_info)
                .setNeutralButton(R.string.msg_close, null)
                .setCancelable(true);

        dialogBuilder.show();
    }

    /**
     * Checks section, error message, description and email in that order and stops at the first
     * failure, putting focus on the bad field and showing a snackbar. The section never blocks; it
     * may only open the search hint. Name and email are saved only on the path with a non-empty
     * valid email, not when the email was skipped.
     */
    private boolean validateInput() {

        String appSection = readText(sectionInput);

        //a hint to help user send search bugs, in case this section is selected by them
        if (!appSection.isEmpty() && "جستجو".equalsIgnoreCase(appSection))
            showSearchInfoDialog();


        String errorMessage = readText(errorMessageInput);

        // The error message is optional, but a non-empty one shorter than four characters fails:
        // abc is rejected, abcd passes.
        if (!errorMessage.isEmpty()) {
            if (errorMessage.length() < 4) {
                errorMessageInput.requestFocus();
                showSnackbar(R.string.bug_msg_error_message_error);
                return false;
            }
        }


        String bugDesc = readText(bugDescInput);

        // The description is required, must be at least four characters and must contain a space,
        // so crash is rejected while app crash passes.
        if (bugDesc.isEmpty() || bugDesc.length() < 4 || !bugDesc.contains(" ")) {
            bugDescInput.requestFocus();
            showSnackbar(R.string.bug_msg_error_no_desc);
            return false;
        }


        String userEmail = readText(userEmailInput);

        // An empty email first opens the warning dialog and fails; after the user declines, the
        // second pass returns true here, clearing emailSkipped and returning before saveName and
        // saveEmail run.
        if (userEmail.isEmpty()) {
            if (emailSkipped) {
                emailSkipped = false;
                return true;
            } else {
                showEmailRequiredDialog();
                return false;
            }
        }

        // A non-empty email must pass AppUtils.isValidEmail even if the user skipped it earlier,
        // since the skip is honoured only for an empty field.
        if (!AppUtils.isValidEmail(userEmail)) {
            userEmailInput.requestFocus();
            showSnackbar(R.string.bug_msg_error_email);
            return false;
        }


        // Reached only with a non-empty valid email, so saveEmail always stores it here.
        saveName(getContext().getApplicationContext(), readText(userNameInput));
        saveEmail(getContext().getApplicationContext(), readText(userEmailInput));

        return true;
    }

    /**
     * Locks or unlocks every input and both buttons around a send, shows the progress bar while
     * locked and fades the controls to half opacity, so the form cannot be edited or sent again
     * while the task runs.
     */
    private void setFormEnabled(boolean isEnabled) {
        progressBar.setVisibility(
                isEnabled ? View.GONE : View.VISIBLE
        );

        rootLayout.setEnabled(isEnabled);
        sectionInput.setEnabled(isEnabled);
        errorMessageInput.setEnabled(isEnabled);
        bugDescInput.setEnabled(isEnabled);
        userNameInput.setEnabled(isEnabled);
        userEmailInput.setEnabled(isEnabled);
        sendButton.setEnabled(isEnabled);
        closeButton.setEnabled(isEnabled);

        controlsLayout.setEnabled(isEnabled);
        controlsLayout.setAlpha(isEnabled ? 1f : 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bug_report);

        //set background color for this dialog (overlay color in nightmode)
        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_bug_report)
                .setBackgroundColor(
                        !MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);

        if (getWindow() != null)
            getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );

        setTitle(R.string.mnu_bug_report);

        setCancelable(true);
        setCanceledOnTouchOutside(true);


        // The same root view tinted above; setFormEnabled toggles it along with the controls.
        rootLayout = findViewById(R.id.dialog_bug_report);
        controlsLayout = findViewById(R.id.ll_dbr_Controls);
        progressBar = findViewById(R.id.pb_dbr_Wait);


        StringListAdapter arrayAdapter =
                new StringListAdapter(
                        getContext(),
                        R.layout.item_simple_list,
                        Arrays.asList(sectionNames)
                );

        sectionInput = findViewById(R.id.actv_dbr_AppSection);
        sectionInput.setAdapter(arrayAdapter);
        // Tapping the field opens the list right away instead of waiting for typed text to filter
        // it.
        sectionInput.setOnClickListener(v -> sectionInput.showDropDown());

        errorMessageInput = findViewById(R.id.tiet_dbr_ErrorMessage);

        bugDescInput = findViewById(R.id.tiet_dbr_BugDesc);
        userNameInput = findViewById(R.id.tiet_dbr_UserName);
        userEmailInput = findViewById(R.id.tiet_dbr_UserEmail);

        // Prefills the values stored by the last send that had a valid email.
        userNameInput.setText(loadSavedName(getContext().getApplicationContext()));
        userEmailInput.setText(loadSavedEmail(getContext().getApplicationContext()));


        sendButton = findViewById(R.id.btn_dbr_Send);
        // A failed validation returns before anything is locked; otherwise the form is locked and
        // the report is built from the current trimmed field texts.
        sendButton.setOnClickListener(v -> {

            if (!validateInput())
                return;

            setFormEnabled(false);

            // Takes the app name, three fixed values, the package name, the five trimmed field
            // texts and a callback that receives the server result text.
            new ReportApi.SendReportTask(
                    getContext().getString(R.string.app_name),
                    "4.1",
                    String.valueOf(32693),
                    getContext().getPackageName(),
                    String.valueOf(1),
                    readText(sectionInput),
                    readText(errorMessageInput),
                    readText(bugDescInput),
                    readText(userNameInput),
                    readText(userEmailInput),
                    serverMsg -> {

                        // Compared ignoring case: NOT_CONNECTED and SUCCESS get their own dialogs,
                        // and any other text is shown as the failure message.
                        if ("NOT_CONNECTED".equalsIgnoreCase(serverMsg))
                            showNotConnectedDialog();
                        else if ("SUCCESS".equalsIgnoreCase(serverMsg)) {

                            // clear the stored error report once it has been sent
                            if (savedState != null && savedState.getBoolean("lastErrorHasData"))
                                resetDebugState();

                            showSendSuccessDialog();

                        } else
                            showSendFailedDialog(serverMsg);

                        // Runs after every branch, so the form is usable again for a retry after a
                        // failure.
                        setFormEnabled(true);
                    }
            );

        });

        closeButton = findViewById(R.id.btn_dbr_Close);
        closeButton.setOnClickListener(v -> dismiss());


        // With a saved error, its first line becomes the error message and the full error followed
        // by the lifecycle text becomes the description, both locked. An error Boom followed by a
        // newline and a stack line yields the message Boom. The posted auto-click still goes
        // through validateInput, so an empty email still brings up the warning first.
        if (savedState != null) {
            String lastError = savedState.getString("lastError");
            String lastLifeCycle = savedState.getString("lastLifeCycle");

            if (lastError != null && !lastError.trim().isEmpty()) {

                // indexOf gives -1 for a single-line error, in which case the whole text becomes
                // the message.
                int firstLineEnd = lastError.indexOf("\n");
                errorMessageInput.setText(
                        firstLineEnd < 0 ? lastError : lastError.substring(0, firstLineEnd)
                );
                errorMessageInput.setEnabled(false);

                bugDescInput.setText(
                        lastError.concat("\n").concat(
                                (lastLifeCycle == null) ? "" : lastLifeCycle
                        )
                );
                bugDescInput.setEnabled(false);

                // send the prefilled report automatically after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> sendButton.callOnClick(),
                        MainActivity.shortAnimTime
                );
            }
        }

    }

    /**
     * Repeats the full-screen size set in onCreate and sets the window background color each time
     * the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
            getWindow().setBackgroundDrawable(new ColorDrawable(
                    ContextCompat.getColor(getContext(), R.color.windowBackground))
            );
        }
    }
}

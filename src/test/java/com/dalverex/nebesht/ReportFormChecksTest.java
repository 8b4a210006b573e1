/*
 * Checks that the bug report, feedback and poem error forms each refuse bad input with their own
 * message and send nothing. One field holds the open form, which the send helper taps and reads.
 * Each form is reused across several bad inputs by editing its fields between sends. At the end
 * the server's reports folder must still be empty, and the server is stopped after the test.
 */
package com.dalverex.nebesht;

import android.app.Dialog;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.dalverex.nebesht.ReportJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The report forms refuse bad fields with their messages and send nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReportTestApp.class)
public class ReportFormChecksTest {
	/**
	 * The dialog under test; send() acts on it, so it must be reassigned whenever a new form
	 * opens.
	 */
	private Dialog form;

	@After
	public void stop() {
		ReportTestApp.server.stop();
	}

	@Test
	public void formsRefuseBadFields() throws Exception {
		ReportTestApp.start(32693, "");
		MainActivity main = (MainActivity) StartApp.launch().get();
		StartApp.settle();

		ReportTestApp.tapMenu(main, main.getString(R.string.mnu_bug_report));
		form = ShadowDialog.getLatestDialog();
		type(form, R.id.actv_dbr_AppSection, "جستجو");
		type(form, R.id.tiet_dbr_ErrorMessage, "NPE");
		send(R.id.btn_dbr_Send, main.getString(R.string.bug_msg_error_message_error));
		// With that section chosen, a dialog with bug_msg_search_info also shows after the
		// refusal.
		assertTrue(FeedbackJobTest.latestDialog().contains(main.getString(R.string.bug_msg_search_info)));
		type(form, R.id.tiet_dbr_ErrorMessage, "");
		type(form, R.id.tiet_dbr_BugDesc, "crash");
		// A description as short as "crash" counts as none.
		send(R.id.btn_dbr_Send, main.getString(R.string.bug_msg_error_no_desc));
		type(form, R.id.tiet_dbr_BugDesc, "a crash here");
		type(form, R.id.tiet_dbr_UserEmail, "ali@");
		// An email cut off after "@" is refused.
		send(R.id.btn_dbr_Send, main.getString(R.string.bug_msg_error_email));
		type(form, R.id.tiet_dbr_UserEmail, "");
		// An empty email is not refused; a dialog asks for one, and the form is dismissed without
		// sending.
		form.findViewById(R.id.btn_dbr_Send).performClick();
		ReportTestApp.shortIdle();
		assertTrue(FeedbackJobTest.latestDialog().contains(main.getString(R.string.bug_msg_email_request)));
		form.dismiss();

		Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.btn_aa_Feedback).performClick();
		form = ShadowDialog.getLatestDialog();
		send(R.id.btn_dfb_Send, main.getString(R.string.feedback_msg_error_empty));
		type(form, R.id.tiet_dfb_FeedbackDesc, "برنامه خوبی است");
		type(form, R.id.tiet_dfb_UserEmail, "maryam@");
		send(R.id.btn_dfb_Send, main.getString(R.string.bug_msg_error_email));
		form.dismiss();

		main.navigateTo("AP_GOTO_LINES", null, LinesFragment.createArguments(2130, "", false, false, false));
		StartApp.settle();
		ReportTestApp.tapMenu(main, main.getString(R.string.mnu_error_report));
		form = ShadowDialog.getLatestDialog();
		type(form, R.id.tiet_der_ErrorDesc, "غلط");
		// A three-letter description is refused on the error form too.
		send(R.id.btn_der_Send, main.getString(R.string.error_msg_error_no_desc));

		assertEquals(0, ReportTestApp.reports.list().length);
	}

	/** Taps send and checks the form's snackbar says the message. */
	private void send(int button, String message) {
		// shortIdle waits 400 ms, long enough for the snackbar to show but not to go.
		form.findViewById(button).performClick();
		ReportTestApp.shortIdle();
		assertTrue(ReportTestApp.texts(form.getWindow().getDecorView()).contains(message));
	}
}

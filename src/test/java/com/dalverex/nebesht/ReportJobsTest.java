/*
 * Covers reports that are sent. A bug report's fields are written to the server's files and
 * remembered for the next form. A poem error report carries the poem's title and name id. A crash
 * on a worker thread is logged with a preference flag, then offered and sent at the next launch.
 * Each test starts a server in @Before and stops it in @After. The static type helper is also used
 * by ReportFormChecksTest.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReportTestApp.class)
public class ReportJobsTest {

	@Before
	public void start() throws Exception {
		ReportTestApp.start(32693, "");
	}

	@After
	public void stop() {
		ReportTestApp.server.stop();
	}

	@Test
	public void bugReportIsSentAndTheSenderRemembered() throws Exception {
		Activity main = StartApp.launch().get();
		StartApp.settle();
		ReportTestApp.tapMenu(main, main.getString(R.string.mnu_bug_report));
		Dialog form = ShadowDialog.getLatestDialog();
		AutoCompleteTextView section = form.findViewById(R.id.actv_dbr_AppSection);
		section.performClick();
		// The section dropdown lists 20 entries; entry 5 is the one written as the report's
		// section line.
		assertEquals(20, section.getAdapter().getCount());
		shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(5);
		type(form, R.id.tiet_dbr_BugDesc, "شعر باز نمی‌شود");
		type(form, R.id.tiet_dbr_UserName, "علی");
		type(form, R.id.tiet_dbr_UserEmail, "ali@example.com");
		form.findViewById(R.id.btn_dbr_Send).performClick();
		StartApp.settle();
		assertTrue(FeedbackJobTest.latestDialog().contains(main.getString(R.string.bug_msg_send_success)));
		// The report stores "key: value" lines; error is empty because that field was left blank.
		assertTrue(ReportTestApp.reports().contains("section: نمایش شعر\nerror: \ndescription: شعر باز نمی‌شود\nname: علی\nemail: ali@example.com\n"));

		ReportTestApp.tapMenu(main, main.getString(R.string.mnu_bug_report));
		Dialog again = ShadowDialog.getLatestDialog();
		// The second form opens prefilled with the name and email saved by the first send.
		assertEquals("علی", ((TextView) again.findViewById(R.id.tiet_dbr_UserName)).getText().toString());
		assertEquals("ali@example.com", ((TextView) again.findViewById(R.id.tiet_dbr_UserEmail)).getText().toString());
	}

	@Test
	public void poemErrorReportSendsThePoemsTitleAndId() throws Exception {
		MainActivity main = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		main.navigateTo("AP_GOTO_LINES", null, LinesFragment.createArguments(2130, "", false, false, false));
		StartApp.settle();
		// The title is read from the fragment so the report check does not hardcode it.
		String title = ((LinesFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container)).getTitle();
		ReportTestApp.tapMenu(main, main.getString(R.string.mnu_error_report));
		Dialog form = ShadowDialog.getLatestDialog();
		type(form, R.id.tiet_der_ErrorDesc, "بیت دوم غلط دارد");
		type(form, R.id.tiet_der_UserEmail, "ali@example.com");
		form.findViewById(R.id.btn_der_Send).performClick();
		StartApp.settle();
		assertTrue(FeedbackJobTest.latestDialog().contains(main.getString(R.string.bug_msg_send_success)));
		assertTrue(ReportTestApp.reports().contains("title: " + title + "\nname_id: 2130\ndescription: بیت دوم غلط دارد\n"));
	}

	@Test
	public void aCrashIsLoggedAndSentFromTheNextStart() throws Exception {
		Activity first = StartApp.launch().get();
		StartApp.settle();
		// The uncaught exception reaches the app's handler on this thread; join() waits so the log
		// file and flag exist before they are read.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom in worker");
		});
		worker.start();
		worker.join();
		String log = new String(Files.readAllBytes(new File(first.getFilesDir(), "last_error.log").toPath()), "UTF-8");
		assertTrue(log.contains("Message: \nboom in worker\n"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("lastError", false));

		// The second launch sees lastError and prompts with msg_last_error; its neutral button
		// opens the prefilled report.
		Activity next = StartApp.launch().get();
		StartApp.settle();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ReportTestApp.texts(prompt.getWindow().getDecorView()).contains(next.getString(R.string.msg_last_error)));
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StartApp.settle();
		// The prefilled form sends itself; with no email saved it asks first.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartApp.settle();
		assertTrue(ReportTestApp.reports().contains("\nboom in worker\n\nStack Trace:\n"));
		// The crash message and stack trace are sent, and the flag is cleared to false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(next).getBoolean("lastError", true));
	}

	/**
	 * Sets the text directly, with no key events; the id must name a TextView inside the dialog.
	 */
	static void type(Dialog form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}
}

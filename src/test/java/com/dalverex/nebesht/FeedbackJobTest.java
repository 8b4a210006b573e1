/*
 * Robolectric test of the feedback form in the About screen against a local report server that
 * ReportTestApp starts on port 32693. The same filled form is sent three times: while the server
 * runs, after it is stopped, and with no active network. Each send is followed by a check of the
 * latest dialog's text. The server is stopped after each test.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReportTestApp.class)
public class FeedbackJobTest {

	@After
	public void stop() {
		// Runs even when an assertion fails, so the port is freed for the next test.
		ReportTestApp.server.stop();
	}

	@Test
	public void feedbackReachesTheServerAndFailuresAreShown() throws Exception {
		ReportTestApp.start(32693, "");
		Activity main = StartApp.launch().get();
		StartApp.settle();
		// Taps the menu entry with this label; this only records an intent to start AboutActivity.
		ReportTestApp.tapMenu(main, "درباره");
		// Builds AboutActivity by hand from the intent the main screen recorded, because
		// Robolectric does not start it by itself.
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		about.findViewById(R.id.btn_aa_Feedback).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((TextView) form.findViewById(R.id.tiet_dfb_FeedbackDesc)).setText("برنامه خوبی است");
		((TextView) form.findViewById(R.id.tiet_dfb_UserEmail)).setText("maryam@example.com");

		form.findViewById(R.id.btn_dfb_Send).performClick();
		StartApp.settle();
		assertTrue(latestDialog().contains(main.getString(R.string.bug_msg_send_success)));
		// The report body has one line each for feedback, name and email; the name field was left
		// empty, so its line ends right after "name: ".
		assertTrue(ReportTestApp.reports().contains("feedback: برنامه خوبی است\nname: \nemail: maryam@example.com\n"));

		ReportTestApp.server.stop();
		form.findViewById(R.id.btn_dfb_Send).performClick();
		StartApp.settle();
		// With the server down, the message must be the failed text followed, on a new line, by
		// the connection error.
		assertTrue(latestDialog().startsWith(main.getString(R.string.bug_msg_send_failed) + "\nConnection refused"));

		// With no active network, the app must say it is not connected instead of trying to send.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		form.findViewById(R.id.btn_dfb_Send).performClick();
		StartApp.settle();
		assertTrue(latestDialog().contains(main.getString(R.string.bug_msg_not_connected)));
	}

	/**
	 * Gathers every text in the latest dialog's view tree, so a check can match a message wherever
	 * it sits in the layout.
	 */
	static String latestDialog() {
		return ReportTestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}
}

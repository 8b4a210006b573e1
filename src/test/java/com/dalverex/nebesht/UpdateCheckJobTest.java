/*
 * Tests the update check against a local server that ReportTestApp starts with a version number
 * and release notes. A newer version shows a dialog with the notes, where <br> becomes a line
 * break, and its positive button opens the store listing as an ACTION_VIEW intent. The same
 * version, or a stopped server, shows nothing. After each test the server is stopped.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReportTestApp.class)
public class UpdateCheckJobTest {

	@After
	public void stop() {
		ReportTestApp.server.stop();
	}

	@Test
	public void aNewerVersionShowsItsNotesAndUpdateOpensTheStore() throws Exception {
		// 32694 is one above 32693, the version the second test treats as the same.
		ReportTestApp.start(32694, "ابزارک تازه<br>جستجوی تندتر");
		Activity activity = StartApp.launch().get();
		StartApp.settle();
		String update = activity.getString(R.string.msg_update_exists);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ReportTestApp.texts(dialog.getWindow().getDecorView())
				.contains(update + " \nNEWVERSION 32694\nابزارک تازه\nجستجوی تندتر\n"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.settle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("details?id=com.dalverex.nebesht.dashtestani"));
	}

	@Test
	public void theSameVersionOrAFailedCheckShowsNothing() throws Exception {
		ReportTestApp.start(32693, "");
		Activity activity = StartApp.launch().get();
		StartApp.settle();
		assertFalse(ReportTestApp.screen().contains(activity.getString(R.string.msg_update_exists)));
		// With the server stopped, the next launch's check fails, and no update message may
		// appear.
		ReportTestApp.server.stop();
		StartApp.launch();
		StartApp.settle();
		assertFalse(ReportTestApp.screen().contains(activity.getString(R.string.msg_update_exists)));
	}
}

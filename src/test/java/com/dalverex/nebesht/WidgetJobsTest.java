/*
 * Tests the home-screen widget, with the ReportTestApp server answering version 32693 in each test
 * and stopped after it. A widget is made through the shadow AppWidgetManager, its views are
 * tapped, and the started intents are fed to a fresh MainActivity to see which screen they open.
 * The other test answers the What's New dialog and checks the widget pin request, first where
 * pinning is unsupported and then where it is supported.
 */
package com.dalverex.nebesht;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReportTestApp.class)
public class WidgetJobsTest {

	@Before
	public void start() throws Exception {
		ReportTestApp.start(32693, "");
	}

	@After
	public void stop() {
		ReportTestApp.server.stop();
	}

	@Test
	public void widgetShowsAPoemLineAndOpensThatPoemTheAppAndSearch() throws Exception {
		StartApp.launch();
		StartApp.settle();
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// createWidget makes WidgetProvider fill the widget layout, and getViewFor returns the
		// view that can be tapped.
		View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_poem));

		Intent poem = tap(widget, R.id.tv_wp_Line);
		// The intent from tapping the line carries the shown poem's id as nameId, and -1 marks a
		// missing extra.
		long nameId = poem.getLongExtra("nameId", -1);
		PoemDatabaseHelper db = new PoemDatabaseHelper(RuntimeEnvironment.getApplication());
		// The widget's text is that poem's first line.
		assertEquals(db.getFirstLine((int) nameId), ((TextView) widget.findViewById(R.id.tv_wp_Line)).getText().toString());
		db.close();
		// The same intent opens the lines screen for that same poem.
		assertEquals(nameId, ((LinesFragment) open(poem)).getNameId());
		assertTrue(open(tap(widget, R.id.tv_wp_App)) instanceof StartFragment);
		assertTrue(open(tap(widget, R.id.tv_wp_Search)) instanceof SearchFragment);
	}

	@Test
	public void whatsNewAsksTheLauncherToPinTheWidget() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		MainActivity main = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ReportTestApp.shortIdle();
		// Pinning is unsupported by default, so the negative button only shows this message.
		assertTrue(ReportTestApp.texts(main.findViewById(android.R.id.content)).contains(main.getString(R.string.msg_widget_pin_not_supported)));

		shadowOf(manager).setRequestPinAppWidgetSupported(true);
		// Clearing the 4.1 flag lets the next launch show the dialog again, so its negative button
		// can be tapped once more.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("4.1", false).commit();
		StartApp.launch();
		StartApp.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ReportTestApp.shortIdle();
		// With pinning supported, exactly one widget is pinned.
		assertEquals(1, manager.getAppWidgetIds(new ComponentName(main, WidgetProvider.class)).length);
	}

	/** Taps a widget view; returns the intent it started. */
	private static Intent tap(View widget, int id) {
		widget.findViewById(id).performClick();
		// The activity is started through the application context, so it is read from the
		// application's shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts MainActivity with the intent; returns the screen it shows. */
	private static Fragment open(Intent intent) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Lets the work queued by the new activity run before the screen is read.
		ReportTestApp.shortIdle();
		return main.getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
	}
}

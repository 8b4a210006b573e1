/*
 * Robolectric tests of the main activity's toolbar, popup menu and Back handling. The menu helper
 * opens the popup, collects the item ids it shows and taps at most one of them; barColor and
 * started read the action bar color and the next intent the activity started. The first test
 * checks that the what's-new dialog appears only on the first launch and that night mode survives
 * a relaunch. The second drives the title dialog and every menu item from a poem screen. The third
 * checks that Back first leaves search mode, then steps back through screens, then finishes the
 * activity.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.dialog.BugReportDialog;
import com.dalverex.nebesht.dialog.ErrorReportDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * No graphics mode is set here, so only views, colors and intents are checked, not rendered
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class MainToolbarJobsTest {

	/**
	 * The activity field is replaced when a test relaunches the app, so each helper acts on
	 * whichever activity was started last.
	 */
	private Activity activity;

	/** Opens the popup menu, taps the item tapId and returns the ids shown. */
	private List<Integer> menu(int tapId) throws Exception {
		// The popup content is expected to be a ListView, so the cast fails if the menu changes to
		// another view.
		activity.findViewById(R.id.ib_ma_Menu).performClick();
		idle();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			int id = ((MenuItem) list.getAdapter().getItem(i)).getItemId();
			ids.add(id);
			// The item is tapped while the ids are being collected, so the full list is still
			// returned; a tapId that is not in the menu just means nothing is tapped.
			if (id == tapId) list.performItemClick(list.getChildAt(i), i, i);
		}
		idle();
		return ids;
	}

	private static void idle() {
		// A two-second idle also runs delayed posts, such as animations and dialog openings, and
		// not only the tasks already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private int barColor() {
		// The cast assumes the action bar background is a plain color drawable.
		return ((ColorDrawable) activity.findViewById(R.id.rl_ma_ActionBar).getBackground()).getColor();
	}

	private Intent started() {
		// Each call removes one intent from the queue, so every menu step that starts an activity
		// must be read exactly once and in order.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void whatsNewOnceAndNightModeKept() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		// On a first launch the latest dialog must be the showing what's-new dialog.
		AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(news.isShowing());
		news.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StartApp.settle();
		// commit writes synchronously, so the stored mode is in place before the toggle reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("displayMode", 3).commit(); // "last" mode

		activity.findViewById(R.id.ib_ma_NightMode).performClick();
		idle();
		int night = ContextCompat.getColor(activity, R.color.colorStatusBarNight);
		// The night-mode button must recolor the action bar to the night status-bar color.
		assertEquals(night, barColor());
		// From the start screen the menu lacks the error report item, and its night-mode item
		// switches back to the primary bar color.
		assertFalse(menu(R.id.mnu_night_mode).contains(R.id.mnu_error_report));
		assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), barColor());
		// Night mode is turned on again so that the relaunch below has a night choice to restore.
		activity.findViewById(R.id.ib_ma_NightMode).performClick();
		idle();

		activity = StartApp.launch().get();
		StartApp.settle();
		Dialog later = ShadowDialog.getLatestDialog(); // no what's new on a later start
		// No new what's-new message is allowed: either no dialog opened, so the old one is still
		// the latest, or the latest one lacks the version news text.
		assertTrue(later == news || !((TextView) later.findViewById(android.R.id.message)).getText().toString()
				.contains(activity.getString(R.string.ver_news_41)));
		assertTrue(((MainActivity) activity).isNightMode);
		// The relaunched activity comes back in night mode and repaints the bar with the night
		// color.
		assertEquals(night, barColor());
	}

	@Test
	public void titleDialogAndMenuItemsOnThePoemScreen() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		// The what's-new dialog is closed so it does not count as the latest dialog in the steps
		// below.
		ShadowDialog.getLatestDialog().dismiss();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("floatToolbarInfo", false)
				.putBoolean("imageCreatorSeen", true).commit();
		((MainActivity) activity).navigateTo("AP_GOTO_LINES", null, LinesFragment.createArguments(2130, "", false, false, false));
		StartApp.settle();

		// Tapping the title opens a dialog whose neutral button copies a text.
		activity.findViewById(R.id.tv_ma_Title).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text must split into exactly three newline-separated parts.
		assertEquals(3, clip.getPrimaryClip().getItemAt(0).getText().toString().split("\n").length); // the path

		// On the poem screen the menu shows the error report item, and tapping it opens an
		// ErrorReportDialog.
		assertTrue(menu(R.id.mnu_error_report).contains(R.id.mnu_error_report));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ErrorReportDialog);
		ShadowDialog.getLatestDialog().dismiss();
		menu(R.id.mnu_bug_report);
		assertTrue(ShadowDialog.getLatestDialog() instanceof BugReportDialog);
		ShadowDialog.getLatestDialog().dismiss();
		menu(R.id.mnu_about);
		assertEquals(AboutActivity.class.getName(), started().getComponent().getClassName());
		menu(R.id.mnu_settings);
		assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
		menu(R.id.mnu_rate_app);
		// The rate intent's data must end with the app's own package id.
		assertTrue(started().getDataString().endsWith("id=" + activity.getPackageName()));
		menu(R.id.mnu_invite);
		// Invite starts a chooser; the wrapped share intent's text must contain the invitation
		// URL.
		assertTrue(((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.contains(activity.getString(R.string.invitation_url)));

		menu(R.id.mnu_home);
		// Home returns to the start screen, where the night button is shown and the search button
		// is hidden but still takes up space.
		assertTrue(activity.findViewById(R.id.ll_fs_Poets).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_ma_NightMode).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ib_ma_Search).getVisibility());
		menu(R.id.mnu_exit);
		// Exit finishes the activity instead of only leaving the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backLeavesSearchModeThenStepsBack() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		ShadowDialog.getLatestDialog().dismiss();
		// Tapping the poets tile opens the titles list, where search mode can be entered.
		activity.findViewById(R.id.ll_fs_Poets).performClick();
		StartApp.settle();
		activity.findViewById(R.id.ib_ma_Search).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et_ma_Search).getVisibility());

		activity.onBackPressed();
		idle();
		// The first Back only hides the search field and leaves the titles list on screen.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.et_ma_Search).getVisibility());
		assertTrue(activity.findViewById(R.id.lv_ft_Titles).isShown());

		activity.onBackPressed();
		idle();
		// The second Back returns to the start screen with its toolbar buttons, and the third Back
		// has nothing left to close, so the activity finishes.
		assertTrue(activity.findViewById(R.id.ll_fs_Poets).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_ma_NightMode).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ib_ma_Search).getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}

/*
 * Changes every setting in SettingsActivity and checks that each takes effect in MainActivity on
 * return. A second test checks that turning keep-screen-on off clears the window flag. Settings is
 * built from the intent MainActivity started, with MainActivity paused and stopped behind it. The
 * shared controller field later restarts MainActivity, as a return from Settings would. The notes
 * database is seeded first so Stars and the counts have content.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Set by openSettings and used to restart MainActivity after Settings finishes.
	 */
	private ActivityController<? extends Activity> main;

	/** Opens Settings from the menu, with MainActivity paused behind it. */
	private SettingsActivity openSettings() throws Exception {
		main = StartApp.launch();
		StartApp.settle();
		ScreenSteps.closeDialog();
		ScreenSteps.menu(main.get(), R.id.mnu_settings);
		// Pausing and stopping MainActivity here means the changed settings are met through
		// restart, start and resume.
		main.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		StartApp.settle();
		return settings;
	}

	/**
	 * Clicks each view in order; a check box clicked once flips from its default.
	 */
	private static void tap(Activity activity, int... ids) {
		for (int id : ids) activity.findViewById(id).performClick();
	}

	@Test
	public void everySettingIsStoredAndTakesEffect() throws Exception {
		// A favorite and a note give Stars one row and nonzero counts, so hidden count views prove
		// the settings hid them.
		NoteDatabase db = new NoteDatabase(RuntimeEnvironment.getApplication());
		db.addFavorite(1, 2131, "دیوان مهرو > دوبیتی‌ها", "دوبیتی ۲");
		db.addNote("Rain", "", 0, 0);
		db.close();
		SettingsActivity settings = openSettings();
		tap(settings, R.id.rb_sa_font_size_Large, R.id.cb_sa_Numeration, R.id.cb_sa_AlwaysExact, R.id.cb_sa_ShowLast,
				R.id.cb_sa_ShowStarCount, R.id.cb_sa_ShowNoteCount, R.id.cb_sa_ScreenLight, R.id.rb_sa_display_mode_Night,
				R.id.rb_sa_lines_toolbar_Bottom, R.id.cb_sa_FloatToolbarAutoHide, R.id.cb_sa_FloatToolbarCanMove, R.id.ib_sa_TextColor);
		Dialog picker = ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.sb_dcp_Red)).setProgress(200);
		picker.findViewById(R.id.btn_dcp_Select).performClick();
		settings.findViewById(R.id.sb_sa_LineSpace).onKeyDown(KeyEvent.KEYCODE_PLUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
		((EditText) settings.findViewById(R.id.et_sa_ResultCount)).setText("5");
		((EditText) settings.findViewById(R.id.et_sa_FloatToolbarAutoHideDelay)).setText("7");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		// Resuming MainActivity is where night mode and the keep-screen-on flag apply.
		main.restart().start().resume();
		MainActivity activity = (MainActivity) main.get();
		StartApp.settle();
		assertTrue(MainActivity.isNightMode(activity));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// The start screen, built anew: no restore button, no counts.
		tap(activity, R.id.ll_fs_Stars);
		StartApp.settle();
		ScreenSteps.backTo(activity, R.id.ll_fs_Stars);
		assertEquals(View.GONE, activity.findViewById(R.id.ib_fs_Restore).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_fs_StarCount).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_fs_NoteCount).getVisibility());

		// The poem screen.
		tap(activity, R.id.ll_fs_Stars);
		StartApp.settle();
		ListView stars = activity.findViewById(R.id.lv_fs_Stars);
		stars.performItemClick(stars.getChildAt(0), 0, stars.getItemIdAtPosition(0));
		StartApp.settle();
		ScreenSteps.closeDialog();
		TextView lines = activity.findViewById(R.id.tv_fl_Lines);
		assertEquals(activity.getResources().getDimension(R.dimen.textLarge), lines.getTextSize(), 0.01);
		assertEquals(0xFFC81B1B, lines.getCurrentTextColor());
		assertEquals(1.625f, lines.getLineSpacingMultiplier(), 0.001);
		// "(۲)" appears because numbering is on.
		assertTrue(lines.getText().toString().contains("(۲)"));
		RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) activity.findViewById(R.id.rl_fl_TopBar).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, bar.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		View floatBar = activity.findViewById(R.id.fl_fl_ToolbarFloat);
		lines.performClick();
		// With the delay set to 7, the floating bar is still visible 6.5 s after the tap and
		// hidden by 7.5 s; moving is off because CanMove was flipped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
		assertEquals(View.VISIBLE, floatBar.getVisibility());
		assertFalse(activity.findViewById(R.id.ib_ft_Move).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.INVISIBLE, floatBar.getVisibility());

		// The search screen: exact search on, at most 5 results.
		ScreenSteps.backTo(activity, R.id.ll_fs_Search);
		tap(activity, R.id.ll_fs_Search);
		StartApp.settle();
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_fs_ExactSearch)).isChecked());
		((EditText) activity.findViewById(R.id.et_fs_Query)).setText("است");
		tap(activity, R.id.ib_fs_Go);
		StartApp.settle();
		// AlwaysExact ticks the exact box, and ResultCount 5 caps the list at 5 rows.
		assertEquals(5, ((ListView) activity.findViewById(R.id.lv_fs_Result)).getCount());
	}

	@Test
	public void turningKeepScreenOnOffClearsTheFlagOnReturn() throws Exception {
		// Starting with keepScreenLight true, one tap on the check box turns it off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("keepScreenLight", true).commit();
		SettingsActivity settings = openSettings();
		tap(settings, R.id.cb_sa_ScreenLight);
		settings.onBackPressed();
		main.restart().start().resume();
		assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

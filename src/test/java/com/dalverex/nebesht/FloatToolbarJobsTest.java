/*
 * Robolectric tests of the floating toolbar on the poem screen and of the two dialogs shown the
 * first times a poem opens. Poems open by id through MainActivity.navigateTo, and toolbar buttons
 * are clicked by view id. The second test first turns off both first-time dialogs in the
 * preferences. It then checks text size, scrolling, full screen, dictionary and web search, text
 * colour, numbering, printing and dragging the toolbar, and each step reads back the views or the
 * stored preferences.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.dialog.ColorPickerDialog;
import com.dalverex.nebesht.ui.HtmlPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatToolbarJobsTest {

	private Activity activity;

	/**
	 * Clicks the view and returns it, so the caller can check its state after the click.
	 */
	private View tap(int id) {
		View view = activity.findViewById(id);
		view.performClick();
		return view;
	}

	/**
	 * Opens a poem by name id with empty text and the three flags off, then settles so the
	 * fragment is in place.
	 */
	private void openPoem(long nameId) throws Exception {
		((MainActivity) activity).navigateTo("AP_GOTO_LINES", null, LinesFragment.createArguments(nameId, "", false, false, false));
		StartApp.settle();
	}

	@Test
	public void firstTimeSheetThenImageCreatorIntro() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		ShadowDialog.getLatestDialog().dismiss(); // what's new
		// On the first poem the float-toolbar sheet shows, and the toolbar is visible behind it.
		// Ticking "don't show" must close the sheet at once.
		openPoem(2130);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_fl_ToolbarFloat).getVisibility());
		sheet.findViewById(R.id.cb_sft_DontShow).performClick();
		assertFalse(sheet.isShowing());

		// With the sheet off, the next poem shows the image-creator intro instead. Its positive
		// button starts ImageActivity with "imageCreatorSeen" as the text extra.
		openPoem(2131);
		AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(intro.isShowing());
		intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.settle();
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("imageCreatorSeen", image.getStringExtra("ARG_TEXT"));
	}

	@Test
	public void floatToolbarButtons() throws Exception {
		activity = StartApp.launch().get();
		StartApp.settle();
		ShadowDialog.getLatestDialog().dismiss();
		// Turning off both first-time dialogs here keeps them from covering the toolbar in this
		// test.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("floatToolbarInfo", false)
				.putBoolean("imageCreatorSeen", true).commit();
		openPoem(2622);
		TextView lines = activity.findViewById(R.id.tv_fl_Lines);
		ScrollView scroll = activity.findViewById(R.id.sv_fl_Lines);
		// Tapping the poem text is what brings the float toolbar up.
		lines.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_fl_ToolbarFloat).getVisibility());

		float size = lines.getTextSize();
		tap(R.id.ib_ft_TextSizeUp);
		// Each Up tap adds 4 to the text size, and Down takes it back; 0.1 allows for float
		// rounding.
		assertEquals(size + 4F, lines.getTextSize(), 0.1F);
		tap(R.id.ib_ft_TextSizeDown);
		assertEquals(size, lines.getTextSize(), 0.1F);

		// Five more Up taps make the text taller than the scroll view, so scrolling to the bottom
		// has room to move.
		for (int i = 0; i < 5; i++) tap(R.id.ib_ft_TextSizeUp);
		StartApp.settle();
		tap(R.id.ib_ft_ScrollBottom);
		StartApp.settle();
		// computeScroll advances any running scroll, so getScrollY reads the end position. At the
		// bottom, that position is the text height minus the view height.
		scroll.computeScroll();
		assertEquals(lines.getHeight() - scroll.getHeight(), scroll.getScrollY());
		tap(R.id.ib_ft_ScrollTop);
		StartApp.settle();
		scroll.computeScroll();
		assertEquals(0, scroll.getScrollY());

		// full screen hides the poem's toolbar; Back brings it back and stays on the poem
		tap(R.id.ib_ft_FullScreen);
		assertEquals(View.GONE, activity.findViewById(R.id.rl_fl_TopBar).getVisibility());
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_fl_TopBar).getVisibility());
		assertTrue(lines.isAttachedToWindow());

		// meaning and web search open the selected word in a Custom Tab
		Selection.setSelection((Spannable) lines.getText(), 0, 4);
		String word = lines.getText().subSequence(0, 4).toString();
		// The returned view lets the test check that the dictionary button is enabled while text
		// is selected.
		assertTrue(tap(R.id.ib_ft_Mean).isEnabled());
		Intent mean = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mean.getAction());
		assertEquals(word, mean.getData().getQueryParameter("q"));
		assertEquals("www.vajehyab.com", mean.getData().getHost());
		tap(R.id.ib_ft_WebSearch);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals("www.google.com", web.getData().getHost());
		assertEquals(word, web.getData().getQueryParameter("q"));

		tap(R.id.ib_ft_TextColor);
		ColorPickerDialog colors = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		((SeekBar) colors.findViewById(R.id.sb_dcp_Red)).setProgress(200);
		colors.findViewById(R.id.btn_dcp_Select).performClick();
		assertEquals(200, (lines.getCurrentTextColor() >> 16) & 0xFF);
		assertEquals(lines.getCurrentTextColor(), PreferenceManager.getDefaultSharedPreferences(activity).getInt("linesTextColor", 0));

		tap(R.id.ib_ft_Numeration);
		StartApp.settle();
		// Numbering puts "(۱)" before the first line.
		assertTrue(lines.getText().toString().startsWith("(۱)"));

		tap(R.id.ib_ft_Print);
		// HtmlPrinter keeps the WebView it prints from in a private static field, read here by
		// reflection. Its loaded HTML must contain <br> line breaks.
		Field pending = HtmlPrinter.class.getDeclaredField("pendingView");
		pending.setAccessible(true);
		assertTrue(shadowOf((WebView) pending.get(null)).getLastLoadDataWithBaseURL().data.contains("<br>"));

		// dragging the move button moves the toolbar and keeps its place
		View bar = activity.findViewById(R.id.fl_fl_ToolbarFloat);
		// Other buttons may have hidden the toolbar, and tapping the text shows it again before
		// the drag.
		if (bar.getVisibility() != View.VISIBLE) lines.performClick();
		View move = activity.findViewById(R.id.ib_ft_Move);
		// Press at (100,100), move to (150,300) and lift: a downward drag of 200. The toolbar must
		// end lower than 200 and store its new top as floatToolbarTop.
		move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		move.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 300, 0));
		move.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 300, 0));
		assertEquals((int) bar.getY(), PreferenceManager.getDefaultSharedPreferences(activity).getInt("floatToolbarTop", -1));
		assertTrue(bar.getY() > 200);
	}
}

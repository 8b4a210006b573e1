/*
 * Runs one poem-reading session end to end in a single MainActivity. It seeds the default
 * preferences so the first-run dialogs stay shut, then restores the last poem. In order, it
 * exercises the top-bar search, Next and Prev, copy, share, moving the toolbar, starring and
 * unstarring through the Stars list, and opening a note. The title and lines views are fetched
 * once and checked after every step, so each check depends on the poem the earlier steps left
 * showing.
 */
package com.dalverex.nebesht;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4 of issue 6: reading a poem in LinesFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadPoemJobsTest {

	/**
	 * Runs only the main-looper tasks already due, so delayed posts such as a snackbar's timeout
	 * stay queued for the caller to check around.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finds the Material snackbar's text view; with no snackbar shown it is null and getText
	 * throws, so read it after idling and before the snackbar times out.
	 */
	static String snackbar(MainActivity activity) {
		return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
	}

	/**
	 * Idles after the tap so the search field exists before it is filled, and again after the IME
	 * search action so the snackbar or highlight is posted before the caller checks.
	 */
	static void search(MainActivity activity, String text) {
		activity.findViewById(R.id.ib_ma_Search).performClick();
		idle();
		EditText field = activity.findViewById(R.id.et_ma_Search);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	@Test
	public void readAPoem() throws Exception {
		// The what's-new dialog and the first-time sheets of the floating toolbar are seen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("4.1", true).putBoolean("floatToolbarInfo", false).putBoolean("imageCreatorSeen", true)
				.putBoolean("linesNumeration", true).putLong("lastNameId", 2153).commit();
		MainActivity activity = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		activity.findViewById(R.id.ib_fs_Restore).performClick();
		StartApp.settle();
		TextView title = activity.findViewById(R.id.tv_ma_Title);
		TextView lines = activity.findViewById(R.id.tv_fl_Lines);
		// The title is a breadcrumb of levels joined by " > ", ending in the restored poem.
		assertEquals("دیوان مهرو > غزل‌ها > غزل‌های دریا > غزل ۹", title.getText().toString());
		assertTrue(lines.getText().toString().startsWith("(۱)\nدوباره فصل درو آمد و زمین خندید\n"));

		// A one-letter query is refused with msg_search_error_text2 instead of being searched.
		search(activity, "م");
		assertEquals(activity.getString(R.string.msg_search_error_text2), snackbar(activity));
		search(activity, "ماسه");
		// The extra second lets the delayed scroll toward the match start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A smooth scroll moves as the screen is drawn.
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		Spannable text = (Spannable) lines.getText();
		// Exactly one BackgroundColorSpan means only the found match is marked, and a positive
		// scrollY shows the scroll view moved toward it.
		assertEquals(1, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
		assertTrue(activity.findViewById(R.id.sv_fl_Lines).getScrollY() > 0);
		// A query with no match gives msg_search_not_found.
		search(activity, "ققق");
		assertEquals(activity.getString(R.string.msg_search_not_found), snackbar(activity));

		activity.findViewById(R.id.ib_fl_Next).performClick();
		StartApp.settle();
		assertTrue(title.getText().toString().endsWith(" > غزل ۱۰"));
		activity.findViewById(R.id.ib_fl_Prev).performClick();
		StartApp.settle();
		// Next then Prev lands back on ghazal 9, so poem holds that poem's lines for the copy and
		// share checks.
		assertTrue(title.getText().toString().endsWith(" > غزل ۹"));
		String poem = lines.getText().toString();

		activity.findViewById(R.id.ib_fl_Copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(poem, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		activity.findViewById(R.id.ib_fl_Share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		// Shared text is the title, a blank line, the poem, a blank line, then a part in braces,
		// with the short_url string on the last line.
		assertTrue(shared.startsWith(title.getText() + "\n\n" + poem + "\n\n{"));
		assertTrue(shared.endsWith("}\n" + activity.getString(R.string.short_url)));

		activity.findViewById(R.id.ib_fl_Replace).performClick();
		StartApp.settle();
		// Replace moves the lines toolbar: the stored "linesToolbar" goes from its default 1 to 2,
		// and the top bar gets ALIGN_PARENT_BOTTOM.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("linesToolbar", 1));
		RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) activity.findViewById(R.id.rl_fl_TopBar).getLayoutParams();
		assertTrue(bar.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0);

		// Star on: it shows in Stars, which opens the poem again; star off asks first.
		activity.findViewById(R.id.ib_fl_Star).performClick();
		idle();
		assertEquals(activity.getString(R.string.msg_star_added), snackbar(activity));
		activity.navigateTo("AP_GOTO_STARS", null, StarsFragment.createArgs(-1, ""));
		StartApp.settle();
		ListView stars = activity.findViewById(R.id.lv_fs_Stars);
		assertEquals(1, stars.getCount());
		// The star added above is the only row; tapping it reopens ghazal 9.
		stars.performItemClick(stars.getChildAt(0), 0, stars.getAdapter().getItemId(0));
		StartApp.settle();
		assertTrue(title.getText().toString().endsWith(" > غزل ۹"));
		activity.findViewById(R.id.ib_fl_Star).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Removing the star asks first; after the positive button, a fresh NoteDatabase counts
		// zero stars.
		idle();
		NoteDatabase notes = new NoteDatabase(activity);
		assertEquals(0, notes.getStarCount());
		notes.close();

		activity.findViewById(R.id.ib_fl_Note).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Fragment note = activity.getSupportFragmentManager().findFragmentById(R.id.fl_ma_Container);
		assertTrue(note instanceof NoteFragment);
		// The note dialog's positive button opens a NoteFragment whose ARG_NAME_ID is the restored
		// poem's id.
		assertEquals(2153, note.getArguments().getLong("ARG_NAME_ID"));
	}
}

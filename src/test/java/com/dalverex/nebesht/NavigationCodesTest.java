/*
 * Robolectric test that calls MainActivity.navigateTo with each navigation code and checks which
 * screen class ends up showing. A table pairs each code with the arguments it needs and the
 * fragment class it must produce, and the codes are applied in order to a single activity. Two
 * further codes take a caller fragment, and their result is checked for how it is laid over the
 * caller.
 */
package com.dalverex.nebesht;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each MainActivity.navigateTo code opens its screen, the ones no button sends in this build too. */
@RunWith(RobolectricTestRunner.class)
public class NavigationCodesTest {

	@Test
	public void eachCodeOpensItsScreen() throws Exception {
		// One activity serves every code, so each navigation starts from the screen the previous
		// code left.
		MainActivity activity = (MainActivity) StartApp.launch().get();
		StartApp.settle();
		// The what's-new dialog is dismissed before navigating so it cannot cover the screens.
		ShadowDialog.getLatestDialog().dismiss();
		// The same poem arguments feed both the plain and the widget lines codes.
		Bundle poem = LinesFragment.createArguments(2130, "", false, false, false);
		// Each row is the code, its arguments bundle (null where the screen needs none) and the
		// fragment class the code must produce.
		Object[][] codes = {
				{"AP_GOTO_POETS", null, PoetsFragment.class},
				{"AP_GOTO_TITLES", TitlesFragment.createArgs(11, ""), TitlesFragment.class},
				{"AP_GOTO_NAMES", NamesFragment.createArguments(21, ""), NamesFragment.class},
				{"AP_GOTO_LINES", poem, LinesFragment.class},
				{"AP_GOTO_LINES_FROM_WIDGET", poem, LinesFragment.class},
				{"AP_GOTO_SEARCH", null, SearchFragment.class},
				{"AP_GOTO_SEARCH_FROM_WIDGET", null, SearchFragment.class},
				{"AP_GOTO_TOP_SEARCH", SearchFragment.createArguments(""), SearchFragment.class},
				{"AP_GOTO_STARS", StarsFragment.createArgs(-1, ""), StarsFragment.class},
				{"AP_GOTO_STARS_POET", StarsFragment.createArgs(1, "a"), StarsFragment.class},
				{"AP_GOTO_NOTES", NotesFragment.createArguments(-1, ""), NotesFragment.class},
				{"AP_GOTO_NOTES_POET", NotesFragment.createArguments(1, "a"), NotesFragment.class},
				{"AP_GOTO_NOTE", NoteFragment.createArguments(0, 2130), NoteFragment.class},
				{"AP_GOTO_OMEN", null, OmenFragment.class},
				{"AP_GOTO_BIO_LIST", null, BioListFragment.class},
				{"AP_GOTO_BIO", BioFragment.newArgs(-1, "a"), BioFragment.class},
				{"AP_GOTO_POESY", null, PoesyFragment.class},
				{"AP_GOTO_DAILY_POEM", null, DailyPoemFragment.class},
				{"AP_START", null, StartFragment.class},
		};
		for (Object[] code : codes) {
			// A null caller makes the activity do its ordinary navigation.
			activity.navigateTo((String) code[0], null, (Bundle) code[1]);
			// Idling the main looper lets the fragment transaction commit before the current
			// screen is read.
			shadowOf(Looper.getMainLooper()).idle();
			// assertSame compares the class objects, so a subclass of the expected fragment would
			// fail; the code is the failure message.
			assertSame((String) code[0], code[2], StartJobsTest.screen(activity).getClass());
		}

		// From a search-like screen the poem or the names list is added over the hidden caller.
		Fragment caller = (Fragment) StartJobsTest.screen(activity);
		// The last table row was AP_START, so the caller here is the start screen's fragment.
		activity.navigateTo("AP_GOTO_LINES_FROM_SEARCH", caller, poem);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartJobsTest.screen(activity) instanceof LinesFragment);
		// The caller stays in the fragment manager but hidden under the added poem.
		assertTrue(caller.isHidden());
		// The poem screen just added becomes the caller of the names list.
		activity.navigateTo("AP_GOTO_NAMES_FROM_SEARCH", (Fragment) StartJobsTest.screen(activity),
				NamesFragment.createArguments(21, ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartJobsTest.screen(activity) instanceof NamesFragment);
	}
}

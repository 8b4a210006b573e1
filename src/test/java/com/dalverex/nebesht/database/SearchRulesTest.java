package com.dalverex.nebesht.database;

import android.app.Application;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.ui.DatabaseCopier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The search rules of PoemDatabaseHelper on the shipped sample main.db. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchRulesTest {
	private PoemDatabaseHelper db;

	@Before
	public void installDatabase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Copies the shipped main.db straight into place and ignores progress.
		DatabaseCopier.copyDatabase(context, "main.db", context.getDatabasePath("main.db").getParent() + "/", p -> { });
		db = new PoemDatabaseHelper(context);
	}

	@After
	public void close() {
		db.close();
	}

	private ArrayList<Long> lines(int type, String q, boolean exact) {
		// The second argument is the poet filter; empty means all poets.
		return ids(db.searchLines(type, "", q, exact, null));
	}

	private ArrayList<String> names(int type, String q, boolean exact) {
		ArrayList<SearchResult> found = db.searchNames(type, "", q, exact, null);
		ArrayList<String> texts = new ArrayList<>();
		// A null result, which searchLines gives when nothing matches, becomes an empty list.
		if (found != null) for (SearchResult r : found) texts.add(r.getText());
		return texts;
	}

	private static ArrayList<Long> ids(ArrayList<SearchResult> found) {
		ArrayList<Long> ids = new ArrayList<>();
		if (found != null) for (SearchResult r : found) ids.add(r.getId());
		return ids;
	}

	@Test
	public void searchLinesByTypeAndExactBox() {
		// Start finds only lines that begin with the query.
		for (SearchResult r : db.searchLines(R.id.rb_fs_Start, "", "سحر", false, null))
			assertTrue(r.getText().startsWith("سحر"));
		for (SearchResult r : db.searchLines(R.id.rb_fs_End, "", "دریا", false, null))
			assertTrue(r.getText().endsWith("دریا"));
		// 2139 has "دریاست" only: a part of a word is found, but not as a whole word.
		assertTrue(lines(R.id.rb_fs_Normal, "دریا", false).contains(2139L));
		assertFalse(lines(R.id.rb_fs_WholeWord, "دریا", false).contains(2139L));
		// Whole words at the start ("سحر") and at the end ("گذشتم") of the lines of poem 2130.
		assertTrue(lines(R.id.rb_fs_WholeWord, "سحر", false).contains(2130L));
		assertTrue(lines(R.id.rb_fs_WholeWord, "گذشتم", false).contains(2130L));
		assertTrue(lines(R.id.rb_fs_ManyWords, "ساحل-دریا", false).contains(2130L));
		assertFalse(lines(R.id.rb_fs_ManyWords, "دریا-ساحل", false).contains(2130L));
		// The exact box ignores spaces: "سحرکه" finds "سحر که مرغ سحرخیز ...".
		assertEquals(1, lines(R.id.rb_fs_Start, "سحرکه", true).size());
		// Without the exact box the same query finds nothing and gives null, not an empty list.
		assertNull(db.searchLines(R.id.rb_fs_Start, "", "سحرکه", false, null));
		// Poets filter by root title id: poet 2 (21) has no "دوبیتی" lines.
		assertNull(db.searchLines(R.id.rb_fs_Normal, "(21)", "کوچهٔ نخلا", false, null));
		// The poet filter is the root title id in parentheses.
		assertEquals(1, db.searchLines(R.id.rb_fs_Normal, "(11)", "کوچهٔ نخلا", false, null).size());
	}

	@Test
	public void searchNamesByTypeAndExactBox() {
		// Eight poem names begin with this word.
		assertEquals(8, names(R.id.rb_fs_Start, "دوبیتی", false).size());
		assertEquals("[شب بندر]", names(R.id.rb_fs_Normal, "بندر", false).toString());
		assertEquals("[شب بندر]", names(R.id.rb_fs_End, "بندر", false).toString());
		// End matches only names that end in the query; this word only begins one.
		assertEquals("[]", names(R.id.rb_fs_End, "شب", false).toString());
		assertEquals("[شب بندر]", names(R.id.rb_fs_ManyWords, "شب-بندر", false).toString());
		assertEquals("[باران]", names(R.id.rb_fs_WholeWord, "باران", false).toString());
		// The exact box lets "دوبیتی۱" match "دوبیتی ۱" across the space; without it nothing is
		// found.
		assertEquals("[دوبیتی ۱]", names(R.id.rb_fs_Normal, "دوبیتی۱", true).toString());
		assertEquals("[]", names(R.id.rb_fs_Normal, "دوبیتی۱", false).toString());
	}

	@Test
	public void searchInTitleWithPoetAndSubTitle() {
		// Poet 1 (title 11) and its sub-title 12 together: poem 2130 of 12 starts with "سحر".
		assertTrue(ids(db.searchInTitle(11, 12, "سحر", false, null)).contains(2130L));
		// A sub-title outside the given poet's tree gives no results.
		assertEquals("[]", ids(db.searchInTitle(21, 12, "سحر", false, null)).toString());
	}

	@Test
	public void regexHighlightWithAnEmptyMatchEnds() throws Exception {
		// "ab|" also matches nothing at each other place; the scan moves on and marks "ab". It runs
		// on its own thread, so a scan that never ends fails the case instead of stopping the run.
		Spanned[] found = new Spanned[1];
		Thread highlight = new Thread(() -> found[0] = PoemDatabaseHelper.highlightSearch(new SpannableString("x ab"), "ab|", false, true));
		highlight.setDaemon(true);
		highlight.start();
		// Waits 10 s; as a daemon, a stuck thread does not keep the JVM from exiting.
		highlight.join(10000);
		assertFalse(highlight.isAlive());
		// Only the non-empty match, at offset 2, is marked.
		assertArrayEquals(new int[]{2}, starts(found[0]));
	}

	@Test
	public void searchPatternAndHighlight() {
		assertEquals("abc", PoemDatabaseHelper.buildSearchPattern("abc", false));
		// Exact mode allows any whitespace between letters.
		assertEquals("a\\s*b\\s*c", PoemDatabaseHelper.buildSearchPattern("abc", true));
		// A hyphen separates alternative words.
		assertEquals("abc|def", PoemDatabaseHelper.buildSearchPattern("abc-def", false));
		// A blank query gives an empty pattern.
		assertEquals("", PoemDatabaseHelper.buildSearchPattern(" ", false));

		Spanned plain = PoemDatabaseHelper.highlightSearch(new SpannableString("x abc abc"), "abc", false, false);
		assertArrayEquals(new int[]{2, 6}, starts(plain));
		Spanned spaced = PoemDatabaseHelper.highlightSearch(new SpannableString("ab c"), "abc", false, true);
		assertArrayEquals(new int[]{0}, starts(spaced));
		// The span covers "ab c" in full, from 0 to 4, space included.
		assertEquals(4, spaced.getSpanEnd(spaced.getSpans(0, 4, BackgroundColorSpan.class)[0]));
		Spanned words = PoemDatabaseHelper.highlightSearch(new SpannableString("abc x def"), "abc-def", false, false);
		assertArrayEquals(new int[]{0, 6}, starts(words));
		// clear drops the old highlight before marking the new query.
		Spanned again = PoemDatabaseHelper.highlightSearch(new SpannableString(plain), "x", true, false);
		assertArrayEquals(new int[]{0}, starts(again));
		// A blank text comes back empty: length 1 in, 0 out.
		assertEquals(0, PoemDatabaseHelper.highlightSearch(new SpannableString(" "), "abc", false, false).length());
	}

	/**
	 * Start offsets of all highlight spans, sorted, since getSpans promises no order.
	 */
	private static int[] starts(Spanned text) {
		BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		int[] starts = new int[spans.length];
		for (int i = 0; i < spans.length; i++) starts[i] = text.getSpanStart(spans[i]);
		java.util.Arrays.sort(starts);
		return starts;
	}
}

/*
 * Tests PoemDatabaseHelper on the sample database, which ensureDatabase(null) installs before each
 * test. It checks how poem text is laid out, where half-lines alternate between the two
 * alignments, single lines are centred, and only couplets are numbered. It also checks title paths
 * up to the root, next and previous poems within one title, and child rows that tell sub-titles
 * from poems along with their counts. alignmentAt reads the alignment span at the first place a
 * line occurs.
 */
package com.dalverex.nebesht.database;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;

import com.dalverex.nebesht.model.TitleEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that browsing and reading rest on: poem text, paths, neighbours and title rows. */
@RunWith(RobolectricTestRunner.class)
public class PoemRulesTest {
	private PoemDatabaseHelper db;

	@Before
	public void install() {
		db = new PoemDatabaseHelper(RuntimeEnvironment.getApplication());
		assertTrue(db.ensureDatabase(null));
	}

	@After
	public void close() {
		db.close();
	}

	static Layout.Alignment alignmentAt(Spannable text, String line) {
		int at = text.toString().indexOf(line);
		// The first AlignmentSpan over the line is taken; a line that is missing makes indexOf
		// return -1 and the lookup fail.
		return text.getSpans(at, at + line.length(), AlignmentSpan.class)[0].getAlignment();
	}

	@Test
	public void poemTextAlignsHalvesAndSingleLinesAndNumbersOnlyCouplets() {
		// The last argument turns numbering on; here it is off.
		Spannable plain = db.getPoemText(2144, "", false, false);
		assertTrue(plain.toString().startsWith("چراغ‌های بندر یک‌به‌یک روشن شدند\nلنج‌ها آهسته در خواب آرمیدند\n"));
		assertEquals(Layout.Alignment.ALIGN_NORMAL, alignmentAt(plain, "چراغ‌های بندر"));
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, alignmentAt(plain, "لنج‌ها آهسته"));
		// A single line on its own is centred, unlike the alternating halves.
		assertEquals(Layout.Alignment.ALIGN_CENTER, alignmentAt(plain, "شب بندر آرام است"));
		assertFalse(plain.toString().contains("(۱)"));

		String numbered = db.getPoemText(2144, "", false, true).toString();
		assertTrue(numbered.startsWith("(۱)\nچراغ‌های بندر"));
		assertTrue(numbered.contains("(۲)\nماهیگیران"));
		// Numbering counts couplets only, so (۳) follows the centred single line.
		assertTrue(numbered.contains("شب بندر آرام است\n(۳)\nدر کوچه‌های"));
		assertTrue(numbered.contains("(۴)\nمادر کنار پنجره"));
	}

	@Test
	public void pathsWalkUpToTheRoot() {
		// getTitlePath starts from a poem id, while getTitlePathById starts from a title id.
		assertEquals("دیوان مهرو > غزل‌ها > غزل‌های دریا > غزل ۴", db.getTitlePath(2141));
		assertEquals("دیوان مهرو > غزل‌ها > غزل‌های دریا", db.getTitlePathById(14));
		assertEquals("سروده‌های نسیم > باران", db.getTitlePath(2143));
		assertEquals("سروده‌های نسیم", db.getTitlePathById(21));
	}

	@Test
	public void nextAndPreviousStayInTheTitle() {
		// 2130 is the first poem of title 12, so it has no previous poem, and 2137 is the last, so
		// it has no next one.
		assertEquals(2131, db.getNextNameId(12, 2130));
		assertEquals(-1, db.getPrevNameId(12, 2130));
		assertEquals(-1, db.getNextNameId(12, 2137));
		// In title 14 the poem after 2142 is 2150, so neighbours follow the poems in that title,
		// not consecutive ids.
		assertEquals(2150, db.getNextNameId(14, 2142));
		assertEquals(2142, db.getPrevNameId(14, 2150));
	}

	@Test
	public void titleRowsTellSubTitlesFromPoems() {
		// Title 11 has sub-titles, while 21 holds poems only.
		assertTrue(db.hasChildTitles(11L));
		assertFalse(db.hasChildTitles(21L));
		ArrayList<TitleEntry> root = db.getChildren(11);
		assertEquals(2, root.size());
		assertFalse(root.get(0).hasChildren());
		// The count text gives the number of items in Persian digits with the word مورد.
		assertEquals("(۸ مورد)", root.get(0).getCount());
		assertTrue(root.get(1).hasChildren());
		assertEquals("(۴ مورد)", root.get(1).getCount());

		// In title 13 the poems 2138 to 2140 come first, and sub-title 14 comes last.
		ArrayList<TitleEntry> ghazals = db.getChildren(13);
		assertEquals(4, ghazals.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(ghazals.get(i).isPoem());
			assertEquals(2138 + i, ghazals.get(i).getId());
		}
		assertFalse(ghazals.get(3).isPoem());
		assertEquals(14, ghazals.get(3).getId());
		// Sub-title 14 reports 476 items.
		assertEquals("(۴۷۶ مورد)", ghazals.get(3).getCount());
	}
}

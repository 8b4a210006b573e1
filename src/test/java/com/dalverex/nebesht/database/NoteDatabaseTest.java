/*
 * Tests NoteDatabase on a plain Application, opening a fresh handle before each test and closing
 * it after. A poem can hold only one star: adding it again returns the same id. Note titles must
 * be unique for both adding and renaming, and a refusal returns a value below 1. Star and note
 * lists can be read for one poet or, with -1, for all.
 */
package com.dalverex.nebesht.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalverex.nebesht.model.StarredLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteDatabaseTest {
	private NoteDatabase db;

	@Before
	public void open() {
		db = new NoteDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void aPoemHasOneStar() {
		// The arguments are the poet id 3 and the poem id 10.
		long id = db.addFavorite(3, 10, "Poet > Book", "Poem");
		assertTrue(id > 0);
		assertEquals(id, db.addFavorite(3, 10, "Poet > Book", "Poem"));
		assertEquals(1, db.getStarCount());
		assertEquals(id, db.getFavoriteId(3, 10));
		ArrayList<StarredLine> stars = db.getStars(-1);
		assertEquals(10, stars.get(0).getNameId());
		// For a star on a whole poem, the line id equals the poem id.
		assertEquals(10, stars.get(0).getLineId());
		db.deleteFavorite(id);
		// Once deleted, the lookup gives a value of 0 or less.
		assertTrue(db.getFavoriteId(3, 10) <= 0);
		assertEquals(0, db.getStarCount());
	}

	@Test
	public void noteTitlesAreUnique() {
		long first = db.addNote("Title", "body", 0, 0);
		assertTrue(first > 0);
		// A duplicate title is refused with a value below 1, and the first note stays.
		assertTrue(db.addNote("Title", "other", 0, 0) < 1);
		long second = db.addNote("Other", "", 10, 3);
		// Renaming to a title already in use is refused the same way.
		assertTrue(db.updateNote(second, "Title", "", 10, 3) < 1);
		assertTrue(db.updateNote(second, "Renamed", "text", 10, 3) >= 1);
		assertEquals("Renamed", db.getNote(second).getTitle());
		// getNoteId finds a note by its poem id, here 10.
		assertEquals(second, db.getNoteId(10));
		assertEquals(2, db.getNoteCount());
		assertEquals(1, db.deleteNote(first));
		assertEquals(1, db.getNoteCount());
	}

	@Test
	public void listsAreKeptPerPoet() {
		db.addFavorite(3, 10, "A", "a");
		db.addFavorite(3, 11, "A", "b");
		db.addFavorite(4, 20, "B", "c");
		db.addNote("n1", "", 10, 3);
		db.addNote("n2", "", 20, 4);
		db.addNote("n3", "", 21, 4);
		// getStarPoetIds holds one entry per star, so poet 3 appears twice for its two stars.
		assertEquals(2, Collections.frequency(db.getStarPoetIds(), 3L));
		assertEquals(1, Collections.frequency(db.getStarPoetIds(), 4L));
		assertEquals(2, Collections.frequency(db.getNotePoetIds(), 4L));
		assertEquals(2, db.getStars(3).size());
		assertEquals(3, db.getStars(-1).size());
		assertEquals(2, db.getNotes(4).size());
		assertEquals(3, db.getNotes(-1).size());
	}
}

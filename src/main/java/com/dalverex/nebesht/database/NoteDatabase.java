package com.dalverex.nebesht.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalverex.nebesht.model.Book;
import com.dalverex.nebesht.model.StarredLine;

import java.util.ArrayList;

/**
 * The user's own data in user.db: stars (one per poem) and notes (titles unique, optionally linked
 * to a poem). Settings exports and imports the raw file, so everything stays in that one file.
 */
public class NoteDatabase extends SQLiteOpenHelper {

    public NoteDatabase(Context context) {
        // Version 1 with an empty onUpgrade. Raising the version changes no tables unless
        // onUpgrade is filled in.
        super(context, "user.db", null, 1);
        // No -wal file beside user.db, so copying the file alone is a full backup.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE Name_id gives at most one star per poem. AUTOINCREMENT keeps deleted ids from
        // being reused, so 0 is never a row id.
        db.execSQL("CREATE TABLE Stars (ID INTEGER PRIMARY KEY AUTOINCREMENT, Poet_id INTEGER, " +
                "Name_id INTEGER UNIQUE, Path TEXT, Name TEXT);");
        // A taken or null Title breaks a constraint. insert returns -1, and update throws.
        db.execSQL("CREATE TABLE Notes (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT NOT NULL UNIQUE, " +
                "Body TEXT NOT NULL, Name_id INTEGER, Poet_id INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* ---------- Stars ---------- */
    public int getStarCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "Stars");
    }

    // A poetId <= 0 gives the stars of all poets.
    public ArrayList<StarredLine> getStars(long poetId) {
        ArrayList<StarredLine> list = new ArrayList<>();
        Cursor c = poetId > 0
                ? getReadableDatabase().rawQuery("SELECT ID, Name_id, Name, Path FROM Stars WHERE Poet_id = ? ORDER BY ID;",
                        new String[]{String.valueOf(poetId)})
                : getReadableDatabase().rawQuery("SELECT ID, Name_id, Name, Path FROM Stars ORDER BY ID;", null);
        while (c.moveToNext()) {
            // The row shows the poem's first line, looked up by its nameId.
            list.add(new StarredLine(c.getLong(0), c.getLong(1), (int) c.getLong(1), c.getString(2), c.getString(3)));
        }
        c.close();
        return list;
    }

    // Returns the new star's id; a poem that already has a star keeps it and gives its id.
    public long addFavorite(long poetId, long nameId, String path, String name) {
        ContentValues values = new ContentValues();
        values.put("Poet_id", poetId);
        values.put("Name_id", nameId);
        values.put("Path", path);
        values.put("Name", name);
        // On a conflict the existing row is left unchanged, so a new path or name is not stored,
        // and the id comes back as -1.
        long id = getWritableDatabase().insertWithOnConflict("Stars", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The lookup also matches Poet_id. An existing star stored under another poet gives 0.
        return id > 0 ? id : getFavoriteId(poetId, nameId);
    }

    // The id of the poem's star, or 0 when it has none.
    public long getFavoriteId(long poetId, long nameId) {
        return queryLong("SELECT ID FROM Stars WHERE Poet_id = ? AND Name_id = ?;",
                String.valueOf(poetId), String.valueOf(nameId));
    }

    public int deleteStar(long starId) {
        return getWritableDatabase().delete("Stars", "ID = ?", new String[]{String.valueOf(starId)});
    }

    public int deleteFavorite(long starId) {
        return deleteStar(starId);
    }

    // The poet id of every star, one per star, for counting per poet.
    public ArrayList<Long> getStarPoetIds() {
        return queryIds("SELECT Poet_id FROM Stars;");
    }

    /* ---------- Notes ---------- */
    public int getNoteCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "Notes");
    }

    // The poet id of every note, one per note, for counting per poet.
    public ArrayList<Long> getNotePoetIds() {
        return queryIds("SELECT Poet_id FROM Notes;");
    }

    // A poetId <= 0 gives the notes of all poets.
    public ArrayList<Book> getNotes(long poetId) {
        ArrayList<Book> list = new ArrayList<>();
        Cursor c = poetId > 0
                ? getReadableDatabase().rawQuery("SELECT ID, Title, Body, Name_id, Poet_id FROM Notes WHERE Poet_id = ? ORDER BY ID;",
                        new String[]{String.valueOf(poetId)})
                : getReadableDatabase().rawQuery("SELECT ID, Title, Body, Name_id, Poet_id FROM Notes ORDER BY ID;", null);
        while (c.moveToNext()) {
            list.add(new Book(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4)));
        }
        c.close();
        return list;
    }

    // The note, or null when no note has that id.
    public Book getNote(long noteId) {
        Book note = null;
        Cursor c = getReadableDatabase().rawQuery("SELECT ID, Title, Body, Name_id, Poet_id FROM Notes WHERE ID = ?;",
                new String[]{String.valueOf(noteId)});
        if (c.moveToFirst()) {
            note = new Book(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4));
        }
        c.close();
        return note;
    }

    // Returns the new id, or -1 when the title is already taken.
    public long addNote(String title, String body, long nameId, long poetId) {
        // insert returns -1 on any constraint failure, a null title included.
        return getWritableDatabase().insert("Notes", null, noteValues(title, body, nameId, poetId));
    }

    // Returns the number of rows changed, or -1 when the title is already taken.
    public long updateNote(long noteId, String title, String body, long nameId, long poetId) {
        try {
            // This returns 0 when no note has that id.
            return getWritableDatabase().update("Notes", noteValues(title, body, nameId, poetId),
                    "ID = ?", new String[]{String.valueOf(noteId)});
        } catch (SQLException e) {
            return -1;
        }
    }

    public int deleteNote(long noteId) {
        return getWritableDatabase().delete("Notes", "ID = ?", new String[]{String.valueOf(noteId)});
    }

    // The id of the note linked to the poem, or 0 when it has none.
    public long getNoteId(long nameId) {
        // Name_id is not unique in Notes. With several notes linked to a poem, the first row
        // SQLite returns wins.
        return queryLong("SELECT ID FROM Notes WHERE Name_id = ?;", String.valueOf(nameId));
    }

    private ContentValues noteValues(String title, String body, long nameId, long poetId) {
        ContentValues values = new ContentValues();
        values.put("Title", title);
        // Body is NOT NULL, so a null body is stored as an empty string.
        values.put("Body", body == null ? "" : body);
        values.put("Name_id", nameId);
        values.put("Poet_id", poetId);
        return values;
    }

    private long queryLong(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        // No row gives 0, which no AUTOINCREMENT id takes.
        long value = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return value;
    }

    private ArrayList<Long> queryIds(String sql) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
}

/*
 * Serves a prebuilt poem database. It copies the file into place, checks it, and then answers
 * reads for poem text, moving between poems of a title, title paths and trees, random picks and
 * several search modes. Text columns are read back through unshiftText, and search terms go
 * through shiftText before they reach GLOB, because the stored text has every character shifted.
 * The query methods open the database with getReadableDatabase, read one or more cursors, and
 * close the cursor and the database before returning. The display builders turn the Align column
 * into alignment spans (0 normal, 1 opposite, others mostly centred), and highlightSearch lays
 * background spans over matches.
 */
package com.dalverex.nebesht.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Paint;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.Nebesht;
import com.dalverex.nebesht.SearchFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.imagetext.FontCache;
import com.dalverex.nebesht.imagetext.ImageTextRenderer;
import com.dalverex.nebesht.model.DataInfo;
import com.dalverex.nebesht.model.Entry;
import com.dalverex.nebesht.model.Highlight;
import com.dalverex.nebesht.model.IdName;
import com.dalverex.nebesht.model.ImageInfo;
import com.dalverex.nebesht.model.LineRange;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.model.NamedCounter;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.model.TitleEntry;
import com.dalverex.nebesht.model.Track;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.DatabaseCopier;
import com.dalverex.nebesht.ui.FileChecksum;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends SQLiteOpenHelper for "main.db" at version 1 only to get getReadableDatabase. The tables
 * are not created by SQL here: importDatabase copies a whole file into the databases directory,
 * and isDatabaseReady opens that file directly by path.
 */
public class PoemDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Application context taken from the constructor argument. It is used for shared preferences,
     * colours, fonts, string resources and database paths, and it is handed to DataLoader and
     * NoteDatabase.
     */
    private final Context appContext;
    /**
     * Absolute path of main.db in the app's database directory. isDatabaseReady opens it read-only
     * by path and deleteDatabaseFile removes it.
     */
    private final String dbPath;
    /**
     * A single space in stored form: code 32 plus 16 gives code 48. The searches splice it into
     * SQL as a literal so that REPLACE can strip stored spaces and whole-word matching can pad
     * stored text with spaces.
     */
    private static final String SPACE_TOKEN = shiftText(" ");

    /**
     * Only records the name, the version and the paths. Nothing is opened or copied until
     * ensureDatabase or a query runs.
     */
    public PoemDatabaseHelper(Context context) {
        super(context, "main.db", null, 1);
        this.appContext = context.getApplicationContext();
        this.dbPath = appContext.getDatabasePath("main.db").getPath();
    }

    /* ---------- Search result highlighting ---------- */
    public static Spannable highlightSearch(Spannable spannable,
                                            String query,
                                            boolean clear,
                                            boolean regex) {
        // Any exception in the span work returns the spannable as it stood, so callers get text
        // back rather than a crash.
        try {
            // Null or blank text gives a new empty builder, not null. A null or blank query
            // returns the input unchanged.
            if (spannable != null && !spannable.toString().trim().isEmpty()) {
                if (query != null && !query.trim().isEmpty()) {
                    // The regex flag, or a '-' in the query, selects highlightRegex, because
                    // buildSearchPattern turns '-' separated words into alternatives. Without the
                    // flag, the '-' path builds the pattern with no \s* between characters.
                    if (regex || query.contains("-")) {
                        spannable = highlightRegex(spannable, query, clear, regex);
                    } else {
                        spannable = highlightPlain(spannable, query, clear);
                    }
                }
                return spannable;
            } else {
                return new SpannableStringBuilder("");
            }
        } catch (Exception e) {
            return spannable;
        }
    }

    /**
     * Highlights by case-sensitive String.indexOf. Each occurrence gets a BackgroundColorSpan in
     * MainActivity.highlightColor on a SpannableStringBuilder copy of the input, and that copy is
     * returned. Null or blank text returns null and a blank query returns the input itself,
     * although highlightSearch filters both cases out before calling here.
     */
    private static Spannable highlightPlain(Spannable spannable, String query, boolean clear) {
        if (spannable != null && !spannable.toString().trim().isEmpty()) {
            if (query != null && !query.trim().isEmpty()) {
                int startIndex = 0;
                // With clear set, earlier background spans are removed from the input object
                // itself, before the copy is made, so the copy starts without old highlights.
                if (clear) {
                    BackgroundColorSpan[] spans = spannable.getSpans(0,
                            spannable.length(), BackgroundColorSpan.class);
                    for (BackgroundColorSpan span : spans) {
                        spannable.removeSpan(span);
                    }
                }
                String str = spannable.toString();
                SpannableStringBuilder ssb = new SpannableStringBuilder(spannable);
                // This first lookup only decides whether the loop is entered at all. Inside the
                // loop each search restarts at startIndex.
                int iPosition = str.indexOf(query);
                while (startIndex < spannable.length() && iPosition != -1) {
                    iPosition = str.indexOf(query, startIndex);
                    // The next search starts one character after the match start, not after its
                    // end, so overlapping hits are all marked. For "aaa" and query "aa", spans
                    // cover 0..2 and then 1..3, and the third search returns -1.
                    startIndex = iPosition + 1;
                    // Breaking before setSpan keeps -1 from ever being used as a span start.
                    if (iPosition == -1) break;
                    ssb.setSpan(
                            new BackgroundColorSpan(MainActivity.highlightColor),
                            iPosition,
                            iPosition + query.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return ssb;
            } else{
                return spannable;
            }
        } else {
            return null;
        }
    }

    /**
     * Compiles the buildSearchPattern result case-insensitively with Unicode case folding and
     * marks every match on a copy of the input. When the pattern cannot compile or the matcher
     * throws, the catch returns the copy with whatever spans were set so far.
     */
    private static Spannable highlightRegex(Spannable spannable,
                                            String query,
                                            boolean clear,
                                            boolean ignoreSpaces) {
        if (spannable != null && !spannable.toString().trim().isEmpty()) {
            if (query != null && !query.trim().isEmpty()) {
                int startIndex = 0;
                // Same clearing as in highlightPlain: background spans are stripped from the input
                // before it is copied.
                if (clear) {
                    BackgroundColorSpan[] spans = spannable.getSpans(0,
                            spannable.length(), BackgroundColorSpan.class);
                    for (BackgroundColorSpan span : spans) {
                        spannable.removeSpan(span);
                    }
                }
                String str = spannable.toString();
                SpannableStringBuilder ssb = new SpannableStringBuilder(spannable);
                try {
                    // The regex flag is passed as ignoreSpaces, so in regex mode spaces in the text
                    // are skipped between query chars (\s*).
                    String pattern = PoemDatabaseHelper.buildSearchPattern(query, ignoreSpaces);
                    Pattern p = Pattern.compile(pattern,
                            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                    Matcher m = p.matcher(str);
                    // find(startIndex) resets the matcher. After a zero-length match the scan
                    // moves on one char, so it cannot stay at the same place.
                    while (startIndex <= str.length() && m.find(startIndex)) {
                        ssb.setSpan(
                                new BackgroundColorSpan(MainActivity.highlightColor),
                                m.start(),
                                m.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // For example, a match over 3..7 resumes the search at 7, and an empty
                        // match at 4 resumes it at 5.
                        startIndex = m.end() > m.start() ? m.end() : m.end() + 1;
                    }
                } catch (Exception ignored){}
                // The builder is returned even when the pattern failed, so the caller still gets
                // the text.
                return ssb;
            } else{
                return spannable;
            }
        } else {
            return null;
        }
    }

    /* ---------- Title & Parent ---------- */
    public boolean hasChildTitles(Long titleId) {
        // Counts the Titles rows whose Parent_id is titleId. The result is true only when that
        // count is above zero. COUNT always yields exactly one row, so the loop body runs once.
        boolean isParent = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT COUNT(ID) FROM Titles WHERE Parent_id = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(titleId)});
        if (c.moveToFirst()) {
            do {
                int count = c.getInt(0);
                isParent = count > 0;
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return isParent;
    }

    /**
     * Builds the daily poem rows in the order of poemIds. Each row is the first line (Align 0,
     * TOrder 1) of one poem, with the following right-aligned line as its partner. The date of
     * dateEntries is read at the same index, so it must have at least as many items as rows come
     * back. Null or empty input gives null.
     */
    public ArrayList<Entry> loadPoemsByIds(ArrayList<Long> poemIds, ArrayList<Entry> dateEntries) {
        if (poemIds != null && !poemIds.isEmpty() && dateEntries != null && !dateEntries.isEmpty()) {
            ArrayList<Entry> poems = new ArrayList<>();
            // Title2 is the Desc of the parent title. Line2 is the Align 1 line whose TOrder is
            // one more than the first line's. The ids are written into the SQL text by joinIds,
            // not bound as arguments.
            String sql = "SELECT Name_id, Poets.Name AS Poet, t.Desc AS Title, " +
                    "(SELECT Desc FROM Titles WHERE ID = t.Parent_id) AS Title2, Names.Desc as Name, " +
                    "TOrder, Align, Text AS Line1, (SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id " +
                    "AND TOrder = l.TOrder+1) AS Line2 FROM Lines l JOIN Names on l.Name_id = Names.ID " +
                    "JOIN Titles t ON Names.Title_id = t.id JOIN Poets ON t.poet_id = Poets.id " +
                    "WHERE Align = 0 AND TOrder = 1 AND Name_id IN (" + joinIds(poemIds) + ") ";
            // buildOrderClause maps each id to its position. For ids [42, 7] it gives "WHEN 42
            // THEN 1 WHEN 7 THEN 2", so rows return 42 first and then 7, matching the caller's
            // list.
            sql += " ORDER BY CASE Name_id " + buildOrderClause(poemIds) + " END;";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                // index counts returned rows and selects the date from dateEntries at the same
                // position.
                int index = 0;
                do {
                    String line2;
                    long poemId = c.getLong(c.getColumnIndex("Name_id"));
                    String path = unshiftText(c.getString(c.getColumnIndex("Poet"))) + " - ";
                    path += unshiftText(c.getString(c.getColumnIndex("Title"))) + " - ";
                    String text = unshiftText(c.getString(c.getColumnIndex("Title2")));
                    // Title2 is null for a title with no parent, and unshiftText turns null into
                    // "". The segment is then dropped, giving "Poet - Title - Name" instead of
                    // "Poet - Title - Title2 - Name".
                    path += text.isEmpty() ? "" : text.concat(" - ");
                    path += unshiftText(c.getString(c.getColumnIndex("Name")));
                    text = unshiftText(c.getString(c.getColumnIndex("Line2")));
                    // When no right-aligned line follows, Line2 is null and the entry gets "".
                    line2 = text.isEmpty() ? "" : text;
                    Entry e = new Entry(
                            poemId,
                            dateEntries.get(index).getDate(),
                            path,
                            unshiftText(c.getString(c.getColumnIndex("Line1"))),
                            line2
                    );
                    poems.add(e);
                    index++;
                } while (c.moveToNext());
            }
            c.close();
            db.close();
            return poems;
        } else {
            return null;
        }
    }

    /**
     * Returns true when main.db can be used. If the file opens and the stored version is 1 or
     * more, nothing is copied. If it opens but the version is below 1, the file is deleted and
     * imported again. If it does not open, it is imported. Any exception from importDatabase turns
     * into false, and only the last branch logs it.
     */
    public boolean ensureDatabase(DatabaseCopier.ProgressListener listener) {
        boolean ok;
        if (isDatabaseReady()) {
            if (1 > getDbVersion()) {
                deleteDatabaseFile();
                try {
                    ok = importDatabase(listener);
                } catch (Exception e) {
                    ok = false;
                }
            } else {
                ok = true;
            }
        } else {
            try {
                ok = importDatabase(listener);
            } catch (Exception e) {
                Log.e("DBMain", e.getMessage(), e);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns the trimmed text of the poem's lowest-TOrder line, whatever its Align, or "" when
     * the poem has no lines.
     */
    public String getFirstLine(int nameId) {
        String text = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT Text, Align FROM Lines WHERE Name_id = ? ORDER BY TOrder LIMIT 1;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        if (c.moveToFirst()) {
            text = unshiftText(c.getString(c.getColumnIndex("Text"))).trim();
        }
        c.close();
        db.close();
        return text;
    }

    /**
     * Picks one random Names row whose count of Align 0 and Align 1 lines is between 4 and 14
     * inclusive. It returns -1 when no poem qualifies. The WHERE clause uses the Count alias from
     * the select list.
     */
    public long randomNameId() {
        long nameId = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT ID, " +
                "(SELECT COUNT(TOrder) FROM Lines WHERE Align IN (0,1) AND Name_id = n.ID) AS Count " +
                "FROM Names n " +
                "WHERE Count BETWEEN 4 AND 14 " +
                "ORDER BY RANDOM() LIMIT 1;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            nameId = c.getLong(0);
        }
        c.close();
        db.close();
        return nameId;
    }

    public String verifyData() {
        long dataId;
        // Slots hold the counts of Lines, Names, Poets and Titles, in that order, matching cursor
        // columns 1 to 4.
        int[] recCount = new int[4];
        boolean notNebesht;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The DataId subquery returns a single Poets ID (the first row SQLite yields). The
            // other four subqueries count each table, all in one result row.
            String sql = "SELECT " +
                    "(SELECT ID FROM Poets) AS DataId," +
                    " (SELECT COUNT(Name_id) FROM Lines) AS LinesCount," +
                    " (SELECT COUNT(ID) FROM Names) AS NamesCount," +
                    " (SELECT COUNT(ID) FROM Poets) AS PoetsCount, " +
                    " (SELECT COUNT(ID) FROM Titles) AS TitlesCount;";
            Cursor c = db.rawQuery(sql, null);
            // Stays -1 when the cursor has no row, which stops the check below at the id test.
            dataId = -1;
            try {
                if (c.moveToFirst()) {
                    dataId = c.getLong(0);
                    recCount[0] = c.getInt(1);
                    recCount[1] = c.getInt(2);
                    recCount[2] = c.getInt(3);
                    recCount[3] = c.getInt(4);
                }
            } finally {
                c.close();
                db.close();
            }
            // Called inside the try, so an exception from it also produces the "query failed"
            // message.
            notNebesht = Nebesht.isNotNebesht();
        } catch (Exception e) {
            dataId = -1;
            String msg = "verifyData(), query failed!" + "\n";
            msg += "dataId: " + dataId + "\n";
            msg += (e.getMessage() == null ? "" : e.getMessage());
            return msg;
        }
        int id;
        // When isNotNebesht is true, the id comes from the Poets row. Otherwise the fixed id 1818
        // is used.
        if (notNebesht) {
            id = (int) dataId;
        } else {
            id = 1818;
        }
        // A negative id returns an error message before DataLoader is asked for anything.
        if (id < 0) {
            String msg = "verifyData(), dataId error!" + "\n";
            msg += "dataId: " + id;
            return msg;
        }
        // DataLoader supplies the expected counts for this id. A null result is reported as a
        // failure message rather than thrown.
        DataInfo dataInfo = DataLoader.load(this.appContext, id);
        if (dataInfo == null) {
            String msg = "verifyData(), getDataLoad() failed!" + "\n";
            msg += "dataId: " + id;
            return msg;
        }
        String msg = "\n";
        msg += "rec Lines: " + dataInfo.getLinesCount() + " <-> " + recCount[0] + " :dat Lines" + "\n";
        msg += "rec Names: " + dataInfo.getNamesCount() + " <-> " + recCount[1] + " :dat Names" + "\n";
        msg += "rec Poets: " + dataInfo.getPoetsCount() + " <-> " + recCount[2] + " :dat Poets" + "\n";
        msg += "rec Titles: " + dataInfo.getTitlesCount() + " <-> " + recCount[3] + " :dat Titles";
        // A mismatch in any one of the four counts fails the check, and the message lists all four
        // pairs. Only a full match returns "VERIFY_OK".
        if (dataInfo.getLinesCount() != recCount[0] ||
                dataInfo.getNamesCount() != recCount[1] ||
                dataInfo.getPoetsCount() != recCount[2] ||
                dataInfo.getTitlesCount() != recCount[3]) {
            return "verifyData(), comparison failed!" + msg;
        }
        return "VERIFY_OK";
    }

    /**
     * Picks one random Names row and reads up to two of its lines. Each line is trimmed and
     * followed by a newline. The result is "" when the pick has no lines.
     */
    public String getRandomExcerpt() {
        String excerpt = "",
                sql = "SELECT TOrder, Align, Text FROM Lines WHERE Name_id " +
                        "IN (SELECT id FROM Names ORDER BY RANDOM() LIMIT 1) LIMIT 2;";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                excerpt += unshiftText(c.getString(c.getColumnIndex("Text"))).trim().concat("\n");
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return excerpt;
    }

    /* ---------- Poem reading ---------- */
    public Spannable getPoemText(long nameId, String searchText, boolean regex, boolean showNumbering) {
        // Builds the whole poem in TOrder, one line per row, and aligns each line by its Align
        // value. When showNumbering is set it puts a small bold number above each couplet.
        // Highlighting is applied last, so it covers the numbers too.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // pos holds the start offset of the latest Align 0 line. count counts the Align 1 lines
        // seen so far, which gives the couplet number. align records the Align sequence since that
        // 0 line.
        int len, pos = 0, count = 0;
        final int poemNumberColor = ContextCompat.getColor(appContext, R.color.textSecondary);
        String text, align = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT Text, Align FROM Lines WHERE Name_id = ? ORDER BY TOrder;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        if (c.moveToFirst()) {
            do {
                // len is taken from the builder on every pass, so text inserted for numbering
                // cannot throw off later span offsets.
                len = ssb.length();
                text = unshiftText(c.getString(0)).trim();
                // A newline follows every line except the last. The spans below cover the text
                // only, not its newline.
                ssb.append(text).append(c.isLast() ? "" : "\n");
                switch (c.getInt(1)) {
                    case 1:
                        // Appending turns "0" into "01" when a right-aligned line follows a normal
                        // one, which is the couplet pattern numbering looks for.
                        align += "1";
                        ssb.setSpan(
                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                len,
                                len + text.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        count++;
                        break;
                    case 0:
                        // An Align 0 line starts a new possible couplet, so pos moves here and
                        // align resets to "0".
                        pos = len;
                        align = "0";
                        ssb.setSpan(
                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                len,
                                len + text.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    // Other Align values are centred and leave the couplet tracking alone. A
                    // centred line between a 0 line and a 1 line still yields "01".
                    default:
                        ssb.setSpan(
                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                len,
                                len + text.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                if (showNumbering) {
                    // Lines with Align 0, 1, 0, 1 put "(1)" and a newline before the first line
                    // and "(2)" before the third. The reset to "" after each insert means a second
                    // Align 1 line in a row gives "1", not "01", and adds no number.
                    if (align.equalsIgnoreCase("01")) {
                        align = "(" + AppUtils.toPersianNumber(count) + ")" + "\n";
                        // The number goes before the couplet's first line. That line's alignment
                        // span is exclusive at its start, so the span moves forward past the
                        // inserted text.
                        ssb.insert(pos, align);
                        ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                pos,
                                pos + align.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new RelativeSizeSpan(0.85f),
                                pos,
                                pos + align.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Shrinks the metrics of the number's own line so it takes less height.
                        // For example, an ascent of -30 becomes -12.
                        ssb.setSpan(new MetricsOffsetSpan(16, 18, -14, 0),
                                pos,
                                pos + align.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new android.text.style.ForegroundColorSpan(poemNumberColor),
                                pos,
                                pos + align.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                                pos,
                                pos + align.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        align = "";
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        // Only non-blank search text is highlighted, and it is trimmed first. clear is false, so
        // existing spans stay, and the result is wrapped in a fresh builder.
        return searchText == null || searchText.trim().length() <= 0 ? ssb : new SpannableStringBuilder(
                PoemDatabaseHelper.highlightSearch(ssb, searchText.trim(), false, regex));
    }

    /**
     * Returns the poem's lines as TextLine objects with width 0 and their Align value. With a
     * non-blank selection, only the lines covering it are kept. Matching compares the selection
     * with all lines joined together, with the listed characters removed from both sides and no
     * separator between lines.
     */
    public ArrayList<ImageTextRenderer.TextLine> getLinesText(long nameId, String selection, CancellationSignal cs) {
        ArrayList<ImageTextRenderer.TextLine> lines = new ArrayList<>();
        ArrayList<LineRange> ranges = new ArrayList<>();
        int start = 0, end = 0, offset;
        int align;
        String text, fullText = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT Text, Align FROM Lines WHERE Name_id = ? ORDER BY TOrder;";
        // The CancellationSignal is passed to the query as well, so a cancel can stop it before
        // rows are read.
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)}, cs);
        if (c.moveToFirst()) {
            do {
                // After a cancel, reading stops and the lines gathered so far are still used
                // below.
                if (cs != null && cs.isCanceled()) {
                    break;
                }
                text = unshiftText(c.getString(0)).trim();
                align = c.getInt(1);
                lines.add(new ImageTextRenderer.TextLine(text, 0.0f, align));
                // The characters in this set are removed only from the matching copy. The TextLine
                // added above keeps the full text.
                text = AppUtils.removeChars(text,
                        "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9( (\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)\n");
                fullText = fullText.concat(text);
                offset = text.length();
                // start counts lines, and end holds the running offset of stripped characters. A
                // line of 10 characters after lines totalling 25 gets 25 and 35 as its bounds.
                ranges.add(new LineRange(
                        text,
                        align,
                        start,
                        end,
                        offset,
                        end + offset));
                start++;
                end += offset;
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        if (selection != null && !selection.trim().isEmpty()) {
            try {
                selection = AppUtils.removeChars(selection,
                        "0123456789)\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9( (\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669)\n");
                // A selection equal to the whole joined text, ignoring case, keeps every line.
                if (selection.equalsIgnoreCase(fullText)) {
                    return lines;
                }
                // A selection not found in the joined text gives -1 here and leaves the indexes
                // below at -1, so subList throws and the catch converts that into a
                // RuntimeException.
                int selectionStart = fullText.indexOf(selection);
                int selectionEnd = selectionStart + selection.length();
                int fromIndex = -1;
                int toIndex = -1;
                // fromIndex is the first range whose bounds hold the selection start, and toIndex
                // is one past the range holding its end. With bounds 0..10, 10..22 and 22..30, a
                // selection from 12 to 24 gives 1 and 3.
                for (int i = 0; i < ranges.size(); i++) {
                    LineRange range = ranges.get(i);
                    if (selectionStart >= range.getStart() && selectionStart < range.getEnd() && fromIndex == -1) {
                        fromIndex = i;
                    }
                    if (selectionEnd > range.getStart() && selectionEnd <= range.getEnd()) {
                        toIndex = i + 1;
                        break;
                    }
                }
                // The tail is cleared before the head, so fromIndex still points at the right line
                // when the second clear runs.
                lines.subList(toIndex, lines.size()).clear();
                lines.subList(0, fromIndex).clear();
                return lines;
            } catch (Exception e) {
                throw new RuntimeException(
                        "DBMain, getLinesText, text selection extraction failed!\n" + e.getMessage());
            }
        }
        return lines;
    }

    /**
     * Decides how many lines fit above startY. It reads the font height (descent minus ascent,
     * with R.font.vazir on API 28 and up) and scales it by 1.25. A height of 38 gives 47.5 per
     * line, so a startY of 500 rounds to 11 lines. A startY of 0 or less uses 16 lines. The lines
     * are then laid out by buildAlignedText.
     */
    @SuppressLint("Range")
    public Spannable getPoemPreview(long nameId, float textSize, float startY, float regionWidth) {
        int linesNum;
        if (startY > 0) {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                paint.setTypeface(FontCache.getFontById(appContext, R.font.vazir));
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float lineHeight = metrics.descent - metrics.ascent;
            linesNum = (int) Math.round(startY / (lineHeight * 1.25));
        } else {
            linesNum = 16;
        }
        // The line count is spliced into the SQL text. Only nameId is bound.
        String sql = "SELECT Text, Align FROM Lines WHERE Name_id = ? " + "ORDER BY TOrder LIMIT " + linesNum + ";";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        String text;
        int align;
        ArrayList<NamedCounter> list = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                text = unshiftText(c.getString(c.getColumnIndex("Text"))).trim();
                align = c.getInt(c.getColumnIndex("Align"));
                list.add(new NamedCounter(text, align, -1));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return buildAlignedText(list, textSize, regionWidth);
    }

    /**
     * Measures every line. Only when the widest line is narrower than a positive regionWidth does
     * it pad lines towards that widest width. It then joins the lines with newlines and adds the
     * same alignment spans as getPoemText, without numbering.
     */
    private Spannable buildAlignedText(
            ArrayList<NamedCounter> list, float textSize, float regionWidth) {
        float maxWidth = measureMaxWidth(list, textSize);
        // For example, with a region of 600 and a widest line of 480, the lines are padded towards
        // 480. A region of 0 or less, or a widest line that reaches the region, leaves the text as
        // it is.
        if (regionWidth > 0 && maxWidth < regionWidth) {
            wrapLongLines(list, maxWidth, textSize);
        }
        String text;
        int len;
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < list.size(); i++) {
            len = stringBuilder.length();
            text = list.get(i).getText();
            stringBuilder.append(text).append(i == (list.size() - 1) ? "" : "\n");
            switch (list.get(i).getAlign()) {
                case 1:
                    stringBuilder.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                            len,
                            len + text.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 0:
                    stringBuilder.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                            len,
                            len + text.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                default:
                    stringBuilder.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            len,
                            len + text.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
        return stringBuilder;
    }

    /**
     * Stores each line's measured width on its item through setWidth and returns the largest
     * width. A null or empty list returns -1 and measures nothing.
     */
    private float measureMaxWidth(ArrayList<NamedCounter> list, float textSize) {
        float maxWidth = -1;
        if (list != null && list.size() >= 1) {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                paint.setTypeface(FontCache.getFontById(appContext, R.font.vazir));
            }
            float textWidth;
            for (int index = 0; index < list.size(); index++) {
                textWidth = paint.measureText(list.get(index).getText());
                list.get(index).setWidth(textWidth);
                if (textWidth > maxWidth) {
                    maxWidth = textWidth;
                }
            }
            return maxWidth;
        } else {
            return maxWidth;
        }
    }

    /**
     * Pads lines only when the first line is Align 0 and the second is Align 1. Any other start,
     * or a list shorter than two, leaves every line unchanged.
     */
    private void wrapLongLines(ArrayList<NamedCounter> list, float maxWidth, float textSize) {
        if (list == null || list.size() < 2) {
            return;
        }
        if (list.get(0).getAlign() == 0 && list.get(1).getAlign() == 1) {
            for (int index = 0; index < list.size(); index++) {
                // Every line is padded towards the same maxWidth. The widest line is returned
                // unchanged by wrapLine, because its width already reaches that width.
                list.get(index).setText(wrapLine(maxWidth, list.get(index).getText(), textSize));
            }
        }
    }

    // Pads the spaces between words with hair spaces until the line fills the given width.
    private String wrapLine(float regionWidth, String line, float textSize) {
        // The target is the region width minus half a hair space, which allows for the last space
        // added. A line already at or past the region comes back unchanged. A single word comes
        // back trimmed by joinWords.
        String[] words;
        String text;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            paint.setTypeface(FontCache.getFontById(appContext, R.font.vazir));
        }
        float spaceWidth = paint.measureText("\u200A") / 2;
        float availableWidth = regionWidth - spaceWidth;
        if (paint.measureText(line) >= regionWidth) {
            return line;
        }
        words = line.split(" ");
        text = joinWords(words);
        if (words.length < 2) {
            return text;
        }
        // Each round adds one hair space after every word except the last, working left to right.
        // The inner loop stops as soon as the target is reached, which also ends the outer loop.
        while (paint.measureText(text.trim()) < availableWidth) {
            for (int count = 0; count < words.length - 1; count++) {
                words[count] = words[count] + "\u200A";
                text = joinWords(words);
                if (paint.measureText(text.trim()) >= availableWidth) {
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Joins the words with single spaces and trims the ends. Null or empty input gives "". Hair
     * spaces stuck to a word stay with it.
     */
    private String joinWords(String[] words) {
        String text;
        if (words != null && words.length >= 1) {
            StringBuilder sb = new StringBuilder();
            for (String w : words) {
                sb.append(w).append(" ");
            }
            text = sb.toString().trim();
        } else {
            text = "";
        }
        return text;
    }

    /**
     * Returns the ID of a Names row in the same title whose ID is above nameId, or -1 when there
     * is none.
     */
    public long getNextNameId(long titleId, long nameId) {
        long next = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT ID FROM Names WHERE Title_id = ? AND ID > ? LIMIT 1;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(titleId), String.valueOf(nameId)});
        if (c.getCount() > 0 && c.moveToFirst()) {
            next = c.getLong(0);
        }
        c.close();
        db.close();
        return next;
    }

    /**
     * Returns the largest Names ID in the title below nameId, or -1 when nameId is the first poem.
     */
    public long getPrevNameId(long titleId, long nameId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT ID FROM Names WHERE Title_id = ? AND ID < ? ORDER BY ID DESC LIMIT 1;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(titleId), String.valueOf(nameId)});
        long prev = -1;
        if (c.getCount() > 0 && c.moveToFirst()) {
            prev = c.getLong(0);
        }
        c.close();
        db.close();
        return prev;
    }

    /**
     * Builds "Parent > Title > Name" by walking up Parent_id one query at a time until the id is 0
     * or less. A name "N" in title "T" whose parent "P" has Parent_id 0 gives "P > T > N". An
     * unknown nameId gives "".
     */
    public String getTitlePath(long nameId) {
        long parentId;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT Names.Desc AS Name, Titles.Desc AS Title, Titles.Parent_id " +
                "FROM Names JOIN Titles ON Names.Title_id = Titles.ID WHERE Names.ID = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        String path = "";
        if (c.moveToFirst()) {
            path = unshiftText(c.getString(c.getColumnIndex("Title"))).concat(" > ");
            path = path.concat(unshiftText(c.getString(c.getColumnIndex("Name"))));
            parentId = c.getLong(c.getColumnIndex("Parent_id"));
        } else {
            parentId = -1;
        }
        if (parentId > 0) {
            do {
                // Each ancestor is put in front of the path, so the top-level title ends up first.
                sql = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
                c = db.rawQuery(sql, new String[]{String.valueOf(parentId)});
                if (c.moveToFirst()) {
                    parentId = c.getLong(c.getColumnIndex("Parent_id"));
                    path = unshiftText(c.getString(c.getColumnIndex("Desc"))).concat(" > ").concat(path);
                }
                c.close();
            } while (parentId > 0);
        }
        c.close();
        db.close();
        return path;
    }

    /**
     * Returns one item per Names row of the title, in ID order, each with a short first-line
     * preview in parentheses. SQLite fills the bare Text column from the row that gives
     * MIN(TOrder), so the preview is the first line.
     */
    public ArrayList<NameItem> getNamesList(long titleId) {
        ArrayList<NameItem> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The LEFT JOIN keeps names with no lines, whose preview becomes "". SUBSTR cuts the
        // stored text before unshifting, which gives the same result because each character is
        // shifted on its own.
        String sql = "SELECT ID, Desc, SUBSTR(Text, 1, 150) AS Text, MIN(TOrder), " +
                "CASE WHEN (LENGTH(Text) > 150) THEN 1 ELSE 0 END AS LC " +
                "FROM Names LEFT JOIN Lines ON Names.ID = Lines.Name_id " +
                "WHERE Title_id = ? GROUP BY Names.ID ORDER BY Names.ID;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(titleId)});
        boolean lc;
        String text;
        if (c.moveToFirst()) {
            do {
                lc = c.getInt(c.getColumnIndex("LC")) == 1;
                text = unshiftText(c.getString(c.getColumnIndex("Text")));
                // LC marks text longer than 150 characters, which gets an ellipsis inside the
                // parentheses.
                text = text.isEmpty() ? "" : "(" + text.concat(lc ? "…" : "") + ")";
                list.add(new NameItem(c.getLong(0),
                        unshiftText(c.getString(c.getColumnIndex("Desc"))),
                        text));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Picks a random poem ID and the ID right after it. For each one it reads lines with TOrder
     * below 5, aligns them, and adds a centred dotted trail. Each id and title is set only when
     * rows are found, while both texts are always set, possibly empty. Align values other than 0
     * and 1 get no alignment span here.
     */
    public Highlight getRandomPair() {
        Highlight highlight = new Highlight();
        int recRange = 493;              // 2622 - 2130 +1
        SpannableStringBuilder t = new SpannableStringBuilder();
        // nextInt(493) yields 0 to 492, so the ID falls between 2130 and 2622.
        long nameId = new Random().nextInt(recRange) + 2130;
        int len, pos;
        String text;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT Text, Align, Desc FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.ID " +
                "WHERE Name_id = ? AND TOrder < 5 " +
                "ORDER BY TOrder;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        if (c.moveToFirst()) {
            highlight.setOmenId(nameId);
            highlight.setOmenTitle(unshiftText(c.getString(c.getColumnIndex("Desc"))));
            do {
                len = t.length();
                text = unshiftText(c.getString(c.getColumnIndex("Text"))).trim();
                t.append(text).append(c.isLast() ? "" : "\n");
                switch (c.getInt(c.getColumnIndex("Align"))) {
                    case 1:
                        t.setSpan(
                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                len,
                                len + text.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 0:
                        t.setSpan(
                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                len,
                                len + text.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
            } while (c.moveToNext());
            t.append("\n").append(" . . . . . ");
            // The appended newline plus " . . . . . " is 12 characters (1 plus 11), so the centred
            // span starting 12 back covers exactly that trail.
            pos = t.length();
            t.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    pos - 12,
                    pos,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        highlight.setOmenText(t);
        c.close();
        // The second poem is simply the next ID. If no such row exists, nextText is an empty
        // builder and the next id is not set.
        nameId++;
        sql = "SELECT Text, Align, Desc FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.ID " +
                "WHERE Name_id = ? AND TOrder < 5 " +
                "ORDER BY TOrder;";
        c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        t = new SpannableStringBuilder();
        if (c.moveToFirst()) {
            highlight.setNextOmenId(nameId);
            highlight.setNextTitle(unshiftText(c.getString(c.getColumnIndex("Desc"))));
            do {
                len = t.length();
                text = unshiftText(c.getString(c.getColumnIndex("Text"))).trim();
                t.append(text).append(c.isLast() ? "" : "\n");
                switch (c.getInt(c.getColumnIndex("Align"))) {
                    case 1:
                        t.setSpan(
                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                len,
                                len + text.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 0:
                        t.setSpan(
                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                len,
                                len + text.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
            } while (c.moveToNext());
            t.append("\n").append(" . . . . . ");
            pos = t.length();
            t.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    pos - 12,
                    pos,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        highlight.setNextText(t);
        c.close();
        db.close();
        return highlight;
    }

    /**
     * Finds the poet through Lines, Names and Titles. A poem with no lines, or an unknown ID,
     * returns -1.
     */
    public long getPoetIdForName(long nameId) {
        long poetId = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT Poet_id FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? LIMIT 1;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        if (c.moveToFirst()) {
            poetId = c.getLong(0);
        }
        c.close();
        db.close();
        return poetId;
    }

    /**
     * The version preference reaches 1 only after importDatabase has verified a copy, so a file
     * without that mark is deleted before the open attempt. It returns true only when the file
     * then opens read-only. That handle is closed at once.
     */
    public boolean isDatabaseReady() {
        int minReadyVersion = 1;
        int currentVersion = getDbVersion();
        if (minReadyVersion > currentVersion) {
            deleteDatabaseFile();
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ignored) {
        }
        if (db != null) {
            db.close();
        }
        return db != null;
    }

    /**
     * Builds the WHEN branches of a CASE with 1-based positions. [42, 7] gives "WHEN 42 THEN 1",
     * then "WHEN 7 THEN 2", each on its own line. Null gives "".
     */
    private String buildOrderClause(ArrayList<Long> ids) {
        StringBuilder s = new StringBuilder();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                s.append("WHEN ").append(ids.get(i)).append(" THEN ").append(i + 1).append("\n");
            }
        } else {
            return "";
        }
        return s.toString();
    }

    /**
     * Builds a comma list for an IN clause: [3, 5, 9] gives "3,5,9". Null or empty input gives "".
     */
    private String joinIds(ArrayList<Long> ids) {
        StringBuilder s = new StringBuilder();
        if (ids != null) {
            int size = ids.size();
            for (int i = 0; i < size; i++) {
                s.append(ids.get(i)).append(i == size - 1 ? "" : ",");
            }
        } else {
            return "";
        }
        return s.toString();
    }

    /**
     * DatabaseCopier.copyDatabase writes main.db into the databases directory, and its progress is
     * passed to listener when listener is not null. The copy then has to match the MD5 held in
     * R.string.db_hash. A match marks the version ready, and a mismatch deletes the file.
     */
    private boolean importDatabase(DatabaseCopier.ProgressListener listener) {

        String appPath = null;
        // This local dbPath shadows the field. The dummy name "a" only serves to find the
        // directory, and the substring keeps everything up to and including the last separator, so
        // "<dir>/a" becomes "<dir>/".
        String dbPath = appContext.getDatabasePath("a").getPath();
        appPath = dbPath.substring(0, dbPath.lastIndexOf(File.separator) + 1);
        DatabaseCopier.copyDatabase(
                appContext,
                "main.db",
                appPath,
                progress -> { if(listener != null) listener.onProgress(progress); });

        File target = appContext.getDatabasePath("main.db");
        boolean verified = FileChecksum.verifyMd5(
                appContext.getString(R.string.db_hash),
                target
        );
        if (verified) {
            markVersionReady();
        } else {
            deleteDatabaseFile();
        }
        return verified;
    }

    /* ---------- Versioning ---------- */
    private int getDbVersion() {
        // Defaults to 0, so a fresh install or cleared preferences count as not ready.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("dbVersion", 0);
    }

    /**
     * Stores version 1. apply writes in the background, so the value is visible in memory at once.
     */
    private void markVersionReady() {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putInt("dbVersion", 1)
                .apply();
    }

    /**
     * Does nothing when the file is absent.
     */
    private void deleteDatabaseFile() {
        File dbFile = new File(dbPath);
        if (dbFile.exists()) {
            dbFile.delete();
        }
    }
    /* ---------- End of Versioning ---------- */

    // Texts are stored with every character shifted up by 16.
    private static String shiftText(String text) {
        // Each char's code is raised by 16, so 'A' (65) becomes 81. The cast to char wraps values
        // past 65535. Null or empty input gives "". This helper prepares SPACE_TOKEN and every
        // search term before it is compared with stored text.
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder s = new StringBuilder(text);
        for (int i = 1; i < text.length() + 1; i++) {
            s.setCharAt(i - 1, (char) ((int) s.charAt(i - 1) + 16));
        }
        return s.toString();
    }

    /**
     * The inverse of shiftText. Null from a cursor column turns into "", which is why callers can
     * test for a missing value with isEmpty.
     */
    private static String unshiftText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder s = new StringBuilder(text);
        for (int i = 1; i < text.length() + 1; i++) {
            s.setCharAt(i - 1, (char) ((int) s.charAt(i - 1) - 16));
        }
        return s.toString();
    }

    /**
     * Query characters are inserted as they are, so regex syntax in the query keeps its meaning.
     * With ignoreSpaces, "\s*" goes between characters, so "abc" becomes a\s*b\s*c. A '-' in the
     * query makes each word from SearchFragment.splitWords one alternative, and the trailing '|'
     * is removed. A null or blank query, or no words, gives "".
     */
    public static String buildSearchPattern(String query, boolean ignoreSpaces) {
        if (query == null || query.trim().isEmpty()) {
            return "";
        }
        StringBuilder pattern = new StringBuilder();
        if (query.contains("-")) {
            List<String> words = SearchFragment.splitWords(query.trim());
            if (words != null && words.size() >= 1) {
                for (String word : words) {
                    for (int i = 0; i < word.length() - 1; i++) {
                        pattern.append(word.charAt(i)).append(ignoreSpaces ? "\\s*" : "");
                    }
                    pattern.append(word.charAt(word.length() - 1)).append("|");
                }
                pattern.deleteCharAt(pattern.length() - 1);
            } else {
                return "";
            }
        } else {
            for (int i = 0; i < query.length() - 1; i++) {
                pattern.append(query.charAt(i)).append(ignoreSpaces ? "\\s*" : "");
            }
            pattern.append(query.charAt(query.length() - 1));
        }
        return pattern.toString();
    }

    /**
     * Reads "searchLimit" with a default of 100. Zero or a negative value means no LIMIT. The
     * clause starts with a space so it can be appended directly.
     */
    private String limitClause() {
        int limit = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("searchLimit", 100);
        if (limit > 0) {
            return " LIMIT " + limit;
        } else {
            return "";
        }
    }

    /**
     * Searches line text with GLOB, which is case-sensitive, and returns one result per poem
     * (GROUP BY Name_id) with Cnt holding the number of matching lines. The term is shifted before
     * the wildcards are added, so '*' stays a wildcard and is not shifted. chosenPoets is spliced
     * after "IN" and must be a parenthesised list or "". A null chosenPoets throws here.
     */
    @SuppressLint("Range")
    public ArrayList<SearchResult> searchLines(
            final int itemId,
            String chosenPoets,
            String searchText,
            boolean ignoreSpaces,
            CancellationSignal cs) {
        String sql = "", query;
        query = "SELECT Name_id, COUNT(Name_id) AS Cnt, " +
                "Poets.Name AS Poet, Titles.Desc AS " +
                "Title, Names.Desc as Name, Text FROM " +
                "Lines JOIN Names on Lines.Name_id = Names.ID " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "JOIN Poets ON Titles.Poet_id = Poets.id " +
                "WHERE " + (chosenPoets.isEmpty() ? "" :
                " Poets.Title_id IN ".concat(chosenPoets).concat(" AND "));
        ArrayList<SearchResult> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        // With ignoreSpaces, spaces are taken out of the term here, and REPLACE takes SPACE_TOKEN
        // out of the column. Both sides are then compared without spaces.
        if (ignoreSpaces) {
            searchText = searchText.replace(" ", "");
        }

        switch (itemId) {
            case R.id.rb_fs_Start:
                // Start mode matches lines that begin with the term: the pattern is the shifted
                // term followed by '*'.
                sql = query + (ignoreSpaces ? " REPLACE(Text, '" + SPACE_TOKEN + "', '') " : " Text ") + "GLOB ? ";
                sql += "GROUP BY Name_id ORDER BY Name_id, TOrder ";
                sql += limitClause();
                c = db.rawQuery(sql, new String[]{shiftText(searchText).concat("*")}, cs);
                break;
            case R.id.rb_fs_Normal:
                sql = query + (ignoreSpaces ? " REPLACE(Text, '" + SPACE_TOKEN + "', '') " : " Text ") + "GLOB ? ";
                sql += "GROUP BY Name_id ORDER BY Name_id, TOrder ";
                sql += limitClause();
                // Normal mode matches the term anywhere: '*' goes on both sides.
                c = db.rawQuery(sql, new String[]{"*".concat(shiftText(searchText)).concat("*")}, cs);
                break;
            case R.id.rb_fs_End:
                sql = query + (ignoreSpaces ? " REPLACE(Text, '" + SPACE_TOKEN + "', '') " : " Text ") + "GLOB ? ";
                sql += "GROUP BY Name_id ORDER BY Name_id, TOrder ";
                sql += limitClause();
                // End mode matches lines that end with the term: '*' goes only in front.
                c = db.rawQuery(sql, new String[]{"*".concat(shiftText(searchText))}, cs);
                break;
            case R.id.rb_fs_WholeWord:
                // Whole-word mode pads the column with a stored space on each side and looks for
                // the term padded with spaces. A word at the very start or end of a line still has
                // spaces around it.
                sql = query + (ignoreSpaces ? " ('" + SPACE_TOKEN + "' || REPLACE(Text, '" + SPACE_TOKEN + "', '') || '" + SPACE_TOKEN + "') " : " ('" + SPACE_TOKEN + "' || Text || '" + SPACE_TOKEN + "') ") + "GLOB ? ";
                sql += "GROUP BY Name_id ORDER BY Name_id, TOrder ";
                sql += limitClause();
                c = db.rawQuery(sql, new String[]{"*"
                        .concat(shiftText(" "
                                .concat(ignoreSpaces ? searchText.replace(" ", "") : searchText).concat(" "))).concat("*")}, cs);
                break;
            case R.id.rb_fs_ManyWords:
                sql = query + (ignoreSpaces ? " REPLACE(Text, '" + SPACE_TOKEN + "', '') " : " Text ") + "GLOB ? ";
                sql += "GROUP BY Name_id ORDER BY Name_id, TOrder ";
                sql += limitClause();
                // use '*' instead of '-' ...
                c = db.rawQuery(sql, new String[]{"*".concat(shiftText(searchText).replace(shiftText("-").charAt(0), '*')).concat("*")}, cs);
                break;
            default:
                // An unknown mode returns null before any query is run.
                return null;
        }
        String lineTitle = "";
        String text;
        int countNamesInPoem;
        // Returns null, not an empty list, when nothing matches.
        if (c != null && c.getCount() != 0) {
            if (c.moveToFirst()) {
                do {
                    // A cancel stops collecting rows, and the partial list is still returned.
                    if (cs != null && cs.isCanceled()) {
                        break;
                    }
                    lineTitle = unshiftText(c.getString(c.getColumnIndex("Poet"))).concat(" - ");
                    lineTitle += unshiftText(c.getString(c.getColumnIndex("Title"))).concat(" - ");
                    lineTitle += unshiftText(c.getString(c.getColumnIndex("Name")));
                    countNamesInPoem = c.getInt(c.getColumnIndex("Cnt"));
                    text = unshiftText(c.getString(c.getColumnIndex("Text")));
                    list.add(new SearchResult(
                            0,
                            c.getLong(c.getColumnIndex("Name_id")),
                            countNamesInPoem > 1 ? AppUtils.toPersianDigits(String.valueOf(countNamesInPoem)) : "",
                            text,
                            lineTitle));
                } while (c.moveToNext());
            }
        } else {
            c.close();
            db.close();
            return null;
        }
        c.close();
        db.close();
        return list;
    }

    @SuppressLint("Range")
    public ArrayList<SearchResult> searchNames(
            int itemId,
            String chosenPoets,
            String searchText,
            boolean ignoreSpaces,
            CancellationSignal cs) {
        // Same five modes as searchLines, but run on Names.Desc with no grouping, one row per
        // matching name, in ID order. Here chosenPoets may be null or empty, which means no poet
        // filter.
        String sql = "", query;
        query = "SELECT Names.ID, Poets.Name AS Poet, " +
                "Names.Desc " +
                "FROM Names " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "JOIN Poets ON Titles.Poet_id = Poets.id " +
                "WHERE " + (chosenPoets == null || chosenPoets.isEmpty() ? "" :
                " Poets.Title_id IN ".concat(chosenPoets).concat(" AND "));
        ArrayList<SearchResult> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        if (ignoreSpaces) {
            searchText = searchText.replace(" ", "");
        }
        switch (itemId) {
            case R.id.rb_fs_Start:
                sql = query + (ignoreSpaces ? " REPLACE(Names.Desc, '" + SPACE_TOKEN + "', '') " : " Names.Desc ") + "GLOB ? ";
                sql += " ORDER BY Names.ID ";
                sql += limitClause();
                c = db.rawQuery(sql, new String[]{shiftText(searchText).concat("*")}, cs);
                break;
            case R.id.rb_fs_Normal:
                sql = query + (ignoreSpaces ? " REPLACE(Names.Desc, '" + SPACE_TOKEN + "', '') " : " Names.Desc ") + "GLOB ? ";
                sql += " ORDER BY Names.ID ";
                sql += limitClause();
                c = db.rawQuery(sql, new String[]{"*".concat(shiftText(searchText)).concat("*")}, cs); // wildcard(s)
                break;
            case R.id.rb_fs_End:
                sql = query + (ignoreSpaces ? " REPLACE(Names.Desc, '" + SPACE_TOKEN + "', '') " : " Names.Desc ") + "GLOB ? ";
                sql += " ORDER BY Names.ID ";
                sql += limitClause();
                c = db.rawQuery(sql, new String[]{"*".concat(shiftText(searchText))}, cs);
                break;
            case R.id.rb_fs_ManyWords:
                sql = query + (ignoreSpaces ? " REPLACE(Names.Desc, '" + SPACE_TOKEN + "', '') " : " Names.Desc ") + "GLOB ? ";
                sql += " ORDER BY Names.ID ";
                sql += limitClause();
                c = db.rawQuery(sql, new String[]{"*".concat(shiftText(searchText).replace(shiftText("-").charAt(0), '*')).concat("*")}, cs);
                break;
            case R.id.rb_fs_WholeWord:
                sql = query + (ignoreSpaces ? " ('" + SPACE_TOKEN + "' || REPLACE(Names.Desc, '" + SPACE_TOKEN + "', '') || '" + SPACE_TOKEN + "') " : " ('" + SPACE_TOKEN + "' || Names.Desc || '" + SPACE_TOKEN + "') ") + "GLOB ? ";
                sql += " ORDER BY Names.ID ";
                sql += limitClause();
                c = db.rawQuery(sql, new String[]{"*"
                        .concat(shiftText(ignoreSpaces
                                        ? " ".concat(searchText.replace(" ", "")).concat(" ")
                                        : " ".concat(searchText).concat(" ")))
                        .concat("*")}, cs);
                break;
            default:
                return null;
        }
        String lineTitle = "";
        String text;
        if (c != null && c.getCount() != 0) {
            if (c.moveToFirst()) {
                do {
                    if (cs != null && cs.isCanceled()) {
                        break;
                    }
                    text = unshiftText(c.getString(c.getColumnIndex("Desc")));
                    // The poet's name is passed where searchLines passes the full "Poet - Title -
                    // Name" path.
                    list.add(new SearchResult(1, // 1 = search in names
                            c.getLong(0), // nameId
                            "",
                            text,
                            unshiftText(c.getString(c.getColumnIndex("Poet")))));
                } while (c.moveToNext());
            }
        } else {
            c.close();
            db.close();
            return null;
        }
        c.close();
        db.close();
        return list;
    }

    @SuppressLint("Range")
    public ArrayList<Track> searchSecondLines(String query, String chosenPoets) {
        // Finds normal-aligned lines that begin with query and pairs each one with the
        // right-aligned line right after it. Rows without such a partner are skipped. A null or
        // empty query returns an empty list, while chosenPoets must not be null.
        if (query != null && !query.isEmpty()) {
            ArrayList<Track> list = new ArrayList<>();
            String sql = "SELECT Name_id, Poets.Name AS Poet, Titles.Desc AS Title, " +
                    "Names.Desc as Name, TOrder, Align, Text AS Line1, " +
                    "(SELECT Text FROM Lines WHERE Align = 1 AND Name_id = l.Name_id AND TOrder = l.TOrder+1) AS Line2 " +
                    "FROM Lines l JOIN Names on l.Name_id = Names.ID " +
                    "JOIN Titles ON Names.Title_id = Titles.id " +
                    "JOIN Poets ON Titles.Poet_id = Poets.id " +
                    "WHERE " +
                    (chosenPoets.isEmpty() ? "" : " Poets.Title_id IN ".concat(chosenPoets).concat(" AND "))
                    + " Align = 0 AND Text GLOB ? ORDER BY Name_id";
            sql += limitClause();

            String path;
            String line1;
            String line2;
            String text;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery(sql,
                    new String[]{shiftText(query).concat("*")});
            if (c.moveToFirst()) {
                do {
                    text = c.getString(c.getColumnIndex("Line2"));
                    // Line2 is tested in stored form before unshifting. Null or empty means the
                    // line has no partner.
                    if (text != null && !text.isEmpty()) {
                        path = unshiftText(c.getString(c.getColumnIndex("Poet"))).concat(" - ");
                        path += unshiftText(c.getString(c.getColumnIndex("Title"))).concat(" - ");
                        path += unshiftText(c.getString(c.getColumnIndex("Name")));

                        line1 = unshiftText(c.getString(c.getColumnIndex("Line1")));
                        line2 = unshiftText(text);

                        list.add(new Track(
                                c.getLong(c.getColumnIndex("Name_id")),
                                line1,
                                line2,
                                path));
                    }
                } while (c.moveToNext());
            }
            c.close();
            db.close();
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    @SuppressLint("Range")
    public ArrayList<SearchResult> searchInTitle(
            long titleId, long subTitleId, String text, boolean ignoreSpaces, CancellationSignal cs) {
        // Searches for the term anywhere in line text, limited to a poet's title (titleId above
        // 0), a title and its direct child titles (subTitleId above 0), or both. Grandchild titles
        // are not included. When both ids are negative, it returns an empty list without querying.
        if (titleId < 0 && subTitleId < 0) {
            return new ArrayList<>();
        }
        ArrayList<SearchResult> list = new ArrayList<>();
        String query = "SELECT Name_id, COUNT(Name_id) AS Cnt, " +
                "Poets.Name AS Poet, Titles.Desc AS " +
                "Title, Names.Desc as Name, Text FROM " +
                "Lines JOIN Names on Lines.Name_id = Names.ID " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "JOIN Poets ON Titles.Poet_id = Poets.id " +
                "WHERE " + (titleId > 0 ? " Poets.Title_id = " + titleId : " ");

        // " AND" is needed only when the poet condition was written first. With titleId 0 or less,
        // the title condition follows WHERE directly.
        String sql = query + (subTitleId > 0
                ? (titleId > 0 ? " AND" : "") + " (Titles.ID = " + subTitleId + " OR Titles.Parent_id = " + subTitleId + ") " : "");
        sql += (ignoreSpaces ? " AND REPLACE(Text, '" + SPACE_TOKEN + "', '') " : " AND Text ") + "GLOB ? ";
        sql += "GROUP BY Name_id ORDER BY Name_id, TOrder ";
        sql += limitClause();
        String path;
        int countNamesInPoem;

        // The term is stripped of spaces if asked and then shifted, and '*' is added on both sides
        // after shifting.
        text = shiftText(ignoreSpaces ? text.replace(" ", "") : text);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{"*".concat(text).concat("*")}, cs);
        if (c.moveToFirst()) {
            do {
                if (cs != null && cs.isCanceled()) {
                    break;
                }
                path = unshiftText(c.getString(c.getColumnIndex("Poet"))).concat(" - ");
                path += unshiftText(c.getString(c.getColumnIndex("Title"))).concat(" - ");
                path += unshiftText(c.getString(c.getColumnIndex("Name")));
                countNamesInPoem = c.getInt(c.getColumnIndex("Cnt"));
                list.add(new SearchResult(
                        0,
                        c.getLong(c.getColumnIndex("Name_id")),
                        countNamesInPoem > 1 ? AppUtils.toPersianDigits(String.valueOf(countNamesInPoem)) : "",
                        unshiftText(c.getString(c.getColumnIndex("Text"))),
                        path));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Finds the title through Lines, so a poem with no lines, or an unknown ID, returns -1.
     */
    public long getTitleIdForName(long nameId) {
        long titleId = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT Title_id FROM Lines " +
                "JOIN Names ON Lines.Name_id = Names.id " +
                "JOIN Titles ON Names.Title_id = Titles.id " +
                "WHERE Name_id = ? LIMIT 1;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(nameId)});
        if (c.moveToFirst()) {
            titleId = c.getLong(0);
        }
        c.close();
        db.close();
        return titleId;
    }

    /**
     * Walks up from a title to the top in the same way as getTitlePath. Title "T" under "P", whose
     * parent is 0, gives "P > T". An unknown ID gives "".
     */
    @SuppressLint("Range")
    public String getTitlePathById(long titleId) {
        long parentId;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(titleId)});
        String path = "";
        if (c.moveToFirst()) {
            path = unshiftText(c.getString(c.getColumnIndex("Desc")));
            parentId = c.getLong(c.getColumnIndex("Parent_id"));
        } else {
            parentId = -1;
        }
        if (parentId > 0) {
            do {
                sql = "SELECT Desc, Parent_id FROM Titles WHERE ID = ?;";
                c = db.rawQuery(sql, new String[]{String.valueOf(parentId)});
                if (c.moveToFirst()) {
                    parentId = c.getLong(c.getColumnIndex("Parent_id"));
                    path = unshiftText(c.getString(c.getColumnIndex("Desc"))).concat(" > ").concat(path);
                }
                c.close();
            } while (parentId > 0);
        }
        c.close();
        db.close();
        return path;
    }

    /**
     * Lists the child titles of parentId followed by the names that belong directly to it, in one
     * UNION. Ordering by FirstID places each child title by the ID of one of its names, and names
     * by their own ID. A title with no names gets NULL there, and SQLite sorts NULL first.
     */
    public ArrayList<TitleEntry> getChildren(long parentId) {
        ArrayList<TitleEntry> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT ID, Desc, " +
                "(SELECT COUNT(ID) FROM Titles WHERE Parent_id = t.id) AS ChildCount, " +
                "(SELECT COUNT(ID) FROM Names WHERE Title_id = t.id) AS NameCount, " +
                "(SELECT ID FROM Names WHERE Title_id = t.id) AS FirstID, " +
                "'Titles' AS Source " +
                "FROM Titles t WHERE Parent_id = ? " +
                "UNION ALL " +
                "SELECT ID, Desc, 0 AS ChildCount, " +
                "(SELECT COUNT(ID) FROM Names WHERE Title_id = n.id) AS NameCount, " +
                "n.ID AS FirstID, " +
                "'Names' AS Source " +
                "FROM Names n WHERE Title_id = ? " +
                "ORDER BY FirstID, ID;";
        Cursor c = db.rawQuery(sql,
                new String[]{String.valueOf(parentId), String.valueOf(parentId)});
        if (c.moveToFirst()) {
            int recCount;
            String info;
            boolean hasNames;
            boolean hasChildren;
            do {
                // The shown count adds child titles and names. A count of 0 is shown as 1. The
                // number is passed through AppUtils.toPersianDigits and put in parentheses with a
                // fixed suffix.
                recCount = c.getInt(c.getColumnIndex("ChildCount")) + c.getInt(c.getColumnIndex("NameCount"));
                info = "(" + AppUtils.toPersianDigits(String.valueOf(recCount == 0 ? 1 : recCount)) + " مورد)";
                hasChildren = c.getInt(c.getColumnIndex("ChildCount")) > 0;
                // Rows from the Names half of the UNION carry Source "Names". That is what sets
                // the item's names flag.
                hasNames = c.getString(c.getColumnIndex("Source")).equalsIgnoreCase("Names");
                list.add(new TitleEntry(
                        c.getLong(0),
                        unshiftText(c.getString(c.getColumnIndex("Desc"))),
                        hasChildren,
                        info,
                        hasNames));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    public ArrayList<IdName> getPoetList() {
        ArrayList<IdName> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Top-level titles are the rows with Parent_id 0, read in ID order.
        String sql = "SELECT ID, Desc FROM Titles t WHERE Parent_id = 0 ORDER BY ID;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                list.add(new IdName(c.getLong(0),
                        unshiftText(c.getString(c.getColumnIndex("Desc")))));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Returns the ID of a top-level title, or -1 when there is none.
     */
    public long getRootTitleId() {
        long id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT ID FROM Titles WHERE Parent_id = 0;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            id = c.getLong(0);
        }
        c.close();
        db.close();
        return id;
    }

    /**
     * Reads the same rows as getPoetList, each wrapped in a Poet with true as the third argument.
     */
    public ArrayList<Poet> getPoets() {
        ArrayList<Poet> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT ID, Desc FROM Titles t WHERE Parent_id = 0 ORDER BY ID;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                list.add(new Poet(c.getLong(0),
                        unshiftText(c.getString(c.getColumnIndex("Desc"))),
                        true));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Returns a random Names ID from the whole table, or -1 when Names is empty.
     */
    public long getRandomNameIdAny() {
        long id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT ID FROM Names ORDER BY RANDOM() LIMIT 1;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            id = c.getLong(0);
        }
        c.close();
        db.close();
        return id;
    }

    /**
     * selection is spliced after "IN" as a parenthesised list. Null or blank selection searches
     * every poet. Returns -1 when nothing matches.
     */
    public long getRandomNameIdByPoet(String selection) {
        long id = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT Names.ID FROM " +
                "Names " +
                "JOIN Titles ON Names.Title_id = Titles.ID " +
                "JOIN Poets ON Titles.Poet_id = Poets.ID "
                + (selection == null || selection.trim().isEmpty() ? "" : " WHERE Poets.Title_id IN ".concat(selection))
                + "ORDER BY RANDOM() LIMIT 1;";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            id = c.getLong(0);
        }
        c.close();
        db.close();
        return id;
    }

    @SuppressLint("Range")
    public ArrayList<ImageInfo> getSortedPoets(String order) {
        ArrayList<ImageInfo> list = new ArrayList<>();
        // The separator is shifted because GROUP_CONCAT joins stored text, and the whole result is
        // unshifted in one pass later. An unshifted separator would come out 16 codes too low.
        String sql = "SELECT ID, Poet_id, Desc, (SELECT GROUP_CONCAT(Desc, '" +
                shiftText("، ") + "') FROM Titles WHERE Parent_ID = t.ID) AS TitleNames " +
                "FROM Titles t WHERE Parent_id = 0 ";
        // A blank order sorts by ID. Otherwise order must hold WHEN/THEN branches, such as
        // buildOrderClause output, for the CASE.
        sql += (order.trim().isEmpty() ? " ORDER BY ID;" : " ORDER BY CASE ID " + order + " END;");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);

        // The star and note poet ids are read and the note database is closed before the rows are
        // built. A poet's counts are how many times its Poet_id appears in each list.
        NoteDatabase noteDb = new NoteDatabase(appContext);
        ArrayList<Long> starPoetIds = noteDb.getStarPoetIds();
        ArrayList<Long> notePoetIds = noteDb.getNotePoetIds();
        noteDb.close();

        if (c.moveToFirst()) {
            do {
                list.add(new ImageInfo(
                        c.getLong(0),
                        c.getLong(c.getColumnIndex("Poet_id")),
                        unshiftText(c.getString(c.getColumnIndex("Desc"))),
                        unshiftText(c.getString(c.getColumnIndex("TitleNames"))),
                        Collections.frequency(starPoetIds, c.getLong(c.getColumnIndex("Poet_id"))),
                        Collections.frequency(notePoetIds, c.getLong(c.getColumnIndex("Poet_id")))));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Left empty: the tables come from the file that importDatabase copies in.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Left empty: the helper is always built with version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds fixed pixel offsets to the four font metrics of any line the span covers. The compound
     * assignments cast each sum back to int, so fractional offsets are truncated. Positive y
     * points down, so a positive ascent offset shrinks the space above the baseline, and a
     * negative descent offset shrinks the space below it.
     */
    private static class MetricsOffsetSpan implements LineHeightSpan {
        private final float topOffset;
        private final float ascentOffset;
        private final float descentOffset;
        private final float bottomOffset;

        MetricsOffsetSpan(float top, float ascent, float descent, float bottom) {
            topOffset = top;
            ascentOffset = ascent;
            descentOffset = descent;
            bottomOffset = bottom;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            fm.top += topOffset;
            fm.ascent += ascentOffset;
            fm.descent += descentOffset;
            fm.bottom += bottomOffset;
        }
    }
}

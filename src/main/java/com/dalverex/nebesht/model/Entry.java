package com.dalverex.nebesht.model;

/**
 * A daily poem row: the nameId, the date, the poet path, the first line and the second line.
 */
public class Entry {
	private final long id;
	/**
	 * Kept as the stored string. Nothing here parses or checks its format.
	 */
	private final String date;
	private final String path;
	private final String line1;
	private final String line2;

	public Entry(long id, String date, String path, String line1, String line2) {
		// id is the poem's nameId, as the class comment says, not a row id of its own.
		this.id = id;
		this.date = date;
		this.path = path;
		this.line1 = line1;
		this.line2 = line2;
	}

	public long getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}
}

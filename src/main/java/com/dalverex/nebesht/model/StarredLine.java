package com.dalverex.nebesht.model;

/** A star: its own id, the poem's nameId, the id whose line is shown, the title and its path. */
public class StarredLine {
	private final long id;
	private final long nameId;
	/**
	 * An int, unlike the long ids beside it. It picks the line shown, not the star itself.
	 */
	private final int lineId;
	private final String title;
	private final String path;

	public StarredLine(long id, long nameId, int lineId, String title, String path) {
		this.id = id;
		this.nameId = nameId;
		this.lineId = lineId;
		this.title = title;
		this.path = path;
	}

	public long getId() {
		return id;
	}

	public long getNameId() {
		return nameId;
	}

	public int getLineId() {
		return lineId;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}
}

package com.dalverex.nebesht.model;

/** A couplet hit: id is the nameId, then the first line, the second line and the path. */
public class Track {
	private final long id;
	private final String line1;
	private final String line2;
	private final String path;

	/**
	 * All fields are final and set only here.
	 */
	public Track(long id, String line1, String line2, String path) {
		this.id = id;
		this.line1 = line1;
		this.line2 = line2;
		this.path = path;
	}

	public long getId() {
		return id;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getPath() {
		return path;
	}
}

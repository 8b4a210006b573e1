package com.dalverex.nebesht.model;

/**
 * A poem line and where its text starts and ends within the poem's joined text. Only the offsets
 * are read back.
 */
public class LineRange {
	private final int start;
	private final int end;

	/**
	 * start and end are stored as given. Nothing checks that end is not below start.
	 */
	public LineRange(String text, int align, int index, int start, int length, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}

package com.dalverex.nebesht.model;

/** A poem of a title: its id, name and the start of its first line. */
public class NameItem {
	private final long id;
	private final String name;
	/**
	 * start is text taken from the first line, not an offset or index.
	 */
	private final String start;

	public NameItem(long id, String name, String start) {
		this.id = id;
		this.name = name;
		this.start = start;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStart() {
		return start;
	}
}

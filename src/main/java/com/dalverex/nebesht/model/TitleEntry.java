package com.dalverex.nebesht.model;

/** A title row; isPoem is true when the row is a poem name, not a title. */
public class TitleEntry {
	private final long id;
	private final String title;
	private final boolean hasChildren;
	/**
	 * count is display text, not a number, so it is never added or compared numerically here.
	 */
	private final String count;
	/**
	 * Fixed at construction. A row cannot switch between poem name and title.
	 */
	private final boolean isPoem;

	public TitleEntry(long id, String title, boolean hasChildren, String count, boolean isPoem) {
		this.id = id;
		this.title = title;
		this.hasChildren = hasChildren;
		this.count = count;
		this.isPoem = isPoem;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean hasChildren() {
		return hasChildren;
	}

	public String getCount() {
		return count;
	}

	public boolean isPoem() {
		return isPoem;
	}
}

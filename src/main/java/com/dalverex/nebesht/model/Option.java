package com.dalverex.nebesht.model;

/** A list row: the path picker uses selected for "is a directory" and id for the file size. */
public class Option {
	private final boolean selected;
	private final String name;
	private final long id;

	public Option(boolean selected, String name, long id) {
		this.selected = selected;
		this.name = name;
		this.id = id;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}
}

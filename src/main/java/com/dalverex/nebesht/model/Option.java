package com.dalverex.nebesht.model;

/** A row of the path picker: whether it is a directory, its name and its file size. */
public class Option {
	private final boolean directory;
	private final String name;
	private final long size;

	/**
	 * All three values are fixed at construction. OptionNameComparator orders rows by name alone.
	 */
	public Option(boolean directory, String name, long size) {
		this.directory = directory;
		this.name = name;
		this.size = size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}

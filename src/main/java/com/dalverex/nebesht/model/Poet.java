/*
 * Holds a poet's id and name for a check list, with a checked flag that is its only field that can
 * change.
 */
package com.dalverex.nebesht.model;

/** A poet in a check list. */
public class Poet {
	private final long id;
	private final String name;
	private boolean checked;

	public Poet(long id, String name, boolean checked) {
		this.id = id;
		this.name = name;
		this.checked = checked;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}

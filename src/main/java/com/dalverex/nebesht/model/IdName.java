package com.dalverex.nebesht.model;

/** A poet (root title) with its id. */
public class IdName {
	private final long id;
	private final String name;

	/**
	 * Both values are fixed at construction and never change.
	 */
	public IdName(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

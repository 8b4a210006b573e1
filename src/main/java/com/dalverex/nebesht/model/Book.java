package com.dalverex.nebesht.model;

/**
 * A note row: the note title, its body, the linked nameId and the poetId (see NoteDatabase).
 */
public class Book {
	/**
	 * All fields are final. A Book never changes after construction, so an edited note needs a new
	 * instance.
	 */
	private final long id;
	private final String title;
	private final String body;
	private final long nameId;
	private final long poetId;

	public Book(long id, String title, String body, long nameId, long poetId) {
		this.id = id;
		this.title = title;
		this.body = body;
		this.nameId = nameId;
		this.poetId = poetId;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public long getNameId() {
		return nameId;
	}

	public long getPoetId() {
		return poetId;
	}
}

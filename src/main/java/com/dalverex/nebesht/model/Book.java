package com.dalverex.nebesht.model;

/**
 * A note row: title is the note title, author the body, pages the linked nameId and year the
 * poetId (see NoteDatabase).
 */
public class Book {
	private final long id;
	private final String title;
	private final String author;
	private final long pages;
	private final long year;

	public Book(long id, String title, String author, long pages, long year) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.pages = pages;
		this.year = year;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public long getPages() {
		return pages;
	}

	public long getYear() {
		return year;
	}
}

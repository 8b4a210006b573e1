package com.dalverex.nebesht.model;

/**
 * A search hit: type 0 is a line and 1 a poem name, id the nameId, count the number of hits in the
 * poem (empty for one), text the matched text and description its path.
 */
public class SearchResult {
	private final int type;
	private final long id;
	/**
	 * Kept as text, so a single hit can be shown as an empty string instead of a number.
	 */
	private final String count;
	private final String text;
	private final String description;

	public SearchResult(int type, long id, String count, String text, String description) {
		this.type = type;
		this.id = id;
		this.count = count;
		this.text = text;
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public String getCount() {
		return count;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}
}

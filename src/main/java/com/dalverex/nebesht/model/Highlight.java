package com.dalverex.nebesht.model;

import android.text.Spannable;

/**
 * An omen pair: position and label are the omen poem's id and name, duration and hint the
 * following poem's. The ids stay -1 until set, so a pair that was not found cannot be opened.
 */
public class Highlight {
	private long position = -1;
	private String label;
	private Spannable highlightedTitle;
	private long duration = -1;
	private String hint;
	private Spannable highlightedBody;

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Spannable getHighlightedTitle() {
		return highlightedTitle;
	}

	public void setHighlightedTitle(Spannable highlightedTitle) {
		this.highlightedTitle = highlightedTitle;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public Spannable getHighlightedBody() {
		return highlightedBody;
	}

	public void setHighlightedBody(Spannable highlightedBody) {
		this.highlightedBody = highlightedBody;
	}
}

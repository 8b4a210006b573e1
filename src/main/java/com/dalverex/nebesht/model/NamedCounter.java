/*
 * Holds one poem line's text, its alignment code and a measured width; the text and width can
 * change after creation, the alignment cannot.
 */
package com.dalverex.nebesht.model;

/** A poem line with its alignment and measured width. */
public class NamedCounter {
	private String text;
	private final int align;
	private float width;

	public NamedCounter(String text, int align, float width) {
		this.text = text;
		this.align = align;
		this.width = width;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getAlign() {
		return align;
	}

	public void setWidth(float width) {
		this.width = width;
	}
}

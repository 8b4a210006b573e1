package com.dalverex.nebesht.model;

import android.text.Spannable;

/**
 * An omen pair: the omen poem's id, name and text, and the same of the following poem. The ids
 * stay -1 until set, so a pair that was not found cannot be opened.
 */
public class Highlight {
	/**
	 * -1 marks an unset id. The titles and texts start null, so check the id before reading the
	 * matching title or text.
	 */
	private long omenId = -1;
	private String omenTitle;
	private Spannable omenText;
	/**
	 * Set separately from omenId. One may be found while the other stays -1.
	 */
	private long nextOmenId = -1;
	private String nextTitle;
	private Spannable nextText;

	public long getOmenId() {
		return omenId;
	}

	public void setOmenId(long omenId) {
		this.omenId = omenId;
	}

	public String getOmenTitle() {
		return omenTitle;
	}

	public void setOmenTitle(String omenTitle) {
		this.omenTitle = omenTitle;
	}

	public Spannable getOmenText() {
		return omenText;
	}

	public void setOmenText(Spannable omenText) {
		this.omenText = omenText;
	}

	public long getNextOmenId() {
		return nextOmenId;
	}

	public void setNextOmenId(long nextOmenId) {
		this.nextOmenId = nextOmenId;
	}

	public String getNextTitle() {
		return nextTitle;
	}

	public void setNextTitle(String nextTitle) {
		this.nextTitle = nextTitle;
	}

	public Spannable getNextText() {
		return nextText;
	}

	public void setNextText(Spannable nextText) {
		this.nextText = nextText;
	}
}

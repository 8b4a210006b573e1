package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * A row of the poets list: id is the title id, then the poet id, the poet's name, the names of its
 * child titles, and its star and note counts.
 */
public class ImageInfo {
	private final long id;
	private final long poetId;
	private final String name;
	private final String titleNames;
	private final int starCount;
	private final int noteCount;

	public ImageInfo(long id, long poetId, String name, String titleNames, int starCount, int noteCount) {
		this.id = id;
		this.poetId = poetId;
		this.name = name;
		this.titleNames = titleNames;
		this.starCount = starCount;
		this.noteCount = noteCount;
	}

	public long getId() {
		return id;
	}

	public long getPoetId() {
		return poetId;
	}

	public String getName() {
		return name;
	}

	public String getTitleNames() {
		return titleNames;
	}

	public int getStarCount() {
		return starCount;
	}

	public int getNoteCount() {
		return noteCount;
	}

	// Compares the content, so the list's diff redraws a row whose text or counts changed.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ImageInfo)) return false;
		ImageInfo other = (ImageInfo) o;
		// Objects.equals lets a null name or titleNames match another null, with no exception.
		return id == other.id && poetId == other.poetId && starCount == other.starCount && noteCount == other.noteCount
				&& Objects.equals(name, other.name) && Objects.equals(titleNames, other.titleNames);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal rows share a hash. A field added to
		// one must be added to the other.
		return Objects.hash(id, poetId, name, titleNames, starCount, noteCount);
	}
}

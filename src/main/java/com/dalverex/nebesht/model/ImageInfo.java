package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * A row of the poets list: id is the title id, timestamp the poet id, name the poet, path the child
 * titles, width the star count and height the note count.
 */
public class ImageInfo {
	private final long id;
	private final long timestamp;
	private final String name;
	private final String path;
	private final int width;
	private final int height;

	public ImageInfo(long id, long timestamp, String name, String path, int width, int height) {
		this.id = id;
		this.timestamp = timestamp;
		this.name = name;
		this.path = path;
		this.width = width;
		this.height = height;
	}

	public long getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	// Compares the content, so the list's diff redraws a row whose text or counts changed.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ImageInfo)) return false;
		ImageInfo other = (ImageInfo) o;
		return id == other.id && timestamp == other.timestamp && width == other.width && height == other.height
				&& Objects.equals(name, other.name) && Objects.equals(path, other.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, timestamp, name, path, width, height);
	}
}

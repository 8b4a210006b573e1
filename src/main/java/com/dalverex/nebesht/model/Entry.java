package com.dalverex.nebesht.model;

/**
 * A daily poem row: id is the nameId, title the date, imageUrl the poet path, album the first
 * line and artist the second line.
 */
public class Entry {
	private final long id;
	private final String title;
	private final String imageUrl;
	private final String album;
	private final String artist;

	public Entry(long id, String title, String imageUrl, String album, String artist) {
		this.id = id;
		this.title = title;
		this.imageUrl = imageUrl;
		this.album = album;
		this.artist = artist;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}
}

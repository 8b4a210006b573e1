package com.dalverex.nebesht.model;

/** A couplet hit: id is the nameId, title the first line, artist the second and url the path. */
public class Track {
	private final long id;
	private final String title;
	private final String artist;
	private final String url;

	public Track(long id, String title, String artist, String url) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.url = url;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getUrl() {
		return url;
	}
}

/*
 * Holds the four row counts the bundled database should have, set once and only read back.
 */
package com.dalverex.nebesht.model;

/** The row counts the bundled database is expected to have (see DataLoader). */
public class DataInfo {
	private final int linesCount;
	private final int namesCount;
	private final int poetsCount;
	private final int titlesCount;

	/**
	 * The order is lines, names, poets, titles; all are ints, so swapped arguments still compile.
	 */
	public DataInfo(int linesCount, int namesCount, int poetsCount, int titlesCount) {
		this.linesCount = linesCount;
		this.namesCount = namesCount;
		this.poetsCount = poetsCount;
		this.titlesCount = titlesCount;
	}

	public int getLinesCount() {
		return linesCount;
	}

	public int getNamesCount() {
		return namesCount;
	}

	public int getPoetsCount() {
		return poetsCount;
	}

	public int getTitlesCount() {
		return titlesCount;
	}
}

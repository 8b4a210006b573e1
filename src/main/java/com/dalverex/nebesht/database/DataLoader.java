package com.dalverex.nebesht.database;

import android.content.Context;

import com.dalverex.nebesht.model.DataInfo;

/** The row counts the bundled main.db must have, by its data id (the first Poets.ID). */
public class DataLoader {

	/** Counts for dataId, or null for an id that no bundled data has. */
	public static DataInfo load(Context context, int dataId) {
		// Only id 1 has counts. Every other id gives null, which callers must handle.
		if (dataId == 1) {
			// Lines, Names, Poets, Titles
			return new DataInfo(5151, 494, 2, 5);
		}
		return null;
	}
}

package com.dalverex.nebesht.model;

import java.util.Comparator;

/** Sorts options by name, ignoring case. */
public class OptionNameComparator implements Comparator<Option> {
	@Override
	public int compare(Option a, Option b) {
		// A null name on either side throws. Names that differ only in case compare as equal.
		return a.getName().compareToIgnoreCase(b.getName());
	}
}

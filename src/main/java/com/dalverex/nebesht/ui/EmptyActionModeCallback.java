/*
 * Returning true from onCreateActionMode lets the action mode start; false from
 * onPrepareActionMode reports the menu unchanged, and false from onActionItemClicked leaves each
 * click unhandled.
 */
package com.dalverex.nebesht.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/** ActionMode.Callback with empty bodies; subclasses override what they need. */
public class EmptyActionModeCallback implements ActionMode.Callback {

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}

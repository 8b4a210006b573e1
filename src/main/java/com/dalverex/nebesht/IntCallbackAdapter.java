package com.dalverex.nebesht;

import com.dalverex.nebesht.ui.DatabaseCopier;

public final class IntCallbackAdapter implements DatabaseCopier.ProgressListener {
	public final MainActivity.DatabaseUnzipTask owner;

	public IntCallbackAdapter(MainActivity.DatabaseUnzipTask owner) {
		this.owner = owner;
	}

	@Override
	public final void onProgress(int percent) {
		// Passes the copier's percentage back into the unzip task that owns this adapter; no logic
		// runs here.
		owner.publishProgress(percent);
	}
}

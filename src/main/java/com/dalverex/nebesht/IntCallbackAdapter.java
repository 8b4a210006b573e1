package com.dalverex.nebesht;

import com.dalverex.nebesht.ui.DatabaseCopier;

public final class IntCallbackAdapter implements DatabaseCopier.Callback {
	public final MainActivity.DatabaseUnzipTask owner;

	public IntCallbackAdapter(MainActivity.DatabaseUnzipTask owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(int downloadCount) {
		// Passes the copier's count back into the unzip task that owns this adapter; no logic runs
		// here.
		MainActivity.DatabaseUnzipTask.access$000(owner, downloadCount);
	}
}

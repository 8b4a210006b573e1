/*
 * Installs the shipped main.db into the app's database folder, checks that progress ends at 100
 * and that the file matches the stored MD5, then flips one bit mid-file and expects the check to
 * fail.
 */
package com.dalverex.nebesht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dalverex.nebesht.dashtestani.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** The first-run install: the shipped main.db is copied with progress and passes its MD5 check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallDatabaseTest {

	@Test
	public void shippedDatabaseIsCopiedAndVerified() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File target = context.getDatabasePath("main.db");
		ArrayList<Integer> progress = new ArrayList<>();
		DatabaseCopier.copyDatabase(context, "main.db", target.getParent() + "/", progress::add);
		// Only the last progress value is checked; no reports at all would throw here.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(FileChecksum.verifyMd5(context.getString(R.string.db_hash), target));

		try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
			file.seek(file.length() / 2);
			int b = file.read();
			// The read moved the pointer one byte on, so seek back. For a 1000-byte file, byte 500
			// is rewritten with its lowest bit flipped.
			file.seek(file.length() / 2);
			file.write(b ^ 1);
		}
		assertFalse(FileChecksum.verifyMd5(context.getString(R.string.db_hash), target));
	}
}

package com.dalverex.nebesht.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Copies a database shipped in the assets into the app's database folder. */
public class DatabaseCopier {

	public interface ProgressListener {
		// percent: 0..100
		void onProgress(int percent);
	}

	/**
	 * Copies the asset name to folder + name, telling the listener each time the percentage
	 * grows. A failed copy throws an unchecked exception.
	 */
	public static void copyDatabase(Context context, String name, String folder, ProgressListener listener) {
		// The mkdirs result is ignored. If the folder cannot be made, opening the output file
		// throws, and the copy fails as an UncheckedIOException.
		new File(folder).mkdirs();
		try (InputStream in = context.getAssets().open(name);
			 OutputStream out = new FileOutputStream(new File(folder, name))) {
			long total = in.available(), done = 0;
			int last = -1;
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				// Progress is capped at 100 and stays 0 when available() gave no size. For
				// example, 32768 of 65536 bytes done gives 50.
				int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
				// The listener is told only when the whole-number percentage changes, so it gets
				// at most 101 calls.
				if (percent != last && listener != null) {
					listener.onProgress(percent);
					last = percent;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

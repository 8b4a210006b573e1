package com.dalverex.nebesht.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** Checks a file against an MD5 given as hex. */
public class FileChecksum {

	/** True when the file's MD5 equals expectedMd5 (hex, any case); false when it differs or cannot be read. */
	public static boolean verifyMd5(String expectedMd5, File file) {
		// A null argument, a missing file or a directory counts as a mismatch.
		if (expectedMd5 == null || file == null || !file.isFile()) return false;
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// Each byte becomes two lowercase hex digits, so an MD5 gives 32 characters. The
				// expected value is trimmed and compared ignoring case.
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equalsIgnoreCase(expectedMd5.trim());
		} catch (Exception e) {
			// Any read or digest error gives false, never an exception.
			return false;
		}
	}
}

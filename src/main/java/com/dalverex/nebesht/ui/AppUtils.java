package com.dalverex.nebesht.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

/** Static helpers shared by the screens: snackbars, keyboard, Persian digits and small text tools. */
public class AppUtils {

	/** duration is a Snackbar length; 0 is Snackbar.LENGTH_LONG. */
	public static void showSnackbar(View view, String text, int duration) {
		if (view == null) return;
		// A null view makes the snackbar silently skipped instead of throwing.
		Snackbar.make(view, text, duration).show();
	}

	public static void showSnackbarRes(View view, int resId, int duration) {
		if (view == null) return;
		Snackbar.make(view, resId, duration).show();
	}

	@SuppressWarnings("deprecation")
	public static void toggleKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A toggle: it shows the keyboard when hidden and hides it when shown. SHOW_FORCED keeps
		// it up until it is hidden explicitly.
		if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Has no effect when the view is not attached, since its window token is then null.
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	/** Latin digits become Persian digits, for example "4.1" gives "۴.۱". */
	public static String toPersianDigits(String text) {
		if (text == null) return null;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// U+06F0 is the Extended Arabic-Indic digit zero. Adding the Latin digit's offset
			// keeps the order, so '7' becomes '۷'. Every other character is left as it is.
			if (chars[i] >= '0' && chars[i] <= '9') chars[i] = (char) ('\u06f0' + (chars[i] - '0'));
		}
		return new String(chars);
	}

	public static String toPersianNumber(int number) {
		return toPersianDigits(String.valueOf(number));
	}

	/** Drops from text every character that appears in chars. */
	public static String removeChars(String text, String chars) {
		StringBuilder s = new StringBuilder();
		// Throws on a null text or a null chars, unlike digitsOnly, which treats null as empty.
		for (char c : text.toCharArray()) {
			if (chars.indexOf(c) < 0) s.append(c);
		}
		return s.toString();
	}

	/** Keeps only the digits (of any script). */
	public static String digitsOnly(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : nullToEmpty(text).toCharArray()) {
			// Character.isDigit also accepts Persian and Arabic-Indic digits, so the output of
			// toPersianDigits passes through unchanged.
			if (Character.isDigit(c)) s.append(c);
		}
		return s.toString();
	}

	public static int countChar(String text, char c) {
		int count = 0;
		// Throws on a null text.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) count++;
		}
		return count;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** For example 8294400 bytes gives "7.9 MB" in binary units (1024), "8.3 MB" otherwise. */
	public static String formatFileSize(long bytes, boolean binary) {
		int unit = binary ? 1024 : 1000;
		if (bytes < unit) return bytes + " B";
		// The value is below unit^(exp+1), so exp picks the largest prefix that fits. Even
		// Long.MAX_VALUE gives exp 6, 'E', so the index into "KMGTPE" stays in range.
		// Locale.ENGLISH keeps the '.' separator.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
	}

	/** Content uris ask the resolver; other uris and file names go by their extension. */
	public static String getMimeType(Context context, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return context.getContentResolver().getType(uri);
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		// Looked up in lower case, so "PNG" and "png" find the same type.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
	}

	/** Draws the view over backgroundColor into a new bitmap; null while the view has no size. */
	public static Bitmap captureView(View view, int backgroundColor) {
		// createBitmap throws on a zero width or height, so an unlaid view returns null first.
		if (view.getWidth() < 1 || view.getHeight() < 1) return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Filled first, so the transparent parts of the view show the background colour.
		canvas.drawColor(backgroundColor);
		view.draw(canvas);
		return bitmap;
	}
}

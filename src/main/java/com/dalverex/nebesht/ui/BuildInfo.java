package com.dalverex.nebesht.ui;

import java.util.Calendar;
import java.util.Locale;

/** Dates for labels and keys, in the Persian (solar hijri) calendar. */
public class BuildInfo {

	/**
	 * Today's date. calendar 1 is the Persian calendar, any other value the Gregorian one;
	 * persianDigits localizes the digits; format 1 gives "1403/01/01", 2 adds " - HH:mm:ss".
	 */
	public static String getDateString(byte calendar, boolean persianDigits, byte format) {
		// Uses the device's default time zone.
		Calendar now = Calendar.getInstance();
		int[] date = {now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)};
		if (calendar == 1) date = toPersianDate(date[0], date[1], date[2]);
		// Locale.ENGLISH gives Latin digits here. Persian digits come only from the localizeDigits
		// step at the end.
		String text = String.format(Locale.ENGLISH, "%04d/%02d/%02d", date[0], date[1], date[2]);
		// Any format other than 2 gives the date alone.
		if (format == 2)
			text += String.format(Locale.ENGLISH, " - %02d:%02d:%02d", now.get(Calendar.HOUR_OF_DAY),
					now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
		return persianDigits ? localizeDigits(text) : text;
	}

	/** The label the crash log adds after its Gregorian time: the same moment as getDateString gives it. */
	public static String getBuildLabel(byte calendar, boolean persianDigits, byte format) {
		// Returns exactly what getDateString gives for the same arguments.
		return getDateString(calendar, persianDigits, format);
	}

	public static String localizeDigits(String text) {
		return AppUtils.toPersianDigits(text);
	}

	/** Gregorian year, month (1-12), day to the Persian {year, month, day}. */
	private static int[] toPersianDate(int gy, int gm, int gd) {
		final int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		// From March on, the current year's leap day falls before the date, so it is counted with
		// the next year.
		int gy2 = gm > 2 ? gy + 1 : gy;
		long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
				+ gd + daysBeforeMonth[gm - 1];
		// For example, Gregorian 2024-03-20 gives days = 1094997. That yields jy 1375 with 10227
		// days left, then 7 more four-year steps to jy 1403 with 0 days left, so the result is
		// 1403/01/01.
		long jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		// The first six months take 31 days each and the rest 30. Days 0 to 185 fall in months 1
		// to 6.
		int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
		int jd = days < 186 ? 1 + (int) (days % 31) : 1 + (int) ((days - 186) % 30);
		return new int[]{(int) jy, jm, jd};
	}
}

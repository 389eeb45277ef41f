/*
 * Static helpers for the app's screens and event data: a tablet check by screen size, dp and pixel
 * conversions, a regex find, copying string arrays or lists into CharSequence arrays, and turning
 * "yyyy-MM-dd HH:mm:ss" strings or field values into UTC epoch seconds or a local-time string. It
 * also holds shared constants for device kinds, app modes and preference keys. The methods share
 * no state and can be called in any order.
 */
package com.alvotro.utl;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utl {

	public static final int NOGEO = 0, MOBILEDEVICE = 1, MOBILEDEVICEOLD = 2, STATICDEVICE = 3;

	public static final String STREAM = "Stream";
	protected static final String ROLE = "Role";

	public static final String MAP = "Map", MATRIX = "Cameras", ELOG = "Event Log";

	public static final String ALLCAMERAS = "allcam";
	protected static final String SYSTEM = "System";
	
	/** Modes of the application */
	public static final int LIVEMODE = 1, ARCHIVEMODE = 2, EVENTMODE = 3,
			PTZMODE = 4;

	protected static final int MAXELOGSIZE = 10, IN = 0, OUT = 1;

	protected static int lastEventID = 0;

	protected static final int SKIP_ELOGVIEW_SCREEN = 1;

	public static final String PREFS = "prefs";
	
	// Upload settings
	public static final String PREF_AUTO_UPLOAD_NEW_VIDEOS = "autoupload",
			PREF_UPLOAD_ON_WIFI_ONLY = "uploadonwifionly",
			PREF_NEED_DOWNSCALE = "needdownscale";
	// Event log settings
	public static final String PREF_ELOG_NOTIFICATION = "elognotifications",
			PREF_ELOG_UPDATEPERIOD = "elogupdate", PREF_ELOG_CAPACITY = "elogsize";

	/**
	 * Masks screenLayout down to its size bits, so LARGE and XLARGE give true, while SMALL, NORMAL
	 * and UNDEFINED give false.
	 */
	public static final boolean isTabletDevice(Context context) {
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				> Configuration.SCREENLAYOUT_SIZE_NORMAL);
	}
	
	/**
	 * Scales by densityDpi against the 160 dpi baseline with no rounding. For example, at 320 dpi
	 * the factor is 2, so 10 dp becomes 20.0 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * The inverse of the float convertDpToPixel: at 320 dpi, 20 px becomes 10.0 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}
	
	/**
	 * Uses the density factor and adds 0.5 before the int cast, which rounds non-negative results
	 * to the nearest pixel. For example, at density 1.5, 7 dp gives 10.5 + 0.5 = 11 px.
	 */
	public static int convertDpToPixel(Context context, int dp) {
		    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The pattern is compiled on every call. find() is true if any substring matches, not only the
	 * whole string, and an invalid pattern throws PatternSyntaxException.
	 */
	public static boolean conteinsCredential(String string, String pattern) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		return m.find();
	}
	
	public static CharSequence[] convertStrToCharSequence(String[] string) {
		CharSequence[] chars = new CharSequence[string.length];

		for (int i = 0; i < string.length; i++) {
			chars[i] = string[i];
		}

		return chars;
	}
	
	public static CharSequence[] convertStrToCharSequence(List<String> string) {
		CharSequence[] chars = new CharSequence[string.size()];

		for (int i = 0; i < string.size(); i++) {
			chars[i] = string.get(i);
		}

		return chars;
	}
	
	/**
	 * The whole string must match, with one whitespace character between date and time; otherwise
	 * the result is the empty string. The fields are read as UTC and the result is epoch seconds
	 * as decimal text. Milliseconds left over from getInstance are dropped by the division by
	 * 1000, and out-of-range fields roll over because Calendar is lenient by default.
	 */
	public static String getTimestampFromItemDate(String itemDate) {
		String timestamp = "";
		Pattern datePat = Pattern
				.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})\\s([0-9]{2}):([0-9]{2}):([0-9]{2})");
		Matcher matcher = datePat.matcher(itemDate);
		if (matcher.matches()) {
			int year = Integer.parseInt(matcher.group(1));
			// Calendar months are zero-based, so "01" becomes 0.
			int month = Integer.parseInt(matcher.group(2)) - 1;
			int day = Integer.parseInt(matcher.group(3));
			int hour = Integer.parseInt(matcher.group(4));
			int minute = Integer.parseInt(matcher.group(5));
			int seconds = Integer.parseInt(matcher.group(6));
			Calendar fromTime = Calendar.getInstance();
			fromTime.setTimeZone(TimeZone.getTimeZone("UTC"));
			fromTime.set(year, month, day, hour, minute, seconds);
			timestamp = "" + (fromTime.getTimeInMillis() / 1000);
		}
		return timestamp;
	}

	/**
	 * Month is passed straight to Calendar.set, so callers must give it zero-based.
	 */
	public static long getTimestampFrom(int year, int month, int day,
			int hour, int minute, int seconds) {
		Calendar fromTime = Calendar.getInstance();
		fromTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		fromTime.set(year, month, day, hour, minute, seconds);
		return fromTime.getTimeInMillis() / 1000;
	}

	/**
	 * Each add carries into higher fields, and negative amounts move back. For example, minute 50
	 * with addMinutes 20 ends at minute 10 of the next hour.
	 */
	public static long getTimestampTo(int year, int month, int day, int hour,
			int minute, int seconds, int addHours, int addMinutes, int addSeconds) {
		Calendar toTime = Calendar.getInstance();
		toTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		toTime.set(year, month, day, hour, minute, seconds);
		toTime.add(Calendar.HOUR, addHours);
		toTime.add(Calendar.MINUTE, addMinutes);
		toTime.add(Calendar.SECOND, addSeconds);
		return toTime.getTimeInMillis() / 1000;
	}
	
	/**
	 * The string is parsed in the default zone, then the zone's raw offset and any DST savings are
	 * added to that instant, and the result is formatted in the default zone. With a UTC+2 zone
	 * and no DST, an input of 10:00:00 gives 12:00:00. The output has two spaces between date and
	 * time, and a non-matching input returns the empty string.
	 */
	public static String convertToLocalTime(String itemDate) {
		TimeZone timeZone = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(timeZone);
		String localTime = "";
		Pattern datePat = Pattern
				.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})\\s([0-9]{2}):([0-9]{2}):([0-9]{2})");
		Matcher matcher = datePat.matcher(itemDate);
		if (matcher.matches()) {
			int year = Integer.parseInt(matcher.group(1));
			int month = Integer.parseInt(matcher.group(2)) - 1;
			int day = Integer.parseInt(matcher.group(3));
			int hour = Integer.parseInt(matcher.group(4));
			int minute = Integer.parseInt(matcher.group(5));
			int seconds = Integer.parseInt(matcher.group(6));
			cal.set(year, month, day, hour, minute, seconds);

			long gmtTime = cal.getTimeInMillis();

			int daylightOffset = 0;

			// DST is checked at the parsed instant, before the offset is added.
			if (timeZone.inDaylightTime(new Date(cal.getTimeInMillis()))) {
				daylightOffset = timeZone.getDSTSavings();
			}

			long convertedTime = gmtTime + timeZone.getRawOffset()
					+ daylightOffset;

			cal.setTimeInMillis(convertedTime);

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd  HH:mm:ss");
			dateFormat.setCalendar(cal);
			localTime = dateFormat.format(cal.getTimeInMillis());

		}
		return localTime;
	}
}

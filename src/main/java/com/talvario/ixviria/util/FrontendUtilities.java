/*
 * Small formatting helpers: an ISO-style timestamp formatter, short date and time formatters bound
 * to a time zone built from an offset string, float rounding and truncation to strings, and a
 * km-to-miles conversion.
 */
package com.talvario.ixviria.util;

import com.common.resources.util.MessageBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FrontendUtilities {

    /**
     * Shared by all callers; the 'Z' is a quoted literal, so the output always ends in Z.
     */
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public static String getFormattedDate(Date input) {
        return df.format(input);
    }


	public static DateFormat getShortDateFormatter(String timeZone) {

		Locale localeX = Locale.getDefault();

		DateFormat formatter;
		// Japanese locales get the 日 day suffix after the day number.
		if (localeX.getCountry().equals("JP")) {
			formatter = new SimpleDateFormat("MMM dd日", localeX);
		} else {
			formatter = new SimpleDateFormat("MMM dd", localeX);
		}

		TimeZone tz = getTimeZomeFromOffset(timeZone);
		formatter.setTimeZone(tz);

		return formatter;
	}

	public static DateFormat getTimeDateFormatter(String timeZone) {
		DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		TimeZone tz = getTimeZomeFromOffset(timeZone);
		f.setTimeZone(tz);

		return f;
	}

	public static TimeZone getTimeZomeFromOffset(String timeZone) {
		// Drops the last three characters and prefixes GMT, e.g. "+05:30" becomes "GMT+05";
		// strings shorter than three characters throw.
		TimeZone tz = TimeZone.getTimeZone("GMT" + timeZone.substring(0, timeZone.length() - 3));

		return tz;
	}

	public static String roundToString(float f) {
		// Math.round on a float gives an int rounded half up, e.g. 2.5 becomes "3" and -2.5
		// becomes "-2".
		return MessageBuilder.begin("").append(Math.round(f)).toString();
	}

	/** converts the floating point number to a string with the maximum number of decimal places
	 *
	 * @param decimalPlaces 0 means no fractional part
	 */
	public static String toStringWithMaxDecimalPlaces(float f, int decimalPlaces) {
		if (decimalPlaces == 0) {
			return String.valueOf((long) f);
		}
		// Truncates toward zero rather than rounding, e.g. 3.14159 with 2 places gives 314.159,
		// then 314, then "3.14"; -1.239 gives "-1.23".
		double factor = Math.pow(10, decimalPlaces);

		double intermediate = (double) f;
		intermediate *= factor;
		long intermediateLong = (long) intermediate;
		intermediate = (double) intermediateLong;
		intermediate /= factor;
		return String.valueOf(intermediate);
	}

	public static float kilometersToMiles(float total_average_km_rate) {
		// Multiplies by 0.62137, e.g. 10 km gives about 6.21 miles.
		return (float) (total_average_km_rate*0.62137);
	}

}

/*
 * Static helpers for rounding to a number of decimal places, reading JSON strings with "" for
 * missing or non-string values, building DecimalFormat zero patterns, and turning yyyyMMdd dates
 * into a Calendar or epoch milliseconds.
 */
package com.velrilio.solacelib.market;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueUtils {

    /**
     * Scales, rounds with Math.round and scales back. For example, 125.456 at scale 2 becomes
     * 12545.6, then 12546, then 125.46. Scale 0 returns the value untouched.
     */
    public static double roundTo(double value, int scale) {
        if (scale == 0)
            return value;
        int factor = 1;
        try {
            factor = (int) Math.pow(10, scale);
            value = Math.round(value * factor) / (double) factor;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return value;
    }

    public static String getJsonString(String key, JSONObject json) {
        if (json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Returns "0" for 0 or fewer decimals, otherwise "0." followed by that many zeros. For
     * example, 3 gives "0.000".
     */
    public static String buildZeroPattern(short decimals) {
        String pattern = "";
        for (int i = 0; i < decimals; i++)
            pattern += "0";
        return pattern.isEmpty() ? "0" : "0." + pattern;
    }

    /**
     * Any length other than 8 returns null, and non-digit text throws. The month is shifted to
     * Calendar's 0-based numbering.
     */
    public static Calendar makeCalendar(String date, int hour, int minute, int second) {
        if (date.length() != 8)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(4, 6)) - 1,
                Integer.parseInt(date.substring(6, 8)),
                hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * A date that is not 8 characters long yields 0 instead of a time.
     */
    public static long toMillis(String date, int hour, int minute, int second) {
        Calendar cal = makeCalendar(date, hour, minute, second);
        return cal == null ? 0 : cal.getTimeInMillis();
    }
}

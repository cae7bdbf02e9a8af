/*
 * Static helpers for GL capability checks, number and string formatting, and string combining.
 */
package com.veltetra.meshview;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

class SystemUtils {
    // version 3.2
    static boolean Es32(Activity activity) {
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version into the upper 16 bits and the minor into the
        // lower, so 0x30002 means 3.2 and any 3.2 or newer passes.
        return (configurationInfo.reqGlEsVersion >= 0x30002);
    }

    // version 2.0
    static boolean Es2(Activity activity) {
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        return (configurationInfo.reqGlEsVersion >= 0x20000);
    }

    static String GetOpenGlVersion(Activity activity) {
        try {
            final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            return configurationInfo.getGlEsVersion();
        } catch (Exception e) {
            // Any exception returns the four-letter text "null" rather than a null reference, so
            // callers can display the result directly.
            return "null";
        }
    }

    static String TrimString(String str, int maximum_characters_to_keep, String trailer) {
        // The result can exceed the limit by the trailer's length: TrimString("abcdef", 3, "...")
        // gives "abc...", while strings at or under the limit come back unchanged.
        return (str.length() > maximum_characters_to_keep) ? str.substring(0, maximum_characters_to_keep) + trailer : str;
    }

    static String ToString(double value) {
        double magnitude = Math.abs(value);
        // Larger magnitudes get fewer decimals. 123.456 is at least 100, so precision 1 and
        // pattern "#.#" give 123.5; 12.3456 gets "#.##" and formats as 12.35.
        int precision = magnitude < 1 ? 4 : magnitude < 10 ? 3 : magnitude < 100 ? 2 : 1;
        String patternString = "#.";

        for (int i = 0; i < precision; ++i)
            patternString += "#";

        DecimalFormat decimalFormat = new DecimalFormat(patternString);
        // Under HALF_DOWN only an exact tie rounds toward zero; every other value rounds to the
        // nearest digit.
        decimalFormat.setRoundingMode(RoundingMode.HALF_DOWN);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Fixing the separator to '.' gives the same output under locales that use a comma.
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        return decimalFormat.format(value);
    }

    // if you need to store secret data such as SKU in the code, don't store it as plain text,
    // encrypt (at least XOR it) then decrypt when needed.
    static String Xor(String str, String key) {

        // Unequal lengths throw a RuntimeException. Otherwise the output is built byte by byte
        // from the default-charset encodings of both strings.
        if (str.length() != key.length()) {
            throw new RuntimeException("str and key must have the same lengths");
        }
        byte[] str_bytes = str.getBytes();
        byte[] key_bytes = key.getBytes();

        byte[] xored_bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            xored_bytes[i] = (byte) (str_bytes[i] ^ key_bytes[i]);
        }

        return new String(xored_bytes);
    }

    /**
     * Joins the strings in array order with no separator; an empty array yields an empty string.
     */
    static String Merge(String s[]) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            result.append(s[i]);
        }
        return result.toString();
    }
}

/*
 * Turns ISO 8601 period strings into display text. Subscription periods are matched exactly
 * against a fixed set, and free-trial periods written in days or weeks are turned into a day
 * count. Any input outside those shapes yields an "Unknown ..." string rather than an exception.
 */
package com.veltetra.meshview;

class Iso8601ToHumanReadable {

    static String SubscriptionPeriodIso8601ToHumanReadable(String iso8601Period) {

        if (iso8601Period == null) {
            return "Unknown subscription period";
        }

        // Only these exact strings are recognised, so "P12M" or "P2W" fall to the default. One
        // month is shown as 30 days.
        switch (iso8601Period) {
            case "P1Y":
                return "1 year";
            case "P6M":
                return "6 months";
            case "P3M":
                return "3 months";
            case "P1W":
                return "7 days";
            case "P1M":
                return "30 days";
            default:
                return "Unknown subscription period";
        }
    }

    static String FreeTrialPeriodIso8601ToDays(String iso8601Period) {
        // Validate input length and format
        if (iso8601Period == null || iso8601Period.length() < 3 || !(iso8601Period.charAt(0) == 'P')) {
            return "Unknown free trial period";
        }

        int days;

        char lastChar = iso8601Period.charAt(iso8601Period.length() - 1);

        try {
            // Parses the text between 'P' and the unit letter; for example "P2W" gives 2, which
            // becomes 14 days. A leading "+" is accepted by parseInt, while letters throw and are
            // reported as unknown.
            days = Integer.parseInt(iso8601Period.substring(1,iso8601Period.length() - 1));

            switch(lastChar) {
                case 'D':
                    break;
                case 'W':
                    days *= 7;
                    break;
                default:
                    return "Unknown free trial period";
            }
        } catch (NumberFormatException ex) {
            return "Unknown free trial period";
        }

        // free trial period fits in range [1, 3 digits]
        if (days < 1 || days > 999) {
            return "Unknown free trial period";
        }

        return Integer.toString(days);
    }
}

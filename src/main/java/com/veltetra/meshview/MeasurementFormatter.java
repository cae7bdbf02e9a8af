/*
 * Converts volumes, areas and lengths between millimetre, centimetre and inch units, and formats
 * numbers as text. Unit indices 0, 1 and 2 stand for mm, cm and in in every factor and suffix
 * array, so callers must pass indices in that range. Area and volume use square tables indexed by
 * from-unit and then to-unit, while lengths use a single row of factors relative to millimetres.
 */
package com.veltetra.meshview;

import java.math.RoundingMode;
import java.text.DecimalFormat;

class MeasurementFormatter {

    // Unit conversion factors: [from_unit][to_unit]
    // 1 cm = 10 mm
    // 1 inch = 2.54 cm = 25.4 mm

    static final double[][] VOLUME_FACTORS = {
        // mm³           cm³                  in³
        {1.0,           0.001,               6.102374409473229e-05}, // mm³
        {1000.0,        1.0,                 0.06102374409473229},   // cm³
        {16387.064,     16.387064,           1.0}                    // in³
    };

    static final double[][] AREA_FACTORS = {
        // mm²            cm²                  in²
        {1.0,            0.01,                0.0015500031000062}, // mm²
        {100.0,          1.0,                 0.15500031000062},   // cm²
        {645.16,         6.4516,              1.0}                 // in²
    };

    static final String[] VOLUME_SUFFIXES = {" mm³", " cm³", " in³"};
    static final String[] AREA_SUFFIXES = {" mm²", " cm²", " in²"};

    // Linear distance conversion factors from mm
    static final double[] DISTANCE_FACTORS = {
        // mm      cm          in
        1.0,       0.1,        0.03937007874015748
    };

    static final String[] DISTANCE_SUFFIXES = {" mm", " cm", " in"};

    static String format(double value) {
        DecimalFormat df;

        double absValue = Math.abs(value);

        // Fewer decimals are kept as the magnitude grows: 123456.7 gives "123,457", 1234.56 gives
        // "1,234.6", 12.346 gives "12.35" and 0.12345 gives "0.123". The grouping and decimal
        // symbols follow the default locale.
        if (absValue >= 100000) {
            df = new DecimalFormat("#,###");
        } else if (absValue >= 1000) {
            df = new DecimalFormat("#,###.#");
        } else if (absValue >= 1) {
            df = new DecimalFormat("#,###.##");
        } else {
            df = new DecimalFormat("#,###.###");
        }

        df.setRoundingMode(RoundingMode.HALF_UP);

        return df.format(value);
    }

    static double convert(float value, boolean isVolume, int fromUnit, int toUnit) {
        double[][] factors = isVolume ? VOLUME_FACTORS : AREA_FACTORS;
        // Example: 2 cm³ to mm³ is 2 × 1000 = 2000. The float input is widened to double before
        // the multiply.
        return value * factors[fromUnit][toUnit];
    }

    static String suffix(boolean isVolume, int unit) {
        String[] suffixes = isVolume ? VOLUME_SUFFIXES : AREA_SUFFIXES;
        // Trimming drops the leading space, so this returns "mm³". The untrimmed arrays suit
        // appending straight after a number.
        return suffixes[unit].trim();
    }

    // Linear distance conversion from one unit to another
    static double convertLength(float value, int fromUnit, int toUnit) {
        // Converts through millimetres: 2 in to cm is 2 × 0.1 / 0.03937…, about 5.08.
        return value * DISTANCE_FACTORS[toUnit] / DISTANCE_FACTORS[fromUnit];
    }

    // Convert from mm to target unit
    static double convertDistance(float value, int toUnit) {
        // The input must already be in millimetres; 25.4 with toUnit 2 gives 1.0 in.
        return value * DISTANCE_FACTORS[toUnit];
    }

    static String distanceSuffix(int unit) {
        return DISTANCE_SUFFIXES[unit].trim();
    }
}

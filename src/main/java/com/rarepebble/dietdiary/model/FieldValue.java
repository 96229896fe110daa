package com.rarepebble.dietdiary.model;

import com.google.common.base.CharMatcher;

import java.util.Locale;

public class FieldValue {

    public final long id;
    public final Field field;
    public final double value;
    public final int precision; // decimal places (can be more than field.precision)

    /**
     * Stores the value with the decimal places it was entered with; precision may exceed
     * field.precision.
     */
    public FieldValue(long id, Field field, double value, int precision) {
        this.id = id;
        this.field = field;
        this.value = value;
        this.precision = precision;
    }

    /**
     * An unparseable string gives a value of 0.0, but its precision is still counted from the raw
     * string.
     */
    public FieldValue(long id, Field field, String valueString) {
        this(id, field, parseStringValue(valueString), parseStringPrecision(valueString));
    }

    private static double parseStringValue(String str) {
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Counts the decimal places of a string, ignoring leading and trailing zeros.
     */
    static int parseStringPrecision(String str) {
        // Trim zeros from both ends so trailing zeros after the decimal point aren't counted.
        str = CharMatcher.is('0').trimFrom(str);
        int idx = str.indexOf('.');
        return idx < 0 ? 0 : str.length() - idx - 1;
    }

    public String valueString() {
        return field.valueString(value);
    }

    @Override
    public boolean equals(Object obj) {
        // id and precision are not compared, so values differing only in precision are equal.
        if (super.equals(obj)) return true;
        FieldValue fv = (FieldValue) obj;
        return fv != null && value == fv.value && field.equals(fv.field);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FieldValue(%d, '%s', %s, %d)", id, field, valueString(), precision);
    }
}

/*
 * Compares mixed values; numeric order applies only when both sides read as numbers.
 */
package com.apptimize;

import java.util.Comparator;

/**
 * Orders the values of targeting maps: null first, numbers by value (a string that reads as a
 * number included), anything else by its text, ignoring case as string conditions do.
 */
public class DefaultComparator implements Comparator<Object> {

    @Override
    public int compare(Object left, Object right) {
        if (left == null || right == null) {
            // For example, null vs 5 gives -1, 5 vs null gives 1, and null vs null gives 0.
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        final Double leftNumber = asNumber(left);
        final Double rightNumber = asNumber(right);
        // Both sides must parse: "9" vs "10" compares as 9 < 10, but 10 vs "abc" falls through to
        // text comparison.
        if (leftNumber != null && rightNumber != null) {
            return Double.compare(leftNumber, rightNumber);
        }
        return left.toString().compareToIgnoreCase(right.toString());
    }

    private static Double asNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // Double.valueOf also accepts text such as "NaN" and "1e3"; anything it rejects counts
            // as not a number.
            return Double.valueOf(value.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}

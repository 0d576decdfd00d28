/*
 * Gives a visitor read access to the condition it is currently under.
 */
package com.apptimize;

/**
 * A condition a visitor reads while it walks: the value on top of a typed stack (RangeEvaluator).
 */
interface BooleanSource {
    Boolean peek();
}

/*
 * The two-valued outcome of checking a target: matched or not.
 */
package com.apptimize;

enum TargetMatch {
    MATCHED,
    UNMATCHED
}

/*
 * Two values, FORCED and NOT_FORCED, with no data or behaviour attached.
 */
package com.apptimize;

enum ForceState {
    FORCED,
    NOT_FORCED
}

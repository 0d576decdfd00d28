/*
 * Two package-private constants that name whether sampling is on or off.
 */
package com.apptimize;

enum SamplingMode {
    ENABLED,
    DISABLED
}

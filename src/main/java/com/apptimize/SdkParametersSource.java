/*
 * Holds only a package-private static boolean, which is false by default.
 */
package com.apptimize;

/**
 * The variables an SdkParametersCollector is built for; the static toggle is an obfuscator guard left at its default.
 */
class SdkParametersSource {
    static boolean toggle;
}

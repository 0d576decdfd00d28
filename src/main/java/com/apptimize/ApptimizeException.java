/*
 * The public exception, raised with a message while parsing an experiment.
 */
package com.apptimize;

/**
 * The library's public exception; parsing an experiment throws it, so it is an ExperimentParseException.
 */
public class ApptimizeException extends ExperimentParseException {
    public ApptimizeException(String message) {
        super(message);
    }
}

/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.apptimize;

/**
 * Thrown when a server message holds an experiment that cannot be read.
 */
public class ExperimentParseException extends RuntimeException {
    public ExperimentParseException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.apptimize;

public class SdkException extends RuntimeException {

  private static final long serialVersionUID = -2067110583615592536L;

  public SdkException(String message) {
    super(message);
  }

}

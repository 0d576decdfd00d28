/*
 * Holds a user id; run passes an ApplyUserIdTask built around it to ErrorHandlerRegistry.execute.
 */
package com.apptimize;

final class SetUserIdTask extends Counter {
  final String id;
  SetUserIdTask(String id) {
    this.id = id;
  }

  @Override
  public void run() {
    ErrorHandlerRegistry.execute(new ApplyUserIdTask(this));
  }
}

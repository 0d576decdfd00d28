/*
 * Lets a Timer fire work on TimerOwner.handler: each run schedules a new TimerTaskAction through
 * Dispatcher.
 */
package com.apptimize;

import java.util.TimerTask;

class TimerTaskAdapter extends TimerTask {
  final TimerOwner owner;
  TimerTaskAdapter(TimerOwner owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    Dispatcher.schedule(TimerOwner.handler, new TimerTaskAction(this));
  }
}

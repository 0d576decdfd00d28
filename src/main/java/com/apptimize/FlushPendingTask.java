/*
 * Moves queued attribute changes out of the shared queuedAttributes map and applies them. Under
 * that map's lock it drops entries whose value already equals the current attribute, copies what
 * remains and clears the queue. Outside the lock, the copy goes to the attribute store when one
 * exists and otherwise into pendingAttributes.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class FlushPendingTask extends Counter {
  final PendingFlusher owner;

  FlushPendingTask(PendingFlusher owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    boolean b = Apptimize.debugEnabled;
    HashMap<String, Object> changeSet;
    synchronized (Apptimize.queuedAttributes) {
      Iterator<Map.Entry<String, Object>> iter = Apptimize.queuedAttributes.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<String, Object> current = iter.next();
        // An entry equal to the current value is no change, so it is removed rather than applied.
        if (DeviceUtil.valuesEqual(Apptimize.getAttribute(current.getKey()), current.getValue())) {
          iter.remove();
        }

        if (b) {
          break;
        }
      }

      // With nothing left to apply, the task returns before the copy, the log check and any store
      // call.
      if (Apptimize.queuedAttributes.isEmpty()) {
        return;
      }

      // The copy lets the store call run after the lock is released, and clearing means later
      // flushes do not resend these entries.
      changeSet = new HashMap<String, Object>(Apptimize.queuedAttributes);
      Apptimize.queuedAttributes.clear();
    }

    if (Apptimize.callFilter != null && Apptimize.callFilter.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, text)) {
      return;
    }

    if (Apptimize.attributeStore != null) {
      Apptimize.attributeStore.setAttributes(changeSet);
      if (!b) {
        return;
      }
    }

    Apptimize.pendingAttributes.putAll(changeSet);
  }

  private static final String text;

  // Decodes the XOR-masked string constant.
  static {
    char[] values = "".toCharArray();
    int n = values.length;
    for (int i = 0; n > i; i++) {
      int key = xorKey(i % 5);
      values[i] = (char) (values[i] ^ key);
    }
    text = new String(values).intern();
  }

  static final int xorKey(int c) {
    switch (c) {
      case 0:
        return 32;
      case 1:
        return 4;
      case 2:
        return 111;
      case 3:
        return 122;
      default:
        return 73;
    }
  }
}

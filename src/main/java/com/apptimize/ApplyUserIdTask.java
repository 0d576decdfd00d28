/*
 * Records the user id held by a SetUserIdTask. When the attribute store exists, the id is written
 * there and, if a manager exists, sent through its uploader. Without a store, the id goes into the
 * pending internal attributes map instead.
 */
package com.apptimize;

class ApplyUserIdTask extends Counter {
  final SetUserIdTask owner;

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

  private static int xorKey(int c) {
    switch (c) {
      case 0:
        return 73;
      case 1:
        return 82;
      case 2:
        return 49;
      case 3:
        return 2;
      default:
        return 18;
    }
  }

  ApplyUserIdTask(SetUserIdTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // If the call filter's log returns true, the task ends without storing or sending the id.
    if (Apptimize.callFilter != null && Apptimize.callFilter.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, text)) {
      return;
    }

    if (Apptimize.attributeStore != null) {
      Apptimize.attributeStore.setAttribute(LogCategory.USER_ID, AttributeKeys.USER_ID, this.owner.id);
      ApptimizeManager manager = Apptimize.manager;
      if (manager != null) {
        manager.uploader.sendUserId(this.owner.id);
      }
      if (!Apptimize.debugEnabled) {
        return;
      }
    }

    // With no attribute store yet, the id is kept in this map under the same key.
    Apptimize.pendingInternalAttributes.put(AttributeKeys.USER_ID, this.owner.id);
  }
}

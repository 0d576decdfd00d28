/*
 * Runs in the service process and relays state between the app's processes over Messengers.
 * handleRegister stores a client's pid and reply messenger and answers it, then sends either a
 * shutdown notice or the latest cached bundle for each name and feature key. broadcast forwards a
 * refresh to clients and caches its bundle for clients that register later. broadcastChange sends
 * a value to clients other than this process. handleSyncEvent records which pids reported each key
 * and reports a mismatch when another process's value differs from the local one. Both broadcast
 * methods first drop clients whose process is no longer running.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServiceMessageBroker extends MessageHandler {
  final static String logTag = ServiceMessageBroker.class.getSimpleName();

  private final SdkCore core;
  private final Context context;
  private final int processId;
  private final ErrorReporter errorReporter;

  private IpcSessionFactory ipcSession;

  /**
   * Both collections are keyed by client pid, and pruneDeadProcesses removes a pid from both
   * together.
   */
  private Set<Integer> activePids = new HashSet<Integer>();
  private Map<Integer, Messenger> clientMessengers = new HashMap<Integer, Messenger>();
  /**
   * Holds only the latest bundle per name and feature key, which is replayed to each newly
   * registered client.
   */
  private Map<String, Bundle> pendingBundles = new HashMap<String, Bundle>();
  private Messenger serviceMessenger = null;
  private boolean shutdownSent = false;
  /**
   * Holds the pids that reported a change for each feature key since the last broadcastChange for
   * that key.
   */
  private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();

  /**
   * Zero means no id is held; otherwise this is the arg1 of the request last granted.
   */
  private int pendingAckId = 0;

  static final String[] strings;

  // Decodes the XOR-masked string constants.
  static {
    String[] values = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    for (int s = 0; s < values.length; s++) {
      char[] chars = values[s].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ xorKey(i % 5));
      }
      values[s] = new String(chars).intern();
    }
    strings = values;
  }

  private static int xorKey(int c) {
    switch (c) {
      case 0:
        return 82;
      case 1:
        return 46;
      case 2:
        return 114;
      case 3:
        return 90;
      default:
        return 53;
    }
  }

  public ServiceMessageBroker(SdkCore core, Context context, ErrorReporter errorReporter) {
    this.core = core;
    this.context = context;
    this.errorReporter = errorReporter;
    this.processId = android.os.Process.myPid();
  }

  @Override
  public Messenger getMessenger() {
    // The IPC session and messenger are created on first call, and later calls return the same
    // messenger.
    if (serviceMessenger == null) {
      ipcSession = IpcSessionFactory.create();
      serviceMessenger = new Messenger(new IncomingHandler(this, ipcSession.getLooper()));
    }

    return serviceMessenger;
  }

  private Set<Integer> getPidsFor(String featureKey) {
    // Creates an empty set on first use, so callers can add to the result without null checks.
    if (!pidsByKey.containsKey(featureKey)) {
      pidsByKey.put(featureKey, new HashSet<Integer>());
    }

    return pidsByKey.get(featureKey);
  }

  /**
   * Sends at most three times. Only TransactionTooLargeException leads to another attempt after a
   * 30 ms pause; any other RemoteException is logged and ends the loop. For example, two too-large
   * failures followed by success means three sends and 60 ms of sleeping. After three too-large
   * failures the message is dropped and the caller is not told.
   */
  private void sendSafely(Messenger target, Message message) {
    boolean debugMode = SdkCore.debugEnabled;
    boolean retry = true;
    int iterations = 0;

    while (retry && iterations < 3) {
      retry = false;
      try {
        target.send(message);
      } catch (RemoteException exc) {
        if (TransactionTooLargeException.class.isAssignableFrom(exc.getClass())) {
          retry = true;
          try {
            Thread.sleep(30L);
          } catch (InterruptedException e) {
            if (debugMode) {
              Logger.error(logTag, strings[5], exc);
            }
          }
        } else {
          Logger.error(logTag, strings[5], exc);
        }
      }

      iterations += 1;

      if (debugMode) {
        break;
      }
    }
  }

  public void handleRegister(Message msg) {
    boolean debugMode = SdkCore.debugEnabled;

    Bundle b = msg.getData();
    int pid = b.getInt(strings[0]);

    activePids.add(pid);
    clientMessengers.put(pid, msg.replyTo);

    // Every registration is first answered with a what=4 message.
    Message response = Message.obtain();
    response.what = 4;
    sendSafely(msg.replyTo, response);

    // After a shutdown, a new client gets the what=5 message instead of the cached bundles.
    if (shutdownSent) {
      Message shutdownMsg = Message.obtain();
      shutdownMsg.what = 5;
      sendSafely(msg.replyTo, shutdownMsg);

      if (!debugMode) {
        return;
      }
    }

    // Otherwise, each cached bundle is replayed to the new client as a what=2 message.
    for (Map.Entry<String, Bundle> entry : pendingBundles.entrySet()) {
      Message refresh = Message.obtain();
      refresh.what = 2;
      refresh.setData(entry.getValue());
      sendSafely(msg.replyTo, refresh);

      if (debugMode) {
        break;
      }
    }
  }

  @Override
  public void handleSyncEvent(Message msg) {
    int sender;
    Bundle bundle = msg.getData();
    String featureKey = bundle.getString(strings[11]);
    String name = bundle.getString(strings[10]);
    long expectedValue = bundle.getLong(strings[8]);
    Object[] args = (Object[]) bundle.getSerializable(strings[13]);
    FeatureHandler handler = core.getHandler(featureKey);
    sender = bundle.getInt(strings[12]);

    // Register the client
    getPidsFor(featureKey).add(sender);

    // Only compare against the local value when another process sent the change.
    if (sender != processId) {
      // The handler's current local value is compared with the value the sender expected.
      long current = handler.currentValue(name, args);

      // The mismatch check runs only while the sender is the sole recorded pid for the key. Adding
      // this process's pid raises the set size to 2, which stops further checks for that key until
      // broadcastChange clears it. For example, with an empty set, pid 200 sends 5 while the local
      // value is 7: the set becomes {200}, a mismatch is reported, and then the set grows to {200,
      // own}.
      if (getPidsFor(featureKey).size() == 1 && expectedValue != current) {
        // If we are inconsistent with the sending process, then log it and report the mismatch.
        getPidsFor(featureKey).add(this.processId);

        Logger.warn(logTag, String.format(strings[9], name, featureKey, Arrays.toString(args), expectedValue, current));
        errorReporter.report(EventType.STATE_MISMATCH, new ResultCallback(this, featureKey, name, args, expectedValue, current));
      }
    }

    // The notifier fires for every sync event, including events from this process.
    handler.getNotifier().notifyChanged();
  }

  @Override
  public void broadcast(Message msg) {
    boolean isDebug = SdkCore.debugEnabled;
    // The copy is sent as what=2, leaving the incoming message's own what unchanged; the same copy
    // goes to each client.
    Message refreshMsg = Message.obtain(msg);
    refreshMsg.what = 2;

    pruneDeadProcesses();

    for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
      sendSafely(entry.getValue(), refreshMsg);
      if (isDebug) {
        break;
      }
    }

    Bundle bundle = msg.getData();

    String featureKey = bundle.getString(strings[1]);
    String name = bundle.getString(strings[2]);
    // The cache key joins name and feature key, so a later broadcast for the same pair replaces
    // the earlier bundle.
    String pendingKey = name + "" + featureKey;

    pendingBundles.put(pendingKey, bundle);
  }

  /**
   * Grants the request when no id is held or when the same id already holds it; the reply's arg1
   * is 1 if granted and 0 if not. For example, with nothing held, request 7 is granted; request 9
   * then gets 0, while a repeat of 7 gets 1.
   */
  final void handleAckRequest(Message msg) {
    Message reply = Message.obtain();
    reply.what = 3;
    reply.arg1 = 0;

    if (pendingAckId == msg.arg1 || pendingAckId == 0) {
      pendingAckId = msg.arg1;
      reply.arg1 = 1;
    }

    sendSafely(msg.replyTo, reply);
  }

  /**
   * Only the id currently held releases it, and any other id is ignored.
   */
  final void handleAckResponse(Message msg) {
    if (pendingAckId == msg.arg1) {
      pendingAckId = 0;
    }
  }

  final void shutdown() {
    boolean b = SdkCore.debugEnabled;
    // A second call sends nothing. The flag also makes handleRegister send the shutdown message to
    // clients that register later.
    if (shutdownSent) {
      return;
    }

    shutdownSent = true;

    Message shutdownMsg = Message.obtain();
    shutdownMsg.what = 5;

    for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
      sendSafely(entry.getValue(), shutdownMsg);
      if (b) {
        break;
      }
    }
  }

  private void pruneDeadProcesses() {
    boolean isDebug = SdkCore.debugEnabled;
    ActivityManager manager = (ActivityManager) context.getSystemService(strings[6]);

    List<ActivityManager.RunningAppProcessInfo> processInfo = manager.getRunningAppProcesses();

    // When the process list is unavailable, nothing is pruned and stale clients stay.
    if (processInfo == null) {
      Logger.warn(logTag, strings[7]);
      return;
    }

    Set<Integer> running = new HashSet<Integer>();
    for (ActivityManager.RunningAppProcessInfo info : processInfo) {
      running.add(info.pid);
      if (isDebug) {
        break;
      }
    }

    Iterator<Integer> client = activePids.iterator();
    while (client.hasNext()) {
      Integer targetProcess = client.next();
      // The iterator's remove lets activePids shrink during the loop, and the matching messenger
      // is dropped too.
      if (!running.contains(targetProcess)) {
        client.remove();
        clientMessengers.remove(targetProcess);
      }

      if (isDebug) {
        break;
      }
    }
  }

  private boolean isOnlyProcess(int pid, String key) {
    // True only when the pid is the single member of the key's recorded set.
    return getPidsFor(key).size() == 1 && getPidsFor(key).contains(pid);
  }

  @Override
  public void broadcastChange(String key, long value) {
    boolean isDebug = SdkCore.debugEnabled;
    pruneDeadProcesses();

    Bundle dataBundle = new Bundle();
    dataBundle.putString(strings[3], key);
    dataBundle.putLong(strings[4], value);

    // The what=1 message carries the key and value. After the loop the key's recorded pids are
    // cleared, which re-enables the mismatch check in handleSyncEvent.
    Message dataMessage = Message.obtain();
    dataMessage.what = 1;
    dataMessage.setData(dataBundle);

    for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
      // Skip this process and a process that is the only recorded sender for the key.
      boolean isThisProcess = entry.getKey().equals(processId) && !isDebug;
      boolean isOnlySender = isOnlyProcess(entry.getKey(), key) && !isDebug;

      if (isThisProcess || isOnlySender) {
        continue;
      }

      sendSafely(entry.getValue(), dataMessage);

      if (isDebug) {
        break;
      }
    }

    // Reset the recorded senders for this key.
    getPidsFor(key).clear();
  }
}

/*
 * Holds feature handlers by key and routes events and messages to a transport and a message
 * handler. Before initialize it uses defaults: a NoOpFileLock, a LocalTransport and a
 * DefaultMessageHandler. initialize requires an Application context, switches to a file-backed
 * lock and an EventBus, picks a ServiceMessageBroker only in the service process, and publishes
 * this core as ApptimizeService.core. Most other methods delegate straight to the transport or
 * message handler, so which object they reach depends on whether initialize has run.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SdkCore {
  private static final String logTag = SdkCore.class.getSimpleName();
  private ErrorReporter errorReporter;
  private Context context;
  /**
   * Gates getMessenger, notifyValueChanged and the real process check in isServiceProcess.
   */
  private boolean initialized = false;
  /**
   * Makes activate forward to the transport at most once per instance.
   */
  private boolean started = false;

  private FileLockGuard lockManager;

  private Map<String, FeatureHandler> featureHandlers;

  private EventTransport transport;
  private MessageHandler messageHandler;

  /**
   * These flags are static, so the process check result is shared by every SdkCore instance and
   * computed at most once after an instance is initialized.
   */
  private static boolean serviceProcessCached = false;
  private static boolean serviceProcessChecked = false;

  public static boolean debugEnabled = false;

  private static final String[] strings;

  // Decodes the XOR-masked string constants.
  static {
    String[] values = {"", "", "", ""};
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
        return 86;
      case 1:
        return 74;
      case 2:
        return 43;
      case 3:
        return 74;
      default:
        return 90;
    }
  }

  /**
   * Until initialize runs, locking does nothing and events go to a LocalTransport built around
   * this core.
   */
  public SdkCore(ErrorReporter errorReporter) {
    this.errorReporter = errorReporter;
    lockManager = new NoOpFileLock();

    featureHandlers = new HashMap<String, FeatureHandler>();

    transport = new LocalTransport(this);
    messageHandler = new DefaultMessageHandler();
  }

  /**
   * Registering again under the same key replaces the earlier handler; getHandler returns null for
   * a key never registered.
   */
  public void registerHandler(String key, FeatureHandler handler) {
    featureHandlers.put(key, handler);
  }

  public void initialize(Context context) {
    // Any context that is not an Application is rejected before any field changes.
    if (!(context instanceof Application)) {
      throw new IllegalArgumentException(strings[1]);
    }

    this.context = context;

    lockManager = new FileBackedLock(new File(this.context.getFilesDir(), strings[0]));

    // The flag is set before isServiceProcess is called below, because that method answers true
    // without checking while the flag is false.
    initialized = true;
    ApptimizeService.core = this;

    messageHandler = isServiceProcess() ? new ServiceMessageBroker(this, this.context,
        errorReporter) : new DefaultMessageHandler();

    // The new EventBus replaces whatever transport was in use and is initialized right away.
    transport = new EventBus(this, this.context, errorReporter);
    transport.initialize();
  }

  public Messenger getMessenger() {
    // Before initialize there is no messenger, and callers get null.
    if (!initialized) {
      return null;
    }

    return messageHandler.getMessenger();
  }

  public boolean isInitialized() {
    return initialized;
  }

  public boolean isEnabled() {
    return !Apptimize.disabled;
  }

  private final VariantTracker variantTracker = new VariantTracker();

  public VariantTracker getVariantTracker() {
    return variantTracker;
  }

  public boolean isServiceProcess() {
    // This can only be checked after initialization, so treat it as the service process until
    // then.
    if (!initialized) {
      return true;
    }

    if (!serviceProcessChecked) {
      // True when the process name registered for ApptimizeService equals the name of the process
      // running this code.
      serviceProcessCached = AppUtils.getServiceProcessName(context, ApptimizeService.class.getName()).equals(
          AppUtils.getCurrentProcessName(context));
      serviceProcessChecked = true;
    }
    return serviceProcessCached;
  }

  public void verifyServiceProcess() {
    // A call from the wrong process is logged and reported as WRONG_PROCESS, but it is not
    // stopped.
    if (!isServiceProcess()) {
      Logger.severe(logTag, strings[2], new Exception());
      errorReporter.report(EventType.WRONG_PROCESS, new Exception());
    }
  }

  /**
   * The finally block unlocks even when the action throws. An IOException from lock or unlock is
   * logged, reported as LOCK_FAILED and swallowed; if lock itself fails, the action never runs.
   */
  public void runWithLock(Counter writeAction) {
    try {
      lockManager.lock();
      try {
        writeAction.run();
      } finally {
        lockManager.unlock();
      }
    } catch (IOException exc) {
      Logger.severe(logTag, strings[3], exc);
      errorReporter.report(EventType.LOCK_FAILED, exc);
    }
  }

  public void reportEvent(String featureKey, String name, long value, Object[] args) {
    transport.reportEvent(featureKey, name, value, args);
  }

  public void recordEvent(String featureKey, String name, long value, Object[] args) {
    transport.recordEvent(featureKey, name, value, args);
  }

  void handleServiceMessage(Message msg) {
    messageHandler.handleSyncEvent(msg);
  }

  public void dispatchMessage(Message msg) {
    messageHandler.broadcast(msg);
  }

  public void notifyValueChanged(String featureKey, long value) {
    // Before initialize, change broadcasts are dropped without notice.
    if (initialized) {
      messageHandler.broadcastChange(featureKey, value);
    }
  }

  public void applySettings(SdkSettings settings) {
    transport.applySettings(settings);
  }

  public void start() {
    transport.start();
  }

  public void stop() {
    transport.stop();
  }

  public int getPendingCount() {
    return transport.getPendingCount();
  }

  FeatureHandler getHandler(String featureKey) {
    return featureHandlers.get(featureKey);
  }

  public void activate() {
    if (!started) {
      started = true;
      transport.activate();
    }
  }
}

/*
 * Installs method hooks on the show and dismiss methods of PopupWindow and Dialog through
 * DebugFlags when the instance is built, giving each hook object this instance. Listeners added
 * through register are kept in the hooks list. Method names come from the decoded strings table. A
 * failed method lookup is reported to the host's error reporter and logged, and
 * DebugFlags.shutdownHooks is called after each group of hooks, whatever the outcome.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class WindowHooks {
    /**
     * Package-visible, so other classes in the package can reach the registered listeners.
     */
    List<HookListener> hooks = new ArrayList<HookListener>();

    private LifecycleHost host;
    static final String TAG = WindowHooks.class.getSimpleName();

    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // Same positional XOR scheme as elsewhere, with this class's own five keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    public WindowHooks(UiThreadDispatcher dispatcher, LifecycleHost host) {
        // host must be assigned before the hook methods run, because their failure paths call
        // host.getErrorReporter().
        this.host = host;
        hookPopupWindow();
        hookDialog();
    }

    public void register(HookListener listener) {
        hooks.add(listener);
    }

    private void hookPopupWindow() {
        if (!DebugFlags.isHookReady()) {
            return;
        }
        try {
            // getDeclaredMethod finds only methods declared on PopupWindow itself, here one taking
            // WindowManager.LayoutParams. If this lookup throws, the dismiss lookup is never
            // attempted.
            DebugFlags.addListenerIfMissing(
                    PopupWindow.class.getDeclaredMethod(strings[1], WindowManager.LayoutParams.class),
                    new PopupShowHook(this));
            DebugFlags.addListenerIfMissing(
                    PopupWindow.class.getDeclaredMethod(strings[2]),
                    new PopupDismissHook(this));
        } catch (NoSuchMethodException e) {
            host.getErrorReporter().report(EventType.HOOK_FAILURE, e);
            Logger.warn(TAG, strings[0], e);
        }
        finally {
            // Called after both lookups in this group, whether they succeeded or failed.
            DebugFlags.shutdownHooks();
        }
    }

    private void hookDialog() {
        if (!DebugFlags.isHookReady()) {
            return;
        }
        try {
            // Both Dialog methods are looked up with no parameters; the same stop-on-first-failure
            // order applies.
            DebugFlags.addListenerIfMissing(
                    Dialog.class.getDeclaredMethod(strings[3]),
                    new DialogShowHook(this));
            DebugFlags.addListenerIfMissing(
                    Dialog.class.getDeclaredMethod(strings[4]),
                    new DialogDismissHook(this));
        } catch (NoSuchMethodException e) {
            host.getErrorReporter().report(EventType.HOOK_FAILURE, e);
            Logger.warn(TAG, strings[5], e);
        }
        finally {
            DebugFlags.shutdownHooks();
        }
    }

}

/*
 * Owns the node factory, which builds view trees from the handler registry, the main-thread helper
 * and the listener hub. It also owns the notifier: handlersChanged goes through the notifier to
 * each registered binding listener.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the activity tracker's view trees over its handler registry, on its main thread
 * dispatcher, with the listener hub as their event sink; tells its listeners when the handlers change.
 */
public class BindingManager {
    private final ClassLoader loader;
    private final HandlerRegistry registry;
    private final ListenerHub listenerHub;
    private final Config opts;
    private final NodeFactory nodeFactory;
    private final Notifier notifier = new Notifier();

    BindingManager(ClassLoader loader, HandlerRegistry registry, MainThreadHelper mainThread, ListenerHub listenerHub, Config opts) {
        this.loader = loader;
        this.registry = registry;
        this.listenerHub = listenerHub;
        this.opts = opts;
        this.nodeFactory = new NodeFactory(mainThread, registry, listenerHub);
    }

    Notifier getNotifier() {
        return this.notifier;
    }

    public ListenerHub getListenerHub() {
        return this.listenerHub;
    }

    NodeFactory getNodeFactory() {
        return this.nodeFactory;
    }

    /** A tree over the view and its descendants. */
    ViewTreeNode createTree(View view) {
        // The root starts with an empty handler list and is cast to ViewTreeNode, so the factory
        // must build that type for a root or the cast throws.
        return (ViewTreeNode) this.nodeFactory.createRoot(view, new ArrayList<Child>());
    }

    void handlersChanged() {
        this.notifier.notifyChanged();
    }

    /** The listeners told of changed handlers. */
    static class Notifier {
        /**
         * A copy-on-write list lets listeners be added while a notification is iterating, with no
         * lock and no concurrent-modification error.
         */
        private final List<BindingListener> listeners = new CopyOnWriteArrayList<BindingListener>();

        void addListener(BindingListener listener) {
            this.listeners.add(listener);
        }

        void notifyChanged() {
            for (BindingListener listener : this.listeners) {
                listener.onHandlersChanged();
            }
        }
    }
}

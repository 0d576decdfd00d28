/*
 * Starts with no properties and registers them one at a time. Once setBindingManager has been
 * called, each registration also calls handlersChanged on the binding manager.
 */
package com.apptimize;

/**
 * The view properties (handlers) that the activity tracker describes and binds: its handler sets
 * register them at start; a registration later tells the binding manager.
 */
class HandlerRegistry extends SelectorEngine {
    private BindingManager bindingManager;

    HandlerRegistry() {
        super(new PropertyKey<?, ?, ?>[0]);
    }

    void setBindingManager(BindingManager bindingManager) {
        this.bindingManager = bindingManager;
    }

    @Override
    void register(PropertyKey<?, ?, ?> property) {
        // The property is stored before the manager hears of it; registrations made before a
        // manager is set notify no one.
        super.register(property);
        if (this.bindingManager != null) {
            this.bindingManager.handlersChanged();
        }
    }
}

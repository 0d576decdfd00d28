/*
 * Reports whether the method-hook agent was ready, shutting the hooks down during the check.
 */
package com.apptimize;

/** Whether the runtime agent that hooks methods (see DebugFlags) is in place. */
class AgentCore {

    private AgentCore() {
    }

    static boolean isActive() {
        // The readiness is read before the shutdown, so the result describes the state before this
        // call.
        boolean ready = DebugFlags.isHookReady();
        DebugFlags.shutdownHooks();
        return ready;
    }
}

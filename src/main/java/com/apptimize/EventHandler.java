package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that passes each message to the dispatcher under the {@link EventBus} tag.
 */
class EventHandler extends Handler
{
    final EventBus owner;

    EventHandler(EventBus bus, Looper looper)
    {
        super(looper);
        this.owner = bus;
    }

    @Override
    public void handleMessage(Message message)
    {
        Dispatcher.run(EventBus.TAG,
                       new MessageDispatchTask(this, message));
    }

    static void handleUnknown(EventHandler handler, Message message) { handler.superHandleMessage(message); }

    // Gives access to the default Handler behaviour.
    private void superHandleMessage(Message message)
    {
        super.handleMessage(message);
    }
}

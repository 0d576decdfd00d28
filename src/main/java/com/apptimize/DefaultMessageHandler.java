package com.apptimize;

/**
 * The core's message handler before it is initialized (and in a process that is not the service
 * process): there is no service Messenger and no client process, so value events and broadcasts
 * go nowhere.
 */
class DefaultMessageHandler extends MessageHandler {
}

package com.apptimize;

/** What the activity tracker shares with the library's other parts. */
public interface SharedTracker {

    /** The event log has written the session info: the tracker adds the views it shows. */
    void sessionInfoSent();
}

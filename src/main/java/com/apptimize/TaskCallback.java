/*
 * Declares begin and end callbacks, each receiving an ImageTask node and a Counter.
 */
package com.apptimize;

public interface TaskCallback {
    void onBegin(ImageTask node, Counter task);

    void onEnd(ImageTask node, Counter task);
}

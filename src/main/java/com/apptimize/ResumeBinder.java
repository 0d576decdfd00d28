/*
 * Adds nothing to MethodBinder; it only passes the target to the superclass constructor.
 */
package com.apptimize;

/** The image loader's second binder: the same chain as {@link MethodBinder}. */
public class ResumeBinder extends MethodBinder {

    public ResumeBinder(SyncTarget target) {
        super(target);
    }
}

/*
 * Wraps each submitted Callback in a SubmittedTask bound to this executor and hands it to the
 * supplied ExecutorService.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskExecutor {
    static final String TAG = TaskExecutor.class.getSimpleName();
    private final ExecutorService executor;

    public TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void submit(Callback task) {
        this.executor.submit(new SubmittedTask(this, task));
    }
}

package com.apptimize;

/**
 * Receives results, comparisons of user info and completion notices.
 */
public interface ResultListener {
    void onResult(boolean isRunning, ExperimentConfig config);

    void onCompare(UserInfo prev, UserInfo curr, Comparison comparison);

    void onComplete();
}

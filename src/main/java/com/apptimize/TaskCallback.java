package com.apptimize;

public interface TaskCallback {
    void onBegin(ConfigNode node, Callback task);

    void onEnd(ConfigNode node, Callback task);
}

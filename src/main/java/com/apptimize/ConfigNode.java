/*
 * Contract for nodes in a configuration tree: children and properties as Child lists, JSON output,
 * and payload and state access.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ConfigNode
{
    List<Child> getChildren();
    JSONObject toJson() throws org.json.JSONException;
    void collect(Set<ConfigNode> items);
    void resolve(boolean flag, Set<ConfigNode> results);
    Payload getPayload();
    Payload getState();
    List<Child> getProperties();
}

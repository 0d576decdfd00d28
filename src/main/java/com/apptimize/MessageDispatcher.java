/*
 * Routes protocol messages between a server connection and the app's local state and handlers.
 * Incoming JSON messages enter through handleMessage, which picks a branch by the value stored
 * under one key, then reloads the data store, syncs settings, forwards the message to the
 * MessageHandler, or resets or shuts down the connection. Outgoing traffic takes three paths: send
 * wraps a payload in an envelope and hands it to the transport at once; dispatch holds payloads in
 * a bounded queue until an authentication message arrives; and sendKeys and sendVariables pass
 * their own envelopes straight to the transport. The enabled, paused and disposed flags together
 * decide whether resumeLocked opens the connection.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher implements EventSink {

    static final String TAG = MessageDispatcher.class.getSimpleName();

    /**
     * A public static switch read throughout the class; when set, the loops in flushQueue,
     * sendItems, sendKeys and sendVariables stop after their first element, and sendItems also
     * keeps events that have no rule id.
     */
    public static boolean debugMode = false;

    /**
     * Decoded lookup table that supplies every message key, type name and log text used below,
     * indexed by position.
     */
    private static final String[] strings;

    static {
        // Encoded string table, decoded once when the class is loaded.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // The decoded table has the same length as the encoded one, so each index refers to the
        // same entry in both.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Builds the decoded text by XOR-ing each character with one of five fixed keys, chosen in
     * turn by the character's position. Characters at positions 0, 5, 10 and so on share a key, as
     * do those at 1, 6, 11.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 6;
                    break;
            }
            // XOR undoes itself, so applying the same key sequence to the output would give back
            // the input.
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning returns the JVM's canonical instance, so equal table entries and equal
        // literals share one String object.
        return new String(chars).intern();
    }

    final String appKey;
    final String version;
    final String environment;
    /**
     * Owns the actual connection; this class only tells it when to connect, disconnect, reset or
     * send.
     */
    final TimerOwner transport;
    private final DataStore dataStore;
    private final ConfigSyncer settings;

    LifecycleHost host;
    MessageHandler handler;

    /**
     * Holds payloads passed to dispatch before authentication; it is created with a bound of 10,
     * and flushQueue empties it.
     */
    private final BoundedQueue<JSONObject> pending;
    /**
     * Set only when an authentication message arrives; dispatch reads it to choose between sending
     * now and queuing.
     */
    private boolean connected;
    private boolean enabled;
    private boolean paused;
    /**
     * Once shutdown sets this, no method here clears it again, so resumeLocked will not reconnect
     * afterwards.
     */
    private boolean disposed;

    public MessageDispatcher(String appKey, String sdkBuildName, String environment, String urlPrefix, ResponseProvider responseProvider, DataStore dataStore, ConfigSyncer settings, LifecycleHost host, boolean isPaused)
    {
        pending = new BoundedQueue<JSONObject>(10);
        connected = false;
        enabled = true;
        disposed = false;

        this.appKey = appKey;
        this.version = sdkBuildName;
        this.environment = environment;

        // The transport reports back to this dispatcher through a TransportCallback that holds a
        // reference to it.
        transport = new TimerOwner(urlPrefix, responseProvider, new TransportCallback(this), host);

        this.dataStore = dataStore;
        this.settings = settings;
        this.host = host;

        paused = isPaused;

        // Registers for data store notifications through a callback bound to this instance.
        dataStore.addListener(new DataStoreCallback(this));

        if (MessageDispatcher.debugMode)
            Counter.count++;
    }

    public synchronized void resume() {
        resumeLocked();
    }

    private synchronized void setConnected(boolean connected){
        this.connected = connected;
    }

    private synchronized boolean isConnected(){
        return connected;
    }

    public void addListener(LifecycleSource source) {
        source.addListener(new LifecycleCallback(this));
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    /**
     * Turning the dispatcher on only connects if it is also neither paused nor disposed; turning
     * it off disconnects whatever the other flags say.
     */
    synchronized void setEnabled(boolean on) {
        this.enabled = on;

        if (on) {
            resumeLocked();
        } else
            disconnect();
    }

    public synchronized void setPaused(boolean paused) {
        // Returns early when the state does not change, so repeated calls do not trigger extra
        // connects or disconnects.
        if (this.paused == paused)
            return;

        this.paused = paused;

        if (paused) {
            disconnect();
        } else
            resumeLocked();
    }

    public synchronized void shutdown() {
        disposed = true;
        disconnect();
    }

    private void disconnect() {
        transport.disconnect();
    }

    /**
     * All three checks must pass before connecting. For example, setEnabled(true) while paused
     * leaves the connection closed until setPaused(false).
     */
    private synchronized void resumeLocked() {
        if (disposed)
            return;
        if (paused)
            return;
        if (!enabled)
            return;
        transport.connect();
    }

    /**
     * Processes a protocol message received from the server.
     */
    public void handleMessage(JSONObject message, LifecycleHost host) {
        // The value read under this key selects exactly one branch below.
        String messageType = message.optString(strings[19]);

        if (messageType == null) {
            Logger.error(TAG, strings[31]);
            // Most branches that cannot handle a message reset the transport rather than ignore
            // it.
            transport.reset();

        } else if (messageType.equals(strings[27])) {
            refresh();
            if (handler != null) {
                handler.refresh();
            }
        } else if (messageType.equals(strings[23])) {
            handleLog(message);
        } else if (messageType.equals(strings[26])) {
            notSupported(message);
        } else if (messageType.equals(strings[29])) {
            refresh();
        } else if (messageType.equals(strings[17])) {
            // Nothing to do for this message type.
        } else if (messageType.equals(strings[32])) {
            settings.sync();
        } else if (messageType.equals(strings[21])) {
            // Each handler-bound branch logs a warning and drops the message when no handler is
            // set, because setHandler may not have run yet.
            if (handler == null) {
                Logger.warn(TAG, strings[12]);
                return;
            }
            handler.handleUpdate(message);
        } else if (messageType.equals(strings[39])) {
            if (handler == null) {
                Logger.warn(TAG, strings[9]);
                return;
            }
            handler.handleRequest(message);
        } else if (messageType.equals(strings[15])) {
            if (handler == null) {
                Logger.warn(TAG, strings[8]);
                return;
            }
            handler.handleCompletion(message);
        } else if (messageType.equals(strings[33])) {
            if (handler == null) {
                Logger.warn(TAG, strings[35]);
                return;
            }
            handler.handleAction(message);
        } else if (messageType.equals(strings[38])) {
            if (handler == null) {
                Logger.warn(TAG, strings[30]);
                return;
            }
            handler.handleSelection(message);
            // After a selection, the handler is also asked to refresh, which other handler
            // branches do not do.
            handler.refresh();
        } else if (messageType.equals(strings[16])) {
            // The flag is set before the queue is flushed, so any dispatch call made from then on
            // sends directly instead of queuing.
            setConnected(true);
            SessionState.onAuthenticated();
            flushQueue();
        } else if (messageType.equals(strings[22])) {
            if (handler == null) {
                Logger.warn(TAG, strings[36]);
                return;
            }
            handler.handleCommand(message);
        } else if (messageType.equals(strings[28])) {
            try {
                // Parses the experiment, applies it to the data store, then reports its events
                // with a snapshot of the current user, device, session and attributes. A parse or
                // JSON failure is only logged.
                Experiment experiment = Experiment.fromJson(message.getJSONObject(strings[20]), host);
                dataStore.apply(experiment);
                sendItems(experiment.getEvents(), new ContextProvider(
                        dataStore.getUserId(),
                        dataStore.getDeviceId(),
                        dataStore.getSessionId(),
                        dataStore.getAttributes(),
                        dataStore.getGroups(),
                        dataStore.getVersion(),
                        TimeSource.now(),
                        -1));
            } catch (ExperimentParseException e) {
                Logger.exception(TAG, strings[14], e);
            } catch (JSONException e) {
                Logger.exception(TAG, strings[11], e);
            }
        } else if (messageType.equals(strings[13])) {
            sendKeys();
        } else if (messageType.equals(strings[10])) {
            // optInt returns 0 when the key is absent, so only an explicit 8 leads to a permanent
            // shutdown; any other value logs the message and resets the connection.
            if (message.optInt(strings[25]) == 8) {
                shutdown();
                String acceptorIdentifier = "";
                // The endpoint is added to the log text only when it differs from the default.
                if (!Endpoints.getDefault().equals(transport.getEndpoint())) {
                    acceptorIdentifier = strings[18] + transport.getEndpoint();
                }
                Logger.info(TAG, strings[7] + acceptorIdentifier + strings[34]);
            } else {
                Logger.notice(TAG, strings[24] + message);
                transport.reset();
            }
        } else {
            // Unrecognized message types are logged in full and trigger a connection reset.
            Logger.notice(TAG, strings[37] + message);
            transport.reset();
        }
    }

    public boolean isReady() {
        return transport.isReady();
    }

    /**
     * Wraps the payload under a fixed envelope key and sends it immediately, even before
     * authentication; a JSON failure is logged and the message is dropped.
     */
    public void send(JSONObject message) {
        try {
            JSONObject messageEnvelope = new JSONObject();
            messageEnvelope.put(strings[42], strings[43]);
            messageEnvelope.put(strings[44], message);

            transport.send(messageEnvelope);
        } catch (JSONException e) {
            Logger.failure(TAG, strings[41], e);
        }
    }

    /**
     * Sends the message right away once the connection is authenticated,
     * otherwise queues it until then.
     */
    public synchronized void dispatch(JSONObject message) {
        if (isConnected()) {
            send(message);
        } else {
            pending.add(message);
        }
    }

    /**
     * goes through the queue and sends all of the messages
     */
    private void flushQueue() {

        // Each queued payload goes through send, so it is wrapped in the same envelope as a direct
        // send.
        for (JSONObject message : pending.drain()) {
            send(message);
            if (debugMode) {
                break;
            }
        }
    }

    /**
     * A log message that lacks its text field ends up in the failure log instead of being
     * rethrown.
     */
    public void handleLog(JSONObject message) {
        try {
            String text = message.getString(strings[4]);
            Logger.debug(TAG, strings[6] + text);
        } catch (JSONException e) {
            Logger.failure(TAG, strings[5], e);
        }
    }

    /**
     * The exception is not caught in handleMessage, so it propagates to whoever delivered the
     * message.
     */
    private void notSupported(JSONObject message) {
        throw new UnsupportedOperationException(strings[40]);
    }

    private void refresh() {
        dataStore.reload();
    }

    /**
     * The event carries its name, the rule's key and the metrics map converted to JSON, and it
     * goes out through send without queuing.
     */
    public void sendEvent(String name, Rule rule, Map<String, Object> metrics) {
        try {
            JSONObject eventPayload = new JSONObject();
            eventPayload.put(strings[60], strings[61]);
            eventPayload.put(strings[63], name);
            eventPayload.put(strings[62], rule.getKey());

            JSONObject paramMetrics = new JSONObject(metrics);
            eventPayload.put(strings[58], paramMetrics);

            send(eventPayload);
        } catch (JSONException e) {
            Logger.error(TAG, strings[59]);
        }
    }

    /**
     * Uses dispatch, so a session sent before authentication waits in the queue.
     */
    public void sendSession(String sessionId) {
        try {
            JSONObject messageEnvelope = new JSONObject();
            messageEnvelope.put(strings[45], strings[46]);
            messageEnvelope.put(strings[48], sessionId);
            dispatch(messageEnvelope);
        } catch (JSONException e) {
            Logger.error(TAG, strings[47]);
        }
    }

    /**
     * The time payload is queued like a session, and the event is recorded right after dispatch,
     * whether the payload was sent or queued.
     */
    public void sendTime(long time) {
        try {
            JSONObject timePayload = new JSONObject();
            timePayload.put(strings[56], strings[57]);
            timePayload.put(strings[54], time);
            dispatch(timePayload);

            EventLogger.record(strings[55]);
        } catch (JSONException e) {
            Logger.error(TAG, strings[53]);
        }
    }

    /**
     * Events with a null rule id are skipped, so the array holds only events tied to a rule. An
     * empty list still sends a payload with an empty array.
     */
    public void sendItems(List<TrackedEvent> events, ContextProvider contextProvider) {
        try {
            JSONObject eventPayload = new JSONObject();
            eventPayload.put(strings[51], strings[52]);

            JSONArray jsonEvents = new JSONArray();
            for (TrackedEvent event : events) {

                Long ruleId = event.getRuleId();
                if (ruleId == null && !MessageDispatcher.debugMode) {
                    continue;
                }

                jsonEvents.put(new EventJson(this, ruleId, event, contextProvider));
                if (debugMode){
                    break;
                }
            }
            eventPayload.put(strings[49], jsonEvents);

            send(eventPayload);
        } catch (JSONException e) {
            Logger.error(TAG, strings[50]);
        }
    }

    /**
     * Collects the names of all parameters from the data store and sends them to the transport
     * directly, without the envelope that send adds.
     */
    public void sendKeys() {
        try {
            JSONObject messageEnvelope = new JSONObject();
            messageEnvelope.put(strings[67], strings[65]);

            JSONArray parameterKeys = new JSONArray();
            Map<String, ?> params = dataStore.getParameters(ParameterScope.all());
            for (String keyString : params.keySet()) {
                parameterKeys.put(keyString);
                if (debugMode){
                    break;
                }
            }

            messageEnvelope.put(strings[64], parameterKeys);

            transport.send(messageEnvelope);
        } catch (JSONException e) {
            Logger.error(TAG, strings[66]);
        }
    }

    /**
     * Each value in the registry is cast to a list of variables, so a non-list value would fail
     * with a ClassCastException. Every variable is serialized with its type and current value, and
     * the result bypasses send's envelope.
     */
    @SuppressWarnings("unchecked")
    public void sendVariables() {
        try {
            JSONObject messageEnvelope = new JSONObject();
            messageEnvelope.put(strings[0], strings[2]);

            JSONArray parameterKeys = new JSONArray();
            Map<?, ?> variables = VariableRegistry.getAll();
            for (Object item : variables.values()) {
                for (ApptimizeVar pair : (List<ApptimizeVar>) item) {
                    String type = VariableValues.getType(pair);
                    Object value = VariableValues.getValue(pair);
                    parameterKeys.put(new VariableJson(this, pair, type, value));
                    if (debugMode){
                        break;
                    }
                }
                if (debugMode){
                    break;
                }
            }

            messageEnvelope.put(strings[3], parameterKeys);

            transport.send(messageEnvelope);
        } catch (JSONException e) {
            Logger.error(TAG, strings[1]);
        }
    }
}

/*
 * Bridges the SDK to a live server channel. Outgoing events, enrollments, results, keys and
 * variables are built as JSON and handed to a LiveChannel, and handleMessage routes each incoming
 * message by its type field to the ExperimentManager, the FeatureSet or a ResultCallback. The
 * channel connects only when the shutdown, disabled and suspended flags are all clear, and these
 * are checked under the object's lock. Because suspended starts true, start does nothing until
 * setSuspended(false) is called. User-id and enrollment messages wait in a pending queue until one
 * incoming message type sets the paused flag and flushes it.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {
    private static final String TAG = EventUploader.class.getSimpleName();

    /**
     * Lookup table of message keys, type values and log text, read by index throughout the class;
     * the static block fills it once, before any instance exists.
     */
    private static final String[] STRINGS;

    static {
        // The table has 69 slots, which covers every index used below, 0 through 68; each slot is
        // produced by decode.
        String[] strings = new String[69];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        STRINGS = strings;
    }

    private final FeatureSet featureSet;
    /**
     * Package-private. It is built in the constructor and is the only outgoing path for messages.
     */
    final LiveChannel dispatcher;

    final String environmentKey;
    final String appVersion;
    final String deviceKey;

    /**
     * May stay null. handleMessage checks it before most callbacks and logs a warning when it is
     * missing; it is read and written without the lock.
     */
    ResultCallback handler;

    private final ExperimentManager stateStore;

    /**
     * Holds messages from sendOrQueue until flushQueue takes them. Messages passed to send,
     * sendKeys or sendVariables never go through it.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<JSONObject>(10);

    /**
     * When true, sendOrQueue sends at once instead of queueing. It is set true by one incoming
     * message type and never set back to false in this class.
     */
    private boolean paused = false;
    /**
     * Starts true, so neither start nor resume connects until setSuspended(false) runs.
     */
    private boolean suspended = true;
    /**
     * Set only by stop and never cleared, so after stop this instance never reconnects the
     * channel.
     */
    private boolean shutdown = false;
    private boolean disabled;
    ApptimizeConfig config;

    public EventUploader(final String environmentKey, String appVersion, String deviceKey, String appKey,
                         final RequestFactory requestFactory, final ExperimentManager stateStore, FeatureSet featureSet, ApptimizeConfig config, boolean disabled) {
        // Snapshot of the static counter, taken before any field is set; it only decides whether
        // Log2.flowCounter is incremented at the end.
        int mode = counter;
        this.environmentKey = environmentKey;
        this.appVersion = appVersion;
        this.deviceKey = deviceKey;
        // The channel is created with the app key, request factory and config, but it is not
        // connected until start or resume passes its checks.
        this.dispatcher = new LiveChannel(appKey, requestFactory, new DispatcherCallback(this), config);
        this.stateStore = stateStore;
        this.featureSet = featureSet;
        this.config = config;
        this.disabled = disabled;

        stateStore.addEventListener(new ForwardingListener(this));

        if (mode != 0) {
            Log2.flowCounter++;
        }
    }

    // Reverses the XOR encoding of the string table entries
    private static String decode(String encoded) {
        // Each character is XORed with a mask chosen by its position modulo 5. Positions 0, 5 and
        // 10 share one mask, and position 7 uses the case-2 mask. Because XOR undoes itself,
        // applying the same masks again gives back the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 49;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 78;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Start the dispatcher if we are not shutting down
     */
    public synchronized void start() {
        // Same three guards as resume, in the same order. If any one is set, the channel is left
        // untouched and nothing is logged.
        if (shutdown) {
            return;
        }

        if (disabled) {
            return;
        }

        // If we are currently suspended, don't resume just yet
        if (suspended) {
            return;
        }

        dispatcher.connect();
    }

    /**
     * Synchronized together with isPaused, so sendOrQueue on another thread reads the value
     * written by handleMessage.
     */
    private synchronized void setPaused(boolean shouldPause) {
        paused = shouldPause;
    }

    private synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Each call creates a new MailboxListener wrapping this uploader.
     */
    public void register(Mailbox mailbox) {
        mailbox.addListener(new MailboxListener(this));
    }

    public void setHandler(ResultCallback handler) {
        this.handler = handler;
    }

    synchronized void setSuspended(boolean suspended) {
        // Suspending disconnects and, when counter is zero, returns. Clearing the flag goes
        // through resume, which connects only if neither shutdown nor disabled is set.
        this.suspended = suspended;

        // If we're suspending, close connections. We'll start them back up again in a resume event
        if (suspended) {
            stopDispatcher();
            if (counter == 0) {
                return;
            }
        }
        resume();
    }

    public synchronized void setDisabled(boolean disabled) {
        // Passing the current value returns early, so neither a disconnect nor a reconnect is
        // triggered.
        if (this.disabled == disabled) {
            return;
        }

        this.disabled = disabled;

        // If we're disabling, close connections. We'll start them back up again in a resume event
        if (disabled) {
            stopDispatcher();
            if (counter == 0) {
                return;
            }
        }
        resume();
    }

    public synchronized void stop() {
        // Once this flag is set, any later start or resume returns without reconnecting.
        shutdown = true;
        stopDispatcher();
    }

    private void stopDispatcher() {
        // Not synchronized itself; every caller in this class already holds the lock.
        dispatcher.disconnect();
    }

    /**
     * Attempt to restart the dispatcher if it's shutdown
     */
    private synchronized void resume() {
        // Can't resume if we've shutdown
        if (shutdown) {
            return;
        }

        if (disabled) {
            return;
        }

        // Can't resume if we're suspended
        if (suspended) {
            return;
        }

        dispatcher.connect();
    }

    public void handleMessage(JSONObject msg, ApptimizeConfig threadContext) {
        // The type selects one branch below, each comparing it against one table entry. When
        // counter is zero, a matching branch returns. A type that matches no branch falls through
        // to the warning and reset at the end.
        String type = msg.optString(STRINGS[24]);
        if (type == null) {
            Log2.error(TAG, STRINGS[23]);
            dispatcher.resetConnection();
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[13])) {
            // This type flushes the store and then reports onFailure to the handler, if one is
            // set.
            stateStore.flush();
            if (handler == null) {
                return;
            }
            handler.onFailure();
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[31])) {
            logMessage(msg);
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[37])) {
            notSupported(msg);
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[16])) {
            refresh();
            if (counter == 0) {
                return;
            }
        }

        // This type is accepted without any action. It returns before reaching the fallback reset
        // at the end.
        if (type.equals(STRINGS[18])) {
            return;
        }

        if (type.equals(STRINGS[33])) {
            featureSet.reset();
            if (counter == 0) {
                return;
            }
        }

        // The branches from here forward the whole message to one handler callback each, and log a
        // warning when no handler is set.
        if (type.equals(STRINGS[35])) {
            if (handler == null) {
                Log2.warningLocal(TAG, STRINGS[11]);
                if (counter == 0) {
                    return;
                }
            }
            handler.onConfig(msg);
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[17])) {
            if (handler == null) {
                Log2.warningLocal(TAG, STRINGS[22]);
                if (counter == 0) {
                    return;
                }
            }
            handler.onFeatures(msg);
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[14])) {
            if (handler == null) {
                Log2.warningLocal(TAG, STRINGS[30]);
                if (counter == 0) {
                    return;
                }
            }
            handler.onRegistration(msg);
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[25])) {
            if (handler == null) {
                Log2.warningLocal(TAG, STRINGS[32]);
                if (counter == 0) {
                    return;
                }
            }
            handler.onEvents(msg);
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[34])) {
            if (handler == null) {
                Log2.warningLocal(TAG, STRINGS[15]);
                if (counter == 0) {
                    return;
                }
            }
            handler.onSettings(msg);
            // The settings branch also calls onFailure after onSettings.
            handler.onFailure();
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[5])) {
            // The flag is set before flushing, so events arriving during the flush go straight out
            // through send rather than into the emptied queue.
            setPaused(true);
            ConnectionState.markReady();

            flushQueue();
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[6])) {
            if (handler == null) {
                Log2.warningLocal(TAG, STRINGS[12]);
                if (counter == 0) {
                    return;
                }
            }
            handler.onDeviceInfo(msg);
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[27])) {
            try {
                // The nested object is parsed with the caller's config before anything reaches the
                // store. A ConfigException therefore drops the message with a warning, and no
                // event or results are sent.
                Segment seg = Segment.fromJson(msg.getJSONObject(STRINGS[28]), threadContext);
                stateStore.sendEvent(seg);

                List<JsonConvertible> results = seg.collectJsonConvertibles();
                // The FilterState is a snapshot of the store's user attributes, attributes,
                // variants, flags, history and event tags, built with default options.
                sendResults(results, new FilterState(stateStore.getUserAttributes(), stateStore.getAttributes(),
                        stateStore.getVariantMap(), stateStore.getFlags(),
                        stateStore.getHistory(), stateStore.getEventTags(),
                        ExperimentOptions.DEFAULT, -1));
                return;
            } catch (ConfigException e) {
                Log2.warningLocal(TAG, STRINGS[7], e);
                return;
            } catch(JSONException e) {
                Log2.warningLocal(TAG, STRINGS[19], e);
                if (counter == 0) {
                    return;
                }
            }
        }

        if (type.equals(STRINGS[10])) {
            sendKeys();
            if (counter == 0) {
                return;
            }
        }

        if (type.equals(STRINGS[21])) {
            // A numeric field equal to 8 stops the uploader for good. The error log includes the
            // dispatcher target only when it differs from one table entry. Any other value only
            // warns and resets the connection.
            if (msg.optInt(STRINGS[8]) == 8) {
                stop();

                String confPart = "";
                if (!STRINGS[26].equals(dispatcher.getTarget())) {
                    confPart = STRINGS[36] + dispatcher.getTarget();
                }
                Log2.errorAltLocal(TAG, STRINGS[4] + confPart + STRINGS[29]);
                if (counter == 0) {
                    return;
                }
            }
            Log2.warningAltLocal(TAG, STRINGS[20] + msg);
            dispatcher.resetConnection();
            if (counter == 0) {
                return;
            }
        }

        // Fallback for any type not handled above: log the whole message and reset the connection.
        Log2.warningAltLocal(TAG, STRINGS[9] + msg);
        dispatcher.resetConnection();
    }

    /**
     * @return true if the dispatcher is ready to send messages, false otherwise
     */
    public boolean isReady() {
        return dispatcher.isReady();
    }

    public static int counter;
    public void send(JSONObject event) {
        // Each call wraps the event in a new envelope that holds a fixed type value and the event
        // under a payload key. On a JSONException the error is logged and nothing is sent.
        JSONObject env = new JSONObject();
        try {
            env.put(STRINGS[62], STRINGS[63]);
            env.put(STRINGS[61], event);

            dispatcher.send(env);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[64], e);
        }
    }

    /**
     * Sends the event right away once the paused flag is set, otherwise keeps it in the pending queue
     * until the queue is flushed.
     */
    public void sendOrQueue(JSONObject event) {
        if (isPaused()) {
            send(event);
            if (counter == 0) {
                return;
            }
        }
        // For example, this thread sees paused as false; handleMessage then sets it and flushes an
        // empty queue before the add below. Without the second check, this event would wait for
        // another flush.
        pendingQueue.add(event);
        // the ready message may have drained the queue since the check above
        if (isPaused()) {
            flushQueue();
        }
    }

    private void flushQueue() {
        // Each queued event goes through send, so it gets the same envelope as a direct send.
        for (JSONObject event : pendingQueue.drain()) {
            send(event);
            if (counter != 0) {
                break;
            }
        }
    }

    public void logMessage(JSONObject msg) {
        try {
            // getString throws when the key is missing, so a message without text is logged as an
            // error instead of printed.
            String message = msg.getString(STRINGS[58]);
            String prefix = STRINGS[59];
            Log2.infoAltLocal(TAG, prefix + message);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[57], e);
        }
    }

    private void notSupported(JSONObject msg) {
        // Always throws. handleMessage does not catch it, so the exception reaches whoever
        // delivered the message.
        throw new UnsupportedOperationException(STRINGS[60]);
    }

    private void refresh() {
        // Same store flush as the first handled type, but without the handler's onFailure call.
        stateStore.flush();
    }

    /**
     * Send an event to the server.
     *
     * @param eventName the name of the event.
     * @param eventType the type of the event.
     * @param properties the properties of the event.
     */
    public void sendEvent(String eventName, EventType eventType, Map<String, Object> properties) {
        try {
            JSONObject msg = new JSONObject();
            // Unlike sendUserId and sendEnrollment, this goes through send directly and is never
            // queued. The properties map becomes a nested JSONObject.
            msg.put(STRINGS[55], STRINGS[56]);
            msg.put(STRINGS[52], eventName);
            msg.put(STRINGS[51], eventType.getKey());
            msg.put(STRINGS[54], new JSONObject(properties));

            send(msg);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[53]);
        }
    }

    /**
     * Sends or queues a message carrying the given user id.
     */
    public void sendUserId(String userId) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[47], STRINGS[50]);
            msg.put(STRINGS[49], userId);

            // Queued until the paused flag is set, then wrapped by send like any other event.
            sendOrQueue(msg);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[48]);
        }
    }

    /**
     * Sends or queues a message carrying the id of the experiment the user was enrolled in.
     */
    public void sendEnrollment(long experimentId) {
        try{
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[46], STRINGS[45]);
            msg.put(STRINGS[43], experimentId);

            sendOrQueue(msg);
            // Logged after the hand-off, whether the message was sent or queued.
            DebugLog.log(STRINGS[44]);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[42]);
        }
    }

    public void sendResults(List<JsonConvertible> ucs, FilterState options) {
        try {
            JSONObject message = new JSONObject();
            message.put(STRINGS[67], STRINGS[65]);

            JSONArray results = new JSONArray();
            for(JsonConvertible resultData : ucs) {
                // Only send the result if it has an id
                Long id = resultData.getExpiry();
                // When counter is zero, items whose getExpiry is null are skipped. Each remaining
                // item is wrapped in a ResultSource, and all of them share one FilterState. An
                // empty list still sends a message with an empty array.
                if (id == null && counter == 0) {
                    continue;
                }
                results.put(new ResultSource(this, id, resultData, options));
                if (counter != 0) {
                    break;
                }
            }
            message.put(STRINGS[68], results);

            send(message);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[66]);
        }
    }

    public void sendKeys() {
        try {
            JSONObject keysMessage = new JSONObject();
            keysMessage.put(STRINGS[1], STRINGS[0]);

            JSONArray keys = new JSONArray();
            // Only the keys of the filtered scope are sent, not their values; an empty scope sends
            // an empty array.
            for(String key : stateStore.getScopeFromStore(AttributeBag.createFilter()).keySet()) {
                keys.put(key);
                if (counter != 0) {
                    break;
                }
            }

            keysMessage.put(STRINGS[3], keys);

            // Sent straight to the channel, without the envelope that send adds and without the
            // pending queue.
            dispatcher.send(keysMessage);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[2]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject variablesMessage = new JSONObject();
            variablesMessage.put(STRINGS[41], STRINGS[38]);

            JSONArray variables = new JSONArray();
            // The values of getAll are lists of variables, flattened into one array. Each entry
            // pairs a variable with its name and default value.
            Iterator<List<ApptimizeVar>> iterator = ApptimizeVarResolver.getAll().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar var : iterator.next()) {
                    String key = VariableAccessor.getName(var);
                    Object value = VariableAccessor.getDefaultValue(var);

                    variables.put(new VariableEntry(this, var, key, value));
                    if (counter != 0) {
                        break;
                    }
                }
                if (counter != 0) {
                    break;
                }
            }

            variablesMessage.put(STRINGS[40], variables);

            // Like sendKeys, this bypasses send's envelope and the pending queue.
            dispatcher.send(variablesMessage);
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[39]);
        }
    }
}

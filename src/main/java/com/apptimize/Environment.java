/*
 * Collects diagnostic events keyed by EventType and forwards them to one ExperimentManager. Events
 * recorded before attach are held in pending; attach replays them, and later events go straight to
 * the listener. Each event type is kept once, so a repeated type, including every log message
 * after the first, is dropped. The log methods write to Log2 and then record a LOG_MESSAGE event.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class Environment {

    /**
     * Only the first manager is attached; later calls return at once. When debugFlag is nonzero,
     * the manager is stored but pending events are not replayed.
     */
    public void attach(ExperimentManager listenerManager) {
        int flag = debugFlag;
        Map<EventType, Map<String, Object>> recorded;
        synchronized (this) {
            if (listener != null) {
                return;
            }
            listener = listenerManager;
            if (flag != 0) {
                return;
            }
            // The pending map is copied under the lock so recordAttributes can run outside it.
            recorded = new HashMap<>(pending);
        }

        for (Map.Entry<EventType, Map<String, Object>> event : recorded.entrySet()) {
            listenerManager.recordAttributes(event.getKey().getName(), event.getValue());
            if (flag != 0) {
                break;
            }
        }
    }

    public void recordEvent(EventType eventType) {
        recordWithData(eventType,new HashMap<String, Object>());
    }

    public void recordException(EventType eventType, Exception ex) {
        recordWithData(eventType,new ExceptionDetails(this,ex));
    }

    /**
     * The data is copied before locking, so the caller may change its map afterwards. The listener
     * is read outside the lock, and when none is attached the event stays in pending for attach.
     */
    public void recordWithData(EventType eventType, Map<String, Object> data) {
        Map<String, Object> dataCopy = new HashMap<>(data);
        synchronized (this) {
            // The first record of a type wins; for example, a second NULL_INTEGER_VAR event is
            // ignored.
            if (pending.containsKey(eventType)) { return; }
            pending.put(eventType, dataCopy);
            if (debugFlag != 0) {
                return;
            }
        }
        if (listener != null) {
            listener.recordAttributes(eventType.getName(), dataCopy);
        }
    }

    public void logEvent(String message) {
        recordWithData(EventType.EVENT_MESSAGE, new MessageDetails(this, message));
    }

    public void logError(String tag, String message, String xmlField) {
        logMessage(tag,true,message,xmlField);
    }

    public void logInfo(String tag, String fullMessage, String xmlField) {
        logMessage(tag, false, fullMessage, xmlField);
    }

    /**
     * An error writes the condensed message as a warning, and verbose logging also writes the XML
     * field.
     */
    public void logMessage(String tag, boolean isError, String condensedMessage, String xmlField) {
        if (isError) {
            Log2.warningAltTag(tag,prefixes[1] + condensedMessage);
        }
        if (DebugSettings.verboseLogging) {
            Log2.warningAltTag(tag,prefixes[0] + xmlField);
        }

        // An empty XML field is stored as an empty string without encryption; any other value is
        // RSA-encrypted first.
        String encrypted = "".equals(xmlField) ? "" : CryptoUtils.encryptRsa(xmlField);
        recordWithData(EventType.LOG_MESSAGE, new LogMessageDetails(this, condensedMessage,encrypted));
    }

    public String getReport() {
        new EventReporter(this, null).handle(null,"");
        return ClassNames.reportOf(EventReporter.class);
    }

    public static String getReporterName() {
        return ClassNames.nameOf(EventReporter.class);
    }

    public Object newReporter() {
        return new EventReporter(this,null);
    }

    private ExperimentManager listener;
    /**
     * Guarded by this object's lock and never cleared here, so entries stay for the object's
     * lifetime.
     */
    private Map<EventType,Map<String,Object>> pending =
            new HashMap<>();

    public static int debugFlag;

    private static final String[] prefixes = { decode(""), decode("") };

    // Reverses the XOR obfuscation applied to the embedded string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 123; break;
                case 1: key = 55; break;
                case 2: key = 110; break;
                case 3: key = 37; break;
                default: key = 15; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}

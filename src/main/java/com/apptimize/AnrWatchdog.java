/*
 * Runs a background polling thread only while the app is in the foreground, and formats stack
 * traces of all live threads into one text dump. The constructor subscribes to the app state
 * tracker and starts the thread at once unless the app is already in the background. After that,
 * onForeground and onBackground start and stop it. captureThreadDump gathers every thread's
 * frames, adds the main thread if it is absent, orders them with ThreadComparator, and turns each
 * one into a header line and a joined frame list.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

class AnrWatchdog implements AppStateListener {

    static final String TAG = AnrWatchdog.class.getSimpleName();
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * Shared by all instances and overwritten by each constructor call, so the most recently built
     * watchdog's config wins.
     */
    static ApptimizeConfig settings;

    private PollThread watchdog = null;

    public AnrWatchdog(ApptimizeConfig _settings, AppStateTracker eventBus) {
        Log2.debugLocal(TAG, STRINGS[1]);

        settings = _settings;

        // Registering before the background check means a later foreground event also reaches
        // startWatchdog, and its null guard stops a second thread from being created.
        eventBus.addListener(this);
        if (!eventBus.isInBackground()) {
            startWatchdog();
        }
    }

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        // Each char is XORed with one of five masks picked by its position mod 5; index 7, for
        // example, uses the third mask. Interning lets equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void onBackground() {
        stopWatchdog();
    }

    @Override
    public void onForeground(Activity activity) {
        startWatchdog();
    }

    private void startWatchdog() {
        // The null check makes repeated foreground events idempotent: only one PollThread exists
        // at a time.
        if(watchdog == null) {
            Log2.debugLocal(TAG, STRINGS[3]);
            watchdog = new PollThread(this, 5000);
            watchdog.setName(STRINGS[2]);
            watchdog.start();
        }
    }

    private void stopWatchdog() {
        if (watchdog != null) {
            Log2.debugLocal(TAG, STRINGS[0]);
            // The thread is interrupted, not joined, and the field is cleared, so the next
            // foreground event builds a fresh PollThread rather than reusing this one.
            watchdog.interrupt();
            watchdog = null;
        }
    }

    static String captureThreadDump(Thread ignoredThread) {
        int flag = Apptimize.flowFlag;
        StringBuilder dump = new StringBuilder();

        // Thread.getAllStackTraces() may not include the main thread,
        // so explicitly fetch this thread
        final Looper mainLooper = Looper.getMainLooper();
        final Thread mainThread = mainLooper.getThread();

        // The main thread is looked up separately and inserted only if the snapshot lacks it, so
        // the dump always has an entry for it.
        final Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        if (!stackTraces.containsKey(mainThread)) {
            stackTraces.put(mainThread, mainThread.getStackTrace());
        }

        // The TreeMap orders entries by ThreadComparator, and any two threads that compare equal
        // collapse into a single entry.
        final Map<Thread, StackTraceElement[]> sortedStackTraces = new TreeMap<>(new ThreadComparator());
        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            // Skip the ignored thread and threads without stack frames
            if (entry.getKey() != ignoredThread && entry.getValue() != null && entry.getValue().length > 0) {
                sortedStackTraces.put(entry.getKey(), entry.getValue());
            }
            if (flag != 0) {
                break;
            }
        }

        for (Map.Entry<Thread, StackTraceElement[]> stackTrace : sortedStackTraces.entrySet()) {
            if (stackTrace.getValue() != null && stackTrace.getValue().length > 0) {
                if (stackTrace.getKey() == mainThread) {
                    dump.append("");
                }

                dump.append(describeThread(stackTrace.getKey())).append("");
                dump.append(formatStackTrace(stackTrace.getValue())).append("");
            }
            if (flag != 0) {
                break;
            }
        }

        return dump.toString();
    }

    static String describeThread(Thread thread) {
        // Produces the thread name followed by its Thread.State, for example "main RUNNABLE".
        return thread.getName() + " " + thread.getState();
    }

    private static String formatStackTrace(StackTraceElement[] stackTrace) {
        int flag = Apptimize.flowFlag;
        if (stackTrace == null || stackTrace.length == 0) return "";

        StringBuilder stack = new StringBuilder();
        for (StackTraceElement stackTraceElement : stackTrace) {
            // The separator is only written once something is already in the builder, so it goes
            // between frames and never before the first one.
            if (stack.length() > 0)
                stack.append(STRINGS[4]);
            stack.append(stackTraceElement.toString());
            if (flag != 0) {
                break;
            }
        }

        return stack.toString();
    }
}

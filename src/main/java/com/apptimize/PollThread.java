/*
 * Watches the main thread for stalls. Each cycle posts a task to the main looper that increments
 * pollCount, sleeps for the interval, and compares the count with its value from before the post.
 * If the count has not changed, the main thread has not run the task in time, so the loop captures
 * a thread dump, records an ANR event with it and ends. The loop also ends when the thread is
 * interrupted or a debugger is connected.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

class PollThread extends Thread {
    final AnrWatchdog anrWatchdog;
    private final int intervalMillis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollTask = new CounterIncrementTask(this);
    /**
     * Volatile so this thread sees increments made on the main thread without any locking.
     */
    volatile int pollCount = 0;

    PollThread(AnrWatchdog anrWatchdog, int intervalMillis) {
        this.anrWatchdog = anrWatchdog;
        this.intervalMillis = intervalMillis;
    }

    @Override
    public void run() {
        Log2.debugLocal(AnrWatchdog.TAG, STRINGS[3]);
        while (!isInterrupted()) {
            final int lastPollCount = pollCount; // should only be written by the main thread

            Log2.debugLocal(AnrWatchdog.TAG, STRINGS[5]);
            mainHandler.post(pollTask); // increments pollCount once the main thread runs it
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                break;
            }
            // Checked after every sleep, so a session with a debugger connected ends the watch
            // without sending a report.
            if (Debug.isDebuggerConnected()) {
                break;
            }
            Log2.debugLocal(AnrWatchdog.TAG, STRINGS[9]
                    + pollCount + STRINGS[7] + lastPollCount);
            if (pollCount == lastPollCount) {
                // the main thread hasn't woken up yet
                final String dump = AnrWatchdog.captureThreadDump(this);
                // The event type depends on whether the dump contains one particular entry of
                // STRINGS.
                final String eventType =
                        (dump.contains(STRINGS[4])) ?
                                STRINGS[1] : STRINGS[8];
                AnrWatchdog.settings.getEnvironment().recordWithData(EventType.ANR,
                        new AnrReportDetails(this, eventType, dump));

                Log2.debugLocal(AnrWatchdog.TAG, STRINGS[6] + eventType);
                Log2.debugLocal(AnrWatchdog.TAG, STRINGS[2] + dump);
                // At most one stall is reported per thread, because the loop ends right after the
                // report.
                break;
            }
        }
        Log2.debugLocal(AnrWatchdog.TAG, STRINGS[0]);
    }

    private static final String[] STRINGS;

    // Strings are stored XOR-encoded and decoded once at class load.
    static {
        final String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        final String[] array = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            array[n] = decode(encoded[n]);
        }
        STRINGS = array;
    }

    /**
     * Works the same way as the other class's decode: character n is XORed with one of five keys
     * picked by n % 5, and the result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}

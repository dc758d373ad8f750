/*
 * Runnable that advances the poll thread's shared counter by one each run and logs the new value
 * locally under the watchdog tag.
 */
package com.apptimize;

class CounterIncrementTask implements Runnable {
    final PollThread pollThread;

    CounterIncrementTask(PollThread pollThread) {
        this.pollThread = pollThread;
    }

    @Override
    public void run() {
        // At Integer.MAX_VALUE the count wraps to 0 instead of overflowing to Integer.MIN_VALUE,
        // so 2147483647 becomes 0 and a count that starts non-negative stays non-negative.
        pollThread.pollCount = (pollThread.pollCount == Integer.MAX_VALUE) ?
                (0) :
                (pollThread.pollCount + 1);
        Log2.debugLocal(AnrWatchdog.TAG, logTag + pollThread.pollCount);
    }

    private static final String logTag = decode("");

    // Reverses the XOR obfuscation applied to the embedded string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 106; break;
                case 1: key = 57; break;
                case 2: key = 23; break;
                case 3: key = 47; break;
                default: key = 44; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}

/*
 * Wraps a task so that running it goes through DebugFlags.runSafely, with TaskExecutor.TAG, a
 * RunnableDelegate built around this wrapper, and a fixed label. The wrapped runnable and executor
 * are kept in final fields set once by the constructor.
 */
package com.apptimize;

class SafeRunnable implements Runnable {
    final Runnable runnable;
    final TaskExecutor taskExecutor;

    SafeRunnable(TaskExecutor taskExecutor_, Runnable runnable) {
        this.taskExecutor = taskExecutor_;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // This wrapper is handed to RunnableDelegate, not the inner runnable.
        DebugFlags.runSafely(TaskExecutor.TAG, new RunnableDelegate(this), label);
    }

    private static final String label;
    static {
        // The checkBounds flag only routes control. A one-character array goes straight into the
        // inner loop; any other length passes the bounds check first, and an empty array leaves at
        // that check. The inner loop XORs each character once, position j with the key for j mod
        // 5, and the outer loop exits when j reaches the length.
        char[] encoded = "".toCharArray();
        int i = encoded.length;
        int j = 0;
        int k = i;
        char[] chars = encoded;
        boolean checkBounds;
        if (i == 1)
            checkBounds = false;
        else
            checkBounds = true;
        do {
            if (!checkBounds) {
                do {
                    char c;
                    switch (j%0x5) {
                        case 0: c = 'N'; break;
                        case 1: c = '\23'; break;
                        case 2: c = '\21'; break;
                        case 3: c = '\32'; break;
                        default: c = '\22';
                    }
                    chars[j] = (char)(chars[j] ^ c);
                    j = j + 1;
                } while (j < k);
                checkBounds = true;
                continue;
            }
            if (k <= j)
                break;
            checkBounds = false;
        } while (true);
        label = new String(chars).intern();
    }
}

/*
 * Runnable that starts verification of the token held by a TokenCheckRunnable. run logs a debug
 * line joining TAG with the token. It then asks the task's apiClient to verify that token, passing
 * a string loaded from stored device data for the task's context and env, and hands the reply to a
 * new TokenResponseHandler that wraps this task.
 */
package com.apptimize;

class TokenRequestTask implements Runnable {
    private static final String TAG;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int ready;
        if (length == 1) {
            ready = 0;
        } else {
            ready = 1;
        }
        while (true) {
            if (ready == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 49;
                            break;
                        case 1:
                            key = 81;
                            break;
                        case 2:
                            key = 49;
                            break;
                        case 3:
                            key = 66;
                            break;
                        default:
                            key = 106;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                ready = 1;
                continue;
            }
            if (limit <= pos) {
                TAG = new String(buffer).intern();
                break;
            }
            ready = 0;
        }
    }

    final TokenCheckRunnable task;

    TokenRequestTask(final TokenCheckRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        Log2.debug(DeviceInfo.TAG, TokenRequestTask.TAG + this.task.token);
        // The response handler receives this task, so it can reach the same TokenCheckRunnable and
        // its fields.
        this.task.apiClient.verifyToken(this.task.token, DeviceInfo.loadStoredString(this.task.context, this.task.env), new TokenResponseHandler(this));
    }
}

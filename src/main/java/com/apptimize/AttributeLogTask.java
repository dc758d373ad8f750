/*
 * Runnable that applies one attribute change from a SetAttributeRequest, using shared static
 * fields of Apptimize. run first hands a verbose message to Apptimize.logger when one is set. It
 * then writes the attribute name and value to Apptimize.core if present, and puts them into
 * Apptimize.stateCache when core is null or Apptimize.flowFlag is nonzero. The outcome depends on
 * what those static fields hold at the moment the task runs.
 */
package com.apptimize;

class AttributeLogTask implements Runnable {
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
                            key = 88;
                            break;
                        case 1:
                            key = 25;
                            break;
                        case 2:
                            key = 95;
                            break;
                        case 3:
                            key = 88;
                            break;
                        default:
                            key = 83;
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

    final SetAttributeRequest request;

    AttributeLogTask(final SetAttributeRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // A true result from log ends the task before any attribute is stored anywhere.
        if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, AttributeLogTask.TAG)) {
            return;
        }
        if (Apptimize.core != null) {
            Apptimize.core.setAttribute(this.request.attributeName, this.request.value);
            if (Apptimize.flowFlag == 0) {
                return;
            }
        }
        // Reached when core is null, or after core was updated while flowFlag is nonzero.
        Apptimize.stateCache.put(this.request.attributeName, this.request.value);
    }
}

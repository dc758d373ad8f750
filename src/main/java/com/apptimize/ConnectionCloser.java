/*
 * Closes the connection held by a ConnectionHandler when run, then clears the handler's field so a
 * later run returns at once. Failures from close, both IOException and unchecked exceptions, are
 * logged under the handler's tag and passed to the handler's callback instead of being thrown, so
 * the thread running this never sees them. The two log messages are decoded once when the class
 * loads.
 */
package com.apptimize;

import java.io.IOException;

class ConnectionCloser implements Runnable {

    final ConnectionHandler owner;

    ConnectionCloser(ConnectionHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.connection == null) {
            return;
        }
        try {
            owner.connection.close();
            // Only reached when close returned normally; after a failure the field still holds the
            // connection, so a later run tries to close it again.
            owner.connection = null;
        } catch (IOException error) {
            Log2.debugLocal(ConnectionHandler.TAG, STRINGS[1], error);
            owner.callback.onException(error);
        } catch (RuntimeException error) {
            Log2.debugLocal(ConnectionHandler.TAG, STRINGS[0], error);
            owner.callback.onException(error);
        }
    }
    private static final String[] STRINGS;
    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        STRINGS = strings;
    }

    // Reverses the XOR applied to the string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }


}

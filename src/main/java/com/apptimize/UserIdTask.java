/*
 * Runnable that applies a user id to its session. When the session is enabled, it prepares the
 * session and then sets the id. When disabled, it only records the id as a session property under
 * a fixed key.
 */
package com.apptimize;

class UserIdTask implements Runnable {
    final UserSession owner;
    final String userId;
    /**
     * Property key decoded once at class load, used when the id is stored as a session property.
     */
    private static final String userIdKey = decode("");

    UserIdTask(UserSession owner, String userId) {
        this.owner = owner;
        this.userId = userId;
    }

    // Decodes an XOR-masked literal
    private static String decode(String encoded) {
        // Each character is XORed with a mask picked by its index modulo 5 from five values
        // specific to this class; the result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (owner.isEnabled()) {
            owner.prepare();
            owner.setUserId(userId);
            if (ExperimentRecord.flowFlag == 0) {
                return;
            }
        }
        owner.setProperty(userIdKey, userId);
    }
}

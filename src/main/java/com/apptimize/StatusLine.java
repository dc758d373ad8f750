/*
 * Parses a status line made of a prefix, a three-digit code and an optional space-separated reason
 * into an immutable pair, and formats the pair back as code and reason. Two prefixes from the
 * table decoded at class load are recognized: one that needs a space at index 8 and puts the code
 * at index 9, and one that puts the code at index 4. Each malformed input raises a
 * ProtocolException whose message is a table entry followed by the whole line.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A parsed status line: a three-digit code and an optional reason.
 */
public final class StatusLine {
    public final int code;
    public final String reason;

    private static final String[] STRINGS;

    static {
        String[] strings = new String[7];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        STRINGS = strings;
    }

    public StatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    // Throws ProtocolException without declaring it.
    public static StatusLine parse(String statusLine) {
        try {
            boolean active = FlowSwitch.active;
            // Null input yields null instead of an exception.
            if (statusLine == null) {
                return null;
            }

            int codeStart;
            if (statusLine.startsWith(STRINGS[6])) {
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException(STRINGS[3] + statusLine);
                }
                codeStart = 9;
            } else if (statusLine.startsWith(STRINGS[2])) {
                codeStart = 4;
            } else {
                throw new ProtocolException(STRINGS[5] + statusLine);
            }
            if (active) {
                throw new ProtocolException(STRINGS[5] + statusLine);
            }

            // Example: with the code at index 9 the line needs at least 12 characters, so that
            // substring(9, 12) has three characters to parse.
            if (statusLine.length() < codeStart + 3) {
                throw new ProtocolException(STRINGS[1] + statusLine);
            }

            int code;
            try {
                // Non-numeric text in those three characters becomes a ProtocolException instead
                // of a NumberFormatException.
                code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException error) {
                throw new ProtocolException(STRINGS[4] + statusLine);
            }

            // A line that ends right after the code gets an empty reason, not null.
            String reason = "";
            if (statusLine.length() > codeStart + 3) {
                // Text after the code must start with a space; the reason is everything after that
                // space and is empty when the line ends with the code and one space.
                if (statusLine.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(STRINGS[0] + statusLine);
                }
                reason = statusLine.substring(codeStart + 4);
            }

            return new StatusLine(code, reason);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public String toString() {
        // Example: code 404 with reason "Not Found" gives "404 Not Found"; a null reason gives
        // just "404", while an empty reason leaves a trailing space.
        StringBuilder result = new StringBuilder();
        result.append(code);
        if (reason != null) {
            result.append(' ').append(reason);
        }

        return result.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Reverses the XOR applied to the string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}

/*
 * A static logging front end that routes every call through one of two private methods, one
 * without a throwable and one with. Each public method fixes three things: the level, whether the
 * message survives outside internal builds under a replacement tag (the Alt variants), and whether
 * it skips the in-memory LogBuffer (the Local variants). A message that passes the build check is
 * appended to LogBuffer unless it is local, and it is printed to Logcat when internal logging is
 * on or its level passes minLevel. Outside internal builds, throwables may be cut down to one
 * stack frame per cause.
 */
package com.apptimize;

import android.util.Log;

import com.apptimize.ApptimizeOptions.LogLevel;

public class Log2 {
    public static int enabledCount;
    public static int debugFlag;
    public static int flag;
    public static int flowFlag;
    public static int counter;
    public static int flowCounter;
    public static int guard;
    public static int level;
    /**
     * Threshold for Logcat output only: LogBuffer.append is never filtered by it, and internal
     * builds ignore it.
     */
    private static LogLevel minLevel = LogLevel.VERBOSE;
    /**
     * Twelve entries, all read by index: five per-level prefixes and one replacement tag for log,
     * and the same again for logWithThrowable.
     */
    private static final String[] STRINGS = new String[12];

    // Messages are kept XOR-masked and unmasked when the class loads.
    static {
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = unmask("");
        }
    }

    /**
     * Each character is XORed with a key chosen by its index mod 5, and the result is interned.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Takes effect on the next log call and does not change what LogBuffer receives.
     */
    public static void setLevel(LogLevel level) {
        minLevel = level;
    }

    /**
     * Rebuilds the cause chain recursively, keeping each message and only the top stack frame, or
     * no frame if the original had none. The copies are plain Throwables, so the original
     * exception types are not kept. For example, an IOException caused by a NullPointerException
     * becomes two Throwables with one frame each.
     */
    private static Throwable trimThrowable(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        // Recursion ends at the root cause, whose getCause() is null, which returns null.
        Throwable ret = new Throwable(throwable.getMessage(), trimThrowable(throwable.getCause()));
        if (throwable.getStackTrace().length == 0) {
            ret.setStackTrace(new StackTraceElement[0]);
        } else {
            ret.setStackTrace(new StackTraceElement[]{throwable.getStackTrace()[0]});
        }
        return ret;
    }

    public static void debug(String tag, String text) {
        log(LogLevel.DEBUG, false, false, tag, text);
    }

    public static void debug(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.DEBUG, false, false, tag, text, throwable);
    }

    public static void error(String tag, String text) {
        log(LogLevel.ERROR, false, false, tag, text);
    }

    public static void error(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.ERROR, false, false, tag, text, throwable);
    }

    public static void info(String tag, String text) {
        log(LogLevel.INFO, false, false, tag, text);
    }

    public static void info(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.INFO, false, false, tag, text, throwable);
    }

    public static void verbose(String tag, String text) {
        log(LogLevel.VERBOSE, false, false, tag, text);
    }

    public static void warning(String tag, String text) {
        log(LogLevel.WARNING, false, false, tag, text);
    }

    public static void warning(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.WARNING, false, false, tag, text, throwable);
    }

    public static void debugAltTag(String tag, String text) {
        log(LogLevel.DEBUG, true, false, tag, text);
    }

    public static void errorAltTag(String tag, String text) {
        log(LogLevel.ERROR, true, false, tag, text);
    }

    public static void errorAltTag(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.ERROR, true, false, tag, text, throwable);
    }

    public static void infoAltTag(String tag, String text) {
        log(LogLevel.INFO, true, false, tag, text);
    }

    public static void infoAltTag(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.INFO, true, false, tag, text, throwable);
    }

    public static void verboseAltTag(String tag, String text) {
        log(LogLevel.VERBOSE, true, false, tag, text);
    }

    /**
     * warn, warningWithCause and log only forward to other methods. Note that log sends an ERROR
     * under the replacement tag rather than a plain message.
     */
    public static void warn(String tag, String text) {
        warning(tag, text);
    }

    public static void warningWithCause(String tag, String text, Throwable throwable) {
        warning(tag, text, throwable);
    }

    public static void log(String tag, String text) {
        errorAltTag(tag, text);
    }

    /**
     * VERBOSE with the local flag: it is printed to Logcat and never buffered, and it is dropped
     * completely outside internal builds.
     */
    public static void traceLocal(String tag, String text) {
        log(LogLevel.VERBOSE, false, true, tag, text);
    }

    public static void warningAltTag(String tag, String text) {
        log(LogLevel.WARNING, true, false, tag, text);
    }

    public static void warningAltTag(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.WARNING, true, false, tag, text, throwable);
    }

    public static void debugLocal(String tag, String text) {
        log(LogLevel.DEBUG, false, true, tag, text);
    }

    public static void debugLocal(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.DEBUG, false, true, tag, text, throwable);
    }

    public static void errorLocal(String tag, String text) {
        log(LogLevel.ERROR, false, true, tag, text);
    }

    public static void errorLocal(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.ERROR, false, true, tag, text, throwable);
    }

    public static void infoLocal(String tag, String text) {
        log(LogLevel.INFO, false, true, tag, text);
    }

    public static void infoLocal(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.INFO, false, true, tag, text, throwable);
    }

    public static void warningLocal(String tag, String text) {
        log(LogLevel.WARNING, false, true, tag, text);
    }

    public static void warningLocal(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.WARNING, false, true, tag, text, throwable);
    }

    /**
     * With both flags set, the message is kept outside internal builds under the replacement tag,
     * but it only goes to Logcat, and only if its level passes minLevel.
     */
    public static void debugAltLocal(String tag, String text) {
        log(LogLevel.DEBUG, true, true, tag, text);
    }

    public static void errorAltLocal(String tag, String text) {
        log(LogLevel.ERROR, true, true, tag, text);
    }

    public static void errorAltLocal(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.ERROR, true, true, tag, text, throwable);
    }

    public static void infoAltLocal(String tag, String text) {
        log(LogLevel.INFO, true, true, tag, text);
    }

    public static void verboseAltLocal(String tag, String text) {
        log(LogLevel.VERBOSE, true, true, tag, text);
    }

    public static void warningAltLocal(String tag, String text) {
        log(LogLevel.WARNING, true, true, tag, text);
    }

    public static void warningAltLocal(String tag, String text, Throwable throwable) {
        logWithThrowable(LogLevel.WARNING, true, true, tag, text, throwable);
    }

    /**
     * Outside internal builds, only Alt calls go on, with the caller's tag replaced; all others
     * return at once. For example, in such a build warning("X", msg) is dropped, while
     * warningAltTag("X", msg) is buffered and printed under the replacement tag if WARNING passes
     * minLevel.
     */
    private static void log(LogLevel level, boolean useAltTag, boolean localOnly, String tag, String text) {
        if (!BuildFlags.internalLogging) {
            if (useAltTag) {
                tag = STRINGS[7];
            } else {
                return;
            }
        }
        if (!localOnly) {
            // The buffered entry stores the level's own tag from getTag() next to the message tag,
            // with no throwable.
            LogBuffer.append(level.getTag(), tag, text, null);
        }
        // Levels are compared by enum ordinal, so the order of LogLevel's constants decides which
        // levels reach Logcat outside internal builds.
        if (BuildFlags.internalLogging || minLevel.ordinal() <= level.ordinal()) {
            switch (level) {
                case VERBOSE:
                    // Each level puts its own prefix from the table in front of the text.
                    Log.v(tag, STRINGS[8] + text);
                    return;
                case DEBUG:
                    Log.d(tag, STRINGS[10] + text);
                    return;
                case INFO:
                    Log.i(tag, STRINGS[6] + text);
                    return;
                case WARNING:
                    Log.w(tag, STRINGS[9] + text);
                    return;
                case ERROR:
                    Log.e(tag, STRINGS[11] + text);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Follows the same flow as log, but uses its own replacement tag and prefixes and passes the
     * throwable to both LogBuffer and Logcat.
     */
    private static void logWithThrowable(LogLevel level, boolean useAltTag, boolean localOnly, String tag, String text, Throwable throwable) {
        if (!BuildFlags.internalLogging) {
            if (useAltTag) {
                tag = STRINGS[5];
            } else {
                return;
            }
        }
        // Trimming happens only outside internal builds and only while RuntimeState.hasEntries()
        // is true. A null throwable stays null.
        if (RuntimeState.hasEntries() && !BuildFlags.internalLogging) {
            throwable = trimThrowable(throwable);
        }
        if (!localOnly) {
            LogBuffer.append(level.getTag(), tag, text, throwable);
        }
        if (BuildFlags.internalLogging || minLevel.ordinal() <= level.ordinal()) {
            switch (level) {
                case VERBOSE:
                    Log.v(tag, STRINGS[4] + text, throwable);
                    return;
                case DEBUG:
                    Log.d(tag, STRINGS[2] + text, throwable);
                    return;
                case INFO:
                    Log.i(tag, STRINGS[0] + text, throwable);
                    return;
                case WARNING:
                    Log.w(tag, STRINGS[3] + text, throwable);
                    return;
                case ERROR:
                    Log.e(tag, STRINGS[1] + text, throwable);
                    return;
                default:
                    return;
            }
        }
    }
}

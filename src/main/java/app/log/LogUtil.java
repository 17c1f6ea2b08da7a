/*
 * Thin static wrappers over android.util.Log at info, debug and error levels.
 */
package app.log;

import android.util.Log;

import java.util.Arrays;

/**
 * The program's one log helper; the other log names are aliases of it.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void infoWithArgs(String tag, String msg, Object... args) {
        // Logs the args bracketed: msg "start" with args 1, 2 gives "start [1, 2]".
        Log.i(tag, msg + " " + Arrays.toString(args));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable e) {
        // The message is String.valueOf(e); passing e also logs its stack trace.
        Log.e(tag, String.valueOf(e), e);
    }

    public static void logThrowable(String tag, Throwable e) {
        error(tag, e);
    }
}

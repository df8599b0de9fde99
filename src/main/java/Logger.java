/**
 * Static console logger gated by level: errors print when level is 0 or more, info at 1 or more,
 * verbose at 4 or more, so the default 3 hides verbose output.
 */
public final class Logger {
    public static int level = 3;

    private static String buffer = "";

    static {
        new Rect(0, 0, 0, 0);
    }

    private Logger() {
    }

    private static final void print(final String _msg) {
        System.out.println(_msg);
    }

    public static final void appendLog(final String _msg) {
        buffer = new StringBuffer().append(buffer).append(_msg).toString();
        // Only the last 30 characters are kept.
        if (buffer.length() > 30) {
            buffer = buffer.substring(buffer.length() - 30);
        }
    }

    public static final void logInfo(final String _msg) {
        if (level >= 1) {
            print(_msg);
        }
    }

    public static final void logError(final String _msg) {
        if (level >= 0) {
            print(_msg);
        }
    }

    public static final void logVerbose(final String _msg) {
        if (level >= 4) {
            print(_msg);
        }
    }
}

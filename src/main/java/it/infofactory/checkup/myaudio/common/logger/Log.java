/*
 * Routes every level helper through println with the matching priority, and println passes the
 * message to the single static LogNode or drops it when none is set.
 */
package it.infofactory.checkup.myaudio.common.logger;

/**
 * The app's log: each message goes to the LogNode that the program sets with
 * {@link #setLogNode}; with none set, messages are dropped.
 */
public class Log {
    /**
     * Priorities equal android.util.Log's, so a node such as LogWrapper can pass them straight to
     * Android's log.
     */
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Static and shared by the whole process; MainActivity.onCreate sets it, and messages logged
     * before that are lost.
     */
    private static LogNode mLogNode;

    public static void setLogNode(LogNode node) {
        mLogNode = node;
    }

    public static void println(int priority, String tag, String msg, Throwable tr) {
        if (mLogNode != null) {
            mLogNode.println(priority, tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        println(DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        println(INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        println(WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        println(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(ERROR, tag, msg, tr);
    }
}

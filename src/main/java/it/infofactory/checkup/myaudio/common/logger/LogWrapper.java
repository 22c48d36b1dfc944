package it.infofactory.checkup.myaudio.common.logger;

/**
 * The LogNode that hands each message to Android's log, with the throwable's stack trace.
 */
public class LogWrapper implements LogNode {

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String text = msg;
        if (tr != null) {
            text = (msg == null ? "" : msg + "\n") + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag, text == null ? "" : text);
    }
}

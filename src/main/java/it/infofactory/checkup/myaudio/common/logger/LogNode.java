package it.infofactory.checkup.myaudio.common.logger;

/**
 * Defines an object that can receive log messages from the {@link Log} class.
 */
public interface LogNode {
    /**
     * Receives one log message with its priority, tag and throwable.
     */
    void println(int priority, String tag, String msg, Throwable tr);
}

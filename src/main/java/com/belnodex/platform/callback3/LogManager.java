package com.belnodex.platform.callback3;

import com.belnodex.platform.logging.Logger;

/**
 * The platform's log, registered as "belnoDexPlatformLogManager"; it writes through Logger.
 */
public class LogManager {

    /**
     * Only the registry in this package creates it. Each method forwards to the Logger method of
     * the same name.
     */
    protected LogManager() {
    }

    public void log(String tag, String message) {
        Logger.log(tag, message);
    }

    public void log(String tag, Throwable throwable) {
        Logger.log(tag, throwable);
    }

    public void info(String tag, String message) {
        Logger.info(tag, message);
    }

    public void error(String tag, String message) {
        Logger.error(tag, message);
    }

    public void logError(String tag, String message) {
        Logger.logError(tag, message);
    }

    public void logError(String tag, Throwable throwable) {
        Logger.logError(tag, throwable);
    }

    public void logException(String tag, Throwable throwable) {
        Logger.logException(tag, throwable);
    }
}

/*
 * Contract for one link of a processing chain, taking input and a request context, plus a logging
 * interface for info, objects, messages and errors.
 */
package com.belnodex.platform.cor.cache;

import com.belnodex.platform.cor.context.RequestContext;

public interface Processor<I, O> {

    void process(I input, RequestContext context);

    interface StepLogger {

        void logInfo(String tag);

        void logObject(String tag, Object obj);

        void logMessage(String tag, String message);

        void logError(String tag, String message, Exception exc);
    }
}

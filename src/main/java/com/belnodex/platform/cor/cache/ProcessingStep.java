package com.belnodex.platform.cor.cache;

import com.belnodex.platform.cor.context.RequestContext;

/**
 * Base for chain steps; a step hands its output to the next step through passToNext.
 */
public abstract class ProcessingStep<I, O>  implements Processor<I, O> {

    private Processor<O, ?> next;

    /**
     * Taken from the runtime class, so subclasses log under their own name.
     */
    protected String className = getClass().getName();

    // Hands the output on to the next step of the chain, if there is one.
    public void passToNext(O output, RequestContext context) {
        // The last step logs completion instead of an object.
        if (next != null) {
            context.getErrorHandler().logObject(getClassName(), output);
            next.process(output, context);
        } else {
            context.getErrorHandler().logInfo(getClassName());
        }
    }

    public void setNext(Processor<O, ?> next) {
        this.next = next;
    }

    public String getClassName() {
        return className;
    }

}

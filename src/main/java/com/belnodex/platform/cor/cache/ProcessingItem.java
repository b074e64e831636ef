/*
 * Pairs one input with the step that will handle it, so process runs that step on the stored input
 * with the given context.
 */
package com.belnodex.platform.cor.cache;

import com.belnodex.platform.cor.context.RequestContext;

public class ProcessingItem<I> {

    private I input;

    private ProcessingStep<I, ?> step;

    public ProcessingItem(I input, ProcessingStep<I, ?> step) {
        this.input = input;
        this.step = step;
    }

    public void process(RequestContext context) {
        step.process(input, context);
    }
}

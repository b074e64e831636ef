package com.belnodex.platform.cor.step.flag.update;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.SessionException;

/**
 * Marks the state as updated, then forwards it unchanged otherwise.
 */
public class FlagStep extends ProcessingStep {

    @Override
    public void process(Object rawState, RequestContext innerContext) {
        process((ProcessingState) rawState, innerContext);
    }
    private String marker;

	public FlagStep(String marker) {
		this.marker = marker;
	}

	public void process(ProcessingState state, RequestContext innerContext) {
		try {
			// SessionException is declared here but never actually raised
			if (false) {
				throw (SessionException) null;
			}
			// This is the only change made before forwarding.
			state.setUpdated(true);
			// hand the state on to the next step of the chain
			passToNext(state, innerContext);
		} catch (SessionException e) {
			innerContext.getErrorHandler().logError(getClassName(), e.getMessage(), e);
		}
	}
	
}

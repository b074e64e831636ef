/*
 * Picks one of two successors by ProcessingState.isUpdated(): updated state continues through the
 * inherited passToNext, otherwise it goes to the step held in this class's own next field.
 */
package com.belnodex.platform.cor.handlers;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;

public class RoutingHandler extends ProcessingStep {

  private ProcessingStep<ProcessingState, ProcessingState> next;

  @Override
  public void process(Object state, RequestContext ctx) {
    route((ProcessingState) state, ctx);
  }

  public void route(ProcessingState state, RequestContext ctx) {

    if (state.isUpdated()) {
      passToNext(state, ctx);
    } else {
      // setNext must have been called before a non-updated state arrives, or next is null here.
      next.process(state, ctx);
    }
  }

  public void setNext(ProcessingStep<ProcessingState, ProcessingState> next) {
    this.next = next;
  }

}

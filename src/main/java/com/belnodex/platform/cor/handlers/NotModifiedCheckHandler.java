/*
 * Stops a step chain on HTTP 304: process casts the untyped state to ProcessingState. On 304,
 * handle logs the class name and request URL through the context's error handler, and otherwise
 * forwards the state with passToNext.
 */
package com.belnodex.platform.cor.handlers;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;

public class NotModifiedCheckHandler extends ProcessingStep {

  @Override
  public void process(Object state, RequestContext ctx) {
    handle((ProcessingState) state, ctx);
  }

  public void handle(ProcessingState state, RequestContext ctx) {
    if (state.getRequest().getStatusCode() == 304) {
      ctx.getErrorHandler().logMessage(getClassName(), state.getRequest().getUrl());
    } else {
      passToNext(state, ctx);
    }
  }

}

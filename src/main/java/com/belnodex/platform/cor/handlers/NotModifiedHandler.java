/*
 * Lets a chain end at a Not Modified response: a 304 status is logged with this class's name and
 * the URL, and nothing after it runs. Any other status continues via passToNext.
 */
package com.belnodex.platform.cor.handlers;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;

public class NotModifiedHandler extends ProcessingStep {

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

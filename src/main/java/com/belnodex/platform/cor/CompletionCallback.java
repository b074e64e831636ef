/*
 * Receives the shared RenderState once every runner of a batch has reported.
 */
package com.belnodex.platform.cor;

import com.belnodex.platform.cor.state.RenderState;

public interface CompletionCallback {

    void onComplete(RenderState results);
}

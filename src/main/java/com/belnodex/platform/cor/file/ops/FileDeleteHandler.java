/*
 * Removes the state's current file along with anything under it, then continues the chain with the
 * state unchanged, so its file reference still names the removed path.
 */
package com.belnodex.platform.cor.file.ops;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.i.file.FsUtils;

import java.io.File;

public class FileDeleteHandler extends ProcessingStep<ProcessingState, ProcessingState> {

    @Override
    public void process(ProcessingState context, RequestContext ctx) {
        deleteFile(context.getFile());
        passToNext(context, ctx);
    }

    public void deleteFile(File file) {
        FsUtils.deleteRecursively(file);
    }

}

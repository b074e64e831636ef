/*
 * Copies the state's current file to a target fixed at construction, points the state at the copy
 * and continues the chain. An I/O failure is logged and ends the chain at this step.
 */
package com.belnodex.platform.cor.file.ops;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.ConnectionException;
import com.belnodex.platform.i.file.FsUtils;

import java.io.File;
import java.io.IOException;

public class FileCopyHandler extends ProcessingStep<ProcessingState, ProcessingState> {

    private File target;

    public FileCopyHandler(File target) {
        this.target = target;
    }

    @Override
    public void process(ProcessingState context, RequestContext ctx) {
        try {
            copyFile(context.getFile(), target);
            // This is set only after the copy succeeded, so later steps work on the target while
            // the source stays where it was.
            context.setFile(target);
            passToNext(context, ctx);
        } catch (ConnectionException cx) {
            ctx.getErrorHandler().logError(getClassName(), cx.getMessage(), cx);
        }
    }

    public void copyFile(File source, File target) throws ConnectionException {
        try {
            FsUtils.copyFile(source, target);
        } catch (IOException ioex) {
            // Wrapping the IOException leaves process with one checked type to catch.
            throw new ConnectionException(ioex);
        }
    }

}

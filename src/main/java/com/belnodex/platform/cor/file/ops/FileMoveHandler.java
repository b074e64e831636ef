package com.belnodex.platform.cor.file.ops;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.ValidationException;
import com.belnodex.platform.i.file.FsUtils;

import java.io.File;
import java.io.IOException;

public class FileMoveHandler extends ProcessingStep<ProcessingState> {

    private File target;

    public FileMoveHandler(File target) {
        this.target = target;
    }

    @Override
    public void proceed(ProcessingState context, RequestContext ctx) {
        try {
            // The source comes from the request's file path, not from the state's current file.
            moveFile(new File(context.getRequest().getFilePath()), target);
            // Only after a successful copy do later steps see the target.
            context.setFile(target);
            process(context, ctx);
        } catch (ValidationException cx) {
            ctx.getErrorHandler().report(getClassName(), cx.getMessage(), cx);
        }
    }

    public void moveFile(File source, File target) throws ValidationException {
        try {
            // The source is copied over a channel and is not deleted here.
            FsUtils.copyFileChannel(source, target);
        } catch (IOException ioex) {
            throw new ValidationException(ioex);
        }
    }

}

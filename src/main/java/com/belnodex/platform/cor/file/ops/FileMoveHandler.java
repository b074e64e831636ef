package com.belnodex.platform.cor.file.ops;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.ValidationException;
import com.belnodex.platform.i.file.FsUtils;

import java.io.File;
import java.io.IOException;

public class FileMoveHandler extends ProcessingStep<ProcessingState, ProcessingState> {

    private File target;

    public FileMoveHandler(File target) {
        this.target = target;
    }

    @Override
    public void process(ProcessingState context, RequestContext ctx) {
        try {
            // The source comes from the request's file path, not from the state's current file.
            moveFile(new File(context.getRequest().getFilePath()), target);
            // Only after a successful copy do later steps see the target.
            context.setFile(target);
            passToNext(context, ctx);
        } catch (ValidationException cx) {
            ctx.getErrorHandler().logError(getClassName(), cx.getMessage(), cx);
        }
    }

    public void moveFile(File source, File target) throws ValidationException {
        try {
            // The source is copied over a channel and is not deleted here. The copy is written
            // beside the target and renamed onto it, so a reader of the target (a template other
            // pages share) never sees it half written.
            File part = File.createTempFile(target.getName(), ".part", target.getParentFile());
            FsUtils.copyFileChannel(source, part);
            if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("Cannot move into " + target);
            }
        } catch (IOException ioex) {
            throw new ValidationException(ioex);
        }
    }

}

/*
 * Replaces the target with the contents of the state's current file or directory by copying source
 * to target, emptying the source, pointing the state at the target and continuing. If the copy
 * fails, the error is logged, the source is left as it was and the chain stops here.
 */
package com.belnodex.platform.cor.file.ops;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.DataException;
import com.belnodex.platform.i.file.FsUtils;

import java.io.File;
import java.io.IOException;

public class FileOverwriteHandler extends ProcessingStep<ProcessingState, ProcessingState> {

    private File target;

    public FileOverwriteHandler(File target) {
        this.target = target;
    }

    @Override
    public void process(ProcessingState context, RequestContext ctx) {
        try {
            replaceFile(context.getFile(), target);
            // This runs only after the copy returned without error, so a failed copy never empties
            // the source.
            deleteFile(context.getFile());
            context.setFile(target);
            passToNext(context, ctx);
        } catch (DataException dx) {
            ctx.getErrorHandler().logError(getClassName(), dx.getMessage(), dx);
        }
    }

    public void replaceFile(File source, File target) throws DataException {
        try {
            FsUtils.copyDirectory(source, target);
        } catch (IOException iox) {
            throw new DataException(iox);
        }
    }

    private void deleteFile(File file) {
        FsUtils.deleteContents(file, false);
    }

}

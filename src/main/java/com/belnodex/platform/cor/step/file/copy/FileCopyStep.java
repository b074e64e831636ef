/*
 * Chain step that extracts the state's current file into a fixed target path, can delete the
 * source, then points the state at the target and passes it on. A SyncException stops the chain at
 * this step and is reported through the context's error handler.
 */
package com.belnodex.platform.cor.step.file.copy;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.SyncException;
import com.belnodex.platform.i.file.FsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileCopyStep extends ProcessingStep {

    @Override
    public void process(Object rawState, RequestContext innerContext) {
        // Routes the generic entry point to the typed overload; a state of any other type raises
        // ClassCastException.
        process((ProcessingState) rawState, innerContext);
    }
    private File targetFile;

	private boolean deleteSource;

	public FileCopyStep(File target, boolean deleteSource) {
		this.targetFile = target;
		this.deleteSource = deleteSource;
	}

	public void process(ProcessingState state, RequestContext innerContext) {
		try {
			copyFile(state.getFile().getAbsolutePath(), this.targetFile.getAbsolutePath());
			if (this.deleteSource) {
				// Deletion runs only after a successful extract, so a failed one leaves the source
				// in place.
				FsUtils.deleteRecursively(state.getFile());
			}
			state.setFile(this.targetFile);
			// hand the state on to the next step of the chain
			passToNext(state, innerContext);
		} catch (SyncException e) {
			innerContext.getErrorHandler().logError(getClassName(), e.getMessage(), e);
		}
	}
	
	public void copyFile(String source, String dest) throws SyncException {
		try {
			// The source is treated as an archive and extracted into dest through
			// FsUtils.unzipFile.
			FsUtils.unzipFile(new File(source), dest);
		} catch (FileNotFoundException fnfe) {
			// Both I/O failures are wrapped in SyncException so process handles them in a single
			// catch.
			throw new SyncException(fnfe);
		} catch (IOException ioe) {
			throw new SyncException(ioe);
		}
	}
}

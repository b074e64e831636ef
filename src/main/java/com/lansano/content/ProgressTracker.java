/*
 * Tracks a download of known size by adding up reported byte counts and pushing a percentage to
 * the PDF viewer and to the issue callback. At 95% or more it marks itself finished and stops
 * counting. It also creates a "<path>_done" marker beside the file. isDone checks that marker too,
 * so completion is also seen by a tracker made later for the same file.
 */
package com.lansano.content;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.lansano.config.PublicationManager;
import com.lansano.net.DebugLog;
import com.lansano.pdf.view.PDFViewController;

public class ProgressTracker implements SizeListener {
	private long totalBytes;
	private String filePath;
	private AtomicLong bytesRead;
	private AtomicBoolean stopped;
	private boolean finished;

	/**
	 * A size of 0 makes isDone true at once and makes onSize ignore every report.
	 */
	ProgressTracker(long size, String remoteFileName) {
		this.totalBytes = size;
		this.filePath = remoteFileName;
		this.bytesRead = new AtomicLong(0);
		this.finished = false;
		this.stopped = new AtomicBoolean(false);
	}

	/**
	 * True if this instance finished, the marker exists on disk, or the size is 0.
	 */
	public boolean isDone() { return ((this.finished || this.hasCompletionFile()) || (this.totalBytes == 0)); }

	/**
	 * While set, onSize drops reported bytes without counting them.
	 */
	public void setStopped(boolean value) { stopped.set(value); }

	@Override
	public synchronized void onSize(long bytes) {
		try {
			if (stopped.get()) return;
			if (totalBytes == 0) return;
			long byteCounter = this.bytesRead.addAndGet(bytes);
			// Example: 960 of 1000 bytes gives 96, which counts as complete.
			// A file fetched again (a page's retry) is counted again, so the count can pass 100.
			int progress = (int) ((byteCounter * 100) / totalBytes);
			// stopped is set here, so later reports return early and 100 is the last value sent.
			if (progress == 100 || progress >= 95) {
				progress = 100;
				stopped.set(true);
				this.finished = true;
				writeCompletionFile();
			}
			// The viewer is updated only while its activity exists and is not finishing.
			if (PDFViewController.getInstance() != null && PDFViewController.getInstance().getActivity() != null && !PDFViewController.getInstance().getActivity().isFinishing()) {
				PDFViewController.getInstance().updateProgress("" + progress);
			}
			if (PublicationManager.getInstance().getIssueCallback() != null) {
				PublicationManager.getInstance().getIssueCallback().onFileDownloadProgress(progress);
			}
		} catch (Throwable t) {
			DebugLog.logError("displayLoadingRate", 4, t);
		}
	}

	/**
	 * The marker is created only when the downloaded file exists. createNewFile returns false when
	 * the marker is already there, and that case is logged at debug level.
	 */
	private void writeCompletionFile() {
		try {
			File f = new File(filePath);
			if (f.exists()) {
				boolean fileCreated = new File(filePath + "_done").createNewFile();
				if (!fileCreated)
					DebugLog.logDebug("writecompletionfile not Created" , 4);
			}
		} catch (Throwable t) { DebugLog.logError("writecompletionfile", 4, t); }
	}

	/**
	 * An error while checking counts as not complete.
	 */
	private boolean hasCompletionFile() {
		boolean completed = false;
		try { completed = (new File(filePath + "_done")).exists(); }
		catch (Throwable t) { DebugLog.logError("checkcompletefile", 4, t); }
		return completed;
	}
}

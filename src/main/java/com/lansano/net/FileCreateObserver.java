package com.lansano.net;

import android.os.FileObserver;

import java.io.File;

/**
 * Implementation of FileObserver to override the onEvent method to capture when a file opened for writing is closed
 * Only files with the extension held in {@code extensionFilter} are reported
 *
 */
public class FileCreateObserver extends FileObserver {
	private final File    watchedDir;
	private final String  extensionFilter;
	FileCreateListener listener;
	
	public FileCreateObserver(File watchedDir, FileCreateListener listener, String extensionFilter) {
		// Only CLOSE_WRITE is watched, so a file is reported once its writer closes it, not on
		// each write.
		super(watchedDir.getAbsolutePath(), CLOSE_WRITE);
		this.watchedDir = watchedDir;
		this.listener = listener;
		this.extensionFilter = extensionFilter;
	}
	
	/**
	 * Overriden method of FileObserver to capture when a written File is closed and filter the file extension
	 */
	@Override
	public void onEvent(int event, String path) {
		
		if(watchedDir != null && path != null) {
			File curFile = new File(watchedDir, path);
			boolean isDir = curFile.isDirectory();
			
			// The event value can carry flag bits above ALL_EVENTS. Masking them off lets the case
			// match.
			int realEvent = event & FileObserver.ALL_EVENTS;
			switch(realEvent) {
				case FileObserver.CLOSE_WRITE: {
					//We only care about files, not folders
					if(!isDir && curFile.getName().toUpperCase().endsWith(extensionFilter)) {
						listener.onFileCreated(watchedDir, curFile);
						
					}
					break;
				} 
			}
		}
	}
	
	/**
	 * Interface to be implemented by a listener when a file has been written
	 * @param fileDir The directory in which the file is written
	 * @param newFile The file which was recently written
	 * @see FileCreateObserver#onEvent(int, String)
	 */
	public static interface FileCreateListener {
		public void onFileCreated(File fileDir, File newFile);
	}
	
	public void clearListener(){
		listener = null;
	}
}

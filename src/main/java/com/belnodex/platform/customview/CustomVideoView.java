/*
 * VideoView that reports start and pause to one optional listener, which is set with
 * setPlayPauseListener and replaced by each later call.
 */
package com.belnodex.platform.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

	private PlayPauseListener playPauseListener;

	public CustomVideoView(Context context) {
		super(context);
	}


	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setPlayPauseListener(PlayPauseListener listener){
		this.playPauseListener = listener;
	}

	@Override  
	public void pause(){ 
		// The listener fires only after the superclass call returns, so it sees the player already
		// paused; start does the same for onStarted.
		super.pause();
		if(playPauseListener != null){
			playPauseListener.onPaused();
		}
	} 

	@Override
	public void start(){
		super.start();
		if(playPauseListener != null){
			playPauseListener.onStarted();
		}
	}


	public static interface PlayPauseListener{
		void onStarted();
		void onPaused();
	}

}

/*
 * Maps status indices to color strings and turns them into Android color ints on request.
 * parseStatusColors splits a semicolon-separated list and stores each entry under its zero-based
 * position as a string key; getStatusColor looks a key up and parses the stored color string.
 */
package com.lansano.content;

import android.graphics.Color;

import java.util.concurrent.ConcurrentHashMap;

import com.lansano.net.DebugLog;

public class PageArticleStatusColor {
	
	private ConcurrentHashMap<String, String> pageArticleStatusColorMap = new ConcurrentHashMap<String, String>();
	
	public PageArticleStatusColor(){
	}
	
	public void parseStatusColors(String statusesList){
		if (statusesList == null) return;
		
		try {
			String[] statusColors = statusesList.split(";");
			int i = 0;
			
			for(String statusColor : statusColors){
				// Keys are "0", "1" and so on by position; a later list overwrites positions it
				// covers but leaves keys beyond its length from earlier calls.
				String storedStatusColor = pageArticleStatusColorMap.get(Integer.toString(i));
				if (storedStatusColor == null){
					pageArticleStatusColorMap.put(Integer.toString(i), statusColor);
				} else {
					if(!statusColor.equals(storedStatusColor)){
						pageArticleStatusColorMap.put(Integer.toString(i), statusColor);
					}
				}
				
				i++;
			}
		} catch (Throwable e) {
        	DebugLog.logError("PageArticleStatusColor#parsePageArticleStatusColor", 4, e);
		}
	}

	/**
	 * 
	 * @param status_number
	 * @return Color
	 */
	
	public int getStatusColor(String status_number){
		// Stays 0 when the key is unknown or Color.parseColor rejects the stored string.
		int color = 0;
		try {
			String storedArticleStatusColor = pageArticleStatusColorMap.get(status_number);
			if (storedArticleStatusColor != null){

				int c = Color.parseColor(storedArticleStatusColor);
				int a = Color.alpha(c);
				int r = Color.red(c);
				int g = Color.green(c);
				int b = Color.blue(c);

				color = Color.argb(a, r, g, b);
			}
		} catch (Throwable e) {
        	DebugLog.logError("PageArticleStatusColor#getPageArticleStatusColor", 4, e);
		}
		return color;
	}
}

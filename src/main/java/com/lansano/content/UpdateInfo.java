/*
 * Pairs a name with an insertion-ordered map from keys to string lists. clear empties every list
 * and then the map, so any other holder of those list objects sees them emptied too. Errors during
 * clearing are logged, not thrown.
 */
package com.lansano.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import com.lansano.net.DebugLog;

public class UpdateInfo {

	private LinkedHashMap<String, ArrayList<String>> entries;
	private String name;

	public LinkedHashMap<String, ArrayList<String>> getEntries() { return entries; }
	public String getName() { return name; }

	/**
	 * Keeps the caller's map without copying it, so clear also empties the caller's map.
	 */
	UpdateInfo(LinkedHashMap<String, ArrayList<String>> entries, String name) {
		this.entries = entries;
		this.name = name;
	}

	public void clear() {
		try {
			if (entries != null) {
				Collection<ArrayList<String>> values = entries.values();
				if (values != null) {
					for (ArrayList<String> list : values) list.clear();
				}
				entries.clear();
			}
		} catch (Throwable t) {
			DebugLog.logError("UpdateInfo.parseGlobalFile", 4, t);
		}
	}
}

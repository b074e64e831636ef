/*
 * Turns a pdeip link into an index target. The scheme prefix is stripped, and the rest is swapped
 * for its mapped value when the index has it. Otherwise the stripped path is returned as is, and a
 * null path gives null.
 */
package com.belnodex.platform;

import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;

public class PathTranslator {

	private static PathTranslator instance;
	private static Object lock = new Object();

	private PathTranslator() {
	}

	public static PathTranslator getInstance() {

		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new PathTranslator();
				}
			}
		}

		return instance;
	}

	public String translate(String path, IndexPdeipDto index) {
		String res = null;

		if (path == null) {
			return res;
		}

		res = path.replaceFirst("^pdeip?://", "");

		if (index != null && index.getPdeipEntries().containsKey(res)) {
			Logger.debug("Utils", "translateSourcePath: "
					+ index.getPdeipEntries().get(res) + " (key = " + res
					+ ") found");
			res = index.getPdeipEntries().get(res);

		} else {
			Logger.debug("Utils", "translateSourcePath: " + res
					+ " (key = " + res + " not found)");
		}

		return res;
	}

}

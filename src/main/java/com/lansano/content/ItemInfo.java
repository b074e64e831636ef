/*
 * Wraps a single path string, exposed read-only through getPath.
 */
package com.lansano.content;

public class ItemInfo {
	private String path;
	public String getPath() { return path; }
}

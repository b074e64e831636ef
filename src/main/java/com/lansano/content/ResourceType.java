/*
 * Kinds of resource a loader can report to ConfigListener as loaded.
 */
package com.lansano.content;

public enum ResourceType {
	PRODUCT,
	ARRANGEMENT,
	GLOBAL,
	EXTRAPRODUCT,
	CONFIG,
	ARCHIVIO
}

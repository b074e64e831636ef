/*
 * Callbacks for loaders that report a finished resource type or loaded update information.
 */
package com.lansano.content;

public interface ConfigListener {
	public void onResourceTypeLoaded(ResourceType type);
	public void onInfoLoaded(UpdateInfo info);
}

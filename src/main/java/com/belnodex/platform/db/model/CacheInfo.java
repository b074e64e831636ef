/*
 * Concrete holder for a resource's etag and last-modified values.
 */
package com.belnodex.platform.db.model;

public class CacheInfo extends CacheInfoBase {
	
	public CacheInfo() {
		
	}
	
	
}

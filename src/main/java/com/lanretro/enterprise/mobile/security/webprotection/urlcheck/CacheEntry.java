/*
 * Pairs a URL check response with the time, in milliseconds, when it was stored in or last read
 * from UrlResultCache.
 */
package com.lanretro.enterprise.mobile.security.webprotection.urlcheck;

final class CacheEntry {
	public String result;
	public long timestamp;
	public CacheEntry(String result, long timestamp) {
		this.timestamp = timestamp;
		this.result = result;
	}

}

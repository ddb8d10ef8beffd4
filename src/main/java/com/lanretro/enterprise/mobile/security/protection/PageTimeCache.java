/*
 * Remembers when each page URI, trimmed, was last marked, so isCached can tell whether the page
 * was seen within the time-to-live. Expired entries are removed as they are queried. The defaults
 * are 100 entries and 1800000 ms, which is 30 minutes.
 */
package com.lanretro.enterprise.mobile.security.protection;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class PageTimeCache {
	private int ttlMillis; // time-to-live in milliseconds
	private int maxSize;
	private LinkedHashMap times;
	
	public PageTimeCache() {
		this(100, 1800000);
	}
	
	private PageTimeCache(int capacity, int ttl) {
		maxSize = capacity;
		ttlMillis = ttl;
		times = new LinkedHashMap();
		
	}

	public final boolean isCached(String uri) {
		Long last = (Long)times.get(uri.trim());
		if(last == null)
			return false;
		if(System.currentTimeMillis() - last.longValue() > (long)ttlMillis) {
			times.remove(uri.trim());
			return false;
		} else {
			return true;
		}
	}

	public final void markPage(String uri) {
		times.put(uri.trim(), Long.valueOf(System.currentTimeMillis()));
		// Beyond maxSize the first-inserted key is dropped; re-marking an existing page keeps its
		// original place in this order.
		if(times.size() > maxSize) {
			Iterator keys = times.keySet().iterator();
			keys.next();
			keys.remove();
		}
	}
}

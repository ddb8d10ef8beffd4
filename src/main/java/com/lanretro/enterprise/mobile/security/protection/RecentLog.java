/*
 * Keeps the most recent page URIs under unique millisecond keys: add returns the key, and remove
 * with that key takes the URI back out.
 */
package com.lanretro.enterprise.mobile.security.protection;

import java.util.TreeMap;

public final class RecentLog {
	private TreeMap entries;
	private int maxSize;
	
	public RecentLog() {
		this(20);
	}

	public RecentLog(int maxSize) {
		this.maxSize = maxSize;
		entries = new TreeMap();
	}

	public final long add(String uri) {
		long now = System.currentTimeMillis();
		// a page added in the same millisecond as another takes the next free key
		while(entries.containsKey(Long.valueOf(now)))
			now++;
		// When full, the smallest key, which is the oldest entry, is dropped before the new one
		// goes in.
		if(entries.size() >= maxSize)
			entries.remove(entries.firstKey());
		entries.put(Long.valueOf(now), uri);
		return now;
	}

	public final String remove(long time) {
		return (String)entries.remove(Long.valueOf(time));
	}
}

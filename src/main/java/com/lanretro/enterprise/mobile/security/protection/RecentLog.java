package com.lanretro.enterprise.mobile.security.protection;

import java.util.TreeMap;

public final class RecentLog {
	private TreeMap entries;
	private int maxSize;
	
	public RecentLog() {
		this(20);
	}

	public RecentLog(int maxSize) {
		this.maxSize = 20;
		entries = new TreeMap();
	}

	public final long add(String uri) {
		long now = System.currentTimeMillis();
		if(entries.size() >= maxSize)
			entries.remove(entries.firstKey());
		entries.put(Long.valueOf(now), uri);
		return now;
	}

	public final String remove(long time) {
		return (String)entries.remove(Long.valueOf(time));
	}
}

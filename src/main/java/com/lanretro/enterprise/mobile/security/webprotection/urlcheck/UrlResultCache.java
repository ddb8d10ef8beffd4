/*
 * Caches URL check responses by host, up to 50, in access order. lookup moves a fresh hit to the
 * end and drops entries unused for over a day. addResult evicts the head once the limit is passed.
 */
package com.lanretro.enterprise.mobile.security.webprotection.urlcheck;

import java.util.Iterator;
import java.util.LinkedHashMap;

import android.text.format.DateUtils;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class UrlResultCache {
	
	private LinkedHashMap entries;

	public UrlResultCache() {
        if(entries == null)
            entries = new LinkedHashMap();
	}
	
	public final synchronized String lookup(String host) {
		// Removing and re-putting moves the entry to the end; an expired entry is simply not put
		// back.
		CacheEntry entry = (CacheEntry)entries.remove(host);
		if(entry != null) {
			if(System.currentTimeMillis() - entry.timestamp > DateUtils.DAY_IN_MILLIS) {
				return null;
			} else {
				entry.timestamp = System.currentTimeMillis();
				entries.put(host, entry);
				return entry.result;
			}
		} else {
			return null;
		}
	}

	public final synchronized void clear() {
		if(entries != null)
            entries.clear();
        entries = null;
	}

	public final synchronized void addResult(String host, String result) {
		PolicyLog.logDebug("in addItem method, " + host + " => " + result);
		entries.put(host, new CacheEntry(result, System.currentTimeMillis()));
		// The head is the entry least recently added or looked up; for example, the 51st put drops
		// the oldest of the 50.
		if(entries.size() > 50) {
			Iterator keys = entries.keySet().iterator();
			keys.next();
			keys.remove();
		}
	
	}
}

/*
 * Lets UrlSafetyChecker query different reputation services: each policy supplies the cache key,
 * the query URL, the verdict rule and the fallback response.
 */
package com.lanretro.enterprise.mobile.security.webprotection.urlcheck;

public interface UrlCheckPolicy {
	public abstract boolean isPhishing(String response);
	public abstract String buildQueryUrl(String url);
	public String getHost(String url);
	public abstract String getDefaultResult();
}

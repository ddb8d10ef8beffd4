/*
 * Decides whether a URL is phishing using a UrlCheckPolicy and a host-keyed result cache. A cache
 * hit is judged directly. Otherwise the policy's query URL is fetched over HTTP, and the full
 * response body is cached under the host and judged. Any failure is judged with the policy's
 * default result instead, and reset swaps in an empty cache.
 */
package com.lanretro.enterprise.mobile.security.webprotection.urlcheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class UrlSafetyChecker {

	private UrlResultCache cache;
    private static UrlSafetyChecker instance;

	private UrlSafetyChecker() {
        cache = new UrlResultCache();
	}

	public static UrlSafetyChecker getInstance() {
		if(instance == null)
		    instance = new UrlSafetyChecker();
		return instance;
	}

	public final boolean check(UrlCheckPolicy policy, String url) {
        String cachedResult = null;
        
        PolicyLog.logDebug("do check the url =>" + url);
        // Because the key is the host, all URLs on one host share one cached verdict.
        String host = policy.getHost(url);
        cachedResult = cache.lookup(host);
        if(cachedResult != null)
        {
            PolicyLog.logDebug("Find item in cache, rule is => " + cachedResult);
            return policy.isPhishing(cachedResult);
        }
        String queryUrl = policy.buildQueryUrl(url);
        String defaultResult = policy.getDefaultResult();
        InputStream inStream = null;
        ByteArrayOutputStream bos = null;
        try
        {
            HttpURLConnection conn = (HttpURLConnection)(new URL(queryUrl)).openConnection();
            // Five-second connect and read limits bound how long a check can block.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            inStream = conn.getInputStream();
            bos = new ByteArrayOutputStream(); // storage of url check result
            byte bytes[] = new byte[8192];
            int num;
            while((num = inStream.read(bytes)) != -1)
                bos.write(bytes, 0, num);

            String reqUrlCheckResult = bos.toString("UTF-8"); // result of request sent to URL check sever
            // Only successful responses are cached, so a failed lookup is tried again on the next
            // check.
            cache.addResult(host, reqUrlCheckResult);
            return policy.isPhishing(reqUrlCheckResult);
        } catch(MalformedURLException e) {
        	String msg = "Url can't be well formatted, return DEFAULT => " + defaultResult;
            PolicyLog.logDebugError(msg, e);
            return policy.isPhishing(defaultResult);
        } catch(SocketTimeoutException e) {
            // This catch must stay before the IOException one, its superclass, or the code would
            // not compile.
            String msg = "connection TIMEOUT, return DEFAULT => " + defaultResult;
            PolicyLog.logDebugError(msg, e);
            return policy.isPhishing(defaultResult);
        } catch(IOException e) {
            String msg = "can't query from remote server, return DEFAULT => " + defaultResult;
            PolicyLog.logDebugError(msg, e);
            return policy.isPhishing(defaultResult);
        } finally {
            try
            {
                // Streams are closed on every path; a close failure is only debug-logged and
                // doesn't change the verdict.
                if(inStream != null)
                    inStream.close();
                if(bos != null)
                    bos.close();
            }
            catch(IOException e) {
                PolicyLog.logDebug(e.getMessage());
            }
        }
    }

    public final void reset() {
        // Does nothing if the cache is null; otherwise the old cache is cleared and replaced with
        // a new one.
        if(cache != null) {
            cache.clear();
            cache = null;
            cache = new UrlResultCache();
        }
    }
}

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
        String rule = null;
        
        PolicyLog.logDebug((new StringBuilder("do check the url =>")).append(url).toString());
        String host = policy.getHost2(url);
        rule = cache.lookup(host);
        if(rule != null)
        {
            PolicyLog.logDebug((new StringBuilder("Find item in cache, rule is => ")).append(rule).toString());
            return policy.isPhishing(rule);
        }
        String qurl = policy.buildQueryUrl(url);
        String defRule = policy.getDefaultResult();
        InputStream inStream = null;
        ByteArrayOutputStream bos = null;
        try
        {
            HttpURLConnection conn = (HttpURLConnection)(new URL(qurl)).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            inStream = conn.getInputStream();
            bos = new ByteArrayOutputStream(); // storage of url check result
            byte bytes[] = new byte[8192];
            int num;
            while((num = inStream.read(bytes)) != -1)
                bos.write(bytes, 0, num);

            String reqUrlCheckResult = bos.toString("UTF-8"); // result of request sent to URL check sever
            cache.addResult(host, reqUrlCheckResult);
            return policy.isPhishing(reqUrlCheckResult);
        } catch(MalformedURLException e) {
        	String msg = (new StringBuilder("Url can't be well formatted, return DEFAULT => ")).append(defRule).toString();
            PolicyLog.logDebugError(msg, e);
            return policy.isPhishing(defRule);
        } catch(SocketTimeoutException e) {
            String msg = (new StringBuilder("connection TIMEOUT, return DEFAULT => ")).append(defRule).toString();
            PolicyLog.logDebugError(msg, e);
            return policy.isPhishing(defRule);
        } catch(IOException e) {
            String msg = (new StringBuilder("can't query from remote server, return DEFAULT => ")).append(defRule).toString();
            PolicyLog.logDebugError(msg, e);
            return policy.isPhishing(defRule);
        } finally {
            try
            {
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
        if(cache != null) {
            cache.clear();
            cache = null;
            cache = new UrlResultCache();
        }
    }
}

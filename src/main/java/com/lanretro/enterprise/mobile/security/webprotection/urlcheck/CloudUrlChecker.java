/*
 * Implements the URL check policy for a cloud reputation lookup. The host is the cache key, the
 * query URL carries the full URL-encoded address, and a response counts as phishing when it
 * contains a PHISH or VIRUS count tag.
 */
package com.lanretro.enterprise.mobile.security.webprotection.urlcheck;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class CloudUrlChecker
    implements UrlCheckPolicy
{

    static final Pattern urlPattern = Pattern.compile("https?://(([\\w-]+\\.)+[\\w-]+)(/[\\w-./?%&=+#]*)?");

    public CloudUrlChecker()
    {
    }

    @Override
    public final String getDefaultResult()
    {
        return "";
    }

    @Override
    public final String buildQueryUrl(String url)
    {
        String encodedUrl = "";
        try
        {
            // UTF-8 is always supported, so the empty fallback is not reached in practice.
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        }
        catch(UnsupportedEncodingException ignored) { }
        return "http://reputation.example/brief?url=" + encodedUrl;
    }

    @Override
    public final boolean isPhishing(String rule)
    {
        // The empty default result matches neither tag, so a failed lookup counts as not phishing.
        return rule.contains("<PHISH cnt=") || rule.contains("<VIRUS cnt=");
    }

    @Override
    public final String getHost(String url)
    {
        PolicyLog.logDebug("in truncatUrl method => " + url);
        String host = url;
        try
        {
            URI uri = new URI(url);
            host = uri.getHost();
        }
        catch(URISyntaxException ignored) { }
        return host;
    }
}

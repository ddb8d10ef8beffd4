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
        String url_ = "";
        try
        {
            url_ = URLEncoder.encode(url, "UTF-8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception) { }
        return (new StringBuilder("http://reputation.example/brief?url=")).append(url_).toString();
    }

    @Override
    public final boolean isPhishing(String rule)
    {
        return rule.contains("<PHISH cnt=") || rule.contains("<VIRUS cnt=");
    }

    @Override
    public final String getHost2(String url)
    {
        PolicyLog.logDebug((new StringBuilder("in truncatUrl method => ")).append(url).toString());
        String u = url;
        try
        {
            URI uri = new URI(url);
            u = uri.getHost();
        }
        catch(URISyntaxException urisyntaxexception) { }
        return u;
    }
}

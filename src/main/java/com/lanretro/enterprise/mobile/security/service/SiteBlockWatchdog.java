/*
 * Checks one URL against the service's policy on its own thread. When the checker flags the URL,
 * it writes a warning page and redirects access to it. run first reports the URL and state 0 to
 * the listener, then calls urlChecker.check. On a hit it records blockedUrl and lastCheckTime,
 * adds the URL to the cache and writes the page with writeWarnPage. Only if the page is written
 * does it clear a matching pendingUrl, call notifyBlocked and enforceAccess(warnPageUri), report
 * onUrlBlocked and log the event. Every run ends by sending state 1.
 */
package com.lanretro.enterprise.mobile.security.service;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

final class SiteBlockWatchdog extends Thread {
    final WebProtectionService service;
    /**
     * Fixed at construction, so each watchdog handles exactly one URL.
     */
    private String url;

    public SiteBlockWatchdog(WebProtectionService service, String url) {
        this.service = service;
        this.url = url;
        setName("WatchDog");
    }

    /**
     * Fills the placeholders in service.warnPageHtml and writes the result to WARN_PAGE_FILE as
     * UTF-8. The domain is the URI host, or the whole url when the URI has no host. The continue
     * flag joins continuePrefix with the timestamp that urlCache.add returned. The method returns
     * true after writing, and false after logging an IOException or URISyntaxException.
     */
    private boolean writeWarnPage(String url, long timestamp) {
        FileOutputStream fos = null;
        try {
            URI uri = new URI(url);
            fos = this.service.serviceContext.openFileOutput(WebProtectionService.WARN_PAGE_FILE, Context.MODE_WORLD_READABLE);
            String formattedHtml = this.service.warnPageHtml.replace("%bad_site_domain%", uri.getHost() != null ? uri.getHost() : url).
                    replace("%bad_page_blocked%", WebProtectionService.badPageBlockedText).
                    replace("%blocked_reason%", WebProtectionService.blockedReasonText).replace("%exit_button_text%", WebProtectionService.exitButtonText).
                    replace("%detail%", WebProtectionService.detailText).replace("%continue%", WebProtectionService.continueText).
                    replace("%continue_flag%", this.service.continuePrefix + timestamp).replace("%continue_text%", WebProtectionService.continueLinkText).replace("%detail_text%", WebProtectionService.detailLinkText);
            // The checked URL is form-encoded before it is appended as the url query parameter.
            String reportUrl = "http://safeweb.norton.com/report/show?url=" + URLEncoder.encode(url);
            PolicyLog.logDebug("Details URL: " + reportUrl);
            formattedHtml = formattedHtml.replace("%phish_detail%", reportUrl).replace("%home_page%", this.service.exitUrl);
            fos.write(formattedHtml.getBytes("UTF-8"));
            fos.flush();
            fos.close();
            return true;
        } catch (IOException ex) {
            PolicyLog.logTraceIfEnabled(this.service.serviceContext, 5, this.service.serviceContext.getString(R.string.antiphishing_warn_page_exception) + ex.getMessage());
            return false;
        } catch (URISyntaxException ex) {
            PolicyLog.logTraceIfEnabled(this.service.serviceContext, 5, this.service.serviceContext.getString(R.string.antiphishing_warn_page_exception) + ex.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    PolicyLog.logDebug(ex.getMessage());
                }
            }
        }
    }

    @Override
    public final void run() {
        if (this.service.listener != null) {
            this.service.listener.onUrlChecked(this.url);
        }
        if (this.service.listener != null) {
            this.service.listener.onStateChanged(0);
        }
        // A true result means the URL must be blocked.
        if (this.service.urlChecker.check(this.service.checkPolicy, this.url)) {
            this.service.blockedUrl = this.url;
            this.service.lastCheckTime = System.currentTimeMillis();
            // The value returned here becomes part of the warning page's continue flag.
            long timestamp = this.service.urlCache.add(this.url);
            if (writeWarnPage(this.url, timestamp)) {
                // Clears the pending entry only when it is this URL, so a different pending URL is
                // left untouched.
                if (this.service.pendingUrl.equals(this.url)) {
                    this.service.pendingUrl = "";
                }
                this.service.notifyBlocked();
                this.service.enforceAccess(this.service.warnPageUri);
                if (this.service.listener != null) {
                    this.service.listener.onUrlBlocked(this.url);
                }
                PolicyLog.logInfoText(this.service.serviceContext, 5, 5003, this.url, this.service.serviceContext.getString(R.string.accessing_blocked_log) + this.url);
            }
        } else {
            PolicyLog.logAlert(this.service.serviceContext, 5, this.service.serviceContext.getString(R.string.antiphishing_safe_page_tips) + this.url);
        }
        // Sent on both outcomes, and also when writing the page failed.
        if (this.service.listener != null) {
            this.service.listener.onStateChanged(1);
        }
    }
}

package com.lanretro.enterprise.mobile.security.service;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

final class SiteBlockWatchdog extends Thread {
    final WebProtectionService service;
    private String url;

    public SiteBlockWatchdog(WebProtectionService bsvc, String u) {
        this.service = bsvc;
        this.url = u;
        setName("WatchDog");
    }

    private boolean writeWarnPage(String url, long timestamp) {
        FileOutputStream fos = null;
        try {
            URI uri = new URI(url);
            fos = this.service.serviceContext.openFileOutput(WebProtectionService.WARN_PAGE_FILE, 1);
            String formattedHtml = this.service.warnPageHtml.replace("%bad_site_domain%", uri.getHost() != null ? uri.getHost() : url).
                    replace("%bad_page_blocked%", WebProtectionService.blockPageUrl).
                    replace("%blocked_reason%", WebProtectionService.lastBlockedUrl).replace("%exit_button_text%", WebProtectionService.redirectPath).
                    replace("%detail%", WebProtectionService.reportUrl).replace("%continue%", WebProtectionService.homeUrl).
                    replace("%continue_flag%", this.service.blockPagePrefix + timestamp).replace("%continue_text%", WebProtectionService.blankPagePath).replace("%detail_text%", WebProtectionService.resourceBase);
            String reportUrl = "http://safeweb.norton.com/report/show?url=" + URLEncoder.encode(url);
            PolicyLog.logDebug("Details URL: " + reportUrl);
            formattedHtml = formattedHtml.replace("%phish_detail%", reportUrl).replace("%home_page%", this.service.homeBlockUrl);
            fos.write(formattedHtml.getBytes("UTF-8"));
            fos.flush();
            fos.close();
            return true;
        } catch (IOException ex) {
            PolicyLog.logTraceIfEnabled(this.service.serviceContext, 5, this.service.serviceContext.getString(R.string.antiphishing_warn_page_exception) + ex.getMessage());
            return false;
        } catch (URISyntaxException ex3) {
            PolicyLog.logTraceIfEnabled(this.service.serviceContext, 5, this.service.serviceContext.getString(R.string.antiphishing_warn_page_exception) + ex3.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex2) {
                    PolicyLog.logDebug(ex2.getMessage());
                }
            }
        }
    }

    @Override
    public final void run() {
        if (this.service.protectionModule != null) {
            this.service.protectionModule.onUrlChecked(this.url);
        }
        if (this.service.protectionModule != null) {
            this.service.protectionModule.onStateChanged(0);
        }
        if (this.service.scanController.check(this.service.redirectState, this.url)) {
            this.service.blockedUrl = this.url;
            this.service.lastCheckTime = System.currentTimeMillis();
            long timestamp = this.service.urlCache.add(this.url);
            if (writeWarnPage(this.url, timestamp)) {
                if (this.service.pendingUrl.equals(this.url)) {
                    this.service.pendingUrl = "";
                }
                this.service.notifyBlocked();
                this.service.enforceAccess(this.service.redirectPagePath);
                if (this.service.protectionModule != null) {
                    this.service.protectionModule.onUrlBlocked(this.url);
                }
                PolicyLog.logInfoText(this.service.serviceContext, 5, 5003, this.url, this.service.serviceContext.getString(R.string.accessing_blocked_log) + this.url);
            }
        } else {
            PolicyLog.logAlert(this.service.serviceContext, 5, this.service.serviceContext.getString(R.string.antiphishing_safe_page_tips) + this.url);
        }
        if (this.service.protectionModule != null) {
            this.service.protectionModule.onStateChanged(1);
        }
    }
}

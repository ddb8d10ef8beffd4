/*
 * Runs as a sticky Android service. onCreate loads the warning-page template and builds the URL
 * checkers and caches, and onStartCommand starts one BrowserLogMonitor thread when asked to run.
 * onBrowserUrlChanged handles each page the browser opens: it skips a page the user continued to,
 * treats a warning-page link as a continue request, and otherwise checks the page on a new
 * SiteBlockWatchdog thread. The running flag gates all of this and is cleared on destroy.
 */
package com.lanretro.enterprise.mobile.security.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.protection.PageTimeCache;
import com.lanretro.enterprise.mobile.security.protection.RecentLog;
import com.lanretro.enterprise.mobile.security.protection.WebProtectionHandler;
import com.lanretro.enterprise.mobile.security.webprotection.urlcheck.CloudUrlChecker;
import com.lanretro.enterprise.mobile.security.webprotection.urlcheck.UrlCheckPolicy;
import com.lanretro.enterprise.mobile.security.webprotection.urlcheck.UrlSafetyChecker;

import java.io.IOException;
import java.io.InputStream;

/**
 * Web protection: watches the pages the browser opens (BrowserLogMonitor),
 * checks each one's reputation (SiteBlockWatchdog) and sends the browser to a
 * warning page for an unsafe one. Started and stopped by the action
 * com.lanretro.enterprise.mobile.security.webprotection with webp_action RUN
 * or STOP.
 */
public class WebProtectionService extends Service {

	static final String WARN_PAGE_FILE = "warn.html";
	private static final String WARN_PAGE_TEMPLATE = "warnpage.html";

	// Texts of the warning page, set by WebProtectionHandler.initBlockPageStrings
	/** %bad_page_blocked% */
	static String badPageBlockedText = "";
	/** %blocked_reason% */
	static String blockedReasonText = "";
	/** %exit_button_text% */
	static String exitButtonText = "";
	/** %detail% */
	static String detailText = "";
	/** %continue% */
	static String continueText = "";
	/** %continue_text% */
	static String continueLinkText = "";
	/** %detail_text% */
	static String detailLinkText = "";

	/**
	 * volatile so that a write from onStartCommand or onDestroy is seen by any other thread that
	 * reads it.
	 */
	volatile boolean running = false;
	/**
	 * These fields are package-private, so other classes of this package can use them, such as the
	 * monitor and watchdog that receive this service.
	 */
	Context serviceContext;
	String warnPageHtml = "";
	WebProtectionListener listener;
	UrlSafetyChecker urlChecker;
	UrlCheckPolicy checkPolicy;
	RecentLog urlCache;
	private PageTimeCache continuedPages;
	String blockedUrl = "";
	/**
	 * The last URL handed to a watchdog; an equal URL is not checked again.
	 */
	String pendingUrl = "";
	long lastCheckTime = 0;
	/** Location of the written warning page */
	String warnPageUri;
	/** Start of the warning page's continue link; the key of the blocked URL follows */
	String continuePrefix;
	/** Where the warning page's exit button leads */
	String exitUrl = "about:blank";

	public static void setBadPageBlockedText(String text) {
		badPageBlockedText = text;
	}

	public static void setBlockedReasonText(String text) {
		blockedReasonText = text;
	}

	public static void setExitButtonText(String text) {
		exitButtonText = text;
	}

	public static void setDetailText(String text) {
		detailText = text;
	}

	public static void setContinueText(String text) {
		continueText = text;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serviceContext = this;
		listener = WebProtectionHandler.getInstance();
		WebProtectionHandler.initBlockPageStrings(this);
		urlChecker = UrlSafetyChecker.getInstance();
		checkPolicy = new CloudUrlChecker();
		urlCache = new RecentLog();
		continuedPages = new PageTimeCache();
		// The warning page is a file in the app's private files directory, and the continue prefix
		// is built from its URI, so a continue link must begin with exactly that string.
		warnPageUri = Uri.fromFile(getFileStreamPath(WARN_PAGE_FILE)).toString();
		continuePrefix = warnPageUri + "?continue=";
		InputStream in = null;
		try {
			in = getAssets().open(WARN_PAGE_TEMPLATE);
			// If the template cannot be read, warnPageHtml stays empty and the service still
			// starts.
			warnPageHtml = new String(in.readAllBytes(), "UTF-8");
		} catch (IOException e) {
			PolicyLog.logDebugError(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					PolicyLog.logDebug(e.getMessage());
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted this sticky service, so the stored setting
		// decides. Any webp_action other than RUN, including none, stops the service.
		boolean run = (intent == null)
				? SettingsManager.getInstance().getWebProtectionSettings().getUrlReputationEnabled().booleanValue()
				: "RUN".equals(intent.getStringExtra("webp_action"));
		if (run) {
			// A second RUN while already running starts no second monitor.
			if (!running) {
				listener.onStateChanged(0);
				running = true;
				new BrowserLogMonitor(this).start();
			}
		} else {
			// stopSelf leads to onDestroy, which notifies the listener only if the service was
			// running.
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (running) {
			running = false;
			listener.onStateChanged(1);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The browser opened a page: the warning page's continue link lets its
	 * blocked page through; a page the user continued to passes; another page
	 * is checked.
	 */
	public void onBrowserUrlChanged(String url) {
		if (!running || url == null) {
			return;
		}
		if (url.startsWith(continuePrefix)) {
			String page = null;
			try {
				// Example: with continuePrefix P, the URL P followed by 42 removes key 42 from
				// urlCache and returns the blocked page stored under it. A tail that is not a
				// number is logged and ignored.
				page = urlCache.remove(Long.parseLong(url.substring(continuePrefix.length())));
			} catch (NumberFormatException e) {
				PolicyLog.logDebug(e.getMessage());
			}
			if (page != null) {
				// The page is marked before the browser is sent there, so the resulting URL change
				// passes the continuedPages check instead of being checked again.
				continuedPages.markPage(page);
				enforceAccess(page);
			}
			return;
		}
		if (continuedPages.isCached(url) || url.equals(pendingUrl)) {
			return;
		}
		pendingUrl = url;
		new SiteBlockWatchdog(this, url).start();
	}

	/**
	 * Sends the browser to a page
	 */
	void enforceAccess(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Only this browser activity is targeted; if it is missing, the exception is logged and
		// nothing opens.
		intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		// Needed because the activity is started from a service context rather than from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			serviceContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			PolicyLog.logDebug(e.getMessage());
		}
	}

	/**
	 * Tells the screens that a page was blocked
	 */
	void notifyBlocked() {
		CommonUtils.sendRefreshBroadcast(serviceContext);
	}
}

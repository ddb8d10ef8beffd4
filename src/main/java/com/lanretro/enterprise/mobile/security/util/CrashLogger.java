/*
 * Keeps the stack-trace text of up to 10 errors in one shared static list, filled either by this
 * handler for uncaught exceptions or by logException. Both paths lock the list and drop new
 * reports once it holds 10. The handler also prefixes the thread name and sends the report to
 * PolicyLog, while logException only stores it.
 */
package com.lanretro.enterprise.mobile.security.util;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class CrashLogger implements Thread.UncaughtExceptionHandler
{
	private static List reports;

	// for adding crash report automatically when an uncaught exception thrown
	@Override
	public final void uncaughtException(final Thread thread, final Throwable t) {
        final StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        String report = stringWriter.toString();
        if (thread != null && thread.getName() != null) {
            report = "[" + thread.getName() + "] " + report;
        }
        synchronized (CrashLogger.reports) {
            // Only the first 10 reports are kept; later ones are dropped from the list but are
            // still logged below.
            if (CrashLogger.reports.size() < 10) {
                CrashLogger.reports.add(report);
            }
        }
        PolicyLog.logDebug(report);
	}

	static {
        // The list is created during class initialization, before either method can lock on it.
        CrashLogger.reports = new ArrayList();
	}
	
	// for adding crash report manually
	public static void logException(final Exception ex){
        final StringWriter stringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stringWriter));
        synchronized (CrashLogger.reports) {
            if (CrashLogger.reports.size() < 10) {
                CrashLogger.reports.add(stringWriter.toString());
            }
        }
	}
}

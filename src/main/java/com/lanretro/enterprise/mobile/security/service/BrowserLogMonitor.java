/*
 * Watches the system log for browser page views and hands each viewed URL to the owning
 * WebProtectionService. run first sets the service's running flag. It then lists /proc and kills
 * every process under this app's uid whose command line starts with "logcat". Next it clears the
 * log buffer and starts its own logcat that keeps only ActivityManager info lines. Each line that
 * matches the browser VIEW-intent pattern and is not older than the monitor's start time yields
 * the text after "dat=", which is passed to onBrowserUrlChanged. Reading stops once
 * service.running turns false, and an IOException is reported through PolicyLog.logAlert.
 */
package com.lanretro.enterprise.mobile.security.service;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BrowserLogMonitor extends Thread {
    /**
     * Compiled on the first run and reused after that. It needs, on one line and in this order,
     * the VIEW action, an http or https data scheme and the browser component.
     */
    private Pattern pattern;
    final WebProtectionService service;

    public BrowserLogMonitor(WebProtectionService service) {
        this.service = service;
        setName("LogMonitor");
    }

    @Override
    public final void run() {
        // The flag is shared with the service, and the read loop below runs only while the service
        // keeps it true.
        service.running = true;
        if (this.service.running) {
            BufferedReader logReader = null;
            try {
                if (this.pattern == null) {
                    this.pattern = Pattern.compile("(act=android\\.intent\\.action\\.VIEW).*(dat=https?).*(cmp=(com\\.android\\.browser/\\.BrowserActivity))");
                }
                // Each /proc entry's owner is compared with this uid, so only this app's own
                // processes are candidates.
                int myUid = android.os.Process.myUid();
                String[] args = new String[]{"ls", "-l", "/proc"};
                Process dumpProcess = Runtime.getRuntime().exec(args);
                BufferedReader dumpReader = new BufferedReader(new InputStreamReader(dumpProcess.getInputStream(), "UTF-8"));
                String line = dumpReader.readLine();
                // Kill logcat processes that run under this app's uid
                while (line != null) {
                    BufferedReader br = null;
                    try {
                        // Only directory entries, whose mode string starts with 'd', can be
                        // process directories; every other line of the listing is skipped.
                        if (line.charAt(0) != 'd') {
                            line = dumpReader.readLine();
                            continue;
                        }
                        // The split is on single whitespace characters, so index 1 is the owner
                        // column and the last field is the entry name, which for a process
                        // directory is its pid; for example an entry ending in "1234" gives pid
                        // "1234".
                        String[] fields = line.split("\\s");
                        File file;
                        if (myUid == android.os.Process.getUidForName(fields[1])
                                && (file = new File("/proc/" + fields[fields.length - 1] + "/cmdline")).exists()) {
                            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                            // cmdline stores the arguments separated by NUL, so the first line
                            // holds the whole command and startsWith checks the program name.
                            String cmd = br.readLine();
                            PolicyLog.logDebug("TAG: cmdline is => " + cmd);
                            if (cmd != null && cmd.startsWith("logcat")) {
                                PolicyLog.logDebug("TAG: XXX kill process=> " + fields[fields.length - 1]);
                                android.os.Process.killProcess(Integer.valueOf(fields[fields.length - 1]));
                            }
                            br.close();
                            br = null;
                        }
                        line = dumpReader.readLine();
                    } catch (Throwable th) {
                        if (dumpProcess != null) {
                            dumpProcess.destroy();
                        }
                        dumpReader.close();
                        if (br != null) {
                            br.close();
                        }
                        throw th;
                    }
                }
                if (dumpProcess != null) {
                    dumpProcess.destroy();
                }
                dumpReader.close();
                // Clears the buffered log before the new reader starts.
                Runtime.getRuntime().exec("logcat -c").destroy();
                // "-v time" prefixes each line with a timestamp in "MM-dd HH:mm:ss.SSS" form. The
                // filter "ActivityManager:I *:S" passes that tag at info level and above and
                // silences every other tag.
                args = new String[]{"logcat", "-v", "time", "ActivityManager:I *:S"};
                Process logProcess = Runtime.getRuntime().exec(args);
                logReader = new BufferedReader(new InputStreamReader(logProcess.getInputStream(), "UTF-8"));
                // This pattern matches logcat's 18-character time prefix, so the two strings
                // compare in time order as plain text; a line stamped one millisecond before now
                // compares lower and is skipped.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
                String now = dateFormat.format(new Date());
                // Once one matching line is at or after the start time, the check is switched off
                // and later lines are not compared again.
                boolean testTime = true;
                while (this.service.running) {
                    line = logReader.readLine();
                    if (line != null) {
                        // Lines naming the resolver chooser activity are dropped before pattern
                        // matching.
                        if (line.contains("cmp=android/com.android.internal.app.ResolverActivity")) {
                            continue;
                        }
                        Matcher matcher = this.pattern.matcher(line);
                        if (matcher.find()) {
                            // Skip entries logged before the monitor started
                            if (testTime) {
                                String date = line.substring(0, 18);
                                PolicyLog.logDebug("ALEX_TST " + now + " | " + date);
                                if (now.compareTo(date) > 0) {
                                    continue;
                                } else {
                                    testTime = false;
                                }
                            }
                            // The URL is taken from just after the four characters of "dat=" up to
                            // the next space.
                            int startIndex = line.indexOf("dat=");
                            if (startIndex > 0) {
                                int endIndex = line.indexOf(" ", startIndex);
                                String url = line.substring(startIndex + 4, endIndex);
                                if (line.contains("com.android.browser/.BrowserActivity")) {
                                    this.service.onBrowserUrlChanged(url);
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                }
                // Reached only after the service clears running.
                logProcess.destroy();
            } catch (IOException e) {
                PolicyLog.logAlert(this.service.serviceContext, 5, this.service.serviceContext.getString(R.string.antiphishing_url_parse_fail) + " " + e.getMessage());
            } finally {
                // Closes the logcat reader on every exit path, including after an IOException.
                if (logReader != null) {
                    try {
                        logReader.close();
                    } catch (IOException ex) {
                        PolicyLog.logDebug(ex.getMessage());
                    }
                }
            }
        }
    }
}

/*
 * Controls the native smrsd daemon and parses crash lines from the device log. startSmrsd installs
 * the daemon binary and its rules file from the class resources into the private smrs_bin
 * directory when they are missing or stale for the current package version. It then launches the
 * daemon with the lock file path, the rules path, a force-stop recovery flag and the log_item
 * directory. The kill and status methods scan the output of the ps command. parseExceptionLine
 * turns one log line about a process exiting on an uncaught exception into an ExceptionRecord.
 */
package com.lanretro.smrs.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manager for the smrsd process and commands.
 *
 */
public class SmrsDaemonManager {
    /**
     * Both patterns capture the PID inside "dalvikvm(...)" together with any padding spaces, so
     * the group is trimmed before parsing; one matches "exiting with", the other "exiting due to"
     * an uncaught exception.
     */
    private static final Pattern UNCAUGHT_EXCEPTION_PATTERN =
            Pattern.compile(".*/dalvikvm\\((\\s*\\d+)\\).*exiting\\s+with\\s+uncaught\\s+exception.*");
    private static final Pattern UNCAUGHT_DUE_PATTERN =
            Pattern.compile(".*/dalvikvm\\((\\s*\\d+)\\).*exiting\\s+due\\s+to\\s+uncaught\\s+exception.*");
    private static final DateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SS");

    /**
     * Log times carry no year, so the current year is assumed unless that puts the entry in the
     * future, in which case the previous year is used; a late-December entry parsed in early
     * January therefore lands in the prior year rather than eleven months ahead.
     */
    private static long parseLogTimestamp(String timestamp)throws ParseException {
        Date date = LOG_TIME_FORMAT.parse(timestamp);
        Calendar calendar = Calendar.getInstance();
        int now = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        calendar.set(Calendar.YEAR, now);
        if (calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            calendar.set(Calendar.YEAR, now - 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Kills each process whose ps line has a token containing "app_process" and whose line also
     * contains the id from findAppId, the first column of the ps line naming this package; the
     * lock file is deleted after the scan.
     */
    public static void killAppProcesses(Context context) {
        Process proc = null;
        try {
            String appid = findAppId(context);
            // Without an id there is nothing to match lines against, so the method stops before
            // running ps or touching the lock file.
            if (appid == null) {
                Log.w("Smrs", "get appid error");
                return;
            }
            String lockfilename = getLockFilePath(context);
            File lockfile = new File(lockfilename);

            proc = Runtime.getRuntime().exec("ps");
            proc.waitFor();
            if (proc.exitValue() == 0) {
                BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    int pid = -1;
                    String[] tokens = line.split("\\s+");
                    for (String token : tokens) {
                        // Only the first all-digit token on a line is kept as the PID; for a ps
                        // line such as "user 1234 56 ... app_process", 1234 is taken, not the
                        // parent PID 56.
                        if (pid < 0 && token.matches("\\d+")) {
                            pid = Integer.valueOf(token);
                        }
                        if (token.contains("app_process") && line.contains(appid)) {
                            android.os.Process.killProcess(pid);
                            Log.d("Smrs", "Kill" + token + " with PID=" + pid);
                        }
                    }
                }
                in.close();
            }
            lockfile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    public static void log(Context context, int priority, String tag, String msg) {
        log(context, priority, tag, msg, null);
    }

    /**
     * A null tag becomes "Smrs" and longer tags are cut to their first 20 characters; ASSERT and
     * any unknown priority are written at debug level.
     */
    public static void log(Context context, int priority, String tag, String msg, Throwable tr) {
        if (tag == null) {
            tag = "Smrs";
        } else if (tag.length() > 20) {
            tag = tag.substring(0, 20);
        }
        switch (priority) {
            case Log.VERBOSE:
                if (tr != null) {
                    Log.v(tag, msg, tr);
                } else {
                    Log.v(tag, msg);
                }
                break;
            case Log.DEBUG:
                if (tr != null) {
                    Log.d(tag, msg, tr);
                } else {
                    Log.d(tag, msg);
                }
                break;
            case Log.INFO:
                if (tr != null) {
                    Log.i(tag, msg, tr);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case Log.WARN:
                if (tr != null) {
                    Log.w(tag, msg, tr);
                } else {
                    Log.w(tag, msg);
                }
                break;
            case Log.ERROR:
                if (tr != null) {
                    Log.e(tag, msg, tr);
                } else {
                    Log.e(tag, msg);
                }
                break;
            case Log.ASSERT:
                if (tr != null) {
                    Log.d(tag, msg, tr);
                } else {
                    Log.d(tag, msg);
                }
                break;
            default:
                if (tr != null) {
                    Log.d(tag, msg, tr);
                } else {
                    Log.d(tag, msg);
                }
                break;
        }
    }

    /**
     * Returns true only when the line matches one of the uncaught-exception patterns; a null
     * result, fewer than three tokens or any parse failure returns false, possibly after some
     * result fields were already written. The time comes from the first two tokens, or from the
     * second and third when the line starts with a "pid=" token.
     */
    public static boolean parseExceptionLine(Context context, String line, ExceptionRecord result) {
        if (result == null) {
            return false;
        }
        try {
            String[] tokens = line.split("\\s+");
            if (tokens.length < 3) {
                return false;
            }
            final String stime;
            if (tokens[0].startsWith("pid=")) {
                stime = tokens[1] + " " + tokens[2];
            } else {
                stime = tokens[0] + " " + tokens[1];
            }
            result.packageName = null;
            // Everything after "UID:" must parse as one integer, so the marker has to end the
            // line, and the UID must map to exactly one package or the line is rejected; a marker
            // at index 0 is treated as absent.
            int index = line.indexOf("UID:");
            if (index > 0) {
                try {
                    int uid = Integer.parseInt(line.substring(index + 4).trim());
                    String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
                    if (packageNames != null && packageNames.length == 1) {
                        result.packageName = packageNames[0];
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            Matcher matcher = UNCAUGHT_EXCEPTION_PATTERN.matcher(line);
            Matcher dueMatcher = UNCAUGHT_DUE_PATTERN.matcher(line);
            // For a line ending "W/dalvikvm(  412): threadid=1: exiting with uncaught exception",
            // group 1 is "  412" and pid becomes 412.
            if (matcher.find()) {
                long pid = Long.parseLong(matcher.group(1).trim());

                result.type = 4;
                result.pid = pid;
                result.timeMillis = parseLogTimestamp(stime);
                return true;
            } else if (dueMatcher.find()) {
                long pid = Long.parseLong(dueMatcher.group(1).trim());
                result.type = 4;
                result.pid = pid;
                result.timeMillis = parseLogTimestamp(stime);
                return true;
            }
        } catch (Throwable t) {
            // malformed line, not an exception record
        }
        return false;
    }

    /**
     * Kills each process whose ps line has a token containing "smrsd" or "/system/bin/logcat",
     * using the first all-digit token on that line as the PID, then deletes the lock file.
     */
    public static void killSmrsProcesses(Context context) {
        Process proc = null;
        try {
            String lockfilename = getLockFilePath(context);
            File lockfile = new File(lockfilename);

            proc = Runtime.getRuntime().exec("ps");
            proc.waitFor();
            if (proc.exitValue() == 0) {
                BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    int pid = -1;
                    String[] tokens = line.split("\\s+");
                    for (String token : tokens) {
                        if (pid < 0 && token.matches("\\d+")) {
                            pid = Integer.valueOf(token);
                        }
                        if (token.contains("smrsd") || token.contains("/system/bin/logcat")) {
                            android.os.Process.killProcess(pid);
                            Log.d("Smrs", "Kill" + token + " with PID=" + pid);
                        }
                    }
                }
                in.close();
            }
            lockfile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    /**
     * Passes "smrsd" to ps and returns true on the first output line mentioning smrsd; an I/O
     * error, an interruption or a nonzero exit code gives false.
     */
    public static boolean isSmrsdRunning(Context context) {
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("ps smrsd");
            proc.waitFor();
            if (proc.exitValue() == 0) {
                BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.contains("smrsd")) {
                        return true;
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return false;
    }

    /**
     * Start Smrsd native process.
     */
    public static void startSmrsd(Context context) {
        Process smrsdProcess = null;
        try {
            final String smrsd_file = new File(context.getDir("smrs_bin", Context.MODE_PRIVATE), "smrsd").getPath();
            final String smrs_rules_file = new File(
                    context.getDir("smrs_bin", Context.MODE_PRIVATE), "smrs_rules.dat").getPath();
            long currentVersion = CollectorPrefs.getSmrsVersion(context);
            PackageInfo pkgInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Replacement happens when the binary is missing, no version is stored (0) or the
            // stored version differs from this package's versionCode, so each app update
            // reinstalls both the binary and the rules.
            boolean replace = !new File(smrsd_file).exists()
                    || currentVersion == 0  || pkgInfo.versionCode != currentVersion;
            if (replace) {
                try {
                    log(context, Log.DEBUG, "Smrs", "smrsd not available or out of date!Replace it");
                    InputStream fis = SmrsDaemonManager.class.getResourceAsStream("/com/lanretro/smrs/smrsd");
                    // Without the bundled binary the method returns before launching anything,
                    // leaving any old binary and the stored version as they were.
                    if (fis == null) {
                        log(context, Log.WARN, "Smrs", "Could not find smrsd resource, abort smrsd start!");
                        return;
                    }
                    FileOutputStream fos = new FileOutputStream(smrsd_file);
                    int read;
                    byte[] buf = new byte[1024];
                    read = fis.read(buf, 0, 1024);
                    while (read != -1) {
                        fos.write(buf, 0, read);
                        read = fis.read(buf);
                    }
                    fis.close();
                    fos.close();
                    // The copied binary is made executable and the chmod is waited for, so the
                    // later exec cannot start before the mode change has finished.
                    smrsdProcess = Runtime.getRuntime().exec("chmod 755 " + smrsd_file);
                    smrsdProcess.waitFor();
                } catch (Throwable t) {
                    // A failed copy or chmod also returns early; because the version is stored
                    // only at the end, the next call tries the replacement again.
                    log(context, Log.DEBUG, "Smrs", "unable to update smrsd:" + t.getMessage());
                    return;
                }
                if (smrsdProcess != null) {
                    smrsdProcess.destroy();
                }

                // replace rules
                InputStream fis = SmrsDaemonManager.class.getResourceAsStream("/com/lanretro/smrs/smrs_rules.dat");
                // The rules are copied only on the replace path, so they follow the binary's
                // version; an error here reaches the outer catch and the version stays unsaved.
                FileOutputStream fos = new FileOutputStream(smrs_rules_file);
                byte[] buf = new byte[1024];
                int read = fis.read(buf, 0, 1024);
                while (read != -1) {
                    fos.write(buf, 0, read);
                    read = fis.read(buf);
                }
                fis.close();
                fos.close();
            }

            String strLockFile = getLockFilePath(context);
            File logDir = context.getDir("log_item", Context.MODE_PRIVATE);
            final String recoverFromForceStop =
                    CollectorPrefs.isRecoverFromForceStop(context) ? "1" : "0";
            if (smrsdProcess != null) {
                smrsdProcess.destroy();
                smrsdProcess = null;
            }
            // The working directory is smrs_bin, which lets the relative "./smrsd" resolve to the
            // installed binary; the arguments are, in order, the lock file, the rules file, "1" or
            // "0" for force-stop recovery, and the log directory.
            smrsdProcess = Runtime.getRuntime().exec(
                    new String[] { "./smrsd", strLockFile, smrs_rules_file, recoverFromForceStop, logDir.getPath() },
                    null,
                    context.getDir("smrs_bin", Context.MODE_PRIVATE));
            // keep record of the last attempt to start smrsd, before reading its output
            CollectorPrefs.setNativeStart(context, System.currentTimeMillis());

            BufferedReader bi =
                new BufferedReader(new InputStreamReader(smrsdProcess.getInputStream()), 8192);
            // Only the first output line is read and logged; readLine blocks until the daemon
            // writes a line or closes its output.
            final String strError = bi.readLine();
            if (strError != null) {
                log(null, Log.INFO, "Smrs", "run Smrsd:" + strError);
            }

            // The version is saved only after the launch and the first read did not throw.
            if (currentVersion != pkgInfo.versionCode) {
                CollectorPrefs.setSmrsVersion(context, pkgInfo.versionCode);
            }
        } catch (Throwable t) {
            log(null, Log.ERROR, "Smrs", "run Smrsd fail", t);
        } finally {
            if (smrsdProcess != null) {
                smrsdProcess.destroy();
                smrsdProcess = null;
            }
        }
    }

    /**
     * The same log_item directory is handed to smrsd as its last argument.
     */
    public static File getLogDirectory(Context context) {
        return context.getDir("log_item", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first column of the first ps line holding a token that contains this app's
     * package name, e.g. "user" from "user 1234 56 ... com.example.app"; returns null when no line
     * matches or ps fails.
     */
    private static String findAppId(final Context context) {
        String appid = null;
        Process proc = null;
        try {
            String lockfilename = getLockFilePath(context);
            File lockfile = new File(lockfilename);

            proc = Runtime.getRuntime().exec("ps");
            proc.waitFor();
            if (proc.exitValue() == 0) {
                BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    String[] tokens = line.split("\\s+");
                    appid = "";
                    for (int i = 0; i < tokens.length; ++i) {
                        if (i == 0) {
                            appid = tokens[i];
                        }
                        if (tokens[i].contains(context.getPackageName())) {
                            Log.d("Smrs", "get appid:" + appid);
                            return appid;
                        }
                    }
                }
                in.close();
            }
            lockfile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return null;
    }

    /**
     * This lock file in smrs_bin is smrsd's first argument and is deleted by the kill methods.
     */
    private static String getLockFilePath(Context context) {
        return new File(context.getDir("smrs_bin", Context.MODE_PRIVATE), "smrsd.lock").getPath();
    }
}

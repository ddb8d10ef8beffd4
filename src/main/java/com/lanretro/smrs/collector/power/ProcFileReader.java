/*
 * Reads one process's memory figures from its statm file under /proc and the remote TCP addresses
 * of each UID from /proc/net/tcp and /proc/net/tcp6, through static methods. readMemoryStats fills
 * a caller-supplied MemoryStats. collectConnections fills a caller-supplied map from UID string to
 * a set of dotted addresses, parsing both files into the same map. I/O failures are logged through
 * SmrsDaemonManager rather than thrown.
 */
package com.lanretro.smrs.collector.power;

import android.util.Log;

import com.lanretro.smrs.util.SmrsDaemonManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Reads memory and TCP connection information from /proc.
 */
public final class ProcFileReader implements ProcSource {

    private static long lastRead = 0;
    
    /**
     * Read memory statistics and update containing object with memory usage.
     *
     * @param pid
     *            Process id of the process
     * @param outStats
     *            Contains memory info (resident memory).
     */
    public static void readMemoryStats(int pid, MemoryStats outStats) {

        // If statm is unreadable, or its first line does not match the statm pattern, the method
        // returns with outStats unchanged; a missing or unreadable pid directory or an empty file
        // resets every field to zero.
        final File procFile = new File("/proc");

        File pidFile = new File(procFile, String.valueOf(pid));
        File statFile;

        if (pidFile.isDirectory() && pidFile.canRead()) {
            statFile = new File(pidFile, "statm");
            if (!statFile.canRead()) 
                return; 
            
            BufferedReader reader = null;
            String line = null;
            try {
                reader = new BufferedReader(new FileReader(statFile), 1024);
                // The loop breaks at once, so only the first line is kept.
                while ((line = reader.readLine()) != null) {
                    break;
                }
            } catch (IOException ex) {
                // After a failed open or read line stays null, which leads to the zeroed result
                // below.
                SmrsDaemonManager.log(null, 
                        Log.ERROR, "Smrs", 
                        ex.getMessage(), ex);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    SmrsDaemonManager.log(null, 
                            Log.ERROR, "Smrs", 
                            e.getMessage(), e);
                }
            }

            if (line != null) {
                Matcher matcher = STATM_PATTERN.matcher(line);
                if (matcher.find()) {
                    // Page counts are converted to kB.
                    outStats.residentText = matcher.group(2);

                    // Resident and shared come from groups 2 and 3, private from groups 4, 5 and 6
                    // summed; a resident count of 250 gives 1000, while residentText keeps the
                    // unconverted 250.
                    outStats.residentBytes = Integer.valueOf(matcher.group(2)).intValue() * 4;
                    outStats.sharedBytes = Integer.valueOf(matcher.group(3)).intValue() * 4;
                    
                    outStats.privateBytes = Integer.valueOf(matcher.group(4)).intValue() * 4;
                    outStats.privateBytes += Integer.valueOf(matcher.group(5)).intValue() * 4;
                    outStats.privateBytes += Integer.valueOf(matcher.group(6)).intValue() * 4;
                }
                return;
            }
        }

        // No readable process entry or no data: report empty stats.
        outStats.residentText = "0";
        outStats.residentBytes = 0;
        outStats.sharedBytes = 0;
        outStats.privateBytes = 0;
    }

    /**
     * Adds each matching line's remote address to the set stored under its UID string, creating
     * the set on first sight. The header is skipped, and reading stops at end of file or at the
     * first empty line. An unreadable file is ignored, and any exception ends the file but keeps
     * what was already added.
     */
    private static void parseTcpFile(File tcpFile, Map output) {
        if (tcpFile.canRead()) {
            BufferedReader reader = null;
            String line;
            try {
                reader = new BufferedReader(new FileReader(tcpFile), 1024);
                reader.readLine(); // skip first line (header)

                while ((line = reader.readLine()) != null && line.length() != 0) {
                    Matcher matcher = TCP_PATTERN.matcher(line);
                    if (matcher.find()) {
                        String uid = matcher.group(6);
                        Set conns;
                        
                        // The set is created even when the socket is then skipped as listening, so
                        // a UID can map to an empty set.
                        if (output.containsKey(uid)) {
                            conns = (Set) output.get(uid);
                        } else {
                            conns = new HashSet();
                            output.put(uid, conns);
                        }
                        
                        String localPort = matcher.group(2);
                        String addr = matcher.group(3);
                        String state = matcher.group(4);
                        
                        // The port after the colon is dropped.
                        String[] fields = addr.split(":");
                        String ip = fields[0];
                        
                        // The address is little-endian hex. Strip leading
                        // zeros and keep at most the last 8 hex digits.
                        while (ip.length() > 0 && 
                                ( ip.charAt(0) == '0' || ip.length() > 8) ) {
                            ip = ip.substring(1, ip.length());
                        }

                        // An all-zero address strips to nothing and becomes 0, giving 0.0.0.0.
                        if (ip.length() == 0) {
                            ip = "0";
                        }

                        // Bytes are emitted lowest first, reversing the hex order: 0100007F
                        // becomes 127.0.0.1. A 32-digit IPv6 field is cut to its last 8 digits by
                        // the stripping loop, so it also yields four dotted numbers.
                        long v = Long.parseLong(ip, 16);
                        byte[] msb = { (byte) ((v >> 0) & 0xFF),
                                (byte) ((v >> 8) & 0xFF),
                                (byte) ((v >> 16) & 0xFF),
                                (byte) ((v >> 24) & 0xFF) };
                        ip = (msb[0] & 0xFF) + "." +
                        (msb[1] & 0xFF) + "." +
                        (msb[2] & 0xFF) + "." +
                        (msb[3] & 0xFF);

                        // Skip sockets in the LISTEN state (0A).
                        if (!state.equals("0A")) {
                            conns.add(ip);
                        }
                    }
                }
            } catch (Exception ex) {
                SmrsDaemonManager.log(null, 
                        Log.ERROR, "Smrs", 
                        ex.getMessage(), ex);
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    SmrsDaemonManager.log(null, 
                            Log.ERROR, "Smrs", 
                            e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Collect connection information for each application.
     * 
     * @param output Mapping of UID to set of remote addresses.
     */
    public static void collectConnections(Map output) {
        // A UID seen in both files ends up with one merged set.
        File ipv4 = new File("/proc/net/tcp");
        File ipv6 = new File("/proc/net/tcp6");
        
        parseTcpFile(ipv4, output);
        parseTcpFile(ipv6, output);
    }
}

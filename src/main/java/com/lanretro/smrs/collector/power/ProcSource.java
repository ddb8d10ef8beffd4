package com.lanretro.smrs.collector.power;

import java.util.regex.Pattern;

/**
 * Line patterns of the /proc files read by {@link ProcFileReader}.
 */
interface ProcSource {

    /**
     * /proc/[pid]/statm: size, resident, shared, text, lib, data and dirty pages, groups 1 to 7.
     */
    Pattern STATM_PATTERN = Pattern.compile(
            "(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)");

    /**
     * /proc/net/tcp and tcp6 rows: local address (1), local port (2), remote "address:port" (3),
     * state (4), queues and timers (5) and the UID (6).
     */
    Pattern TCP_PATTERN = Pattern.compile(
            "\\d+:\\s+([0-9A-Fa-f]+):([0-9A-Fa-f]+)\\s+([0-9A-Fa-f]+:[0-9A-Fa-f]+)\\s+([0-9A-Fa-f]{2})"
            + "\\s+(\\S+\\s+\\S+\\s+\\S+)\\s+(\\d+)");
}

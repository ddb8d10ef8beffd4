/*
 * Estimates battery power per app UID and per device component by multiplying times, byte counts
 * and ping counts from a BatteryStatsProxy with average draws from a PowerProfileReader. Each
 * estimate call builds a fresh PowerSummary. It first adds one AppPower per UID, with per-process
 * ComponentUsage and per-sensor SensorUsage detail. The UID 0 entry then takes any awake time not
 * covered by wake locks or screen-on time. Device-wide entries for radio, screen, wifi, bluetooth,
 * idle CPU and signal bins come last. The same call replaces the public breakdown with the monitor
 * package's logcat, daemon and wake lock shares, so breakdown reflects the latest estimate only
 * after that call returns.
 */
package com.lanretro.smrs.collector.power;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import com.lanretro.smrs.util.BatteryStatsProxy;
import com.lanretro.smrs.util.PowerProfileReader;
import com.lanretro.smrs.util.ProcProxy;
import com.lanretro.smrs.util.SensorProxy;
import com.lanretro.smrs.util.TimerProxy;
import com.lanretro.smrs.util.UidProxy;
import com.lanretro.smrs.util.WakelockProxy;

import java.util.HashMap;
import java.util.Map;

public final class PowerCalculator {
    /**
     * A new instance is created at the start of every estimate call, so a reference taken earlier
     * keeps the previous run's numbers; its fields are assigned, not summed, and only for the
     * monitor package's UID.
     */
    public PowerBreakdown breakdown = new PowerBreakdown();

    /**
     * Adds screen-on time divided by 1000 times the screen.on draw to each brightness bin's time
     * times a share of screen.full that grows with the bin index. With five bins, bin 0 uses (0 +
     * 0.5) / 5 = 0.1 of full power and bin 4 uses 0.9. The sum is divided by 1000 once more.
     */
    private static double screenPower(BatteryStatsProxy stats, int uid,
            PowerProfileReader powerProfile, long now) {
        double power = 0;
        power += (stats.getScreenOnTime(now, uid) / 1000)
                * powerProfile.getAveragePower("screen.on");
        double screenFullPower = powerProfile
                .getAveragePower("screen.full");
        for (int i = 0; i < BatteryStatsProxy.numScreenBrightnessBins; i++) {
            power += ((double) (stats.getScreenBrightnessTime(i, now, uid) / 1000))
                    * (screenFullPower * (i + 0.5f) / BatteryStatsProxy.numScreenBrightnessBins);
        }

        return power / 1000; // To seconds
    }

    /**
     * Each signal strength bin's time is divided by 1000 twice and priced at the radio.on draw
     * indexed by that bin; scanning time is added above DONUT. The scaling is per term, so no
     * final division follows.
     */
    private static double radioPower(BatteryStatsProxy stats, int uid,
            PowerProfileReader powerProfile, long now) {
        double power = 0;
        for (int i = 0; i < BatteryStatsProxy.numSignalStrengthBins; i++) {
            power += (stats.getPhoneSignalStrengthTime(i, now, uid) / 1000 / 1000)
                    * powerProfile.getAveragePowerWithIndex("radio.on", i);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            power += (stats.getPhoneSignalScanningTime(now, uid) / 1000 / 1000)
                    * powerProfile.getAveragePower("radio.scanning");
        }
        return power;
    }

    /**
     * Needs a Context for the sensor service, the package manager and the power profile. The
     * returned maxPower covers UID entries only, because device entries never update it.
     */
    public final PowerSummary estimate(Context context, BatteryStatsProxy stats) {

        PowerSummary summary = new PowerSummary();

        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        PowerProfileReader powerProfile = new PowerProfileReader(context);

        int currentBatteryUid = stats.getUid();

        // CPU power for speed steps
        double[] cpuActivePower = new double[powerProfile.getNumSpeedSteps()];
        // Scratch buffer shared by every process of every UID; it is copied into each
        // ComponentUsage so the next process cannot change an earlier entry.
        long[] cpuActiveTime = new long[powerProfile.getNumSpeedSteps()];

        // Replacing the object here means a monitor process absent from this run leaves its share
        // unset in the new breakdown.
        breakdown = new PowerBreakdown();

        // Calculate power consumption per unit for different speed steps of CPU
        for (int speedStep = 0; speedStep < cpuActivePower.length; speedStep++) {
            // One draw per speed step, indexed like getTimeAtCpuSpeedStep below, so both arrays
            // share the profile's step count.
            cpuActivePower[speedStep] = powerProfile.getAveragePowerWithIndex("cpu.active",
                    speedStep);

        }

        // Per byte of traffic
        {
            int uid = stats.getUid();
            double dtmPower = powerProfile.getAveragePower("wifi.active") / 3600;
            double radioActivePower = powerProfile.getAveragePower("radio.active") / 3600;

            long mobileBytes = 
                    stats.getMobileTcpBytesReceived(uid) +
                    stats.getMobileTcpBytesSent(uid);

            long totalBytes = 
                    stats.getTotalTcpBytesReceived(uid) +
                    stats.getTotalTcpBytesSent(uid);

            // Wifi bytes are whatever part of total traffic the mobile counters do not account
            // for.
            long wifiBytes = totalBytes - mobileBytes;
            long radioTime = stats.getRadioDataUptime() / 1000;
            // Mobile bit rate over the radio data uptime; with no uptime a fixed 200000 is used.
            // Example: 1,000,000 mobile bytes over a radioTime of 4000 gives 1,000,000 * 8 * 1000
            // / 4000 = 2,000,000, so the active draw is spread over 250,000 bytes.
            long mobileBps = radioTime != 0 ? (mobileBytes * 8
                    * 1000 / radioTime) : 200000;
            // Below 8 bits per second the byte rate is taken as 1, so the division is never by zero.
            double mobileActivePower = radioActivePower
                    / Math.max(mobileBps / 8, 1);
            double powerPerByte;
            // Byte-weighted average of the mobile cost per byte and the wifi cost dtmPower /
            // 125000 per byte; 1000 mobile and 3000 wifi bytes give (1000 * mobile + 3000 * wifi)
            // / 4000. With no traffic the price is zero and no division happens.
            if (wifiBytes + mobileBytes != 0) {
                powerPerByte = ((mobileActivePower * mobileBytes)
                        + (dtmPower / 125000.0 * wifiBytes))
                        / (mobileBytes + wifiBytes);
            } else {
                powerPerByte = 0;
            }

            // Process-wise power numbers
            long now = stats.computeBatteryRealtime(
                    SystemClock.elapsedRealtime() * 1000, currentBatteryUid);
            SparseArray<UidProxy> uidStats = stats.getUidStats();
            final int n = uidStats.size();

            // totalTime sums every UID's wake lock time, already divided by 1000, and is later
            // subtracted from uptime for the system entry; systemUsage points at the UID 0 entry
            // once it exists.
            long totalTime = 0;
            AppPower systemUsage = null;
            // UIDs without process stats are still priced, since wake locks, traffic, wifi and
            // sensors can give them power.
            for (int iu = 0; iu < n; iu++) {
                UidProxy u = uidStats.valueAt(iu);

                Map<String, ProcProxy> processStats = u.getProcessStats();

                double powerProcess = 0;
                Map<String, ComponentUsage> entries = new HashMap<String, ComponentUsage>();
                long usageTime = 0;
                long wakeTime = 0;
                long maxWakeTime = 0;
                // The top process is chosen by CPU estimate before the division by 1000, so
                // AppPower.maxCpuPower is on a scale a thousand times that of
                // ComponentUsage.power.
                String mostActiveApp = null;
                double maxPower = 0;

                // Whether this UID belongs to the monitor package.
                boolean isDaemon = false;
                // Only positive UIDs are looked up, and only the first package returned is
                // compared.
                if (u.getUid() > 0) {
                    String packages[] = context.getPackageManager().getPackagesForUid(
                            u.getUid());

                    isDaemon = packages != null && packages.length > 0
                            && packages[0] != null && packages[0].equals("com.lanretro.monitor");
                }

                if (processStats.size() > 0) {
                    for (Map.Entry<String, ProcProxy> procs : processStats.entrySet()) {
                        ProcProxy ps = procs.getValue();
                        String kind = procs.getKey();

                        long userTime = ps.getUserTime(currentBatteryUid);
                        long systemTime = ps.getSystemTime(currentBatteryUid);
                        // Foreground and CPU times are multiplied by 1000 / 100, which is 10 in
                        // integer arithmetic; wakeTime sums the scaled foreground time of all
                        // processes.
                        long wt = ps.getForegroundTime(currentBatteryUid) * (1000 / 100);
                        wakeTime += wt;
                        long totalProcessTime = (userTime + systemTime) * (1000 / 100);
                        double powerProcessThis;

                        // On DONUT and earlier all CPU time is priced at speed step 0.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
                            powerProcessThis = totalProcessTime * cpuActivePower[0];
                        } else {
                            // Splits the process's CPU time over speed steps in proportion to its
                            // time at each. Example with two steps at 30 and 10 and 400 of CPU
                            // time: 0.75 * 400 * p0 + 0.25 * 400 * p1.
                            int totalTimeAtAllSpeeds = 0;
                            // Get the total first.
                            for (int speedStep = 0; speedStep < cpuActivePower.length; speedStep++) {
                                cpuActiveTime[speedStep] = ps
                                        .getTimeAtCpuSpeedStep(speedStep, currentBatteryUid);
                                totalTimeAtAllSpeeds += cpuActiveTime[speedStep];
                            }

                            // With no step time recorded the divisor becomes 1, every share is 0,
                            // and the process gets no CPU power.
                            if (totalTimeAtAllSpeeds == 0) {
                                totalTimeAtAllSpeeds = 1;
                            }

                            powerProcessThis = 0;
                            for (int speedStep = 0; speedStep < cpuActivePower.length; speedStep++) {
                                double percentOfTotal = (double) cpuActiveTime[speedStep]
                                        / totalTimeAtAllSpeeds;
                                powerProcessThis += percentOfTotal * totalProcessTime
                                        * cpuActivePower[speedStep];
                            }
                        }

                        usageTime += totalProcessTime;
                        powerProcess += powerProcessThis;
                        
                        // Each value is divided by 1000 on its own here; a monitor UID with
                        // neither process name leaves these fields untouched.
                        if (isDaemon) {
                            // CPU power of the logcat and smrsd processes.
                            if (kind.equals("logcat")) {
                                breakdown.logcatPower = powerProcessThis / 1000;
                            } else if (kind.equals("smrsd")) {
                                breakdown.daemonPower = powerProcessThis / 1000;
                            }
                        }

                        if (maxPower < powerProcessThis) {
                            maxPower = powerProcessThis;
                            mostActiveApp = procs.getKey();
                        }

                        powerProcessThis /= 1000; // To seconds

                        // Only processes with positive power, CPU time or foreground time get a
                        // detail entry.
                        if (powerProcessThis > 0 ||
                                totalProcessTime > 0 ||
                                wt > 0) {
                            ComponentUsage entry = new ComponentUsage();
                            entry.wakeTime = wt;
                            entry.activeTime = totalProcessTime;
                            entry.power = powerProcessThis;
                            entry.usage = ps;
                            entry.cpuTimes = new long[cpuActiveTime.length];
                            System.arraycopy(cpuActiveTime, 0, entry.cpuTimes, 0,
                                    cpuActiveTime.length);

                            entries.put(procs.getKey(), entry);
                        }

                    }
                }

                // The app's cpuTime is the larger of summed CPU time and summed foreground time.
                usageTime = usageTime > wakeTime ? usageTime : wakeTime;
                powerProcess /= 1000; // To seconds

                // Wake lock power is only counted on API level >= 9.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Partial wake lock time of this app.
                    long wakeLockTime = 0;
                    // Only each wake lock's partial timer counts; a wake lock without one adds
                    // nothing.
                    Map<String, WakelockProxy> wl = u.getWakelockStats();
                    for (Map.Entry<String, WakelockProxy> ent : wl.entrySet()) {
                        TimerProxy timer = ent.getValue().getWakeTime(
                                BatteryStatsProxy.wakeTypePartial);
                        if (timer != null) {
                            wakeLockTime += timer.getTotalTimeLocked(now,
                                    currentBatteryUid);
                        }
                    }

                    wakeLockTime = wakeLockTime / 1000; // To seconds
                    // Adding the app's wake lock time to totalTime keeps the system entry from
                    // being charged for the same awake time.
                    totalTime += wakeLockTime;

                    double awakeTime = (double) wakeLockTime
                            * powerProfile.getAveragePower("cpu.awake") / 1000;
                    
                    if (isDaemon) {
                        // Awake power of the monitor package.
                        breakdown.wakeLockPower = awakeTime;
                    }

                    powerProcess += awakeTime;
                }

                // This UID's bytes are priced at the device-wide powerPerByte, whichever network
                // carried them.
                double powerPerNetworkByte = (u.getTcpBytesReceived(stats.getUid()) + u
                        .getTcpBytesSent(stats.getUid())) * powerPerByte;
                double power = powerProcess + powerPerNetworkByte;

                // Power of the wifi running time of this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Wifi running time is divided by 1000 both before and after applying the
                    // wifi.on draw.
                    power += u.getWifiRunningTime(now, currentBatteryUid) / 1000
                            * powerProfile.getAveragePower("wifi.on") / 1000;
                }

                long gpsTime = 0;
                Map<Integer, SensorUsage> detailedSensorStats = new HashMap<Integer, SensorUsage>();

                Map<Integer, SensorProxy> sensorStats = u.getSensorStats();
                for (Map.Entry<Integer, SensorProxy> ent : sensorStats.entrySet()) {
                    SensorProxy se = ent.getValue();
                    int sensorType = se.getHandle();
                    long sensorTime = se.getSensorTime().getTotalTimeLocked(now, currentBatteryUid) / 1000;
                    double powerSensor;

                    // GPS is priced from the power profile and its time summed into gpsTime; any
                    // other handle uses the device sensor's reported power, or zero when no
                    // default sensor of that type exists.
                    if (sensorType == SensorProxy.gpsSensorType) {
                        powerSensor = powerProfile.getAveragePower("gps.on");
                        gpsTime += sensorTime;
                    } else {
                        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
                        powerSensor = sensor != null ? sensor.getPower() : 0;
                    }
                    double powerSensorThis = sensorTime * powerSensor / 1000; // To seconds
                    power += powerSensorThis;

                    // Detail is keyed by sensor type, so of two sensors sharing a type only the
                    // later detail remains, while both still add to power.
                    if (sensorTime > 0 || powerSensorThis > 0) {
                        SensorUsage detailed = new SensorUsage();
                        detailed.time = sensorTime;
                        detailed.type = sensorType;
                        detailed.power = powerSensorThis;

                        detailedSensorStats.put(sensorType, detailed);
                    }
                }

                // UID 0 is always kept; it receives the unattributed awake
                // time below.
                if (power != 0 || u.getUid() == 0) {
                    // The entry keeps the entries and detailedSensorStats maps built for this UID
                    // by reference.
                    AppPower entry = new AppPower();
                    entry.usage = u;
                    entry.cpuTime = usageTime;
                    entry.totalPower = power;
                    entry.gpsTime = gpsTime;
                    entry.maxCpuPower = maxPower;
                    entry.wakeTime = wakeTime;
                    entry.topKey = mostActiveApp;
                    entry.kind = AppPower.KIND_APP;
                    entry.entries = entries;
                    entry.sensorUsages = detailedSensorStats;
                    // If UID 0 is absent from the stats, no unattributed awake time is charged
                    // after the loop.
                    if (u.getUid() == 0) {
                        systemUsage = entry;
                    }

                    summary.usages.add(entry);
                }

                // Totals are updated for every UID, including those with zero power that got no
                // entry.
                if (power > summary.maxPower) {
                    summary.maxPower = power;
                }

                summary.totalPower += power;
            }

            // Awake time not covered by wake locks or screen-on time is
            // attributed to the system (UID 0) entry.
            if (systemUsage != null) {
                // Uptime, from uptimeMillis times 1000 then divided by 1000, is reduced by all
                // apps' wake lock time and by screen-on time divided by 1000; only a positive
                // remainder is priced at cpu.awake.
                long uptime = stats.computeBatteryUptime(
                        SystemClock.uptimeMillis() * 1000, currentBatteryUid) / 1000;
                long systemRemaining = uptime - totalTime
                        - stats.getScreenOnTime(SystemClock.elapsedRealtime(), 
                                currentBatteryUid) / 1000;
                if (systemRemaining > 0) {
                    double power = (double) systemRemaining
                            * powerProfile.getAveragePower("cpu.awake") / 1000;
                    // The extra power goes to both the system entry and the summary total, and may
                    // make the system entry the maximum.
                    systemUsage.totalPower += power;
                    if (systemUsage.totalPower > summary.maxPower) {
                        summary.maxPower = systemUsage.totalPower;
                    }
                    summary.totalPower += power;
                }
            }
        }

        // appsPower freezes the UID total so the final total can be rebuilt from it plus the
        // device terms.
        double appsPower = summary.totalPower;
        double powerRemaining = 0;
        int batteryUid = stats.getUid();

        // remaining is the battery realtime again, used as the time base of every device query and
        // as the full span for idle CPU.
        long remaining = stats
                .computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, batteryUid);

        // Device-wide entries: radio, screen, wifi, bluetooth, idle CPU and
        // phone signal.

        double powerApp = (double) (stats.getPhoneOnTime(remaining, batteryUid) / 1000)
                * powerProfile.getAveragePower("radio.active") / 1000;
        // Each device term becomes an entry with null usage and a negative kind only when
        // positive, yet is summed either way; AppPower.compareTo sorts null-usage entries before
        // UID entries.
        if (powerApp > 0) {
            AppPower entry = new AppPower();
            entry.totalPower = powerApp;
            entry.usage = null;
            entry.kind = AppPower.KIND_RADIO_ACTIVE;
            summary.usages.add(entry);
        }
        powerRemaining += powerApp;

        powerApp = screenPower(stats, batteryUid, powerProfile, remaining);
        if (powerApp > 0) {
            AppPower entry = new AppPower();
            entry.totalPower = powerApp;
            entry.usage = null;
            entry.kind = AppPower.KIND_SCREEN;
            summary.usages.add(entry);
        }
        powerRemaining += powerApp;

        long wifiOnTime = stats.getWifiOnTime(remaining, batteryUid) / 1000;
        long wifiRunningTime = stats.getWifiRunningTime(remaining, batteryUid) / 1000;
        // The on-time term is multiplied by zero, so only wifi running time is priced at wifi.on.
        powerApp = ((wifiOnTime * 0 * powerProfile.getAveragePower("wifi.on")) + (wifiRunningTime * powerProfile
                .getAveragePower("wifi.on"))) / 1000;
        if (powerApp > 0) {
            AppPower entry = new AppPower();
            entry.totalPower = powerApp;
            entry.usage = null;
            entry.kind = AppPower.KIND_WIFI;
            summary.usages.add(entry);
        }
        powerRemaining += powerApp;

        long btOnTime = stats.getBluetoothOnTime(remaining, batteryUid) / 1000;
        double bluetoothPower = btOnTime * powerProfile.getAveragePower("bluetooth.on") / 1000;
        // Each bluetooth ping adds the bluetooth.at draw divided by 1000.
        bluetoothPower += stats.getBluetoothPingCount() *
                powerProfile.getAveragePower("bluetooth.at") / 1000;
        if (bluetoothPower > 0) {
            AppPower entry = new AppPower();
            entry.totalPower = bluetoothPower;
            entry.usage = null;
            entry.kind = AppPower.KIND_BLUETOOTH;
            summary.usages.add(entry);
        }
        powerRemaining += bluetoothPower;

        // Idle CPU power while the screen is off.
        powerApp = (remaining - stats.getScreenOnTime(remaining, batteryUid))
                / 1000 * powerProfile.getAveragePower("cpu.idle") / 1000;
        // Idle time is battery realtime minus screen-on time; if screen-on time is larger the
        // result is negative, gets no entry, and still lowers powerRemaining.
        if (powerApp > 0) {
            AppPower entry = new AppPower();
            entry.totalPower = powerApp;
            entry.usage = null;
            entry.kind = AppPower.KIND_BATTERY;
            summary.usages.add(entry);
        }
        powerRemaining += powerApp;
        // powerTotal starts from the five earlier device terms; the signal-bin radio term follows.
        double powerTotal = powerRemaining;

         powerApp = radioPower(stats, batteryUid, powerProfile, remaining);
         if (powerApp > 0) {
             AppPower entry = new AppPower();
             entry.totalPower = powerApp;
             entry.usage = null;
             entry.kind = AppPower.KIND_RADIO_MISC;
             summary.usages.add(entry);
         }
        powerTotal += powerApp;
        
        // The final total is UID power, system remainder included, plus all six device terms.
        summary.totalPower = appsPower + powerTotal;

        return summary;
    }
}

/*
 * Reads a snapshot of the system's battery statistics and exposes its counters through plain Java
 * calls. The static block resolves the internal BatteryStatsImpl class once per process, along
 * with its methods, its parcel creator and several constants. Each constructor call then fetches
 * fresh serialized stats over Binder, rebuilds a BatteryStatsImpl from the bytes and keeps it in
 * batteryStats. Every getter invokes one resolved method on that object by reflection and returns
 * 0 when anything is missing or throws, so callers get numbers rather than exceptions. getUidStats
 * wraps each per-uid entry in a UidProxy, which leads on to ProcProxy, SensorProxy, WakelockProxy
 * and TimerProxy objects.
 */
package com.lanretro.smrs.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Method;

public final class BatteryStatsProxy {

  /**
   * Uid given to the constructor and returned by getUid; the uid arguments of the byte-count
   * getters are separate and never read this field.
   */
  private int uid;
  /**
   * Deserialized snapshot for this instance; every getter checks it for null before invoking
   * anything on it.
   */
  private Object batteryStats = null;
  /**
   * The reflection handles below are shared by all instances and filled once by the static block.
   * Any handle left null makes its getter throw inside its own try, so that getter falls into the
   * catch and returns 0.
   */
  private static Class batteryStatsClass = null;
  private static Method getUidStatsMethod = null;
  private static Method getUidStatsLockedMethod = null;
  private static Method computeUptimeMethod = null;
  private static Method computeRealtimeMethod = null;
  private static Method computeBatteryUptimeMethod = null;
  private static Method computeBatteryRealtimeMethod = null;
  private static Method getMobileTcpBytesReceivedMethod = null;
  private static Method getMobileTcpBytesSentMethod = null;
  private static Method getTotalTcpBytesReceivedMethod = null;
  private static Method getTotalTcpBytesSentMethod = null;
  private static Method getRadioDataUptimeMethod = null;
  private static Method getPhoneOnTimeMethod = null;
  private static Method getScreenOnTimeMethod = null;
  private static Method getScreenBrightnessTimeMethod = null;
  private static Method getPhoneSignalStrengthTimeMethod = null;
  private static Method getPhoneSignalScanningTimeMethod = null;
  private static Method getWifiOnTimeMethod = null;
  private static Method getWifiRunningTimeMethod = null;
  private static Method getBluetoothOnTimeMethod = null;
  private static Method getBluetoothPingCountMethod = null;
  private static Method startIteratingHistoryMethod = null;
  private static Method getNextHistoryMethod = null;
  /**
   * Creator read from BatteryStatsImpl.CREATOR; the constructor uses it to rebuild the stats
   * object from the fetched bytes.
   */
  private static Parcelable.Creator creator = null;

  /**
   * Field initializers run before the static block, so any constant the block has not reached when
   * it throws keeps the value given here. For example, the bin counts stay 5 and the STATS
   * selectors stay 0.
   */
  public static int wakeTypePartial = 0;

  /**
   * Period selectors read from the internal class; these are the values callers pass as the which
   * argument of the time and byte getters.
   */
  public static int STATS_UNPLUGGED = 0;
  public static int STATS_TOTAL = 0;
  public static int STATS_LAST = 0;
  public static int STATS_SINCE_CHARGED = 0;
  public static int STATS_CURRENT = 0;

  /**
   * Bin counts that go with the bin argument of getScreenBrightnessTime and
   * getPhoneSignalStrengthTime.
   */
  public static int numScreenBrightnessBins = 5;
  public static int numSignalStrengthBins = 5;

  static {
    // One try covers every lookup, so the first exception ends the block and leaves all later
    // handles and constants at their defaults.
    try {
      batteryStatsClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
      getUidStatsMethod = ReflectionUtil.findMethod(batteryStatsClass, "getUidStats");
      getUidStatsLockedMethod = ReflectionUtil.findMethod(batteryStatsClass, "getUidStatsLocked", int.class);
      // Parameter lists must match the internal signatures exactly; (long, int) is the time and
      // which pair that the getters pass through unchanged.
      computeUptimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "computeUptime", new Class[] {long.class, int.class});
      computeRealtimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "computeRealtime", new Class[] {long.class, int.class});
      computeBatteryUptimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "computeBatteryUptime", new Class[] {long.class, int.class});
      computeBatteryRealtimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "computeBatteryRealtime", new Class[] {long.class, int.class});
      getMobileTcpBytesReceivedMethod = ReflectionUtil.findMethod(batteryStatsClass, "getMobileTcpBytesReceived", new Class[] {int.class});
      getMobileTcpBytesSentMethod = ReflectionUtil.findMethod(batteryStatsClass, "getMobileTcpBytesSent", new Class[] {int.class});
      getTotalTcpBytesReceivedMethod = ReflectionUtil.findMethod(batteryStatsClass, "getTotalTcpBytesReceived", new Class[] {int.class});
      getTotalTcpBytesSentMethod = ReflectionUtil.findMethod(batteryStatsClass, "getTotalTcpBytesSent", new Class[] {int.class});
      getRadioDataUptimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getRadioDataUptime");
      getPhoneOnTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getPhoneOnTime", new Class[] {long.class, int.class});
      getScreenOnTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getScreenOnTime", new Class[] {long.class, int.class});
      getScreenBrightnessTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getScreenBrightnessTime", new Class[] {int.class, long.class, int.class});
      getPhoneSignalStrengthTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getPhoneSignalStrengthTime", new Class[] {int.class, long.class, int.class});
      getPhoneSignalScanningTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getPhoneSignalScanningTime", new Class[] {long.class, int.class});
      getWifiOnTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getWifiOnTime", new Class[] {long.class, int.class});
      getWifiRunningTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getWifiRunningTime", new Class[] {long.class, int.class});
      // getWifiRunningTime later invokes whichever of the two methods was found, with the same
      // (time, which) arguments.
      if (getWifiRunningTimeMethod == null) {
        // fall back to the global variant of the method
        getWifiRunningTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getGlobalWifiRunningTime", new Class[] {long.class, int.class});
      }
      getBluetoothOnTimeMethod = ReflectionUtil.findMethod(batteryStatsClass, "getBluetoothOnTime", new Class[] {long.class, int.class});
      getBluetoothPingCountMethod = ReflectionUtil.findMethod(batteryStatsClass, "getBluetoothPingCount");

      startIteratingHistoryMethod = ReflectionUtil.findMethod(batteryStatsClass, "startIteratingHistoryLocked");
      getNextHistoryMethod = ReflectionUtil.findMethod(batteryStatsClass, "getNextHistoryLocked", new Class[] {Object.class});

      // getField(...).get(null) reads a public static field. A missing field throws here and skips
      // every constant below.
      creator = (Parcelable.Creator)batteryStatsClass.getField("CREATOR").get(null);
      // Hands the two alternative field names, in order, to ReflectionUtil.getFirstStaticField
      // together with 3; the cast assumes an Integer comes back.
      STATS_UNPLUGGED = (Integer)ReflectionUtil.getFirstStaticField(batteryStatsClass, null,
          new String[]{"STATS_UNPLUGGED", "STATS_SINCE_UNPLUGGED"}, 3);

      // Same lookup for the total selector, trying STATS_TOTAL before STATS_SINCE_CHARGED and
      // passing 0 as the last argument.
      STATS_TOTAL = (Integer)ReflectionUtil.getFirstStaticField(batteryStatsClass, null,
          new String[]{"STATS_TOTAL", "STATS_SINCE_CHARGED"}, 0);

      // These constants have no alternative name, so a missing one aborts the block here; the bin
      // counts and wakeTypePartial then keep their defaults.
      STATS_LAST = (Integer)batteryStatsClass.getField("STATS_LAST").get(null);
      STATS_SINCE_CHARGED = (Integer)batteryStatsClass.getField("STATS_SINCE_CHARGED").get(null);
      STATS_CURRENT = (Integer)batteryStatsClass.getField("STATS_CURRENT").get(null);
      numScreenBrightnessBins = (Integer)batteryStatsClass.getField("NUM_SCREEN_BRIGHTNESS_BINS").get(null);
      // The inner try gives this count a second source, the SignalStrength field. If both reads
      // fail, the outer catch runs and wakeTypePartial stays 0.
      try {
        numSignalStrengthBins = (Integer)batteryStatsClass.getField("NUM_SIGNAL_STRENGTH_BINS").get(null);
      } catch (Exception e) {
        // otherwise it is a field of android.telephony.SignalStrength
        numSignalStrengthBins = (Integer)SignalStrength.class.getField("NUM_SIGNAL_STRENGTH_BINS").get(null);
      }
      wakeTypePartial = (Integer)batteryStatsClass.getField("WAKE_TYPE_PARTIAL").get(null);
    }
    catch (Throwable e) {
      // Failure is only logged, so the class still loads. If it happened before creator was read,
      // constructors then fail on the null creator, and getters return 0.
      Log.e("BatteryStatsProxy", "Load internal class fail", e);
    }
  }

  /**
   * Fetches and decodes a fresh snapshot. Any RuntimeException during the fetch, the unmarshalling
   * or the creation is rethrown as a RemoteException with the original as its cause, for example a
   * null reply array or a null creator. RemoteExceptions from the fetch pass straight through, so
   * callers handle one checked type.
   */
  public BatteryStatsProxy(int uid) throws RemoteException {
    try {
      this.uid = uid;
      byte data[] = fetchBatteryInfo(ServiceManagerHelper.getServiceBinder("batteryinfo"));
      // The parcel is taken from the pool and recycled in the finally even when createFromParcel
      // throws.
      Parcel p = Parcel.obtain();
      try {
        p.unmarshall(data, 0, data.length);
        // unmarshall leaves the read position after the copied bytes, so the parcel must be
        // rewound to 0 before createFromParcel can read them.
        p.setDataPosition(0);
        batteryStats = creator.createFromParcel(p);
      } finally {
        p.recycle();
      }
    } catch (RuntimeException e) {
      RemoteException remoteException = new RemoteException();
      remoteException.initCause(e);
      throw remoteException;
    }
  }

  /**
   * Sends one raw Binder transaction, using the interface's first call code, whose request holds
   * only the interface token, and returns the byte array from the reply. readException rethrows
   * any exception the service wrote before the array is read. Both parcels are recycled whatever
   * the outcome.
   */
  private static byte[] fetchBatteryInfo(IBinder binder) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The token must match the service's interface descriptor, or the remote side refuses the
      // call.
      data.writeInterfaceToken("com.android.internal.app.IBatteryStats");
      binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
      reply.readException();
      return reply.createByteArray();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  /**
   * Returns a new SparseArray with the same keys as the internal one, each value wrapped in a
   * UidProxy. It is empty when no snapshot is held, when the internal array is null or when the
   * call fails; a failure partway keeps the entries appended so far. keyAt walks the keys in
   * ascending order, so each append lands at the end.
   */
  public SparseArray<UidProxy> getUidStats() {
    SparseArray<UidProxy> res = new SparseArray<UidProxy>();
    if (batteryStats != null) {
      try {
        SparseArray<Object> result = (SparseArray)getUidStatsMethod.invoke(batteryStats);
        if (result != null) {
          int n = result.size();
          for (int i = 0; i < n; i++) {
            res.append(result.keyAt(i), new UidProxy(result.valueAt(i)));
          }
        }
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getUidStats() fail", e);
      }
    }
    return res;
  }

  public int getUid() {
    return uid;
  }

  /**
   * Every getter below follows this pattern: start at 0, invoke the handle with boxed arguments
   * that reflection unboxes to the declared primitives, then unbox the result. A null snapshot,
   * null handle, null result or any thrown error all leave 0, so 0 can mean a real zero or an
   * unavailable value.
   */
  public long getMobileTcpBytesReceived(int uid) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getMobileTcpBytesReceivedMethod.invoke(batteryStats, uid);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getMobileTcpBytesReceived() fail", e);
      }
    }
    return res;
  }

  public long getMobileTcpBytesSent(int uid) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getMobileTcpBytesSentMethod.invoke(batteryStats, uid);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getMobileTcpBytesSent() fail", e);
      }
    }
    return res;
  }

  public long getTotalTcpBytesReceived(int uid) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getTotalTcpBytesReceivedMethod.invoke(batteryStats, uid);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getTotalTcpBytesReceived() fail", e);
      }
    }
    return res;
  }

  public long getTotalTcpBytesSent(int uid) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getTotalTcpBytesSentMethod.invoke(batteryStats, uid);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getTotalTcpBytesSent() fail", e);
      }
    }
    return res;
  }

  /**
   * Takes no period selector, matching the parameterless lookup in the static block.
   */
  public long getRadioDataUptime() {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getRadioDataUptimeMethod.invoke(batteryStats);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getRadioDataUptime() fail", e);
      }
    }
    return res;
  }

  public long getPhoneOnTime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getPhoneOnTimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getPhoneOnTime() fail", e);
      }
    }
    return res;
  }

  public long getScreenOnTime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getScreenOnTimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getScreenOnTime() fail", e);
      }
    }
    return res;
  }

  /**
   * bin is passed through unchecked; any exception the internal method raises for it is caught,
   * and the result is 0.
   */
  public long getScreenBrightnessTime(int bin, long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getScreenBrightnessTimeMethod.invoke(batteryStats, bin, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getScreenBrightnessTime() fail", e);
      }
    }
    return res;
  }

  /**
   * Same unchecked bin pass-through as getScreenBrightnessTime.
   */
  public long getPhoneSignalStrengthTime(int bin, long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getPhoneSignalStrengthTimeMethod.invoke(batteryStats, bin, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getPhoneSignalStrengthTime() fail", e);
      }
    }
    return res;
  }

  public long getPhoneSignalScanningTime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getPhoneSignalScanningTimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getPhoneSignalScanningTime() fail", e);
      }
    }
    return res;
  }

  public long getWifiOnTime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getWifiOnTimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getWifiOnTime() fail", e);
      }
    }
    return res;
  }

  /**
   * Invokes whichever of getWifiRunningTime and getGlobalWifiRunningTime the static block stored.
   */
  public long getWifiRunningTime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getWifiRunningTimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getWifiRunningTime() fail", e);
      }
    }
    return res;
  }

  public long getBluetoothOnTime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long)getBluetoothOnTimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getBluetoothOnTime() fail", e);
      }
    }
    return res;
  }

  /**
   * The count is an int, so the result is cast to Integer rather than Long; a failed cast is
   * caught like any other error and yields 0.
   */
  public int getBluetoothPingCount() {
    int res = 0;
    if (batteryStats != null) {
      try {
        Integer result = (Integer)getBluetoothPingCountMethod.invoke(batteryStats);
        res = result.intValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "getBluetoothPingCount() fail", e);
      }
    }
    return res;
  }

  /**
   * The four compute methods hand time and which over as given, with no conversion, and keep the
   * zero-on-failure pattern.
   */
  public long computeUptime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long) computeUptimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "computeUptime() fail", e);
      }
    }
    return res;
  }

  public long computeRealtime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long) computeRealtimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "computeRealtime() fail", e);
      }
    }
    return res;
  }

  public long computeBatteryUptime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long) computeBatteryUptimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "computeRealtime() fail", e);
      }
    }
    return res;
  }

  public long computeBatteryRealtime(long time, int which) {
    long res = 0;
    if (batteryStats != null) {
      try {
        Long result = (Long) computeBatteryRealtimeMethod.invoke(batteryStats, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("BatteryStatsProxy", "computeBatteryRealtime() fail", e);
      }
    }
    return res;
  }

}

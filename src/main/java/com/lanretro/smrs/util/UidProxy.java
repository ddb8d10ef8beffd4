/*
 * Wraps one per-uid entry from the battery snapshot and turns its nested internal maps into maps
 * of proxies. The static block resolves the Uid class and its methods once, and
 * BatteryStatsProxy.getUidStats creates one UidProxy per uid. Scalar getters invoke a handle and
 * return 0 on a null entry or any failure. The map getters copy each internal entry into a new
 * Hashtable, wrapping values in SensorProxy, WakelockProxy or ProcProxy.
 */
package com.lanretro.smrs.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class UidProxy {

  /**
   * Internal Uid object. When null, the scalar getters return 0 and the map getters return empty
   * maps.
   */
  private Object uidStats = null;

  private static Class uidClass = null;
  private static Method getUidMethod = null;
  private static Method getSensorStatsMethod = null;
  private static Method getProcessStatsMethod = null;
  private static Method getTcpBytesReceivedMethod = null;
  private static Method getTcpBytesSentMethod = null;
  private static Method getWifiRunningTimeMethod = null;
  private static Method getWakelockStatsMethod = null;

  static {
    try {
      uidClass = Class.forName("android.os.BatteryStats$Uid");
      getUidMethod = ReflectionUtil.findMethod(uidClass, "getUid");
      getSensorStatsMethod = ReflectionUtil.findMethod(uidClass, "getSensorStats");
      getProcessStatsMethod = ReflectionUtil.findMethod(uidClass, "getProcessStats");
      getTcpBytesReceivedMethod = ReflectionUtil.findMethod(uidClass, "getTcpBytesReceived", new Class[] {int.class});
      getTcpBytesSentMethod = ReflectionUtil.findMethod(uidClass, "getTcpBytesSent", new Class[] {int.class});
      getWifiRunningTimeMethod = ReflectionUtil.findMethod(uidClass, "getWifiRunningTime", new Class[] {long.class, int.class});
      getWakelockStatsMethod = ReflectionUtil.findMethod(uidClass, "getWakelockStats");
    }
    catch (Throwable e) {
      Log.e("UidProxyInit", "Load internal class fail", e);
    }
  }

  public UidProxy(Object uidStats) {
    this.uidStats = uidStats;
  }

  public int getUid() {
    int res = 0;
    if (uidStats != null) {
      try {
        Integer result = (Integer)getUidMethod.invoke(uidStats);
        res = result.intValue();
      } catch (Throwable e) {
        Log.e("UidProxy", "getUid() fail", e);
      }
    }
    return res;
  }

  /**
   * Copies the internal sensor map into a Hashtable under the same Integer keys, and the result is
   * never null. Hashtable.put throws on a null key, and the catch then returns the entries copied
   * so far.
   */
  public Map getSensorStats() {
    Map res = new Hashtable<Integer, SensorProxy>();
    if (uidStats != null) {
      try {
        Map result = (Map)getSensorStatsMethod.invoke(uidStats);
        if (result != null) {
          Iterator<Integer> i = result.keySet().iterator();
          while (i.hasNext()) {
            Integer key = i.next();
            res.put(key, new SensorProxy(result.get(key)));
          }
        }
      } catch (Throwable e) {
        Log.e("UidProxy", "getSensorStats() fail", e);
      }
    }
    return res;
  }

  /**
   * Same copy as getSensorStats, with String keys and WakelockProxy values; Hashtable keeps no
   * defined iteration order, so the internal order is lost.
   */
  public Map getWakelockStats() {
    Map res = new Hashtable<String, WakelockProxy>();
    if (uidStats != null) {
      try {
        Map result = (Map)getWakelockStatsMethod.invoke(uidStats);
        if (result != null) {
          Iterator<String> i = result.keySet().iterator();
          while (i.hasNext()) {
            String key = i.next();
            res.put(key, new WakelockProxy(result.get(key)));
          }
        }
      } catch (Throwable e) {
        Log.e("UidProxy", "getWakelockStats() fail", e);
      }
    }
    return res;
  }

  /**
   * Same copy again, with one ProcProxy per process-name key.
   */
  public Map getProcessStats() {
    Map res = new Hashtable<String, ProcProxy>();
    if (uidStats != null) {
      try {
        Map result = (Map)getProcessStatsMethod.invoke(uidStats);
        if (result != null) {
          Iterator<String> i = result.keySet().iterator();
          while (i.hasNext()) {
            String key = i.next();
            res.put(key, new ProcProxy(result.get(key)));
          }
        }
      } catch (Throwable e) {
        Log.e("UidProxy", "getProcessStats() fail", e);
      }
    }
    return res;
  }

  /**
   * Unlike the other getters, this one checks the handle for null first, so a missing method
   * returns 0 without logging an error.
   */
  public long getWifiRunningTime(long time, int which) {
    long res = 0;
    if (uidStats != null) {
      if (getWifiRunningTimeMethod != null) {
        try {
          Long result = (Long)getWifiRunningTimeMethod.invoke(uidStats, time, which);
          res = result.longValue();
        } catch (Throwable e) {
          Log.e("UidProxy", "getWifiRunningTime() fail", e);
        }
      }
    }
    return res;
  }

  /**
   * which is the only argument and is passed through unchanged; the result is 0 for a null entry
   * or any failure.
   */
  public long getTcpBytesReceived(int which) {
    long res = 0;
    if (uidStats != null) {
      try {
        Long result = (Long)getTcpBytesReceivedMethod.invoke(uidStats, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("UidProxy", "getTcpBytesReceived() fail", e);
      }
    }
    return res;
  }

  public long getTcpBytesSent(int which) {
    long res = 0;
    if (uidStats != null) {
      try {
        Long result = (Long)getTcpBytesSentMethod.invoke(uidStats, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("UidProxy", "getTcpBytesSent() fail", e);
      }
    }
    return res;
  }
}

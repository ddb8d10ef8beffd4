/*
 * Wraps one per-process stats object from the battery snapshot and reads its counters by
 * reflection. The static block resolves the internal Proc class and its methods once for all
 * instances, and UidProxy.getProcessStats builds one ProcProxy per process entry. Each getter
 * invokes its handle with the which selector and unboxes the result. It returns 0 when the wrapped
 * object is null or the call throws.
 */
package com.lanretro.smrs.util;

import android.util.Log;

import java.lang.reflect.Method;

public final class ProcProxy {

  /**
   * Internal object this proxy reads. When null, every getter returns 0 without invoking anything.
   */
  private Object procStats = null;

  private static Class procClass = null;
  private static Method getUserTimeMethod = null;
  private static Method getSystemTimeMethod = null;
  private static Method getForegroundTimeMethod = null;
  private static Method getStartsMethod = null;
  private static Method getTimeAtCpuSpeedStepMethod = null;

  static {
    // One try covers every lookup, so an exception leaves the remaining handles null. Their
    // getters then throw inside their own try and return 0.
    try {
      procClass = Class.forName("android.os.BatteryStats$Uid$Proc");
      getUserTimeMethod = ReflectionUtil.findMethod(procClass, "getUserTime", new Class[] {int.class});
      getSystemTimeMethod = ReflectionUtil.findMethod(procClass, "getSystemTime", new Class[] {int.class});
      getForegroundTimeMethod = ReflectionUtil.findMethod(procClass, "getForegroundTime", new Class[] {int.class});
      getStartsMethod = ReflectionUtil.findMethod(procClass, "getStarts", new Class[] {int.class});
      getTimeAtCpuSpeedStepMethod = ReflectionUtil.findMethod(procClass, "getTimeAtCpuSpeedStep", new Class[] {int.class, int.class});
    }
    catch (Throwable e) {
      Log.e("ProcProxy", "Load internal class fail", e);
    }
  }

  public ProcProxy(Object procStats) {
    this.procStats = procStats;
  }

  /**
   * which is the period selector, one of the BatteryStatsProxy STATS values, passed through
   * unchanged.
   */
  public long getUserTime(int which) {
    long res = 0;
    if (procStats != null) {
      try {
        Long result = (Long)getUserTimeMethod.invoke(procStats, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("ProcProxy", "getUserTime() fail", e);
      }
    }
    return res;
  }

  public long getSystemTime(int which) {
    long res = 0;
    if (procStats != null) {
      try {
        Long result = (Long)getSystemTimeMethod.invoke(procStats, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("ProcProxy", "getSystemTime() fail", e);
      }
    }
    return res;
  }

  public long getForegroundTime(int which) {
    long res = 0;
    if (procStats != null) {
      try {
        Long result = (Long)getForegroundTimeMethod.invoke(procStats, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("ProcProxy", "getForegroundTime() fail", e);
      }
    }
    return res;
  }

  /**
   * The start count is an int, so the result is unboxed from Integer rather than Long.
   */
  public int getStarts(int which) {
    int res = 0;
    if (procStats != null) {
      try {
        Integer result = (Integer)getStartsMethod.invoke(procStats, which);
        res = result.intValue();
      } catch (Throwable e) {
        Log.e("ProcProxy", "getStarts() fail", e);
      }
    }
    return res;
  }

  /**
   * speedStep is passed through unchecked; any exception the internal method raises for it comes
   * back here as 0.
   */
  public long getTimeAtCpuSpeedStep(int speedStep, int which) {
    long res = 0;
    if (procStats != null) {
      try {
        Long result = (Long)getTimeAtCpuSpeedStepMethod.invoke(procStats, speedStep, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("ProcProxy", "getTimeAtCpuSpeedStep() fail", e);
      }
    }
    return res;
  }


}

/*
 * Wraps one internal timer and reads its total time through a method handle resolved once in the
 * static block; SensorProxy and WakelockProxy hand their timers to it.
 */
package com.lanretro.smrs.util;

import android.util.Log;

import java.lang.reflect.Method;

public final class TimerProxy {

  private Object timer = null;

  private static Class timerClass = null;
  private static Method totalTimeMethod = null;

  static {
    try {
      timerClass = Class.forName("android.os.BatteryStats$Timer");
      totalTimeMethod = ReflectionUtil.findMethod(timerClass, "getTotalTimeLocked", new Class[]{long.class, int.class});
    }
    catch (Throwable e) {
      Log.e("TimerProxy", "Load internal class fail", e);
    }
  }

  public TimerProxy(Object timer) {
    this.timer = timer;
  }

  /**
   * Returns 0 when no timer is wrapped or the call fails; the log message records time and which
   * to identify the failing query.
   */
  public long getTotalTimeLocked(long time, int which) {
    long res = 0;
    if (timer != null) {
      try {
        Long result = (Long)totalTimeMethod.invoke(timer, time, which);
        res = result.longValue();
      } catch (Throwable e) {
        Log.e("TimerProxy", "getTotalTimeLocked(" + time + "," + which + ") fail", e);
      }
    }
    return res;
  }
}

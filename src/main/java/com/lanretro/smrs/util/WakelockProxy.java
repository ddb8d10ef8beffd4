/*
 * Wraps one internal wakelock entry and returns its timer for a given wake type as a TimerProxy,
 * using a method handle resolved once in the static block.
 */
package com.lanretro.smrs.util;

import android.util.Log;

import java.lang.reflect.Method;

public final class WakelockProxy {

  private Object wakelock = null;

  private static Class wakelockClass = null;
  private static Method getWakeTimeMethod = null;

  static {
    try {
      wakelockClass = Class.forName("android.os.BatteryStats$Uid$Wakelock");
      getWakeTimeMethod = ReflectionUtil.findMethod(wakelockClass, "getWakeTime", new Class[] {int.class});
    }
    catch (Throwable e) {
      Log.e("WakelockProxy", "Load internal class fail", e);
    }
  }

  public WakelockProxy(Object wakelock) {
    this.wakelock = wakelock;
  }

  /**
   * type selects the timer, for example BatteryStatsProxy.wakeTypePartial. The result is null when
   * no wakelock is wrapped or the call throws.
   */
  public TimerProxy getWakeTime(int type) {
    TimerProxy res = null;
    if (wakelock != null) {
      try {
        Object result = getWakeTimeMethod.invoke(wakelock, type);
        res = new TimerProxy(result);
      } catch (Throwable e) {
        Log.e("WakelockProxy", "getWakeTime() fail", e);
      }
    }
    return res;
  }
}

/*
 * Wraps one per-sensor stats entry and exposes its handle and its timer by reflection.
 * gpsSensorType holds the GPS constant, read once from the internal class, so callers can compare
 * it with getHandle.
 */
package com.lanretro.smrs.util;

import android.util.Log;

import java.lang.reflect.Method;

public final class SensorProxy {

  private Object sensor = null;

  private static Class sensorClass = null;
  private static Method getSensorTimeMethod = null;
  private static Method getHandleMethod = null;
  public static int gpsSensorType = 0;

  static {
    try {
      sensorClass = Class.forName("android.os.BatteryStats$Uid$Sensor");
      getSensorTimeMethod = ReflectionUtil.findMethod(sensorClass, "getSensorTime");
      getHandleMethod = ReflectionUtil.findMethod(sensorClass, "getHandle");
      gpsSensorType = (Integer)sensorClass.getField("GPS").get(null);
    }
    catch (Throwable e) {
      Log.e("SensorProxy", "Load internal class fail", e);
    }
  }

  public SensorProxy(Object sensor) {
    this.sensor = sensor;
  }

  /**
   * Returns null when no sensor is wrapped or the call throws. A null timer from the internal
   * method is still wrapped, and that proxy then reports 0.
   */
  public TimerProxy getSensorTime() {
    TimerProxy res = null;
    if (sensor != null) {
      try {
        Object result = getSensorTimeMethod.invoke(sensor);
        res = new TimerProxy(result);
      } catch (Throwable e) {
        Log.e("TimerProxy", "getSensorTime() fail", e);
      }
    }
    return res;
  }

  /**
   * Returns 0 for a null sensor or a failed call, which callers cannot tell apart from a real
   * handle of 0.
   */
  public int getHandle() {
    int res = 0;
    if (sensor != null) {
      try {
        Integer result = (Integer)getHandleMethod.invoke(sensor);
        res = result.intValue();
      } catch (Throwable e) {
        Log.e("TimerProxy", "getHandle() fail", e);
      }
    }
    return res;
  }
}

package com.lanretro.smrs.collector.tasks;

import android.content.Intent;

import com.lanretro.smrs.collector.Config;

/**
 * config supplies the verbose flag through its enabled field; either field may be null.
 */
public final class TaskParams
{ public Intent intent;
  public Config config;
}

package com.lanretro.smrs.collector.tasks;

import android.content.Context;
import android.util.Log;

import com.lanretro.smrs.collector.tasks.startup.FullInventoryTask;
import com.lanretro.smrs.collector.tasks.startup.LogcatTask;
import com.lanretro.smrs.util.SmrsDaemonManager;

/**
 * Base for collector tasks: run() stores the params and calls execute(), with start and end log
 * lines when verbose.
 */
public abstract class BaseTask
{ protected TaskParams params = null;

  protected static void log(Context context, int priority, String message)
  { log(context, priority, message, null);
  }

  protected static void log(Context context, int priority, String message, Throwable t)
  { SmrsDaemonManager.log(context, priority, null, message, t);
  }

  public final void run(Context context, TaskParams params)
  { this.params = params;
    boolean verbose = isVerbose();
    String prefix = "";
    String postfix = "";
    if(verbose)
    { // 1 to 7 markers, varied by the current second
      int markCount = (int)(System.currentTimeMillis() / 1000 % 7) + 1;
       
      StringBuilder startMarks = new StringBuilder("");
      StringBuilder endMarks = new StringBuilder("");
      // E.g. at epoch second 20, 20 % 7 = 6, so seven markers are used.
      for(int i=0; i < markCount; ++i)
      { startMarks.append(">");
        endMarks.append("<");
      }
      prefix = startMarks + "Start ";
      postfix = endMarks + "End ";
      if(!(getClass().equals(FullInventoryTask.class)  || getClass().equals(LogcatTask.class))) // no start/end logs for these two tasks
       log(context, Log.INFO, prefix + context.getPackageName() + "(20120216):" + getClass().getSimpleName());
    }
    execute(context, params);
    if(isVerbose()  && !(getClass().equals(FullInventoryTask.class)  || getClass().equals(LogcatTask.class)) )
    { log(context, Log.INFO, postfix + context.getPackageName() + "(20120216):" + getClass().getSimpleName());
    }
  }

  /**
   * False when params are unset or carry no config.
   */
  protected final boolean isVerbose()
  { return params != null && params.config != null ? params.config.enabled : false;
  }

  protected abstract void execute(Context context, TaskParams params);
}

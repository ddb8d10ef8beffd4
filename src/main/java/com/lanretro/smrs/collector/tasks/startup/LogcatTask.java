package com.lanretro.smrs.collector.tasks.startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;
import com.lanretro.smrs.util.ExceptionRecord;
import com.lanretro.smrs.util.SmrsDaemonManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns smrsd log files into crash records, then deletes them.
 */
public class LogcatTask extends BaseTask
{
  private void processLogFiles(Context context) throws IOException
  { File logDir = SmrsDaemonManager.getLogDirectory(context);
    // Keyed by the numeric file name, so files are processed in ascending numeric order.
    TreeMap<Long, File> allFiles = new TreeMap<Long, File>();
    logDir.listFiles(new LogFileCollector(allFiles));

    if(allFiles.size() == 0)
    { if(isVerbose())
       log(context, Log.INFO, "No SMRSD log file found!");
    } else
    { for(Map.Entry<Long, File> entry : allFiles.entrySet())
      { File f = entry.getValue();

        if(f.exists() && f.canRead())
        { try
          { log(context, Log.INFO, "Processing log file:" + f.getName());            
            processLogFile(context, f);
          } catch(Throwable t)
           { t.printStackTrace();
          } finally
           { // in verbose mode keep a copy on external storage
            if(isVerbose() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            { File dir = new File(Environment.getExternalStorageDirectory(), "logcats");
              if(!dir.exists())
               dir.mkdir();
              CollectorUtil.copyFile(f, new File(dir, f.getName()));
            }
            // Deleted even when parsing failed, so a file is never processed twice.
            f.delete();
          }
        }
      }
      // Any .txt file left after the deletes is reported as unfinished processing.
      String[] fs = logDir.list(new TxtFileFilter());
      if(fs != null && fs.length != 0)
       log(context, Log.WARN, fs.length + " files remaining! Log processing not complete!");
      else
       if(isVerbose())
         log(context, Log.INFO, "Processing complete! All log files are deleted!");
    }
  }

  private static void processLogFile(Context context, File logFile) throws IOException
  { if(logFile.length() != 0)
    { BufferedReader reader = null;
      try
      { reader = new BufferedReader(new FileReader(logFile));
        String line;
        ExceptionRecord record;
        long start = CollectorUtil.getSettingLong(context, "op_logcat_start", 0);
        while(null != (line = reader.readLine()))
        { record = new ExceptionRecord();
          if(SmrsDaemonManager.parseExceptionLine(context, line, record))
          { if(record.timeMillis < start)
             continue;
            CollectorUtil.recordCrash(context, record);
          }
        }
      } finally
       { if(reader != null)
        { reader.close();
        }
      }
    }
  }

  @Override protected final void execute(Context context, TaskParams params)
  { if(context.checkCallingOrSelfPermission("android.permission.READ_LOGS") != PackageManager.PERMISSION_DENIED &&
      params.intent != null)
    { long time = System.currentTimeMillis() / 1000;
      String cmp = params.intent.getStringExtra("cmp");
      if(cmp == null)
       { cmp = "" + time;
      }
      try {
    // Any other cmp value only processes existing log files.
    if(!cmp.endsWith("logcat started"))
    {
      processLogFiles(context);
    }
    else
    {
      String[] parts = cmp.split("\\s+");
      // Expects exactly three whitespace-separated tokens, the first a time in seconds.
      if (parts.length != 3)
       { return;
      }
      time = Long.parseLong(parts[0]);
      File dir = SmrsDaemonManager.getLogDirectory(context);
      dir.listFiles(new TmpFileRenamer(time, dir));
      if(isVerbose())
       log(context, Log.INFO, "Logcat started intent received!");
      try {
        processLogFiles(context);
       } finally
         { CollectorUtil.setSettingLong(context, "op_logcat_start", time * 1000);
        }
      }
     } catch(Throwable t)
       { if(isVerbose())
                  log(context, Log.WARN, t.getMessage(), t);
       }
  }
  }
}

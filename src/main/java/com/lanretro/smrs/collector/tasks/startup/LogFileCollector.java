package com.lanretro.smrs.collector.tasks.startup;

import java.io.File;
import java.io.FileFilter;
import java.util.TreeMap;

final class LogFileCollector implements FileFilter
{ final TreeMap filesByTime;
  LogFileCollector(TreeMap filesByTime)
  { this.filesByTime = filesByTime;
  }
  
  /**
   * Names need a positive number before the last dot; others and .tmp files are ignored, and a
   * repeated number keeps the last file.
   */
  public final boolean accept(File file)
  { if(file.isFile())
    { String name = file.getName();
      if(!name.endsWith(".tmp"))
       { int dot = name.lastIndexOf('.');
        if(dot > 0)
         { try
          { long index = Long.parseLong(name.substring(0, dot));
            if(index > 0)
             filesByTime.put(index,file);
          } catch(NumberFormatException e)
           {}
        }
      }
    }
    return false;// always false; matching files are collected into the map
  }
}

package com.lanretro.smrs.collector.tasks.startup;

import java.io.File;
import java.io.FileFilter;

final class TmpFileRenamer implements FileFilter
{ final long cutoff;
  final File dir;

  TmpFileRenamer(long cutoff, File dir) {
	this.cutoff = cutoff;
	this.dir = dir;
}

public final boolean accept(File file)
  { boolean res = false;
    String name = file.getName();
    if(name.endsWith(".tmp"))
     { long stamp = Long.parseLong(name.substring(0, name.lastIndexOf('.')));
      // .tmp files at least two seconds older than the cutoff are finished: empty ones are
      // deleted, the rest renamed to .txt.
      if(stamp <= cutoff - 2)
       { if(file.length() == 0)
          file.delete();
        else
          file.renameTo(new File(dir, stamp + ".txt"));
      }
      res = true;
    }
    return res;
  }
}

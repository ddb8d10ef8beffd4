package com.lanretro.smrs.collector.tasks.startup;

import java.io.File;
import java.io.FileFilter;

final class TmpFileRenamer implements FileFilter
{ final LogcatTask owner;
  final long cutoff;
  final File dir;

  TmpFileRenamer(LogcatTask owner, long cutoff, File dir) {
	this.owner = owner;
	this.cutoff = cutoff;
	this.dir = dir;
}

public final boolean accept(File file)
  { boolean res = false;
    String name = file.getName();
    if(name.endsWith(".tmp"))
     { long l = Long.parseLong(name.substring(0, name.lastIndexOf('.')));
      // .tmp files at least two seconds older than the cutoff are finished: empty ones are
      // deleted, the rest renamed to .txt.
      if(l <= cutoff - 2)
       { if(file.length() == 0)
          file.delete();
        else
          file.renameTo(new File(dir, l + ".txt"));
      }
      res = true;
    }
    return res;
  }
}

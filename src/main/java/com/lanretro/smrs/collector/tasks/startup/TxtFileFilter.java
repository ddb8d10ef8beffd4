package com.lanretro.smrs.collector.tasks.startup;

import java.io.File;
import java.io.FilenameFilter;

final class TxtFileFilter implements FilenameFilter
{ final LogcatTask owner;
  TxtFileFilter(LogcatTask owner) {
	this.owner = owner;
}

/**
 * Used to count .txt logs left after processing.
 */
public final boolean accept(File dir, String filename)
  { return filename.endsWith(".txt");
  }
}

package com.lanretro.smrs.collector.tasks.startup;

import java.io.File;
import java.io.FilenameFilter;

final class TxtFileFilter implements FilenameFilter
{
/**
 * Used to count .txt logs left after processing.
 */
public final boolean accept(File dir, String filename)
  { return filename.endsWith(".txt");
  }
}

package com.lanretro.enterprise.mobile.security.scan;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.File;

/**
 * Encapsulates the file structure necessary for the engine to create and modify files. the name is
 * the source of the engine data files.
 */
final class StagingDir
{

  private final File rootDir;
  private final File stagingDir;
  private final File engineDir;
  private final File[] defsDirs;
  
  /**
   * Only validates: throws IllegalArgumentException if the staging, engine or any defs path exists
   * as a plain file or is not writable. Paths that do not exist yet pass, and nothing is created
   * here.
   */
  public StagingDir(File rootDir, String name)
  {
    this.rootDir = rootDir;
    this.stagingDir = new File(this.rootDir, name);

    //Check the directories for existence and correctness
    checkDirectory(this.stagingDir);
    
    engineDir = new File(this.stagingDir, "engine");
    checkDirectory(engineDir);
    
  	// One defs directory per entry of EngineManager.defDirNames, in the same order, so index i in
  	// both arrays names the same directory.
  	defsDirs = new File[EngineManager.defDirNames.length];
  	for (int i = 0; i < EngineManager.defDirNames.length; i++)
  	{
  	  defsDirs[i] = new File(stagingDir, EngineManager.defDirNames[i]);
  	  checkDirectory(defsDirs[i]);
  	}
  }

  /**
   * Check if the directory is present or can be created. This method only checks correctness and
   * does not create the directory.
   */
  private static void checkDirectory(File dir)
  {

    //Is it present?
    if (dir.exists())
    {
      //Is it a directory?
      if (!dir.isDirectory())
      {
        throw new IllegalArgumentException("Invalid staging directory, " + "already exists as a file: " + dir.getAbsolutePath());
      }

      //Can we write to it?
      if (!dir.canWrite())
      {
        throw new IllegalArgumentException("Invalid staging directory, " + "cannot write: " + dir.getAbsolutePath());
      }
    }
  }

  /**
   * Empties f but leaves f itself. Each subdirectory is emptied before its own delete, because
   * File.delete fails on a non-empty directory. A failed delete is logged and the walk goes on.
   */
  private void deleteRecursive(File f)
  {
    File[] files = f.listFiles();
    if (files != null)
    {
      for (File file: files)
      {
        if (file.isDirectory())
        {
          deleteRecursive(file);
        }
        if (!file.delete())
        {
          PolicyLog.logDebug("Failed to delete Engine data.");
        }

      }
    }
  }
  
  /**
   * Return whether this directory already exists.
   *
   * @return boolean true if this directory is currently present on the device, false if not.
   */
  public final boolean isPresent()
  {
    return stagingDir.exists();
  }

  /**
   * File.mkdirs also returns false when the directory already exists, so this log line does not
   * always mean a failure.
   */
  public final void create()
  {
    if (!stagingDir.mkdirs())
    {
      PolicyLog.logDebug("Failed to create Engine dir.");
    }
  }

  /**
   * The contents must go first, otherwise the final delete fails on a non-empty directory.
   */
  public final void delete()
  {
    deleteRecursive(stagingDir);
    if (!stagingDir.delete())
    {
      PolicyLog.logDebug("Failed to delete Engine dir.");
    }
  }

  /**
   * Creates the engine directory on demand with mkdir, which needs the staging directory to exist.
   * The same File is returned even if mkdir failed, so the caller cannot assume it exists.
   */
  public final File getEngineDir()
  {
    if (!engineDir.exists())
    {
      if (engineDir.mkdir())
      {
        return engineDir;
      }
    }
    return engineDir;
  }

  /**
   * Only the first defs directory is created and returned.
   */
  public final File getDefsDir()
  {
    if (!defsDirs[0].exists())
    {
      if (defsDirs[0].mkdir())
      {
        return defsDirs[0];
      }
    }
    //return defsDirs[0] is a default path
    return defsDirs[0];
  }
    
  public final File[] getDefsDirs()
  {
  	for(File dir : defsDirs)
  	{
  		if (!dir.exists())
    	{
      		if (!dir.mkdir())
      		{
      			PolicyLog.logDebug("Failed to create defs dir.");
      		}
     	}	
  	}
    return defsDirs;
  }

  public final String getPath()
  {
    return stagingDir.getAbsolutePath();
  }
  
  public final File getStagingDir()
  {
  	return stagingDir;
  }
}

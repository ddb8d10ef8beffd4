package com.lanretro.enterprise.mobile.security.scan;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.StoragePaths;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton. The roots are read once, when the instance is created, so storage paths that appear
 * later are not walked.
 */
public final class PathScanner implements PathVisitor
{

  private static PathScanner instance = null;
  /**
   * Shared by every caller. countHits resets it, and nothing synchronizes it.
   */
  private int 				 hitCount = 0;
  private List				 roots = new StoragePaths().getStoragePaths();
  
  private PathScanner()
  {
  }
  
  public static synchronized PathScanner getInstance()
  {
    if ( instance == null )
    {
      instance = new PathScanner();
    }
    return instance;
  }

  /**
   * Call the visitor on each file in the walk. Either terminate when there are no more files in
   * the walk or the visitor has canceled the call.
   *
   * @param base    The location to start the search
   * @param visitor The calls to apply to each file in the directory tree below.
   *
   * @return Returns true if the walk terminated by consuming all files or false if it was canceled.
   */
  private static boolean walkTree(String base,PathVisitor visitor)
  {
    // Build a list of file locations. All sub-directories will be added to this.
    LinkedList list = new LinkedList();

    if ( ScanManager.getInstance().isScanning())
    {
      File location = new File(base);
      if ( location.isDirectory() )
      {
        File[] files = new File(base).listFiles();
          
        // listFiles returns null on an I/O error or an unreadable directory. That directory is
        // then treated as empty.
        if ( files != null ) 
        {
          //Process those paths that are files
          for (File file : files)
          {
            if (file.isDirectory())
            {
              list.add(file.getAbsolutePath());
            }
            else 
            {
              if (!visitor.visit(file.getAbsolutePath()))
              {
                //Terminate when the visitor returns false.
                return false;
              }
            }
          }
        
          //Process all of those files that are left on the list.
          while (list.size() != 0)
          {
            // Unmounting is checked only before each queued directory, not for the base level. It
            // ends the walk as complete (true), not as cancelled.
            if (!CommonUtils.isExternalStorageMounted())
            {
              return true;
            }
                        
            if (ScanManager.getInstance().isScanning())
            {
              base = (String) list.remove();

              files = new File(base).listFiles();

              //Add sub directories to the list, apply the visitor to everything else.
              if (files != null)
              {
                for (File file : files)
                {
                  if (file.isDirectory())
                  {
                    list.add(file.getAbsolutePath());
                  }
                  else if (!visitor.visit(file.getAbsolutePath()))
                  {
                    return false;
                  }
               }
              }
            }
            else 
            {
              //The scan was canceled.
              return false;
            }
          }
        }
      }
      
      //Termination with a full walk is successful.
      return true;
    }
    
    return false;
  }
  
  /**
   * Try to do a deep scan of each of the roots in the list.
   * @param visitor  The visitor to embellish each located scan item.
   */
  public final boolean scanAll(PathVisitor visitor)
  {
    // A root lying inside another root is skipped because its parent walk already covers it. For
    // example, /mnt/sdcard/ext is skipped when /mnt/sdcard is listed. The appended "/" keeps
    // /mnt/sdcard2 from counting as inside /mnt/sdcard. Two identical roots are both walked.
    for (int i=0; i<roots.size(); i++)
    {
      String root = (String)roots.get(i);
      boolean redundant = false;
      for (int j=0; j<roots.size(); j++)
      {
        //Avoid scanning the same directory tree more than once.
        if ( ( i != j ) && ( root.startsWith ( ((String)roots.get(j)) + "/" ) ) )
        {
          redundant = true;
          break;
        }
      }
      
      if ( !redundant )
      {
        //Continue to the next path as long as the walk terminates.
        if (!walkTree(root,visitor))
        {
          return false;
        }
      }
    }
    return true;
  }
  
  @Override
  public final boolean visit(String path)
  {
    hitCount++;
    return true;
  }
  
  /**
   * Counts with this scanner as the visitor, whatever visitor is passed. Returns -1 if any walk
   * was cancelled.
   */
  public final int countHits(PathVisitor visitor)
  {
    hitCount = 0;
    
    //Use the pattern of scanning paths from above. This time just count the files.
    for (int i=0; i<roots.size(); i++)
    {
      String root = (String)roots.get(i);
      boolean redundant = false;
      for (int j=0; j<roots.size(); j++)
      {
        //Avoid scanning the same directory tree more than once.
        if ( ( i != j ) && ( root.startsWith ( ((String)roots.get(j)) + "/" ) ) )
        {
          redundant = true;
          break;
        }
      }
      
      if ( !redundant )
      {
        if (!walkTree(root,this))
        {
          return -1;
        }
      }
    }
    return hitCount;
  }  
}

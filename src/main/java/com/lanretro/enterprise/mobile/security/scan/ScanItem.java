/*
 * One found risk, which is either an installed package (type 1) or a file known by its path. Once
 * PackageInfo is attached, it takes over the package name and path. Otherwise the values set by
 * hand are used. matches sets what counts as the same item, and equals and hashCode are built on
 * it, so the dedup done by list searches follows it.
 */
package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public final class ScanItem
{
  private String label = " ";
  private String name = "";
  private String path = " ";
  private PackageInfo packageInfo = null;
  /**
   * Starts at 3. restrictPriority can only lower it, and loadItems lowers it to 1 or 2.
   */
  private int priority = 3;
  public int type = 0;

  public boolean detected = false;
  public boolean countsProgress = false;

  public final String getLabel()
  {
    return label;
  }

  /**
   * Keeps the lowest value seen. For example, at 3, a call with 2 sets 2, and a later call with 3
   * leaves it at 2.
   */
  public final void restrictPriority(int priority)
  {
    if (this.priority > priority)
    {
      this.priority = priority;
    }
  }

  /**
   * Sets path as well, so the stored path matches sourceDir even if the PackageInfo is later read
   * from elsewhere.
   */
  public final void attachPackageInfo(PackageInfo pkg,Context ctx)
  {
    this.packageInfo = pkg;
    this.path = pkg.applicationInfo.sourceDir;
  }

  public final void setLabel(String label)
  {
    this.label = label;
  }

  /**
   * Which rule applies depends on the argument's type. A type 1 argument needs an equal package
   * name and an equal type. Any other argument is compared by path alone.
   */
  public final boolean matches(ScanItem item)
  {
    if (this == item)
    {
      return true;
    }
    else if (item == null)
    {
      return false;
    }
    else
    {
      //Installed packages compare by package name and type.
      if (item.type == 1)
      {
        return (item.getPackageName().equals(getPackageName()) && (item.type == this.type));
      }
      else
      {
        //Return true if they have the same path.
        return (item.getPath().equals(this.getPath()));
      }
    }
  }

  /**
   * The PackageInfo name comes first, then name. name starts as "", so the file-name fallback is
   * reached only after setName(null).
   */
  public final String getPackageName()
  {
    if (packageInfo != null)
    {
      return packageInfo.packageName;
    }
    else
    {
      if (name != null)
      {
        return name;
      }
      else
      {
        return new File(path).getName();
      }
    }
  }

  public final void setName(String name)
  {
    this.name = name;
  }

  public final String getVersionName(){
    if(packageInfo != null)
    {
      return packageInfo.versionName;
    }
    else
    {
      return "";
    }
  }

  public final void setPath(String path)
  {
    this.path = path;
  }

  /**
   * Once PackageInfo is attached, this returns its sourceDir and ignores setPath.
   */
  public final String getPath()
  {
    if (packageInfo != null)
    {
      return packageInfo.applicationInfo.sourceDir;
    }
    else
    {
      return path;
    }
  }

  public final PackageInfo getPackageInfo()
  {
    return packageInfo;
  }

  @Override
  public final boolean equals(Object other)
  {
    if ((other != null) && (other instanceof ScanItem))
    {
      return matches((ScanItem) other);
    }
    else
    {
      return false;
    }
  }

  public final int getPriority()
  {
    return priority;
  }

  @Override
  public final int hashCode()
  {
    // Built from what matches compares: the package name of an installed package, else the path.
    String key = (type == 1) ? getPackageName() : getPath();
    int code = 17;
    code = 37 * code + (key == null ? 0 : key.hashCode());
    return code;
  }
}

package com.lanretro.enterprise.mobile.security.scan;

/**
 * walkTree calls visit only for entries that are not directories.
 */
interface PathVisitor
{

  /**
   * Process the path and return true if the file walk can continue or false if this call should be
   * cancelled.
   *
   * @param path The path to visit.
   *
   * @return Returns true if the walk can continue or false if it should be canceled.
   */
  public abstract boolean visit(String path);
}

/*
 * Fans scan events out to registered listeners in the order they were added. It also holds a
 * filter for other code to read and set. The notifier itself never calls the filter.
 */
package com.lanretro.enterprise.mobile.security.scan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ScanNotifier
{

  private List listeners = null;
  private ScanFilter filter = null;
  
  public ScanNotifier()
  {
    listeners = new ArrayList();
  }
  
  public final ScanFilter getFilter()
  {
    return filter;
  }
  
  /**
   * Listeners are kept in an unsynchronized list with no duplicate check, so a listener added
   * twice is called twice for each event.
   */
  public final void addListener(ScanListener listener)
  {
    listeners.add(listener);
  }
  
  public final void setFilter(ScanFilter filter)
  {
    this.filter = filter;
  }
  
  /**
   * Every listener gets the same item object, so changes one listener makes are seen by the
   * listeners after it.
   */
  public final void notifyItemUpdated(ScanItem item)
  {
    for (Iterator iter=listeners.iterator(); iter.hasNext();)
    {
      ((ScanListener)iter.next()).onItemUpdated(item);
    }
  }
  
  public final void notifyScanStarted(Object data)
  {
    for (Iterator iter = listeners.iterator(); iter.hasNext();)
    {
      ((ScanListener) iter.next()).onScanStarted(null);
    }
  }
  
  public final void notifyScanFinished(Object data)
  {
    for (Iterator iter=listeners.iterator(); iter.hasNext();)
    {
      ((ScanListener)iter.next()).onScanFinished(data);
    }
  }
  
  public final void notifyScanCancelled(Object data)
  {
    for (Iterator iter = listeners.iterator(); iter.hasNext();)
    {
      ((ScanListener) iter.next()).onScanCancelled(null);
    }
  }

}

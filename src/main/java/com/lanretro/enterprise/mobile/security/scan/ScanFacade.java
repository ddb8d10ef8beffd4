/*
 * Static helpers that screens use over the ScanManager item list: filtering to what can be shown,
 * counting by priority, and routing removals. Every read goes through ScanManager.getItems, which
 * first drops items whose package or file has gone. removeAll only forwards a result intent to the
 * screen controller, and removeItem passes the item to ScanUtils. The singleton instance holds no
 * state.
 */
package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ScanFacade
{

  static ScanFacade instance = null;

  private ScanFacade()
  {
  }

  public static synchronized ScanFacade getInstance()
  {
    if (instance == null)
    {
      instance = new ScanFacade();
    }

    return instance;
  }

  public static void removeAll(Context context)
  {
    Intent result = new Intent();
    result.putExtra("scan_remove_all",true);
    result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ScreenController.getInstance().onActivityResult(65538,result);
  }

  public static void removeItem(Context context, ScanItem item)
  {
    ScanUtils.sendScanResult(context, item);
  }

  /**
   * With storage mounted the whole list is copied, so callers can change the result without
   * touching the committed list. Without storage only type 1 items are kept, because the other
   * types are file paths that can't be reached.
   */
  public static List getVisibleItems(Context context)
  {
    List items = ScanManager.getInstance().getItems(context);

    if (CommonUtils.isExternalStorageMounted())
    {
      return new ArrayList(items);
    }
    else
    {
   	  List result = new ArrayList();

      for (Iterator iter = items.iterator(); iter.hasNext();)
      {
        ScanItem item = (ScanItem) iter.next();

        //Only installed packages are visible without external storage.
        if (item.type == 1)
        {
          result.add(item);
        }
      }

      return result;
    }
  }

  public static int countVisible(Context context)
  {
    return ScanFacade.getVisibleItems(context).size();
  }

  /**
   * Counts items at priority 2. countOther counts all the rest, so the two counts always add up to
   * the list size at that moment.
   */
  public static int countMalware(Context context)
  {
    List items = ScanManager.getInstance().getItems(context);
    int count = 0;

    for (Iterator iter = items.iterator(); iter.hasNext();)
    {
      ScanItem item = (ScanItem) iter.next();
      count = (item.getPriority() == 2 ? count + 1 : count);
    }

    return count;
  }

  public static int countOther(Context context)
  {
    List items = ScanManager.getInstance().getItems(context);
    int count = 0;

    for (Iterator iter = items.iterator(); iter.hasNext();)
    {
      ScanItem item = (ScanItem) iter.next();
      count = (item.getPriority() != 2 ? count + 1 : count);
    }

    return count;
  }
}

package com.lanretro.smrs.collector.tasks.startup;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanretro.apk.NetUtils;
import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.apps.SyncCheck;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.ProviderHolder;
import com.lanretro.smrs.collector.snapshot.packageinfo.PackageInfoUri;
import com.lanretro.smrs.collector.snapshot.runtimeinfo.RuntimeInfoUri;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;
import com.lanretro.smrs.model.strings.NameIndexCache;
import com.lanretro.smrs.proto.Batch;
import com.lanretro.smrs.upload.ServerConfig;
import com.lanretro.smrs.upload.Uploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the collected data in one zip file: "runtime/<id>.gz" and "inventory/<id>.gz" hold the
 * stored rows as they are (gzip-compressed Summary and Snapshot messages), "crashes.txt" the crash
 * records, one "digest;count" a line, and "strings" the string table as a Batch. The sent rows and
 * strings are deleted once the server takes the file.
 */
public final class UploadTask extends BaseTask
{ private final boolean onConnect;

  /**
   * @param onConnect run for a connection coming up: uploads only when the periodic upload is
   *                  overdue
   */
  public UploadTask(boolean onConnect)
  { this.onConnect = onConnect;
  }

  @Override protected final void execute(Context context, TaskParams params)
  { NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if(network == null || !network.isConnected())
     return;
    boolean wifi = network.getType() == ConnectivityManager.TYPE_WIFI;
    long now = System.currentTimeMillis();
    long lastSuccess = CollectorPrefs.getLastUploadSuccess(context);
    if(onConnect && now - lastSuccess < params.config.timeout * 60 * 1000L)
     return;
    // Wi-Fi only, unless no upload went through for mobile_upload_wait days since the first
    // collect or the last upload
    long since = lastSuccess > 0 ? lastSuccess : CollectorPrefs.getFirstCollect(context);
    if(!wifi && CollectorPrefs.isUploadOnlyOnWifi(context)
       && now - since < CollectorPrefs.getMobileUploadWait(context) * 24 * 60 * 60 * 1000L)
    { if(isVerbose())
       log(context, Log.INFO, "Upload waits for Wi-Fi");
      return;
    }
    if(!SyncCheck.hasNewRuntimeInfo(context) && !SyncCheck.hasUploadTrigger(context))
     return;

    File file = new File(context.getCacheDir(), "upload_" + now + ".zip");
    try
    { ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
      long runtimeId, inventoryId;
      int stringIdx = 0;
      try
      { runtimeId = writeRows(context, zip, RuntimeInfoUri.uri, "runtime/");
        inventoryId = writeRows(context, zip, PackageInfoUri.uri, "inventory/");
        Collection crashes = CollectorUtil.getCrashRecords(context);
        if(!crashes.isEmpty())
        { StringBuilder text = new StringBuilder();
          for(Object crash : crashes)
           text.append(crash).append('\n');
          addEntry(zip, "crashes.txt", text.toString().getBytes("UTF-8"));
        }
        TreeSet<Integer> indices = new TreeSet<Integer>();
        Cursor cursor = ProviderHolder.getInstance(context).query(CollectorDataProvider.stringIndexUri,
          new String[] {"idx"}, null, null, null);
        while(cursor.moveToNext())
         indices.add(cursor.getInt(0));
        cursor.close();
        Batch strings = NameIndexCache.toMessage(context, indices);
        if(strings != null)
        { addEntry(zip, "strings", strings.toByteArray());
          stringIdx = indices.last();
        }
      } finally
      { zip.close();
      }

      ServerConfig server = new ServerConfig();
      String url = CollectorPrefs.getCollectorUrl(context);
      long validTime = CollectorPrefs.getUrlValidTime(context);
      if(url == null || (validTime > 0 && validTime < now))
       url = CollectorPrefs.DEFAULT_URL;
      server.setUrl(url);
      if(new Uploader(server).upload(file, context))
      { if(wifi)
         CollectorPrefs.addWifiSize(context, file.length());
        else
         CollectorPrefs.addMobileSize(context, file.length());
        CollectorPrefs.setLastUploadSuccess(context, now);
        CollectorUtil.setLastUploadTime(context);
        ProviderHolder.getInstance(context).delete(RuntimeInfoUri.uri, "_id<=?", new String[] {String.valueOf(runtimeId)});
        ProviderHolder.getInstance(context).delete(PackageInfoUri.uri, "_id<=?", new String[] {String.valueOf(inventoryId)});
        ProviderHolder.getInstance(context).delete(CollectorDataProvider.stringIndexUri, "idx<=?", new String[] {String.valueOf(stringIdx)});
        NameIndexCache.reset();
        String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        if(imsi != null)
         CollectorUtil.setSettingString(context, "imsi", NetUtils.sha1Hex(imsi, true));
      }
    } catch(Exception e)
    { log(context, Log.ERROR, "Upload failed", e);
    } finally
    { file.delete();
    }
  }

  /**
   * Returns the highest row id written, 0 for none.
   */
  private static long writeRows(Context context, ZipOutputStream zip, Uri uri, String prefix) throws IOException
  { long lastId = 0;
    Cursor cursor = ProviderHolder.getInstance(context).query(uri, new String[] {"_id", "data"}, null, null, "_id");
    try
    { while(cursor.moveToNext())
      { lastId = cursor.getLong(0);
        addEntry(zip, prefix + lastId + ".gz", cursor.getBlob(1));
      }
    } finally
    { cursor.close();
    }
    return lastId;
  }

  private static void addEntry(ZipOutputStream zip, String name, byte[] data) throws IOException
  { zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }
}

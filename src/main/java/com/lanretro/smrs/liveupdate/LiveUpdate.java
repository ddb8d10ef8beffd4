/*
 * Fetches remote collector settings over HTTP at most once per configured interval. runIfDue
 * checks the network and the last-run time; checkForUpdate downloads a small zipped index and
 * compares its sequence number with the installed one; applyUpdate downloads the named archive and
 * hands its settings file to LiveUpdateSettings. The instance fields carry the found sequence and
 * file name from checkForUpdate to applyUpdate, so applyUpdate must follow a check that returned
 * 1. Each download goes to a timestamped private temp file that is deleted in a finally block, and
 * the outcome decides which last-run time is saved.
 */
package com.lanretro.smrs.liveupdate;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.lanretro.apk.NetUtils;
import com.lanretro.smrs.collector.CollectorPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.client.ClientProtocolException;

public final class LiveUpdate {
	private String server = null;
	/**
	 * Set by checkForUpdate; -1 means no newer sequence was found, and applyUpdate refuses to run
	 * while it is negative or fileName is null.
	 */
	private long sequence = -1;
	private String fileName = null;
	private boolean debug = false;
	private Context appContext = null;
		
	private LiveUpdate(final Context context){
		this.appContext = context;
		debug = CollectorPrefs.isCollectorDebug(context);
		server = CollectorPrefs.getStringSetting(context, "luServer", "http://liveupdate.example/");
		if(debug){
			Log.d("Smrs","LiveUpdate initialized,server:" + server);
		}
	}
	
	/**
	 * Returns 1 when the index names both a newer sequence and a file, 0 when it names neither or
	 * is not found, and -1 on any other failure; runIfDue saves a different last-run time for each
	 * of the three.
	 */
	private int checkForUpdate(){
		long installedVersion = CollectorPrefs.getLongSetting(appContext, "luInstalled", 0);
		ZipFile zipFile = null;
		fileName = null;
		// Reset so that a failed or empty check never leaves values from an earlier call for
		// applyUpdate.
		sequence = -1;
		String tempFileName = "tri_temp_" + System.currentTimeMillis() + ".zip";
		File tempFile = appContext.getFileStreamPath(tempFileName);
		try{
			//download 
			String url = server.endsWith("/")?(server+ buildFileName("Norton Community Watch for Android","1.0","English")): (server + "/" + buildFileName("Norton Community Watch for Android","1.0","English"));
			// The base URL gets a slash only when it lacks one, then the index archive name from
			// buildFileName is appended.
			download(url,tempFileName);
			zipFile = new ZipFile(tempFile);
			ZipEntry indexEntry = zipFile.getEntry("liveupdt.tri");
			BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(indexEntry)));			
			String line = null;
			while((line=reader.readLine())!=null){
				line = line.trim();
				// Example with luInstalled 5: ItemSeqData=7 sets sequence to 7, while
				// ItemSeqData=5 stops reading, so later FileName lines are ignored and, with
				// sequence still -1, the result is 0. The text after the equals sign is parsed
				// untrimmed, and a non-numeric value throws NumberFormatException, which the
				// generic handler turns into -1.
				if(line.startsWith("ItemSeqData")){
					int pos = line.indexOf("=");
					if(pos>0){
						pos++;
						long newSequence = Long.parseLong(line.substring(pos));
						if(newSequence>installedVersion){
							//found update
							sequence = newSequence;
						}else{
							break;
						}	
					}
				}else if(line.startsWith("FileName")){
					int pos = line.indexOf("=");
					if(pos>0){
						pos++;
						fileName = line.substring(pos);
					}
				}
			}
			reader.close();
			zipFile.close();
			// A sequence without a file name, or a file name without a newer sequence, still
			// returns 0.
			if(sequence>0 && fileName!=null){
				if(debug)
					Log.d("Smrs","Update found, SEQ:" + sequence + " File:" + fileName + " Installed:" + installedVersion);
				return 1;
			}else
				return 0;
		}catch(ClientProtocolException ex){
			ex.printStackTrace();
			return -1;
		}catch (FileNotFoundException e) {
		    e.printStackTrace();
		    return 0;
		}catch(IOException ex){
			ex.printStackTrace();
			return -1;
		}catch(Exception ex){
			ex.printStackTrace();
			return -1;
		}finally{
			if(zipFile!=null)
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			// Runs on every path, including a download aborted for size, so no temp archive is
			// left in private storage.
			if(tempFile.exists())
				tempFile.delete();
		}
						
	}
	
	/**
	 * Strips one enclosing pair of double quotes and leaves any other value unchanged.
	 */
	private static String unquote(String value){
		if(value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1,value.length()-1);
		return value;
	}
	
	/**
	 * Example: product "My App_X", version "1.0", language "English" gives
	 * my$20app$5fx_1.0_english_livetri.zip. Underscores in the product are escaped before the
	 * separator underscores are appended, so the separators stay literal.
	 */
	private static String buildFileName(String product,String version,String lang){
		String guid = product.toLowerCase().replace("_", "$5f");
		guid = guid.replace(" ","$20");
		StringBuffer name = new StringBuffer(guid);
		name.append("_").append(version.toLowerCase()).append("_").append(lang.toLowerCase()).append("_livetri.zip");
		return name.toString();
	}
	
	/**
	 * Only lines that split into exactly two parts on '=' are kept. A line with a second '=' is
	 * skipped, and so is one with an empty value, because split drops the trailing empty string.
	 * The value is trimmed before unquoting, but the key is not. On an IOException the stack trace
	 * is printed and the entries read so far are returned.
	 */
	private static Properties parseProperties(InputStream in){
		Properties p = new Properties();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		try {
			while((line = reader.readLine())!=null){
				if(line.contains("=")){
					String[] kvPair = line.split("=");
					if(kvPair.length==2){
						String k = unquote(kvPair[0]);
						String v = unquote(kvPair[1].trim());
						p.put(k, v);
					}
				}
			}
			reader.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	/**
	 * Does nothing without a network connection. A last-run time later than now, as after the
	 * clock moves back, is reset to now and the run is skipped. Otherwise the check runs only once
	 * more than luInterval (default one week) has passed.
	 */
	public static void runIfDue(final Context context) {		
		if(NetUtils.isNetworkConnected(context)){
			long lastUpdate = CollectorPrefs.getLongSetting(context, "luLastUpdate", 0);
			long now = System.currentTimeMillis();
			long interval = CollectorPrefs.getLongSetting(context, "luInterval", DateUtils.WEEK_IN_MILLIS);
			if(lastUpdate>now){
				LastUpdateStore.saveLastUpdate(context, now);
				Log.d("Smrs", "LiveUpdate last run is greater than now. Set lastupdate to now and skip LiveUpdate");
			}else if(now - lastUpdate <= interval){
				Log.d("Smrs","Skip LiveUpdate session.Last run is within set interval: " + interval);
				return;
			}else{
				LiveUpdate liveUpdate = new LiveUpdate(context);
				int result = liveUpdate.checkForUpdate();				
				if(result==1){
					// When applying fails, the last-run time is left unchanged, so the next call
					// runs the whole check again.
					if(liveUpdate.applyUpdate(context)){
						Log.d("Smrs","LiveUpdate completed! Update applied, sequence number: " + liveUpdate.sequence);
						LastUpdateStore.saveLastUpdate(context, System.currentTimeMillis());	
					}
				}else if(result==0){
					Log.d("Smrs","LiveUpdate completed! No update!");
					LastUpdateStore.saveLastUpdate(context, System.currentTimeMillis());	
				}else if(result==-1){
					// Schedule next try
					LastUpdateStore.saveLastUpdate(context, System.currentTimeMillis()-interval+1800000);
				}
			}								
		}			
	}
	
	/**
	 * Copies the response into an app-private file, the same file getFileStreamPath resolves to,
	 * with 15-second connect and read timeouts. The running total is checked before each write, so
	 * a body over 20480 bytes throws IOException after at most that many bytes are written. The
	 * caller's finally block deletes the partial file.
	 */
	private void download(String url,String localFileName) throws IOException{
		if(debug)
			Log.d("Smrs","Downloading file " + url );
		 InputStream in = null;
		 FileOutputStream out = null;
		 try{
		     URLConnection urlConn = (new URL(url)).openConnection();
		     urlConn.setConnectTimeout(15000);
			 urlConn.setReadTimeout(15000);
		     in = urlConn.getInputStream();
		     byte[] buffer = new byte[512];
		     out = appContext.openFileOutput(localFileName, Context.MODE_PRIVATE);
		     int len;
		     long totalLen =0;
		     while((len=in.read(buffer))>=0){
		    	 totalLen+=len;
		    	 if(totalLen>20 * 1024){
		    		 throw new IOException("The file to be downloaded is too big! MAX file length:" + 20 * 1024);
		    	 }
		    	 out.write(buffer,0,len);
		     }
		     out.flush();
		 }finally{
			 if(out!=null){
				 try{
					 out.close();
				 }catch(Exception ex){
					 ex.printStackTrace();
				 }
			 }
				 
			 if(in!=null)
				 try{
					 in.close();
				 }catch(Exception ex){
					 ex.printStackTrace();
				 }
		 }
	}
	
	/**
	 * Requires an earlier checkForUpdate that returned 1. Downloads fileName from the same server,
	 * parses the first archive entry (or the second, when the first ends in .dis) and applies it.
	 */
	private boolean applyUpdate(final Context context){
		if(sequence<0 || fileName ==null)
			return false;
		ZipFile zipFile = null;
		String tempFileName = "lu_temp_" + System.currentTimeMillis() + ".zip";
		File tempFile = context.getFileStreamPath(tempFileName);
		try{
			//download 
			String url = server.endsWith("/")? (server+ fileName): (server + "/" + fileName);	
			download(url,tempFileName);
			zipFile = new ZipFile(tempFile);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			// An empty archive, or one holding only a .dis entry, throws NoSuchElementException
			// here, which makes the method return false.
			ZipEntry settingsEntry = entries.nextElement();			
			if(settingsEntry.getName().toLowerCase().endsWith(".dis")){
				settingsEntry = entries.nextElement();
			}
			Properties settings = parseProperties(zipFile.getInputStream(settingsEntry));
			if(debug)
				Log.d("Smrs","Settings to be applied from LiveUpdate:" + settings.toString());
			LiveUpdateSettings settingsStore = new LiveUpdateSettings();
			settingsStore.applySettings(context, settings);
			// Recorded only after the settings are applied, so an earlier failure keeps the old
			// sequence and the same update is offered on the next run.
			CollectorPrefs.putSetting(context, "luInstalled",sequence);			
			
		}catch(IOException ex){
			ex.printStackTrace();
			return false;
		}catch(NoSuchElementException ex){
			ex.printStackTrace();
			return false;
		}finally{
			if(zipFile!=null)
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			if(tempFile.exists())
				tempFile.delete();
		}
		
		return true;
	}
}

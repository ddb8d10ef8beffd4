/*
 * POSTs a collected data file to the configured collector URL with Apache HttpClient and follows
 * redirects by hand. One client is built on the first pass, with timeouts, a user agent and
 * automatic redirects turned off, and is reused while the loop re-posts to each Location header. A
 * 200 reached after at least one redirect saves the final URL as the collector URL with a validity
 * time. Any other status returns false, and an IOException is rethrown unchecked after the client
 * is shut down.
 */
package com.lanretro.smrs.upload;

import android.content.Context;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorPrefs;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class Uploader {
  private ServerConfig settings = null;
  /**
   * Status code of the most recent redirect followed, used only to decide how long a redirected
   * URL stays valid.
   */
  private int lastStatusCode = 0;

public Uploader(ServerConfig srv) {
    settings = srv;
  }

  public final boolean upload(File inputFile, Context context) {
	int redirects = 0;
	HttpClient client = null;

    while (true) {
      try {
          String contentType=null;
          // Files ending in .zip, in any letter case, are sent as application/zip, and all others
          // as application/gzip.
          if(inputFile.getName().toLowerCase().endsWith(".zip"))
        	  contentType = "application/zip";
          else
        	  contentType = "application/gzip";	
        FileEntity entity = new FileEntity(inputFile, contentType);
        HttpPost httpPost = new HttpPost(settings.getUrl());
        httpPost.addHeader(entity.getContentType());
        httpPost.setEntity(entity);
        SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        if(client==null){
	        client = new DefaultHttpClient();
	        // Credentials are bound once, to the host and port of the URL in use when the client
	        // is created; a URL without an explicit port gives -1, which AuthScope treats as any
	        // port. Later redirects reuse this client without new credentials.
	        if(settings.hasCredentials()){
	          URL url = new URL(settings.getUrl());
	          AuthScope authScope = new AuthScope(url.getHost(),url.getPort(),AuthScope.ANY_REALM);
	          Credentials creds = new UsernamePasswordCredentials(settings.getUser(), settings.getPassword());
	          ((DefaultHttpClient)client).getCredentialsProvider().setCredentials(authScope, creds);
	        }
          HttpParams params = client.getParams();
          params.setParameter("http.useragent","NCW Client:20120216");
          // Turned off so that the loop sees the 3xx codes and can record the final URL itself.
          HttpClientParams.setRedirecting(params, false);
          HttpConnectionParams.setConnectionTimeout(params, 60000);
          HttpConnectionParams.setSoTimeout(params, 60000);
          ConnManagerParams.setTimeout(params, 60000);
        }
        HttpResponse httpResponse = client.execute(httpPost);
        int code = httpResponse.getStatusLine().getStatusCode();
        
        if(code == HttpStatus.SC_OK){
        	client.getConnectionManager().shutdown();
        	if(redirects>0){
        		CollectorPrefs.setCollectorUrl(context,settings.getUrl());
        		// If the last hop was a 301, the new URL is kept indefinitely; after a 302 or 307
        		// it is kept for seven days (604800000 ms).
        		if(lastStatusCode == HttpStatus.SC_MOVED_PERMANENTLY){
        			CollectorPrefs.setUrlValidTime(context,Long.MAX_VALUE);
        		}else{
        			CollectorPrefs.setUrlValidTime(context,System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7);
        		}
        		        		        		
        	}
        	
        	  Log.i("Smrs", "200-OK NCW uploading is done!");
        	  return true;
        }
        
        
        if(code == HttpStatus.SC_MOVED_PERMANENTLY || code == HttpStatus.SC_MOVED_TEMPORARILY || code == HttpStatus.SC_TEMPORARY_REDIRECT){
        	// Checked before a redirect is followed, so at most six are followed: the seventh
        	// redirect response arrives with redirects already at 6 and fails.
        	if(redirects>5){
        		client.getConnectionManager().shutdown();
        		return false;
        	}
        	HeaderIterator locations = httpResponse.headerIterator("location");
        	// A redirect without a usable Location header ends the upload as a failure.
        	if(locations!=null && locations.hasNext()){
        		Header location = locations.nextHeader();
        		String redirectUrl = location.getValue();
        		if(redirectUrl!=null){
        			// frees the connection for the next request
        			EntityUtils.consume(httpResponse.getEntity());
        			// This changes the caller's ServerConfig too, so it ends up holding the last
        			// URL tried.
        			settings.setUrl(redirectUrl);
        			lastStatusCode = code;
        			redirects++;
        			continue;
        		}
        	}
        	client.getConnectionManager().shutdown();
        	return false;
        }
        
        
        // Any other status, including 2xx codes other than 200, is logged and falls through to
        // return false.
        if (Log.isLoggable("Smrs", Log.INFO))
          Log.i("Smrs", "Error upload data:" + httpResponse.getStatusLine());
        client.getConnectionManager().shutdown();
      } catch (IOException ex) {
        client.getConnectionManager().shutdown();
        throw Uploader.<RuntimeException>rethrowUnchecked(ex);
      }
      
      return false;
    }
  }

  // Lets a checked exception escape without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

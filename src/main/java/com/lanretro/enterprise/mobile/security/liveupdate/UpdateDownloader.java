/*
 * Downloads a product's TRI index archive from a catalog URL, unpacks it and reads the entry with
 * the highest sequence from liveupdt.tri. When that sequence is newer than the one in the given
 * UpdateInfo, it downloads the content archive named in the entry and unpacks it into the same
 * temp folder. runUpdate runs the steps in order: downloadFile fetches each archive, unzipArchive
 * extracts it, and parseTriFile picks the entry. The stored sequence is raised only after the
 * content unzips. Progress goes to the session as baseProgress plus a share of progressSpan, so
 * setBaseProgress and setProgressSpan belong before runUpdate. Failures come back as
 * LiveUpdateStatus values, with the detail kept in errorMessage.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helper class that is responsible for downloading content updates.
 */
public final class UpdateDownloader {
	// Offset of this download in the total progress
	private int baseProgress;
	
	// Share of the total progress given to this download;
	// progressPercent is scaled by it: (progressPercent * progressSpan / 100)
	private int progressSpan;

	/**
	 * Phase of the current run on a 0 to 100 scale: 5 while the TRI archive downloads, 10 once it
	 * is unpacked and 100 after the content is unpacked. Below 10, the download loop sends no
	 * byte-level progress.
	 */
	private int progressPercent;
	/**
	 * Sequence read from the chosen TRI entry in the last run, or null if none was read.
	 */
	private Long sequenceNumber;
	/**
	 * Checked after every downloaded chunk to learn whether the session is still running.
	 */
	private LiveUpdateController controller;
	/**
	 * Detail of the last failure; runUpdate clears it at the start of each run, and
	 * getErrorMessage returns it.
	 */
	private String errorMessage;
	/**
	 * Used for both the connect timeout and the read timeout of every download.
	 */
	private int timeoutMillis;
	private LiveUpdateSession session;
	private Context context;

	public UpdateDownloader(Context context, LiveUpdateSession session) {
		this.timeoutMillis = 30000;
		
		this.progressSpan = 0;
		this.baseProgress = 0;
		this.progressPercent = 0;
		
		this.sequenceNumber = null;
		
		this.context = null;
		
		this.context = context;
		this.session = session;
		this.controller = LiveUpdateController.getInstance();
	}

	/**
	 * Download a file.
	 */
	private LiveUpdateStatus downloadFile(String contentSavePath,
			String contentUrl, String productName) throws PMException {
		// Streams the URL to contentSavePath in 4 KB chunks, replacing any existing file. Failures
		// map to statuses: socket, timeout and unknown-host errors give EES_CONNECT_FAILURE, and a
		// missing file gives the TRI or content not-found status. Other I/O errors give
		// EES_DOWNLOAD_ERROR, and a malformed URL is thrown as PMException.
		FileOutputStream fos = null;
		InputStream is = null;
		PolicyLog.logDebug("downloading " + contentUrl);
		LiveUpdateStatus returnValue = LiveUpdateStatus.OK;

		try {
			URL url = new URL(contentUrl);

			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(this.timeoutMillis);
			connection.setReadTimeout(this.timeoutMillis);

			is = connection.getInputStream();
			// getContentLength returns -1 when the server sends no length; such downloads report
			// no byte progress.
			int contentLength = connection.getContentLength();
			PolicyLog.logDebug("Successfully opens network input stream");
			File file = new File(contentSavePath);
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];

			boolean result = true;
			int totalReadLen = 0;
			int currentPercentage = 0;
			while (result) {
				int readLen = is.read(buffer);
				if (readLen != -1) {
					fos.write(buffer, 0, readLen);
					totalReadLen += readLen;
					// Cancellation is checked after each chunk is written, so an abort returns
					// EES_ABORT and the partial file stays on disk.
					if (controller.isRunning() == false) {
						returnValue = LiveUpdateStatus.EES_ABORT;
						this.errorMessage = "User canceled the session";
						is.close();
						fos.close();
						return returnValue;
					} else {
						// Byte progress is reported only during the content download
						// (progressPercent 10), not during the TRI fetch at 5.
						if (progressPercent < 10 || contentLength <= 0) {
							continue;
						} else {
							// 10% base initial
							// 90% span in download content
							// so, the next 10% is the same as catalog or TRI file
							if ((totalReadLen * 100 / contentLength) >= currentPercentage + 5) {
								// A report goes out each time the read percentage passes the last
								// reported one by at least 5 points. Example with baseProgress 20,
								// progressSpan 50 and 40% read: 20 + 50/10 + 50 * 0.9 * 40 / 100 =
								// 20 + 5 + 18 = 43.
								currentPercentage = totalReadLen * 100 / contentLength;
								int progress = (int) (this.baseProgress + this.progressSpan / 10 +
											   (double)this.progressSpan * 0.9 * currentPercentage / 100.0);
								this.session.reportProgressIfActive(progress, null, 2);
							}
						}
					}
				} else {
					result = false;
					returnValue = LiveUpdateStatus.OK;
				}
			}

		} catch (MalformedURLException e) {
			PolicyLog.logDebug(e.getMessage());
			throw new PMException(e);
		} catch (IOException e) {
			PolicyLog.logErrorCodeIfEnabled(context, 4, 4008, productName,
									   R.string.log_liveupdate_download_content_end_failed);

			this.errorMessage = e.getLocalizedMessage();
			if (e instanceof java.net.SocketException
					|| e instanceof java.net.SocketTimeoutException
					|| e instanceof java.net.UnknownHostException) {
				returnValue = LiveUpdateStatus.EES_CONNECT_FAILURE;
			} else if (e instanceof java.io.FileNotFoundException) {
				// The URL suffix tells whether the missing file was the TRI index or a content
				// archive.
				if (contentUrl.toLowerCase().endsWith("_livetri.zip")) {
					returnValue = LiveUpdateStatus.EES_TRI_FILE_NOT_FOUND;
				} else {
					returnValue = LiveUpdateStatus.EES_CONTENT_FILE_NOT_FOUND;
				}
			} else {
				returnValue = LiveUpdateStatus.EES_DOWNLOAD_ERROR;
			}
		} finally {
			// Release resources
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					PolicyLog.logDebug(e.getMessage());
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					PolicyLog.logDebug(e.getMessage());
				}
		}
		return returnValue;
	}

	/**
	 * Parse TRI file.
	 */
	private static List parseTriFile(File triFile) throws PMException {
		// Reads the file line by line as UTF-8. A line starting with [Item or [ExItem opens a new
		// entry, and ItemSeqName, ItemSeqData and FileName lines fill it with the text after the
		// key and one separator character. When an entry has all three values and its sequence
		// beats the highest seen, the list is cleared to hold only that entry, so the result has
		// zero or one element. Example: sequences 100, 250 and 180 leave only the 250 entry; a tie
		// keeps the earlier one.
		List triList = new ArrayList();
		BufferedReader br = null;
		String currentLine = null;
		TriEntry currentTriEntry = null;
		Long currentHighestSequenceNumber;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					triFile), "UTF-8"), 4096);
			// Starting at 0 means an entry whose sequence is 0 or less is never chosen.
			currentHighestSequenceNumber = 0L;
			while ((currentLine = br.readLine()) != null) {
				// entries start with either [Item or [ExItem
				if (currentLine.startsWith("[Item")
						|| currentLine.startsWith("[ExItem")) {
					currentTriEntry = new TriEntry();
				}
				if (currentTriEntry != null) {
					if (currentLine.startsWith("ItemSeqName")) {
						currentTriEntry.sequenceName = currentLine.substring("ItemSeqName".length() + 1);
					} else if (currentLine.startsWith("ItemSeqData")) {
						currentTriEntry.sequenceData = currentLine.substring("ItemSeqData".length() + 1);
					} else if (currentLine.startsWith("FileName")) {
						currentTriEntry.fileName = currentLine.substring("FileName".length() + 1);
					}
					// Long.parseLong throws NumberFormatException for non-numeric sequence data,
					// and the IOException handlers below do not catch it.
					if (currentTriEntry.sequenceData != null
							&& currentTriEntry.fileName != null
							&& currentTriEntry.sequenceName != null
							&& Long.parseLong(currentTriEntry.sequenceData) > currentHighestSequenceNumber) {
						// always find the highest sequence number
						currentHighestSequenceNumber = Long.parseLong(currentTriEntry.sequenceData);
						triList.clear();
						triList.add(currentTriEntry);
					}
				}
			}
		} catch (FileNotFoundException e) {
			PolicyLog.logDebug(e.getMessage());
			throw new PMException(e);
		} catch (IOException e) {
			PolicyLog.logDebug(e.getMessage());
			throw new PMException(e);
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					PolicyLog.logDebug(e.getMessage());
				}
		}
		return triList;
	}

	private void reportProgress(String what) {
		// Uses integer arithmetic: with baseProgress 20, progressSpan 50 and progressPercent 5,
		// progress is 20 + 5 * 50 / 100 = 22.
		int progress = this.baseProgress + this.progressPercent * this.progressSpan / 100;
		this.session.reportProgressIfActive(progress, what, 2);
	}

	private static boolean isInsideDirectory(File file, String directory)
			throws IOException {
		// Compares canonical paths, so .. segments are resolved before the prefix check. The
		// trailing separator keeps a base of /tmp/up from matching a sibling such as /tmp/update.
		String basePath = new File(directory, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private boolean unzipArchive(String inputZipFilePath,
			String outputDirectory) {
		// Extracts every entry under outputDirectory and overwrites files of the same name. An
		// entry that resolves outside the directory, or any other exception, stops the run and
		// returns false with errorMessage set; entries already written stay on disk. A parent
		// folder that cannot be created also returns false but leaves errorMessage unchanged.
		InputStream input = null;
		BufferedOutputStream bufferedOutputStream = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(inputZipFilePath);
			Enumeration enu = zipFile.entries();
			byte[] buffer = new byte[4096];
			while (enu.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) enu.nextElement();
				input = zipFile.getInputStream(entry);
				File file = new File(outputDirectory, entry.getName());
				// Runs before the directory branch, so nothing is created for an entry that falls
				// outside the target.
				if (!isInsideDirectory(file, outputDirectory)) {
					throw new IOException("Entry " + entry.getName()
							+ " is outside of the target directory");
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					input.close();
					continue;
				}
				if (!file.getParentFile().exists()) {
					boolean mkdirs = file.getParentFile().mkdirs();
					if (!mkdirs) {
						return false;
					}
				}
				bufferedOutputStream = new BufferedOutputStream(
						new FileOutputStream(file));
				int readLen;
				while ((readLen = input.read(buffer)) != -1) {
					bufferedOutputStream.write(buffer, 0, readLen);
				}
				bufferedOutputStream.flush();
				// Each entry's streams close before the next entry starts, so every file is
				// complete; the finally block closes whatever was still open when an exception
				// struck.
				bufferedOutputStream.close();
				input.close();
				PolicyLog.logDebug("Entry " + entry.getName() + " has been unzipped successfully!");
			}
		} catch (Exception e) {
			PolicyLog.logDebug(e.getMessage());
			this.errorMessage = e.getLocalizedMessage();
			return false;
		} finally {
			try {
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
				if (input != null) {
					input.close();
				}
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (Exception e) {
				PolicyLog.logDebug("Close stream error:" + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Download content updates and decompress them.
	 */
	public final LiveUpdateStatus runUpdate(UpdateInfo updateInfo,
			boolean updateViaFtp, String catalogUrl, String tempDownloadPath)
			throws PMException {
		// Resetting the per-run state lets one downloader serve several runs.
		this.progressPercent = 0;
		this.errorMessage = null;
		this.sequenceNumber = null;
		
		// Name of the TRI zip file
		String startTriZipFileName = null;
		
		String productName = updateInfo.getProductName();

		LiveUpdateStatus returnValue;

		String platform = null;
		String productCode = null;
		String language = null;
		
		platform = updateInfo.getPlatform();
		productCode = updateInfo.getProductName();
		language = updateInfo.getLanguage();

		// The TRI archive name is built from the lowercase product, platform and language, with _
		// and space in the product written as $5f and $20. Example: product Mobile Security,
		// platform Android and language English give
		// mobile$20security_android_english_livetri.zip.
		if (productCode != null && language != null && platform != null) {
			productCode = productCode.toLowerCase().replace("_", "$5f").replace(" ", "$20");

			StringBuffer triZipFileNameSB = new StringBuffer(productCode);
			triZipFileNameSB.append("_").append(platform.toLowerCase()).append("_");
			triZipFileNameSB.append(language.toLowerCase()).append("_livetri.zip");

			startTriZipFileName = triZipFileNameSB.toString();
		}

		// tempDownloadPath is joined without a separator, so it must end with one; the archive and
		// the extracted liveupdt.tri are both expected there.
		String triZipFileSavePath = tempDownloadPath + startTriZipFileName;

		PolicyLog.logWarnCodeIfEnabled(context, 4, 4003, productName,
				R.string.log_liveupdate_download_content_start);
		
		this.progressPercent = 5;
		reportProgress(StringResources.getStringOrEmpty(context, R.string.liveupdate_download_catalog));
		
		// Ensures the archive names below join the catalog URL as child paths.
		if (catalogUrl.endsWith("/") == false) {
			catalogUrl = catalogUrl + "/";
		}
		String startUrl = catalogUrl + startTriZipFileName;
		returnValue = downloadFile(triZipFileSavePath, startUrl, productName);
		PolicyLog.logDebug("Download TRI file completes....");
		
		reportProgress(StringResources.getStringOrEmpty(context, R.string.liveupdate_process_update));

		// A failed TRI download returns its status from downloadFile unchanged.
		if (LiveUpdateStatus.OK == returnValue) {
			boolean success = unzipArchive(triZipFileSavePath,
					tempDownloadPath);
			if (!success) {
				PolicyLog.logWarnText(context, 4, 4004, productName, StringResources.getFormattedString(
								context,
								R.string.log_liveupdate_download_content_unable_unzip_trz,
								startTriZipFileName));
				returnValue = LiveUpdateStatus.EES_UNABLE_TO_UNZIP_TRI_FILE;
			} else {
				PolicyLog.logDebug("Unzip tri file success!");
				this.progressPercent = 10;
				PolicyLog.logNoticeIfEnabled(context, 4, 4009, productName, 
						StringResources.getFormattedString(context, R.string.log_liveupdate_validate_content_start,
						startTriZipFileName));
				File triFile = new File(
						tempDownloadPath + "liveupdt.tri");
				
				PolicyLog.logDebug("Getting sequence data from:" + triFile.getPath());
				// liveupdt.tri must come out of the TRI archive unpacked just above; if it is
				// absent, parseTriFile throws PMException.
				List triEntries = parseTriFile(triFile);

				int triEntryNumber = triEntries.size();
				// If no complete entry with a positive sequence was found, the run is reported as
				// a TRI unzip failure.
				if (triEntryNumber == 0) {
					PolicyLog.logWarnText(context, 4, 4004, productName, 
							StringResources.getFormattedString(context, R.string.log_liveupdate_download_content_unable_unzip_trz,
							startTriZipFileName));
					returnValue = LiveUpdateStatus.EES_UNABLE_TO_UNZIP_TRI_FILE;
				} else if (triEntryNumber == 1) {
					// Get sequence number from tri entry
					TriEntry triEntry = (TriEntry) triEntries.get(0);
					PolicyLog.logNoticeIfEnabled(context, 4, 4010, productName, 
							StringResources.getFormattedString(context, 
							R.string.log_liveupdate_validate_content_end_successfully, startTriZipFileName));
					PolicyLog.logDebug("Sequence number got:" + triEntry.sequenceData
							+ ",my old sequence number:" + updateInfo.getSequence() 
							+ " sequence type:" + triEntry.sequenceName);

					Long newSequence = Long.parseLong(triEntry.sequenceData);
					this.sequenceNumber = newSequence;
					// When the server sequence is equal or older, there is nothing to fetch and
					// the sequence stored in updateInfo stays as it is.
					if (newSequence <= updateInfo.getSequence()) {
						PolicyLog.logNoticeIfEnabled(context, 4, 4005, productName, 
								StringResources.getFormattedString(context, 
								R.string.log_liveupdate_download_content_no_update, productName));
						returnValue = LiveUpdateStatus.EES_NO_UPDATE;
					} else {
						/**
						 * The local updateInfo's sequence number is out of date.
						 * So, we need to update content files from server.
						 */
						String contentFileName = triEntry.fileName;
						// Only the file name is kept, so the content stays inside the temp folder
						String contentFileSaveName = tempDownloadPath
								+ new File(contentFileName).getName();
						// The URL keeps the full file name from the TRI entry, including any
						// folders, while the saved copy keeps only the last part.
						String startContentFileUrl = catalogUrl
								+ contentFileName;
						
						reportProgress(StringResources.getStringOrEmpty(context, R.string.liveupdate_download_update));
						returnValue = downloadFile(contentFileSaveName,
								startContentFileUrl, productName);
						if (returnValue == LiveUpdateStatus.OK) {
							success = unzipArchive(contentFileSaveName,
									tempDownloadPath);
							if (!success) {
								PolicyLog.logWarnText(context, 4, 4006, productName,
										StringResources.getFormattedString(
										context, 
										R.string.log_liveupdate_download_content_unable_read_unzip_file,
										contentFileName));
								returnValue = LiveUpdateStatus.EES_UNZIP_READ_FAILURE;
							} else {
								// The sequence is raised only here, after the content unpacked, so
								// a failed download or unzip leaves it unchanged and a later run
								// tries again.
								updateInfo.setSequence(newSequence.longValue());
								
								this.progressPercent = 100;
								
								PolicyLog.logWarnCodeIfEnabled(context, 4, 4007, productName,
										R.string.log_liveupdate_download_content_end_successfully);
								
								returnValue = LiveUpdateStatus.OK;
							}
						}
					}
				} else {
					PolicyLog.logNoticeIfEnabled(context, 4, 4011, productName, 
							StringResources.getFormattedString(context, R.string.log_liveupdate_validate_content_end_failed,
							startTriZipFileName));
					returnValue = LiveUpdateStatus.EES_INVALID_TRI_FILE;
				}
			}
		}
		
		return returnValue;
	}

	public final String getErrorMessage() {
		return this.errorMessage;
	}
	
	public final void setBaseProgress(int base) {
		baseProgress = base;
	}
	
	public final void setProgressSpan(int span) {
		progressSpan = span;
	}
}

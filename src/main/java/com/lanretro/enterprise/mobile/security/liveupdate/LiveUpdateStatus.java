/*
 * Per-item download outcomes. The session continues on some, ends on a connect failure, and throws
 * on the rest.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

public enum LiveUpdateStatus {
    OK, EES_NO_UPDATE, EES_ABORT, EES_FAIL, EES_DOWNLOAD_ERROR, 
    EES_UNABLE_TO_MOVE_WORKING_FOLDER, EES_UNABLE_TO_UNZIP_TRI_FILE, 
    EES_INVALID_TRI_FILE, EES_UNZIP_READ_FAILURE, EES_CONNECT_FAILURE,
    EES_TRI_FILE_NOT_FOUND,EES_CONTENT_FILE_NOT_FOUND
}

package com.vellatra.browser.ui.download;

import android.app.DownloadManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

/**
 * Observes content changes and, on each change, queries the system DownloadManager for one
 * download ID, reading bytes so far, total size and status. setDownloadManager has to be called
 * first, or onChange does nothing. downloadId stays 0 until setDownloadId is called.
 */
public class DownloadStatusObserver extends ContentObserver {

    private DownloadManager downloadManager;
    private long downloadId;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public DownloadStatusObserver(Handler handler) {
        super(handler);
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Without a manager set, the change is ignored.
        if (downloadManager != null) {
            long[] bytesAndStatus = getBytesAndStatus(downloadManager, downloadId);
            long currentBytes = bytesAndStatus[0];
            long totalBytes = bytesAndStatus[1];
            int statusCode = (int) bytesAndStatus[2];
        }
    }


    private long[] getBytesAndStatus(DownloadManager downloadManager, long id) {
        // Defaults are -1 bytes, -1 total and status 0, and these are returned when no row matches
        // the ID.
        long[] bytesAndStatus = new long[]{
                -1, -1, 0
        };
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            // Only the first row is read; the ID filter yields at most one download.
            if (cursor != null && cursor.moveToFirst()) {
                //已下载的字节大小
                bytesAndStatus[0] = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                //总字节大小
                bytesAndStatus[1] = cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                //状态
                bytesAndStatus[2] = cursor.getInt(
                        cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            // The cursor is closed in finally, so it is released even if a column lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytesAndStatus;
    }

}

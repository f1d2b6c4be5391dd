/*
 * A bound service whose binder starts downloads and relays each DownloadManger callback as a
 * broadcast, so any receiver for the action can follow a download by its url. When a download
 * finishes, the service writes a DownloadModel through DownloadInfo before it sends done.
 */
package com.vellatra.browser.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.othershe.dutil.download.DownloadManger;
import com.vellatra.browser.db.DownloadInfo;
import com.vellatra.browser.model.DownloadModel;

import java.io.File;
import java.util.Calendar;

/**
 * Downloads through DownloadManger and reports each step as a "Download" broadcast: "state" is
 * start, wait, pause, progress (with a float "progress", 0-100), error or done, and "url" names
 * the download. A finished file is stored through DownloadInfo.
 */
public class DownloadService extends Service {

    /**
     * One binder serves every client. It holds no state, and each call hands a new download to the
     * DownloadManger instance from getInstance.
     */
    private final DownloadBinder binder = new DownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class DownloadBinder extends Binder {

        /**
         * Each callback captures url, so every broadcast names its own download even when several
         * run at once.
         */
        public void startDownload(String dir, String name, String url, int id) {
            DownloadManger.getInstance(getApplicationContext()).download(url, dir, name, new DownloadManger.DownloadCallback() {
                @Override
                public void onStart(long total) {
                    // Start, wait, pause and error all send 0 as progress; only progress and done
                    // carry a real value.
                    send("start", url, 0);
                }

                @Override
                public void onProgress(long current, long total, float progress) {
                    send("progress", url, progress);
                }

                @Override
                public void onWait() {
                    send("wait", url, 0);
                }

                @Override
                public void onPause() {
                    send("pause", url, 0);
                }

                @Override
                public void onError(String error) {
                    send("error", url, 0);
                }

                @Override
                public void onFinish(File file) {
                    DownloadModel model = new DownloadModel();
                    model.setTitle(name);
                    model.setUrl(url);
                    model.setFileUrl(file.getAbsolutePath());
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months count from 0, hence the +1. Month and day are not
                    // zero-padded, so month index 2 and day 9 give year-3-9.
                    model.setDate(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
                            + calendar.get(Calendar.DAY_OF_MONTH));
                    new DownloadInfo(DownloadService.this).saveData(model);
                    send("done", url, 100);
                }
            });
        }
    }

    private void send(String state, String url, float progress) {
        Intent intent = new Intent("Download");
        intent.putExtra("state", state);
        intent.putExtra("url", url);
        // Always put, so a receiver can read a float for every state.
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }
}

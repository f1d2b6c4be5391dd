/*
 * Stand-in for com.othershe.dutil's DownloadManger, which no registry serves: a small working
 * HTTP downloader written for this project from what its callers use. Not the maker's code.
 */
package com.othershe.dutil.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads urls into files on worker threads, at most three at a time (the rest wait). A paused
 * download resumes from the bytes on disk with a Range request; a restart begins at zero. Every
 * callback runs on the main thread.
 */
public class DownloadManger {

    private static final int MAX_RUNNING = 3;
    private static DownloadManger instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_RUNNING);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger running = new AtomicInteger();

    public static synchronized DownloadManger getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManger();
        }
        return instance;
    }

    /**
     * Downloads url into dir/name from the first byte.
     */
    public void download(String url, String dir, String name, DownloadCallback callback) {
        Task task = new Task(url, new File(dir, name), callback);
        Task old = tasks.put(url, task);
        if (old != null) {
            old.run++;
        }
        submit(task, false);
    }

    /**
     * Stops the transfer; the bytes already written stay for resume.
     */
    public void pause(String url) {
        Task task = tasks.get(url);
        if (task != null) {
            task.paused = true;
            task.run++;
        }
    }

    public void resume(String url) {
        Task task = tasks.get(url);
        if (task != null) {
            submit(task, true);
        }
    }

    public void restart(String url) {
        Task task = tasks.get(url);
        if (task != null) {
            submit(task, false);
        }
    }

    private void submit(Task task, boolean resume) {
        task.paused = false;
        int run = ++task.run;
        if (running.get() >= MAX_RUNNING) {
            handler.post(task.callback::onWait);
        }
        executor.execute(() -> {
            running.incrementAndGet();
            try {
                transfer(task, run, resume);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    private void transfer(Task task, int run, boolean resume) {
        synchronized (task) {
            if (task.run != run) {
                return;
            }
            HttpURLConnection connection = null;
            try {
                File parent = task.file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                long done = resume && task.file.exists() ? task.file.length() : 0;
                connection = (HttpURLConnection) new URL(task.url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    done = 0;
                }
                long length = connection.getContentLengthLong();
                final long total = length < 0 ? -1 : length + done;
                handler.post(() -> task.callback.onStart(total));
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(task.file, done > 0)) {
                    byte[] buffer = new byte[8192];
                    int lastPercent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (task.run != run) {
                            if (task.paused) {
                                handler.post(task.callback::onPause);
                            }
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        final long current = done;
                        final float progress = total > 0 ? current * 100f / total : 0;
                        if ((int) progress != lastPercent) {
                            lastPercent = (int) progress;
                            handler.post(() -> task.callback.onProgress(current, total, progress));
                        }
                    }
                }
                handler.post(() -> task.callback.onFinish(task.file));
            } catch (IOException e) {
                handler.post(() -> task.callback.onError(e.toString()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static class Task {
        final String url;
        final File file;
        final DownloadCallback callback;
        volatile int run;
        volatile boolean paused;

        Task(String url, File file, DownloadCallback callback) {
            this.url = url;
            this.file = file;
            this.callback = callback;
        }
    }

    public interface DownloadCallback {
        void onStart(long total);

        void onProgress(long current, long total, float progress);

        void onWait();

        void onPause();

        void onError(String error);

        void onFinish(File file);
    }
}

/*
 * Runs the download service against a local HTTP server that is started for each test. Robolectric
 * binds the service straight to the app instead of going through the system. Every file is served
 * from one 200,000-byte array filled with a fixed pattern, so a saved file can be compared byte
 * for byte. Progress is watched in two places: the "Download" broadcasts read back from the shadow
 * application, and the state text of DownloadActivity. The latch and the range list are shared
 * between the test thread and the server's handler threads.
 */
package com.vellatra.browser.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;
import com.vellatra.browser.db.DownloadInfo;
import com.vellatra.browser.ui.download.DownloadActivity;
import com.vellatra.browser.ui.main.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in serveFiles with (byte) (i * 31); e.g. index 10 holds 310 & 0xff = 54. A pattern
     * rather than zeros lets a wrong offset show up in the comparison.
     */
    private final byte[] content = new byte[200_000];
    /**
     * Holds the Range headers that /slow received; one entry means exactly one resume request.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * Holds /slow at its midpoint until counted down. stopFiles also counts it down, so a handler
     * thread does not sit out its full ten-second wait after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer files;
    private DownloadService.DownloadBinder binder;

    /**
     * /report serves the content at once, /slow stops halfway until released and honours Range,
     * anything else is 404.
     */
    @Before
    public void serveFiles() throws IOException {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        // Port 0 takes a free port, and url() reads the chosen port back.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", this::serve);
        // A thread pool keeps a /slow handler that is being held from blocking other requests.
        files.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        files.start();
        // onBind(null) hands back the service's binder directly. Registering it for the service's
        // component makes the app's bindService calls receive the same binder, so the test and the
        // activities drive one service instance.
        binder = (DownloadService.DownloadBinder) Robolectric.setupService(DownloadService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
    }

    @After
    public void stopFiles() {
        release.countDown();
        files.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/report")) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.txt\"");
                exchange.sendResponseHeaders(200, content.length);
                out.write(content);
            } else if (path.equals("/slow") && range != null) {
                ranges.add(range);
                // Every digit in the header becomes the start offset, e.g. "bytes=100000-" gives
                // 100000 and a 206 response carrying the remaining 100000 bytes.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.sendResponseHeaders(206, content.length - from);
                out.write(content, from, content.length - from);
            } else if (path.equals("/slow")) {
                exchange.sendResponseHeaders(200, content.length);
                // Sends the first 100000 bytes and flushes them so the client sees progress, then
                // blocks until released before sending the rest.
                out.write(content, 0, content.length / 2);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(content, content.length / 2, content.length - content.length / 2);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException ignored) {
            // the app may hang up after reading the headers
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    /**
     * Collects the "state" extra of every "Download" broadcast sent so far, in sending order, so
     * tests can check which states occurred and in what order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("Download".equals(intent.getAction())) {
                states.add(intent.getStringExtra("state"));
            }
        }
        return states;
    }

    @Test
    public void pageDownloadIsNamedSavedListedAndOpened() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        android.webkit.WebView inner = findWebView(web.getWindow().getDecorView());
        // Invokes the page's download listener as a download link would, with an empty user agent
        // and content disposition. The file name asserted later, report.txt, is the one the server
        // sends in its Content-Disposition header.
        shadowOf(inner).getDownloadListener().onDownloadStart(url("/report"), "", "", "text/plain", content.length);
        // Nothing is broadcast until the permission request is answered.
        assertTrue(states().isEmpty());
        allowRequested(web);
        idleUntil(() -> states().contains("done"));
        File file = new File(Environment.getExternalStorageDirectory(), "YaQi/report.txt");
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // indexOf finds the first occurrence, so this shows that at least one progress broadcast
        // came after the first start broadcast.
        assertTrue(states().indexOf("progress") > states().indexOf("start"));
        assertEquals(1, new DownloadInfo(app).getDownload().size());

        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        RecyclerView list = downloads.findViewById(R.id.rvDownload);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("report.txt", ((TextView) list.getChildAt(0).findViewById(R.id.tvSimple_title)).getText().toString());
        list.getChildAt(0).performClick();
        // A tap on the row opens the file through a content: URI that carries the saved MIME type.
        Intent open = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        assertEquals("content", open.getData().getScheme());
    }

    @Test
    public void pausedDownloadResumesWithARangeRequest() throws Exception {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.tvDownload_state);
        String dir = app.getExternalFilesDir(null) + "/YaQi/";
        binder.startDownload(dir, "slow.bin", url("/slow"), 1);
        // The state view reads "暂停" once the download is running, so the click pauses it. The
        // pause comes before the release, so the file must stop short of 200000 bytes even though
        // the server then finishes its side.
        idleUntil(() -> state.getText().toString().equals("暂停"));
        state.performClick();
        release.countDown();
        idleUntil(() -> state.getText().toString().equals("继续"));
        assertTrue(new File(dir, "slow.bin").length() < content.length);
        state.performClick();
        // The state view is hidden once the download has completed.
        idleUntil(() -> state.getVisibility() == View.GONE);
        // A single Range request that yields identical bytes shows the resume fetched only the
        // missing tail, starting at the length already saved.
        assertEquals(1, ranges.size());
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "slow.bin").toPath()));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvDownload)).getAdapter().getItemCount());
    }

    @Test
    public void missingFileReportsAnErrorAndStoresNothing() {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.tvDownload_state);
        // /none falls through to the 404 branch.
        binder.startDownload(app.getExternalFilesDir(null) + "/YaQi/", "none.bin", url("/none"), 2);
        idleUntil(() -> states().contains("error"));
        // After the error the state view offers "重试", and no download row is stored.
        assertEquals("重试", state.getText().toString());
        assertFalse(new DownloadInfo(app).hasData());
    }
}

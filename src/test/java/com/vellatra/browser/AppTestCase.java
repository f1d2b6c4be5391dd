package com.vellatra.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.vellatra.browser.db.DatabaseHelper;
import com.vellatra.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric with the stand-in server of stubs/ on a free port, as the app's
 * server and weather service, and a fresh database for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer(0, Paths.get("stubs/server/data"));
            server.start();
            System.setProperty("browser.server.url", server.url());
            System.setProperty("browser.weather.url", server.url() + "v3/");
        }
    }

    /**
     * Errors that no subscriber handled; on a device each of them ends the app.
     */
    private final List<Throwable> unhandled = new CopyOnWriteArrayList<>();

    @Before
    public void catchUnhandled() {
        RxJavaPlugins.setErrorHandler(unhandled::add);
    }

    @After
    public void nothingUnhandled() {
        RxJavaPlugins.reset();
        if (!unhandled.isEmpty()) {
            throw new AssertionError("unhandled error", unhandled.get(0));
        }
    }

    /**
     * DatabaseHelper keeps its handle in static fields; each test has a new application and
     * database, so the handle of the last one is dropped.
     */
    @Before
    public void freshDatabase() throws Exception {
        for (String name : new String[]{"mDb", "mHelper"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof DatabaseHelper) {
                ((DatabaseHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
    }

    /**
     * Lets the main looper run until the condition holds, as the app waits for its background
     * work.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The user allows the permissions that the activity asked for last.
     */
    protected static void allowRequested(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * A finger's tap on the row at position, as RecyclerViewClickListener sees it.
     */
    protected static void tap(RecyclerView recyclerView, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View child = recyclerView.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system web view inside a view tree (the TBS web view falls back to it).
     */
    protected static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

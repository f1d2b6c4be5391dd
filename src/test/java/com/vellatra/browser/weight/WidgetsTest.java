package com.vellatra.browser.weight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;
import com.vellatra.browser.db.DesktopInfo;
import com.vellatra.browser.model.MainUrl;
import com.vellatra.browser.ui.main.MainActivity;
import com.vellatra.browser.ui.main.WebActivity;
import com.vellatra.browser.ui.setting.SettingActivity;
import com.vellatra.browser.weight.crop.Crop;
import com.vellatra.browser.weight.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest extends AppTestCase {

    /**
     * Returns the index of the first dot whose drawable was made from dot_blur, which these tests
     * treat as the current-page marker, or -1 when no dot has it.
     */
    private static int currentDot(LinearLayout dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.mipmap.dot_blur) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void desktopGridPagesTwoByFiveWithDots() {
        DesktopInfo info = new DesktopInfo(org.robolectric.RuntimeEnvironment.getApplication());
        // Eleven sites at ten per page make two pages, hence the two dots expected below.
        for (int i = 0; i < 11; i++) {
            MainUrl url = new MainUrl();
            url.setText("site" + i);
            url.setUrl("https://site" + i + ".example.com/");
            info.saveData(url);
        }
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.rvWeb_Table);
        LinearLayout dots = activity.findViewById(R.id.flWeb_dot);
        assertEquals(2, dots.getChildCount());
        assertEquals(0, currentDot(dots));
        // Only the first page is laid out: ten cells, five to a row, so cell 1 starts one fifth of
        // the grid width from the left.
        assertEquals(10, grid.getChildCount());
        assertEquals(grid.getWidth() / 5, grid.getLayoutManager().findViewByPosition(1).getLeft());
        // After the fling, the offset is expected to stop at exactly one grid width, with cell 10
        // at the left edge and the second dot current.
        grid.fling(4000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(grid.getWidth(), grid.computeHorizontalScrollOffset());
        assertEquals(1, currentDot(dots));
        assertEquals(0, grid.getLayoutManager().findViewByPosition(10).getLeft());
    }

    @Test
    public void bannerTurnsOnItsPeriodUntilStopped() {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        TextView index = controller.get().findViewById(R.id.tvWeb_index);
        // The banner's inner ViewPager has its pages only once the server reply arrives, so the
        // test waits for more than one page before timing anything.
        idleUntil(() -> ((ViewPager) ((android.view.ViewGroup) controller.get().findViewById(R.id.vpWeb)).getChildAt(0))
                .getAdapter().getCount() > 1);
        // Each 5.1 s wait is expected to turn exactly one page, from 1/2 to 2/2 and then back to
        // 1/2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("2/2", index.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("1/2", index.getText().toString());
        controller.pause();
        // A running timer would have turned the banner at least twice in 12 s, so an unchanged
        // index shows that pausing the activity stopped it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("1/2", index.getText().toString());
    }

    /**
     * The touch starts at 90% of the width and takes ten moves of 8% each to end at 10%; for a
     * 1000 px pager that runs from 900 to 100 in 120 ms, and the one-second idle lets the settle
     * animation finish.
     */
    private static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.08f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pagesSwipeOnlyInTheOverview() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomViewPager pager = activity.findViewById(R.id.viewPager);
        activity.findViewById(R.id.ivMain_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The jump is made without animation, so each swipe starts from page 0.
        pager.setCurrentItem(0, false);
        swipeLeft(pager);
        // After ivMain_add the swipe is expected to be refused; after ivMain_return the same swipe
        // reaches page 1.
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.ivMain_return).performClick();
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    private static Intent cropRequest(Uri source, File output) {
        // Any activity can host the request, because Robolectric records startActivityForResult
        // instead of launching the crop screen.
        Activity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Crop.of(source, Uri.fromFile(output)).asSquare().withMaxSize(180, 180).start(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // 6709 is Crop's crop request code; the recorded intent is then used to build
        // CropImageActivity directly.
        assertEquals(6709, started.requestCode);
        return started.intent;
    }

    @Test
    public void cropMakesACentredSquareWithinTheMaximum() throws Exception {
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "source.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // For a 400 × 300 source, the centred square is 300 × 300, and the 180 × 180 maximum
            // scales that down to 180 × 180.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File output = new File(dir, "avatar.jpg");
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest(Uri.fromFile(source), output)).setup().get();
        crop.findViewById(R.id.tvCrop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals(Uri.fromFile(output), Crop.getOutput(shadowOf(crop).getResultIntent()));
        Bitmap written = BitmapFactory.decodeFile(output.getPath());
        assertEquals(180, written.getWidth());
        assertEquals(180, written.getHeight());
    }

    @Test
    public void unreadableSourceGivesTheErrorResult() {
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        Intent request = cropRequest(Uri.fromFile(new File(dir, "missing.png")), new File(dir, "out.jpg"));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        // A missing source is expected to end the screen with result 404 and an error extra
        // instead of RESULT_OK.
        assertEquals(404, shadowOf(crop).getResultCode());
        assertNotNull(Crop.getError(shadowOf(crop).getResultIntent()));
        assertTrue(crop.isFinishing());
    }
}

package com.vellatra.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellatra.browser.ui.main.MainActivity;
import com.vellatra.browser.ui.main.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: plays the host's part for the app. It launches WebActivity (or, with
 * -Dapp.start=main, the older MainActivity by explicit intent) with the stand-in server running,
 * lets the main looper run, prints the texts on screen and saves target/screenshot.png.
 * Run: mvn -q test -Dtest=StartApp [-Dapp.start=main]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        boolean main = "main".equals(System.getProperty("app.start"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), main ? MainActivity.class : WebActivity.class);
        Activity activity = (main ? Robolectric.buildActivity(MainActivity.class, intent)
                : Robolectric.buildActivity(WebActivity.class, intent)).setup().get();
        // The wait is a fixed three seconds, not a condition. An always-true idleUntil just idles
        // the looper once, and the 100 ms sleep gives background threads time to post their
        // results.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            idleUntil(() -> true);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so its children print
        // nothing even if they are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Checks the utils helpers under Robolectric: address matching, MD5 hex digests, the logo and
 * colour choices of LogoUtil, and the decode, compress and save paths of BitmapUtil. The image
 * tests use bitmaps drawn in memory and files under external storage in YaQi/Image, and within one
 * test the file wide.png is written twice, first as a PNG and then as a JPEG.
 */
package com.vellatra.browser.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.vellatra.browser.AppTestCase;
import com.vellatra.browser.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Native graphics mode makes Bitmap compress, decode and pixel reads do real work, which the size
 * checks below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest extends AppTestCase {

    @Test
    public void isUrlNeedsSchemeAndHost() {
        assertTrue(RegularUtils.isURL("https://m.sohu.com/"));
        assertTrue(RegularUtils.isURL("http://127.0.0.1:8360/GetInfo?action=UserInfo"));
        assertFalse(RegularUtils.isURL("www.baidu.com"));
        assertFalse(RegularUtils.isURL("百度一下"));
        assertFalse(RegularUtils.isURL("http://"));
        assertFalse(RegularUtils.isURL(""));
    }

    @Test
    public void md5OfKnownStrings() {
        // The second byte of this digest is 0x01, so the expected "01" checks that %02x keeps the
        // leading zero of each byte.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.stringToMD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.stringToMD5(""));
    }

    @Test
    public void logoRules() {
        assertEquals(R.mipmap.icon_tb, LogoUtil.getLogo("淘宝"));
        assertEquals(R.mipmap.icon_sina, LogoUtil.getLogo("新浪微博"));
        // A name with no rule is expected to give 0 for the logo, yet it still gets a letter from
        // getAlphabet.
        assertEquals(0, LogoUtil.getLogo("拼多多"));
        assertEquals("p", LogoUtil.getAlphabet("拼多多"));
        assertEquals("b", LogoUtil.getAlphabet("北京"));
        // Latin input is expected to give "a" rather than its own first letter.
        assertEquals("a", LogoUtil.getAlphabet("Zoo"));
        assertEquals(R.drawable.shape_circle_red, LogoUtil.getLogoColor('p'));
        assertEquals(R.drawable.shape_circle_green, LogoUtil.getLogoColor('7'));
        assertEquals(R.drawable.shape_circle_orange, LogoUtil.getLogoColor('h'));
        assertEquals(R.drawable.shape_circle_blue, LogoUtil.getLogoColor('x'));
        assertEquals(R.drawable.shape_circle_pruple, LogoUtil.getLogoColor('e'));
        assertEquals(R.drawable.shape_circle_pruple, LogoUtil.getLogoColor('A'));
        assertEquals(R.mipmap.home_icon_page9, LogoUtil.getLogoNumber(9));
        // Numbers outside 1..9, such as 0 and 10, are expected to fall back to the first page
        // icon.
        assertEquals(R.mipmap.home_icon_page1, LogoUtil.getLogoNumber(0));
        assertEquals(R.mipmap.home_icon_page1, LogoUtil.getLogoNumber(10));
        assertEquals(R.mipmap.cloud, LogoUtil.getWeatherLogo(4));
        assertEquals(R.mipmap.rain, LogoUtil.getWeatherLogo(19));
        assertEquals(R.mipmap.sun, LogoUtil.getWeatherLogo(38));
    }

    /**
     * A solid red image, so the encoders always have real pixel data to write.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static File imageDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "YaQi/Image");
        // mkdirs returns false when the folder already exists, so isDirectory is checked first.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    @Test
    public void base64RoundTripWritesTheImage() {
        File dir = new File(Environment.getExternalStorageDirectory(), "YaQi/Image");
        // The file is read back from the same YaQi/Image folder that imageDir uses, and a 40 × 30
        // image is expected to keep its size through base64 and back.
        BitmapUtil.base64ToBitmap(BitmapUtil.bitmapToString(picture(40, 30)), "round.jpg", null);
        Bitmap back = BitmapFactory.decodeFile(new File(dir, "round.jpg").getPath());
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
    }

    @Test
    public void sampleSizeAndScaleCompression() throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1200;
        options.outHeight = 1600;
        // A 1200 × 1600 source asked for at 480 × 800 is expected to give 2, while a 400 × 300
        // source, already smaller than the request on both sides, gives 1.
        assertEquals(2, BitmapUtil.calculateInSampleSize(options, 480, 800));
        options.outWidth = 400;
        options.outHeight = 300;
        assertEquals(1, BitmapUtil.calculateInSampleSize(options, 480, 800));
        File file = new File(imageDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(1000, 500).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 1000 × 500 PNG is expected to come back from getImage at most 500 wide, but unchanged
        // in width from getSmallBitmap.
        assertTrue(BitmapUtil.getImage(file.getPath()).getWidth() <= 500);
        assertEquals(1000, BitmapUtil.getSmallBitmap(file.getPath()).getWidth());
        assertNotNull(BitmapUtil.imgToBase64(file.getPath(), null));
        // a square photo is not scaled down, and one this busy stays over 100 KB at any quality
        int[] pixels = new int[3000 * 3000];
        // A fixed seed gives the same noise on every run, and OR-ing in 0xff000000 makes each
        // pixel opaque.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt();
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 3000, 3000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Even this noisy 3000 × 3000 image is expected to come back at its full width.
        assertEquals(3000, BitmapUtil.getImage(file.getPath()).getWidth());
    }

    @Test
    public void savesToStorageAndTheGallery() {
        File saved = BitmapUtil.saveBitmap(picture(20, 10));
        assertEquals(20, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        BitmapUtil.saveImageToGallery(RuntimeEnvironment.getApplication(), picture(20, 10));
        // Robolectric records sent broadcasts in order, so the last one is taken to be the gallery
        // scan request.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file", scan.getData().getScheme());
    }
}

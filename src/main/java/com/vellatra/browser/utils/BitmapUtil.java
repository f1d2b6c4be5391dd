/*
 * Static helpers that turn bitmaps into JPEG bytes and then into files under the YaQi/Image
 * folder, into Base64 strings, or back into smaller bitmaps. They also decode image files at
 * reduced size. Decoding from a path is done in two passes: a bounds-only pass fills
 * outWidth/outHeight, a sample factor is worked out from them, and a second pass decodes the
 * pixels. getImage and compressScale shrink the image so its longer side nears 280 pixels, then
 * pass the result to compressImage, which lowers JPEG quality step by step. No state is shared, so
 * the methods can be called in any order.
 */
package com.vellatra.browser.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Creates YaQi and then YaQi/Image under the external storage root and names the file from the
     * current millisecond. It compresses at JPEG quality 90 into memory and then writes the bytes
     * out. The File is returned even when the write failed, because the exception is only printed.
     */
    public static File saveBitmap(Bitmap bitmap) {
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/YaQi");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File storageSDCardDir = new File(storageDir.getAbsolutePath() + "/Image");
        if (!storageSDCardDir.exists()) {
            storageSDCardDir.mkdirs();
        }

        File file = new File(storageSDCardDir.getAbsolutePath() + "/yaqi" + System.currentTimeMillis() + ".jpg");

        if (file.exists()) {
            file.delete();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        //文件输出流的方式生成文件到SD卡
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(baos.toByteArray());
            fos.flush();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Writes to the same folder as saveBitmap, but the file name is just the millisecond count. It
     * then sends a media-scan broadcast so gallery apps list the file; that broadcast goes out
     * even if the write threw.
     */
    public static void saveImageToGallery(Context context, Bitmap bmp) {
        File sdcardDir = new File(Environment.getExternalStorageDirectory(), "YaQi/Image");
        if (!sdcardDir.exists()) {//如果文件夹不存在
            sdcardDir.mkdirs();
        }
        File filePic = new File(sdcardDir, System.currentTimeMillis() + ".jpg");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        //文件输出流的方式生成文件到SD卡
        try (FileOutputStream fos = new FileOutputStream(filePic)) {
            fos.write(baos.toByteArray());
            fos.flush();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The media scanner reads only file URIs.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(filePic.getAbsoluteFile())));
    }

    /**
     * 图片压缩成Base64字符串
     *
     * @param filePath 待压缩图片路径
     * @return 压缩后的图片的base64字符串
     */
    public static String bitmapToString(String filePath) {
        // getSmallBitmap returns null when the path can't be decoded, so compress here would then
        // throw. Otherwise the image is first sampled toward 480x800 and then encoded at quality
        // 40.
        Bitmap bm = getSmallBitmap(filePath);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] b = baos.toByteArray();
        // With Base64.DEFAULT the output is broken into lines ending in newline characters; use
        // NO_WRAP-style flags if one unbroken string is needed.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * bitmap图片压缩成Base64字符串
     *
     * @param bitmap 待转化图片
     * @return base64字符串
     */
    public static String bitmapToString(Bitmap bitmap) {
        // No downsampling here: the bitmap is encoded at its full pixel size at quality 50.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * @param options   参数
     * @param reqWidth  目标的宽度
     * @param reqHeight 目标的高度
     * @return inSampleSize 即缩放倍数，应该为2的幂，如果不是2的幂，则系统向下取最接近2的幂的值
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 1080x1920 image with a 480x800 target gives round(1920/800)=2 and
        // round(1080/480)=2, so the factor is 2. If the bounds pass failed, outWidth and outHeight
        // are -1, the test is false and the result is 1.
        if (height > reqHeight || width > reqWidth) {

            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择二者中较小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * The first decodeFile call only fills the bounds in options and allocates no pixels. The
     * second call decodes at the computed sample factor, aiming at 480 wide by 800 high.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 480, 800);

        // If this flag were left true, the second decode would again return only bounds and hand
        // back null.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Does nothing when the path is absent; the result of delete is ignored.
     */
    public static void deleteTempFile(String photoPath) {
        File file = new File(photoPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Sends the same media-scan broadcast as saveImageToGallery, for a file that already exists at
     * photoPath.
     */
    public static void galleryAddPic(Context context, String photoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Resolves YaQi/Image under the public Pictures directory, which is a different place from the
     * storage-root folder used by the save methods.
     */
    public static File getAlbumDir() {
        File storageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getAlbumName());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }


        return storageDir;
    }

    /**
     * 质量压缩方法
     */
    public static Bitmap compressImage(Bitmap image) {
        // Lowers JPEG quality 100, 90, 80 and so on until the data is at most 100 KB by integer
        // division, i.e. under 103,424 bytes (101 × 1024), or quality 0 has been used. Pixel size
        // is unchanged; the re-decoded bitmap only carries the compression loss.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        while (baos.toByteArray().length / 1024 > 100 && quality >= 0) {
            baos.reset();
            // quality drops only after use, so the first pass in the loop uses 90.
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * 根据路径获得图片并压缩返回bitmap用于显示
     */

    public static Bitmap getImage(String picPath) {
        // Samples by the longer side over 280, truncated. For example, 1000x500 gives
        // be=(int)(1000/280)=3, the decoder rounds that down to 2, and the result is 500x250
        // before compressImage. A square image matches neither branch and is decoded at full size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, opts);

        opts.inJustDecodeBounds = false; // 这里一定要将其设置回false，因为之前我们将其设置成了true
        float imgWidth = opts.outWidth;
        float imgHeight = opts.outHeight;
        float maxWidth = 280.0f;
        float maxHeight = 280.0f;
        // 缩放
        int be = 1;
        if (imgWidth > imgHeight && imgWidth > maxWidth) {
            be = (int) (opts.outWidth / maxWidth);
        } else if (imgWidth < imgHeight && imgHeight > maxHeight) {
            be = (int) (opts.outHeight / maxHeight);
        }
        if (be <= 0) be = 1;
        opts.inSampleSize = be;
        //重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        Bitmap bmp = BitmapFactory.decodeFile(picPath, opts);
        return compressImage(bmp);
    }


    /**
     * 图片按比例大小压缩方法
     */
    public static Bitmap compressScale(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The test is true from 1025 KB, i.e. 1,049,600 bytes, upward; below that the quality-100
        // bytes are kept.
        if (baos.toByteArray().length / 1024 > 1024) {//判断如果图片大于1M,进行压缩

            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);//这里按80%质量压缩，把压缩后的数据存放到baos中

        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

        BitmapFactory.Options newOpts = new BitmapFactory.Options();

        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // In bounds mode decodeStream returns null and only fills newOpts, so this bitmap is
        // replaced further down.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;

        int w = newOpts.outWidth;
        int h = newOpts.outHeight;

        float maxHeight = 280.0f;
        float maxWidth = 280.0f;


        int be = 1;//be=1表示不缩放
        // Same rule as getImage: for example, 600x300 gives be=(int)(600/280)=2.
        if (w > h && w > maxWidth) {
            //如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / maxWidth);
        } else if (w < h && h > maxHeight) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / maxHeight);
        }
        if (be <= 0)
            be = 1;

        //控制函数，缩放的参数
        newOpts.inSampleSize = be;//设置新的压缩比

        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        isBm = new ByteArrayInputStream(baos.toByteArray());
        // The stream is built again just above because the bounds pass has already read the first
        // one to its end.
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

        return compressImage(bitmap);//压缩好比例大小后再进行质量压缩
    }


    /**
     * 根据路径获取图片并转换成base64
     *
     * @param realPath 图片路径
     * @param img      如果路径为空，则取此参数
     * @return base64字符串，失败时为null
     */
    public static String imgToBase64(String realPath, Bitmap img) {

        // A non-empty path takes precedence over img; readBitmap samples it toward 480x800 the
        // same way getSmallBitmap does.
        if (null != realPath && realPath.length() > 0) {
            img = readBitmap(realPath);
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the data
            // after this.
            baos.flush();
            baos.close();
            byte[] bitmapBytes = baos.toByteArray();
            return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
        } catch (Exception e) {

        } finally {
            try {
                baos.flush();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when compress throws, for example when img is null because both inputs were
        // empty or the path would not decode.
        return null;
    }


    /**
     * Same two-pass sampled decode as getSmallBitmap, kept private for imgToBase64.
     */
    private static Bitmap readBitmap(String imgpath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgpath, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imgpath, options);
    }

    /**
     * The relative folder that getAlbumDir appends; the save methods spell the same path out
     * inline.
     */
    public static String getAlbumName() {

        return "YaQi/Image";

    }

    /**
     * Decodes base64 image data and writes it as JPEG quality 100 into YaQi/Image under the
     * external storage root, creating that folder if needed. base64Data must hold a decodable
     * image; Base64.decode throws IllegalArgumentException on malformed input.
     */
    public static void base64ToBitmap(String base64Data, String filename, String filePath) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // filePath does not take part in the location; FileOutputStream overwrites any existing
        // file with this name.
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/YaQi/Image", filename);
        file.getParentFile().mkdirs();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // compress writes straight to the file stream. When it returns false, the stream is closed
        // without a flush.
        boolean b = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
        if (b) {
            try {
                fout.flush();
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Decodes the source uri through the ContentResolver, applies the square and maximum-size options
 * read from the Intent extras, and shows the result. The bitmap is computed once in onCreate and
 * kept in cropped for save. Every failure path goes through fail, which sets the error result and
 * closes the screen.
 */
package com.vellatra.browser.weight.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellatra.browser.R;
import com.vellatra.browser.base.BaseActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the crop of the source image that Crop asked for; 完成 writes it to the output uri as
 * JPEG and returns RESULT_OK with that uri, 取消 returns RESULT_CANCELED. An image that can't be
 * read or written returns result 404 with the error.
 */
public class CropImageActivity extends BaseActivity {

    private static final int RESULT_ERROR = 404;

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView ivImage = findViewById(R.id.ivCrop_image);
        TextView tvCancel = findViewById(R.id.tvCrop_cancel);
        TextView tvDone = findViewById(R.id.tvCrop_done);
        Intent intent = getIntent();
        try {
            // The extras default to no square and a maximum of 0, which turns scaling off.
            cropped = crop(decode(intent.getData()), intent.getBooleanExtra(Crop.EXTRA_SQUARE, false),
                    intent.getIntExtra(Crop.EXTRA_MAX_X, 0), intent.getIntExtra(Crop.EXTRA_MAX_Y, 0));
        } catch (IOException e) {
            fail(e);
            // Returning here keeps the buttons from being wired to a bitmap that was never made.
            return;
        }
        ivImage.setImageBitmap(cropped);
        tvCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        // The output uri is read from the same Intent at the time of the tap.
        tvDone.setOnClickListener(v -> save(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_crop;
    }

    private Bitmap decode(Uri source) throws IOException {
        if (source == null) {
            throw new FileNotFoundException("没有图片");
        }
        Bitmap bitmap;
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // decodeStream returns null instead of throwing for data it cannot decode.
        if (bitmap == null) {
            throw new IOException("无法读取图片: " + source);
        }
        return bitmap;
    }

    private static Bitmap crop(Bitmap source, boolean square, int maxX, int maxY) {
        Bitmap bitmap = source;
        if (square) {
            int side = Math.min(source.getWidth(), source.getHeight());
            // Cuts out the centred square, so a 400 × 300 image gives side 300 at x 50, y 0.
            bitmap = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        }
        // Scales only when both limits are positive and the image exceeds one of them, so smaller
        // images are never enlarged.
        if (maxX > 0 && maxY > 0 && (bitmap.getWidth() > maxX || bitmap.getHeight() > maxY)) {
            // The smaller ratio keeps both sides inside the box. Fitting 800 × 600 into 400 × 400
            // takes min(0.5, 0.667) = 0.5, giving 400 × 300.
            float scale = Math.min((float) maxX / bitmap.getWidth(), (float) maxY / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    private void save(Uri output) {
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            // Saved as JPEG at quality 90, which drops any transparency.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        finish();
    }

    private void fail(Exception e) {
        // The exception travels as a Serializable extra under Crop's error key, where
        // Crop.getError reads it.
        setResult(RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        finish();
    }
}

/*
 * Stand-in for uCrop's crop screen (com.yalantis.ucrop), which no package registry serves: it
 * crops at once, without a screen, as UCrop describes.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the input image around its centre to the asked aspect ratio, scales it down to the
 * maximum size, writes it to the output Uri in the asked format (JPEG by default) and returns.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
            Bitmap source;
            InputStream in = getContentResolver().openInputStream(input);
            try {
                source = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (source == null)
                throw new IllegalArgumentException("Not an image: " + input);

            // Centre crop to the ratio x:y; without a ratio the whole image is kept.
            int width = source.getWidth();
            int height = source.getHeight();
            float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
            float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
            if (ratioX > 0 && ratioY > 0) {
                if (width * ratioY > height * ratioX)
                    width = Math.round(height * ratioX / ratioY);
                else
                    height = Math.round(width * ratioY / ratioX);
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);

            // Scaled down, never up, to fit within the maximum size.
            int maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
            int maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
            float scale = 1f;
            if (maxWidth > 0 && width > maxWidth)
                scale = Math.min(scale, (float) maxWidth / width);
            if (maxHeight > 0 && height > maxHeight)
                scale = Math.min(scale, (float) maxHeight / height);
            if (scale < 1f)
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);

            String format = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT);
            OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output);
            try {
                cropped.compress(format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }

            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}

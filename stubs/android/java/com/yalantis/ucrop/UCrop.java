/*
 * Stand-in for the uCrop image cropper (com.yalantis.ucrop), which no package registry serves:
 * only what the app calls, written from its callers. UCropActivity does the crop.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

/**
 * UCrop.of(source, destination).withAspectRatio(x, y).withMaxResultSize(w, h).withOptions(o)
 * .start(activity) crops the source to the ratio, at most w by h, writes it to the destination and
 * answers REQUEST_CROP with RESULT_OK and the destination (getOutput), or RESULT_ERROR (getError).
 */
public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";
    static final String EXTRA_COMPRESSION_FORMAT = "com.yalantis.ucrop.CompressionFormat";

    private final Bundle mExtras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        mExtras.putParcelable(EXTRA_INPUT_URI, source);
        mExtras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        mExtras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        mExtras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        mExtras.putInt(EXTRA_MAX_SIZE_X, width);
        mExtras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        mExtras.putAll(options.mOptions);
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtras(mExtras);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        private final Bundle mOptions = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            mOptions.putString(EXTRA_COMPRESSION_FORMAT, format.name());
        }

        /**
         * Look of the crop screen; the stand-in crops without one.
         */
        public void setCircleDimmedLayer(boolean circle) {
        }

        /**
         * Look of the crop screen; the stand-in crops without one.
         */
        public void setToolbarTitle(String title) {
        }
    }
}

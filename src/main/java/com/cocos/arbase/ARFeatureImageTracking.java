/*
 * Keeps the list of reference images for image tracking and gives backends a loader that turns a
 * file path into a Bitmap. The host fills the list with addImageToLib, and a backend's
 * loadImageDatabase then reads it. After that, the three get...ImagesInfo methods return each
 * frame's events as flat float arrays.
 */
package com.cocos.arbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image tracking: the host adds reference image paths before the session starts, and the backend
 * loads them and reports added, updated and removed images as 12 floats each.
 */
public abstract class ARFeatureImageTracking extends ARFeatureBase {
    private static final String TAG = "ARFeatureImageTracking";

    public static class ImageData {
        private final String mPath;

        public ImageData(String path) {
            mPath = path;
        }

        public String getPath() {
            return mPath;
        }
    }

    /**
     * Paths are stored as given, duplicates included. Nothing checks them until a backend loads
     * them.
     */
    protected final List<ImageData> mImagesLib = new ArrayList<>();

    public void addImageToLib(String path) {
        mImagesLib.add(new ImageData(path));
    }

    /**
     * Returns null when the file cannot be read or decoded.
     */
    protected Bitmap loadAugmentedImageBitmap(String path) {
        // try-with-resources closes the stream on every return path. A missing file throws
        // FileNotFoundException, which is an IOException, so it also returns null.
        try (InputStream stream = new FileInputStream(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // decodeStream returns null for data it cannot decode instead of throwing, so that
            // case is logged here and not in the catch.
            if (bitmap == null) Log.e(TAG, "cannot decode image: " + path);
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "cannot read image: " + path, e);
            return null;
        }
    }

    public abstract void loadImageDatabase();

    public abstract float[] getAddedImagesInfo();

    public abstract float[] getUpdatedImagesInfo();

    public abstract float[] getRemovedImagesInfo();
}

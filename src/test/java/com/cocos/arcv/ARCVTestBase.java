/*
 * Shared fixture for tests that run the library on pictures they draw. texture fills a grid of
 * 16x16 blocks with gray levels from a seeded Random, so one seed always gives the same picture.
 * view warps references into a gray 1280x720 scene, and write saves a picture as a temporary PNG.
 * startLib configures and starts a session on one activity per test; startCamera and frames then
 * drive it.
 */
package com.cocos.arcv;

import com.cocos.arbase.ARFeatureImageTracking;
import com.cocos.arbase.CocosARLibBase;
import com.cocos.lib.CocosActivity;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Runs CocosARCVLib on the host stand-in with pictures that the tests draw: block textures from a
 * seeded Random, and camera views that hold rotated, scaled copies of them.
 */
abstract class ARCVTestBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    CocosActivity mActivity;

    static {
        // Must load before any Mat is made, including the Mat fields that subclasses build in
        // their initializers.
        System.loadLibrary("opencv_java4");
    }

    static Mat texture(long seed, int width, int height) {
        Random random = new Random(seed);
        Mat texture = new Mat(height, width, CvType.CV_8UC1);
        for (int y = 0; y < height; y += 16) {
            for (int x = 0; x < width; x += 16) {
                // Thickness -1 fills the rectangle, and the inclusive corners x to x+15 cover
                // exactly one 16-pixel block. A size that is not a multiple of 16 clips the last
                // block.
                Imgproc.rectangle(texture, new Point(x, y), new Point(x + 15, y + 15), new Scalar(random.nextInt(256)), -1);
            }
        }
        return texture;
    }

    /**
     * A 1280x720 camera view with each reference turned by 20 degrees, scaled by 1.2 and centred
     * side by side.
     */
    static Mat view(Mat... references) {
        Mat view = new Mat(720, 1280, CvType.CV_8UC1, new Scalar(128));
        for (int i = 0; i < references.length; i++) {
            Mat ref = references[i];
            Mat warp = Imgproc.getRotationMatrix2D(new Point(ref.cols() / 2.0, ref.rows() / 2.0), 20, 1.2);
            // Moves the centre to x = 1280(i+1)/(n+1); with two references, the centres land at
            // about 426.7 and 853.3.
            warp.put(0, 2, warp.get(0, 2)[0] + 1280.0 * (i + 1) / (references.length + 1) - ref.cols() / 2.0);
            // Centres each reference vertically at 360, half of the 720 rows.
            warp.put(1, 2, warp.get(1, 2)[0] + 360 - ref.rows() / 2.0);
            // BORDER_TRANSPARENT leaves view pixels outside the warped reference untouched, so
            // earlier copies and the 128 background remain.
            Imgproc.warpAffine(ref, view, warp, view.size(), Imgproc.INTER_LINEAR, Core.BORDER_TRANSPARENT, new Scalar(0));
        }
        return view;
    }

    String write(Mat picture) throws Exception {
        // nanoTime gives a separate file name to each write within one test.
        File file = mFolder.newFile(System.nanoTime() + ".png");
        Imgcodecs.imwrite(file.getPath(), picture);
        return file.getPath();
    }

    /**
     * Configures and starts a session for the given reference paths on a surface of this size.
     */
    CocosARCVLib startLib(int width, int height, String... paths) {
        // The activity is made once per test instance, so a second startLib reuses the same host,
        // camera and sensor.
        if (mActivity == null) mActivity = ARCVHostExample.startHost();
        // The surface size decides the viewport; CocosARCVLibTest shows that portrait or landscape
        // selects the axis of the field of view.
        mActivity.getSurfaceView().layout(0, 0, width, height);
        CocosARCVLib lib = new CocosARCVLib();
        lib.configSession(0x20);
        for (String path : paths) {
            tracking(lib).addImageToLib(path);
        }
        lib.startSession();
        return lib;
    }

    static ARFeatureImageTracking tracking(CocosARLibBase lib) {
        return (ARFeatureImageTracking) lib.getFeature(CocosARLibBase.FeatureType.ImageTracking);
    }

    /**
     * Hands the host texture over and lets the camera start on its thread.
     */
    static void startCamera(CocosARCVLib lib) {
        lib.setCameraTextureName(1);
        lib.updateSession();
        ARCVHostExample.settle();
    }

    static void frames(CocosARCVLib lib, int count) {
        for (int i = 0; i < count; i++) {
            ARCVHostExample.frame(lib);
        }
    }
}

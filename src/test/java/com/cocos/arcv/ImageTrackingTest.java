/*
 * Checks image tracking end to end on drawn scenes. It covers when a reference shown to the camera
 * becomes recognized, when added, updated and removed events appear, and how stopTracking and
 * resumeTracking change them. Each event is a 12-float record whose first float is the image's
 * index, which indexes extracts.
 */
package com.cocos.arcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cocos.arbase.ARFeatureImageTracking;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CaptureSession.class, CameraStandIn.SurfaceImage.class})
public class ImageTrackingTest extends ARCVTestBase {
    // Two seeded textures of the same size; scenes that show only the first need the second to
    // stay unrecognized.
    private final Mat mFirst = texture(1, 320, 240);
    private final Mat mSecond = texture(2, 320, 240);

    private CocosARCVLib startShowing(Mat view) throws Exception {
        CocosARCVLib lib = startLib(1920, 1080, write(mFirst), write(mSecond));
        // The scene is set before the camera starts, so every delivered frame shows it.
        CameraStandIn.show(view);
        startCamera(lib);
        return lib;
    }

    private static float[] indexes(float[] info) {
        float[] indexes = new float[info.length / 12];
        // Takes the first float of each 12-float record; integer division drops any trailing
        // partial record.
        for (int i = 0; i < indexes.length; i++) indexes[i] = info[i * 12];
        return indexes;
    }

    @Test
    public void aReferenceInTheViewIsRecognizedAfterEightFramesAndOneOutsideItNever() throws Exception {
        CocosARCVLib lib = startShowing(view(mFirst));
        // Seven frames are not enough; the eighth makes index 0 recognized.
        frames(lib, 7);
        assertFalse(lib.getSession().isRecognized(0));

        frames(lib, 1);
        assertTrue(lib.getSession().isRecognized(0));
        frames(lib, 4);
        assertFalse(lib.getSession().isRecognized(1));
    }

    @Test
    public void aRecognizedImageIsAddedOnceAfterTheRecenterAndAgainAfterReenabling() throws Exception {
        CocosARCVLib lib = startShowing(view(mFirst));
        ARFeatureImageTracking tracking = tracking(lib);
        // With no sensor samples, the image is recognized but the sensor stays in PREPARE, so
        // nothing is added yet.
        for (int i = 0; i < 9; i++) ARCVHostExample.frameWithoutSensor(lib);
        assertTrue(lib.getSession().isRecognized(0));
        assertEquals(ARSensor.RecenterStatus.PREPARE, lib.sensor.getRecenterStatus());
        assertEquals(0, tracking.getAddedImagesInfo().length);

        // Eleven steady samples settle the sensor, and the first accepted one finishes the recenter.
        for (int i = 0; i < 11; i++) ARCVHostExample.sendRotation(0f, 0f, 0f, 1f);
        ARCVHostExample.frameWithoutSensor(lib);
        float[] added = tracking.getAddedImagesInfo();
        assertEquals(12, added.length);
        assertEquals(0f, added[0], 0f);
        // On the frame an image is added, it is also reported as updated with the same 12 floats.
        assertArrayEquals(added, tracking.getUpdatedImagesInfo(), 0f);
        frames(lib, 1);
        // An add is reported only once; the next frame's added list is empty.
        assertEquals(0, tracking.getAddedImagesInfo().length);

        // Turning the feature off and on makes the image count as new again, and it is added
        // within two frames.
        tracking.setEnable(false);
        tracking.setEnable(true);
        frames(lib, 2);
        assertArrayEquals(added, tracking.getAddedImagesInfo(), 0f);
    }

    @Test
    public void stopTrackingRemovesEveryTrackedImageAndResumeFindsThemAgain() throws Exception {
        CocosARCVLib lib = startShowing(view(mFirst, mSecond));
        ARFeatureImageTracking tracking = tracking(lib);
        frames(lib, 14);
        assertTrue(lib.getSession().isRecognized(0) && lib.getSession().isRecognized(1));

        // Stopping with 16 removes nothing, while 32 removes both images in index order.
        lib.stopTracking(16);
        frames(lib, 1);
        assertEquals(0, tracking.getRemovedImagesInfo().length);

        lib.stopTracking(32);
        frames(lib, 1);
        float[] removed = tracking.getRemovedImagesInfo();
        assertArrayEquals(new float[]{0, 1}, indexes(removed), 0f);
        // Beyond the first two floats, both removed records hold equal values.
        assertArrayEquals(Arrays.copyOfRange(removed, 2, 12), Arrays.copyOfRange(removed, 14, 24), 0f);
        frames(lib, 8);
        assertFalse(lib.getSession().isRecognized(0));

        lib.resumeTracking(32);
        // After resumeTracking(32), eight frames are enough to recognize both images again.
        frames(lib, 8);
        assertTrue(lib.getSession().isRecognized(0) && lib.getSession().isRecognized(1));
    }
}

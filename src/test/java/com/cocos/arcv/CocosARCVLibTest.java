/*
 * Checks CocosARCVLib against what the host relies on: the support mask, projection from the
 * surface shape, loading of reference paths, camera start-up order, teardown, texture crop for
 * each display rotation, and getCenterSize. The expected numbers come from a 67 degree field of
 * view and a 16:9 camera image cropped to the screen's aspect.
 */
package com.cocos.arcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cocos.arbase.CocosARLibBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CaptureSession.class, CameraStandIn.SurfaceImage.class})
public class CocosARCVLibTest extends ARCVTestBase {
    private static final float TAN_HALF_FOV = (float) Math.tan(Math.toRadians(33.5));
    // Crop at each end of a 1080x2340 screen: (1 - (1080 / 2340) / (9 / 16)) / 2.
    private static final float CROP = (1f - 1080f / 2340f / 0.5625f) / 2f;

    @Test
    public void configSessionDropsUnimplementedBitsAndAlwaysRegistersImageTracking() {
        ARCVHostExample.startHost();
        CocosARCVLib lib = new CocosARCVLib();
        lib.configSession(0xFF);
        // Of the bits in 0xFF, only 0x25 remains.
        assertEquals(0x25, lib.getSupportMask());

        lib.configSession(0);
        assertEquals(0, lib.getSupportMask());
        // The feature is registered even for mask 0, so tracking(lib) in other tests never gets
        // null.
        assertNotNull(lib.getFeature(CocosARLibBase.FeatureType.ImageTracking));
    }

    @Test
    public void startSessionProjectsPortraitByVerticalAndLandscapeByHorizontalFov() {
        CocosARCVLib portrait = startLib(1080, 1920);
        // Element 5 is 1/tan(33.5°) ≈ 1.511; a portrait surface applies the field of view
        // vertically.
        assertEquals(1f / TAN_HALF_FOV, portrait.getCameraProjectionMatrix()[5], 1e-4f);
        assertEquals(5, portrait.getAPIState());

        CocosARCVLib landscape = startLib(1920, 1080);
        // For a landscape surface the same value moves to element 0.
        assertEquals(1f / TAN_HALF_FOV, landscape.getCameraProjectionMatrix()[0], 1e-4f);
    }

    @Test
    public void startSessionSkipsAnUnreadablePathAndKeepsIndexesContiguous() throws Exception {
        // 240 wide, unlike the first texture, so its width shows which picture ended up at index
        // 1.
        Mat second = texture(2, 240, 320);
        CocosARCVLib lib = startLib(1080, 1920, write(texture(1, 320, 240)),
                mFolder.getRoot() + "/missing.png", write(second));

        ARCVImageRecognition recognition = lib.getSession().imageRecognition;
        assertEquals(2, recognition.singleImageRecognitionInfos.size());
        // The missing path in the middle is skipped, and the second readable picture moves to
        // index 1.
        assertEquals(second.cols(), recognition.singleImageRecognitionInfos.get(1).mReferenceGrayImage.cols());
    }

    @Test
    public void updateSessionStartsTheCameraFirstAndReportsMinusOneUntilAFrameIsLatched() {
        CocosARCVLib lib = startLib(1080, 2340);
        // Cloned because the library writes into the same array.
        float[] initialCoords = lib.getCameraTexCoords().clone();

        startCamera(lib);
        assertTrue(lib.getSession().isCameraStarted());
        // The camera has started, but the state is -1 and the coordinates are unchanged because no
        // frame has been latched yet.
        assertEquals(-1, lib.getAPIState());
        assertArrayEquals(initialCoords, lib.getCameraTexCoords(), 0f);

        // One more update latches a frame: the state becomes 5, and the 1080x2340 crop shows as v
        // = 1 - CROP ≈ 0.9103.
        lib.updateSession();
        assertEquals(5, lib.getAPIState());
        assertEquals(1f - CROP, lib.getCameraTexCoords()[1], 1e-4f);
    }

    @Test
    public void closeSessionStopsTheCameraAndDropsTheReferenceImages() throws Exception {
        CocosARCVLib lib = startLib(1080, 1920, write(texture(1, 320, 240)));
        startCamera(lib);
        frames(lib, 1);
        // The reference is kept so the test can see closeSession empty this same Mat.
        Mat gray = lib.getSession().mGray;
        assertFalse(gray.empty());

        lib.closeSession();
        ARCVHostExample.settle();
        assertEquals(-1, lib.getAPIState());
        assertTrue(gray.empty());
        assertNull(lib.getSession().imageRecognition);

        // The added paths survive closeSession, so a restart loads the image again.
        lib.startSession();
        assertEquals(1, lib.getSession().imageRecognition.singleImageRecognitionInfos.size());
    }

    @Test
    public void closeSessionBeforeTheCameraTaskRunsLeavesTheCameraUnconnected() throws Exception {
        CocosARCVLib lib = startLib(1080, 1920);
        // The whole start-then-close sequence finishes on another thread before any queued camera
        // work runs.
        Thread glThread = new Thread(() -> {
            lib.setCameraTextureName(1);
            lib.updateSession();
            lib.closeSession();
        });
        glThread.start();
        glThread.join();
        // The camera task, then the camera thread it would start.
        ARCVHostExample.settle();
        ARCVHostExample.settle();
        // A null mGray means the camera never connected.
        assertNull(lib.getSession().mGray);
    }

    @Test
    public void displayGeometryCropsTheCameraTextureForEachRotation() {
        CocosARCVLib lib = startLib(1080, 2340);
        lib.updateSession();
        // Rotation 0 keeps u whole and limits v to CROP to 1 - CROP.
        assertArrayEquals(new float[]{0, 1 - CROP, 1, 1 - CROP, 0, CROP, 1, CROP}, lib.getCameraTexCoords(), 1e-4f);

        // A display change reaches setDisplayGeometry through the rotation helper.
        shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(1);
        ARCVHostExample.settle();
        lib.updateSession();
        assertArrayEquals(new float[]{0, CROP, 0, 1 - CROP, 1, CROP, 1, 1 - CROP}, lib.getCameraTexCoords(), 1e-4f);

        // Rotation 2 mirrors rotation 0 in both axes, u to 1 - u and v to 1 - v; rotation 3 does
        // the same to rotation 1.
        lib.setDisplayGeometry(2, 1080, 2340);
        assertArrayEquals(new float[]{1, CROP, 0, CROP, 1, 1 - CROP, 0, 1 - CROP}, lib.getCameraTexCoords(), 1e-4f);

        lib.setDisplayGeometry(3, 1080, 2340);
        float[] coords = {1, 1 - CROP, 1, CROP, 0, 1 - CROP, 0, CROP};
        assertArrayEquals(coords, lib.getCameraTexCoords(), 1e-4f);

        float[] projection = lib.getCameraProjectionMatrix().clone();
        // Rotation 4 is outside 0 to 3 and leaves both the coordinates and the projection as they
        // were.
        lib.setDisplayGeometry(4, 1080, 2340);
        assertArrayEquals(coords, lib.getCameraTexCoords(), 0f);
        assertArrayEquals(projection, lib.getCameraProjectionMatrix(), 0f);
    }

    @Test
    public void centerSizeIsTheHalfViewAtTheDepthEitherSideOfTheCamera() {
        CocosARCVLib lib = startLib(1920, 1080);
        // 0.662 ≈ tan(33.5°), the half extent at depth 1, and 1.177 ≈ 0.662 × 1920/1080. A
        // negative depth gives the same sizes.
        assertArrayEquals(new float[]{1.177f, 0.662f}, lib.getCenterSize(1), 1e-3f);
        assertArrayEquals(new float[]{1.177f, 0.662f}, lib.getCenterSize(-1), 1e-3f);
    }
}

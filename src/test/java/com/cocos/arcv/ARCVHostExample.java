/*
 * Drives the AR library the way a host engine does and prints what the host reads back, using
 * Robolectric shadows for the camera, sensor and loopers. Its static helpers are shared by the
 * other tests. startHost gives the activity one back camera and one game rotation sensor, settle
 * drains queued work, and frame pairs a sensor sample with a camera frame and an updateSession.
 * run follows the session lifecycle in order: configure, add images, start, hand over the texture,
 * run frames, stop and resume tracking, pause, resume and close.
 */
package com.cocos.arcv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.cocos.arbase.ARFeatureImageTracking;
import com.cocos.arbase.CocosARLibBase;
import com.cocos.lib.CocosActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the host engine's part: runs CocosARCVLib on the CocosActivity stand-in, with Robolectric's
 * camera showing the -Dscene picture and a steady rotation sensor, and prints what the host reads.
 * mvn -q test -Dtest=ARCVHostExample -Dimages=ref1.png,ref2.png -Dscene=view.png [-Dmask=0x20]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.CaptureSession.class, CameraStandIn.SurfaceImage.class})
public class ARCVHostExample {

    /**
     * Starts the host activity and gives Robolectric one back camera and one game rotation sensor.
     */
    static CocosActivity startHost() {
        CocosActivity activity = Robolectric.buildActivity(CocosActivity.class).setup().get();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Marked back-facing, so the helper's camera search picks id 0 by its facing rather than
        // through the fallback.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Without this sensor, getDefaultSensor in sendRotation would find nothing to send
        // through.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        return activity;
    }

    /**
     * Sends one rotation-vector sample (x, y, z, w) to the sensor's listeners.
     */
    static void sendRotation(float... vector) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(vector).build());
    }

    /**
     * Runs what is queued on the camera thread, then on the main thread. A looper leaves
     * getAllLoopers as soon as it quits, while its thread may still be alive.
     */
    static void settle() {
        // The main looper goes last, so work that camera-thread callbacks post to it is run in the
        // same call.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One rendered frame: the camera shows its picture, the sensor reports a steady pose, then the
     * host updates the session.
     */
    static void frame(CocosARCVLib lib) {
        // The identity quaternion, an unmoving device; ARSensorTest shows that repeated identical
        // samples count as steady.
        sendRotation(0f, 0f, 0f, 1f);
        frameWithoutSensor(lib);
    }

    /**
     * A camera frame and an update, with no sensor sample.
     */
    static void frameWithoutSensor(CocosARCVLib lib) {
        // Settle after the frame, so the reader callback has run on the camera thread before
        // updateSession reads the result.
        CameraStandIn.deliverFrame();
        settle();
        lib.updateSession();
    }

    @Test
    public void run() {
        // An empty -Dimages splits into one empty string, which the loop below skips.
        String[] images = System.getProperty("images", "").split(",");
        String scene = System.getProperty("scene", "");
        // Integer.decode accepts the 0x prefix, so -Dmask=0x20 and -Dmask=32 give the same value.
        int mask = Integer.decode(System.getProperty("mask", "0x20"));

        startHost();
        CocosARCVLib lib = new CocosARCVLib();
        // Images are added between configSession and startSession, the same order the tests use.
        lib.configSession(mask);
        System.out.println("supported mask: 0x" + Integer.toHexString(lib.getSupportMask()));
        ARFeatureImageTracking tracking =
                (ARFeatureImageTracking) lib.getFeature(CocosARLibBase.FeatureType.ImageTracking);
        for (String path : images) {
            if (!path.isEmpty()) tracking.addImageToLib(path);
        }
        lib.startSession();
        System.out.println("projection: " + Arrays.toString(lib.getCameraProjectionMatrix()));
        System.out.println("API state: " + lib.getAPIState());

        CameraStandIn.show(Imgcodecs.imread(scene, Imgcodecs.IMREAD_GRAYSCALE));
        // The texture id goes in before the first updateSession. The tests show that this update
        // starts the camera, and settle runs that start.
        lib.setCameraTextureName(1);
        lib.updateSession();
        settle();
        // Fourteen frames, the count ImageTrackingTest needs to recognize two references in one
        // view.
        for (int frame = 1; frame <= 14; frame++) {
            frame(lib);
            printEvents(frame, tracking);
        }
        System.out.println("camera pose: " + Arrays.toString(lib.getCameraPose()));

        // A frame is run while tracking is stopped, so its events show up as frame 15.
        lib.stopTracking(32);
        frame(lib);
        printEvents(15, tracking);
        lib.resumeTracking(32);
        lib.pauseSession();
        lib.resumeSession();
        lib.closeSession();
        // Runs what closeSession left queued before the final state is read.
        settle();
        System.out.println("API state: " + lib.getAPIState());
    }

    private static void printEvents(int frame, ARFeatureImageTracking tracking) {
        print(frame, "added", tracking.getAddedImagesInfo());
        print(frame, "updated", tracking.getUpdatedImagesInfo());
        print(frame, "removed", tracking.getRemovedImagesInfo());
    }

    private static void print(int frame, String kind, float[] info) {
        // Empty arrays are skipped, so only frames that have events print anything.
        if (info.length > 0) System.out.println("frame " + frame + " " + kind + ": " + Arrays.toString(info));
    }
}

/*
 * Stands in for the camera's pixels under Robolectric. Robolectric's camera2 opens, configures and
 * runs a repeating request, but its images have no pixel planes. These two shadows, registered with
 * @Config(shadows = {CameraStandIn.CaptureSession.class, CameraStandIn.SurfaceImage.class}), let a
 * caller show a gray picture and deliver it as one camera frame to every target of the request.
 */
package com.cocos.arcv;

import android.graphics.Canvas;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

public class CameraStandIn {
    private static volatile List<Surface> sTargets = new ArrayList<>();
    private static volatile Mat sPicture;

    /**
     * The gray picture that the next frames show; it is scaled to each image's size.
     */
    public static void show(Mat gray) {
        sPicture = gray;
    }

    /**
     * Draws one frame on each surface of the running request: the ImageReader then raises
     * onImageAvailable on its handler, and a SurfaceTexture raises onFrameAvailable.
     */
    public static void deliverFrame() {
        for (Surface surface : sTargets) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CaptureSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
                                          Handler handler) throws CameraAccessException {
            sTargets = new ArrayList<>(request.getTargets());
            return super.setRepeatingRequest(request, listener, handler);
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class SurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image mImage;

        /**
         * The Y plane holds the picture's luminance at the image's size; both chroma planes are
         * neutral.
         */
        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
            // Unlike Android's, these planes ignore readerFormat, readerUsage and what was drawn
            // on the surface; with no picture shown the Y plane is all zero, and every plane has
            // pixel stride 1.
            int width = mImage.getWidth();
            int height = mImage.getHeight();
            byte[] luma = new byte[width * height];
            Mat picture = sPicture;
            if (picture != null) {
                Mat scaled = new Mat();
                Imgproc.resize(picture, scaled, new Size(width, height));
                scaled.get(0, 0, luma);
                scaled.release();
            }

            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> constructor = planeClass.getDeclaredConstructor(mImage.getClass(), int.class, int.class,
                    ByteBuffer.class);
            constructor.setAccessible(true);
            Object planes = Array.newInstance(planeClass, numPlanes);
            for (int i = 0; i < numPlanes; i++) {
                byte[] bytes = luma;
                int rowStride = width;
                if (i > 0) {
                    rowStride = width / 2;
                    bytes = new byte[rowStride * (height / 2)];
                    Arrays.fill(bytes, (byte) 128);
                }
                ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
                buffer.put(bytes).rewind();
                Array.set(planes, i, constructor.newInstance(mImage, rowStride, 1, buffer));
            }
            return planes;
        }
    }
}

/*
 * Opens a camera with camera2 and streams its frames to both a host Surface and an ImageReader.
 * Everything runs on one HandlerThread created per connect. Control passes through callbacks:
 * onOpened creates the capture session, and onConfigured starts the repeating request and only
 * then reports onCameraViewStarted. Each reader image is then wrapped as a gray Mat for
 * onCameraFrame. disconnectCamera stops the request, closes the session, device, reader and
 * thread, and reports a stop only when a start was reported.
 */
package com.cocos.arcv;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.Arrays;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Runs the camera with camera2 on a background thread. One repeating preview request feeds both
 * the host's surface and an ImageReader, whose Y planes go to the listener as gray frames.
 */
public class CocosARCameraHelper {
    final String TAG = "CocosARCameraHelper";

    private HandlerThread mCameraThread;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;
    private CameraBridgeViewBase.CvCameraViewListener2 mListener;
    /**
     * volatile because onConfigured sets it on the camera thread, while disconnectCamera may read
     * it from another thread.
     */
    private volatile boolean isCameraViewStarted;

    /**
     * Opens the first back-facing camera, or the first camera when none faces back.
     */
    public void connectCamera(Context context, Surface surface, int width, int height,
                              CameraBridgeViewBase.CvCameraViewListener2 listener) {
        Log.d(TAG, "connectCamera:" + width + "x" + height);
        mListener = listener;
        // Every callback registered below runs on this thread's looper.
        mCameraThread = new HandlerThread("CocosARCamera");
        mCameraThread.start();
        Handler handler = new Handler(mCameraThread.getLooper());

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = manager.getCameraIdList();
            // Returning here leaves the thread running; disconnectCamera still quits it because
            // mCameraThread is already set.
            if (cameraIds.length == 0) {
                Log.e(TAG, "no camera");
                return;
            }
            // Defaults to the first listed camera. A null LENS_FACING is skipped by the null check
            // instead of being unboxed.
            String cameraId = cameraIds[0];
            for (String id : cameraIds) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }

            // maxImages 2 suits acquireLatestImage below, which needs at least two buffers, and
            // each image is closed before its callback returns.
            mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(this::onImageAvailable, handler);

            // openCamera returns at once; the device arrives later in onOpened on the camera
            // thread.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    createCaptureSession(camera, surface, width, height, handler);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Neither close path notifies the listener, so no start or stop is reported
                    // for this device.
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error:" + error);
                    camera.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "cannot open camera", e);
        }
    }

    private void createCaptureSession(CameraDevice camera, Surface surface, int width, int height, Handler handler) {
        try {
            // A repeating request may target only surfaces declared here, so both the host surface
            // and the reader surface must be listed.
            camera.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        builder.addTarget(mImageReader.getSurface());
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "cannot start preview", e);
                        return;
                    }
                    // Set before notifying, so that disconnectCamera pairs each reported start
                    // with exactly one stop.
                    isCameraViewStarted = true;
                    mListener.onCameraViewStarted(width, height);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "capture session configuration failed");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "cannot create capture session", e);
        }
    }

    private void onImageAvailable(ImageReader reader) {
        // Returns null when no image is waiting, for example when an earlier callback already took
        // it. Older queued images are discarded.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // The Y plane of YUV_420_888 is the gray image; its rows may be padded to rowStride.
            Image.Plane yPlane = image.getPlanes()[0];
            // The Mat is built over the plane's buffer with rowStride as its step, so padded rows
            // are skipped. It is handed out only inside onCameraFrame, before finally closes the
            // image.
            Mat gray = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1,
                    yPlane.getBuffer(), yPlane.getRowStride());
            mListener.onCameraFrame(() -> gray);
        } finally {
            image.close();
        }
    }

    /**
     * Safe to call when nothing is connected.
     */
    public void disconnectCamera() {
        Log.d(TAG, "disconnectCamera");
        // Teardown order: the repeating request stops before the session and device close, and the
        // reader and thread go last. Each field is nulled, so a second call skips it.
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                Log.e(TAG, "stopRepeating", e);
            }
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mCameraThread != null) {
            // quitSafely lets callbacks already queued on the thread run before its looper ends.
            mCameraThread.quitSafely();
            mCameraThread = null;
        }
        // A second call, or a call before onConfigured succeeded, finds the flag false and
        // notifies nothing.
        if (isCameraViewStarted) {
            isCameraViewStarted = false;
            mListener.onCameraViewStopped();
        }
    }
}

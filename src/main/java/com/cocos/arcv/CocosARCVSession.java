/*
 * Owns the camera side of the session: a SurfaceTexture bound to the engine's external texture, an
 * OpenCV camera connection that feeds grayscale frames to an image recognizer, and the flags
 * CocosARCVLib polls. start only resets state. startCamera, called from CocosARCVLib.updateSession
 * once a texture id exists, creates the SurfaceTexture and posts the camera connection to the UI
 * thread. After that, update latches new images into the texture, while the camera callback runs
 * recognition on the frames it receives. close releases the surface and the recognizer and resets
 * the flags, so start can run again.
 */
package com.cocos.arcv;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import com.cocos.lib.GlobalObject;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class CocosARCVSession {
    final String TAG = "CocosARCVSession";

    private boolean isRunning;

    public boolean isRunning() {
        return isRunning;
    }

    private boolean isCamStarted;
    public boolean isCameraStarted() {
        return isCamStarted;
    }
    /**
     * Created lazily by whichever of registration, tracking control or isRecognized runs first;
     * cleared by close.
     */
    ARCVImageRecognition imageRecognition = null;

    public void registerReferenceImage(int imageId, Mat image){
        if(imageRecognition == null) imageRecognition = new ARCVImageRecognition();
        imageRecognition.registerReferenceImage(imageId, image);
    }
    SurfaceTexture surfaceTexture;
    /**
     * Volatile because the UI-thread task in startCamera compares it with the surface it was
     * given. That detects a close or a newer startCamera in between.
     */
    volatile Surface surface;
    CocosARCameraHelper cocosARCameraHelper = new CocosARCameraHelper();
    Mat mGray;
    boolean isFrameAvailable;

    /**
     * Set on the first latched image of a session and read by CocosARCVLib.getAPIState.
     */
    boolean cameraFrameRefreshed = false;
    private boolean isImageRecognizePaused;

    /**
     * Zero after start or close, so the first update is treated as overdue and latches at once if
     * a SurfaceTexture exists.
     */
    private long lastFrameAvailableTime = 0;

    public void start() {
        Log.d(TAG, "start");
        isCamStarted = false;
        isFrameAvailable = false;
        lastFrameAvailableTime = 0;
        cameraFrameRefreshed = false;
        isRunning = true;
    }

    public void close() {
        Log.d(TAG, "close");
        if(surfaceTexture != null){
            surfaceTexture.release();
            surface.release();
            surfaceTexture = null;
            surface = null;
        }
        isCamStarted = false;
        cocosARCameraHelper.disconnectCamera();

        isFrameAvailable = false;
        lastFrameAvailableTime = 0;
        isRunning = false;
        cameraFrameRefreshed = false;
        if(imageRecognition != null){
            imageRecognition.release();
            imageRecognition = null;
        }
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void pause(){

    }


    public void startCamera(int targetTextureId, int previewSizeW, int previewSizeH) {
        Log.d(TAG, "startCamera:" + previewSizeW + "x" + previewSizeH);
        isCamStarted = true;
        // Sets linear filtering and edge clamping on the external texture that the camera image
        // streams into.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, targetTextureId);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);


        surfaceTexture = new SurfaceTexture(targetTextureId);
        surfaceTexture.setDefaultBufferSize(previewSizeW, previewSizeH);
        surface = new Surface(surfaceTexture);

        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // Only flags the new image; updateTexImage is left to update, which also clears
                // the flag.
                isFrameAvailable = true;
                lastFrameAvailableTime = System.currentTimeMillis();
            }
        });

        // close() on this thread may run before the posted task; the camera then stays unconnected.
        Surface cameraSurface = surface;
        GlobalObject.getActivity().runOnUiThread(() -> {
            if (surface != cameraSurface) return;
            cocosARCameraHelper.connectCamera(GlobalObject.getActivity().getApplicationContext(), cameraSurface, previewSizeW, previewSizeH, new CameraBridgeViewBase.CvCameraViewListener2() {

                @Override
                public void onCameraViewStarted(int width, int height) {
                    // Rows by columns with one 8-bit channel, reused for every frame.
                    mGray = new Mat(height, width, CvType.CV_8UC1);
                }

                @Override
                public void onCameraViewStopped() {
                    if(mGray != null)mGray.release();
                }

                @Override
                public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
                    // Frames are skipped while tracking is paused, or before a reference image or
                    // a tracking call has created the recognizer.
                    if(!isImageRecognizePaused && imageRecognition != null) {
                        inputFrame.gray().copyTo(mGray);
                        imageRecognition.recognize(mGray);
                        return mGray;
                    }
                    return null;
                }
            });

        });

    }

    public void update(float[] textureTransformMatrix){
        //当onFrameAvailable回调隔了很长时间才有，就主动调用一下surfaceTexture.updateTexImage();
        if(!isFrameAvailable && (System.currentTimeMillis() - lastFrameAvailableTime) > 30){
            lastFrameAvailableTime = System.currentTimeMillis();
            isFrameAvailable = true;
        }
        if (isFrameAvailable && surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureTransformMatrix);
            isFrameAvailable = false;
            if (!cameraFrameRefreshed) cameraFrameRefreshed = true;
        }
    }

    public void pauseImageTracking(){
        Log.d(TAG, "pause ImageTracking");
        // Both pause and resume clear the recognizer's state, so recognition starts over after
        // either one.
        if (imageRecognition == null) imageRecognition = new ARCVImageRecognition();
        isImageRecognizePaused = true;
        imageRecognition.reset();
    }

    public void resumeImageTracking(){
        Log.d(TAG, "resume ImageTracking");
        if (imageRecognition == null) imageRecognition = new ARCVImageRecognition();
        isImageRecognizePaused = false;
        imageRecognition.reset();
    }

    public boolean isRecognized(int imageIndex) {
        if (imageRecognition == null) imageRecognition = new ARCVImageRecognition();
        return imageRecognition.isRecognized(imageIndex);
    }
}

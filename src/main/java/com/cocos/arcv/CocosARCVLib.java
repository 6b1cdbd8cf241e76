/*
 * Drives an OpenCV-based AR session on Android. It crops the camera texture and builds the
 * projection for the current screen rotation, takes the camera orientation from a motion sensor,
 * and passes frames to an image-tracking feature. configSession must run first, because it creates
 * the sensor and registers the image-tracking feature that startSession reads. startSession then
 * sets the projection, loads the OpenCV native library and starts the session. On each frame,
 * updateSession starts the camera once a texture id exists, then refreshes the texture, copies the
 * sensor quaternion into the camera pose and updates every feature. Plane, anchor and raycast
 * queries return zero, false or empty arrays.
 */
package com.cocos.arcv;

import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.cocos.arbase.ARFeatureBase;
import com.cocos.arbase.CocosARDisplayRotationHelper;
import com.cocos.arbase.CocosARLibBase;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.GlobalObject;

public class CocosARCVLib extends CocosARLibBase{
    /**
     * Set by startSession when the surface is taller than it is wide. setDisplayGeometry uses it
     * to choose how the projection is rebuilt on a landscape rotation.
     */
    private boolean isInitializeVertical = false;

    @Override
    public int tryHitAttachAnchor(int planeIndex) {
        return 0;
    }

    @Override
    public int hitAttachAnchor(int planeIndex) {
        return 0;
    }

    @Override
    public float[] getAnchorPose(int planeId) {
        return new float[0];
    }

    @Override
    public boolean raycast(float x, float y, int trackableTypeMask) {
        return false;
    }

    @Override
    public float[] getRaycastPose() {
        return new float[0];
    }

    @Override
    public int getRaycastTrackableId() {
        return 0;
    }

    @Override
    public int getRaycastTrackableType() {
        return 0;
    }

    @Override
    public float[] getCenterSize(float depth) {
        // Returns the half width and half height of the view at the given depth, taking fov as the
        // vertical angle. At depth 1 on 1920x1080, height is 2 × tan(33.5°) ≈ 1.324 and width ≈
        // 2.354, so the result is about {1.177, 0.662}. A negative depth gives the same size
        // because of Math.abs.
        double fovYRadians = Math.toRadians(fov / 2.0);
        float height = (float) (2.0 * Math.tan(fovYRadians) * Math.abs(depth));
        float width = height * (screenWidth * 1.0f / screenHeight);
        return new float[]{width * 0.5f, height * 0.5f};
    }

    /**
     * Base field of view in degrees; startSession applies it to the longer screen side.
     */
    final int fov = 67;

    /**
     * Default size, used until startSession reads the surface size. setDisplayGeometry takes the
     * projection aspect from these stored values, not from its own arguments.
     */
    private int screenWidth = 1920;
    private int screenHeight = 1080;
    private CocosARDisplayRotationHelper mDisplayRotationHelper;

    /**
     * Filled with the SurfaceTexture transform on each update that latches a new camera image.
     */
    float[] textureTransformMatrix = new float[16];

    final String TAG = "CocosARCVLib";
    protected CocosARCVSession arcvSession = new CocosARCVSession();
    ARSensor sensor;

    public CocosARCVLib() {
        super();
        // 0x20 is the same value stopTracking and resumeTracking test for image tracking.
        // configSession later replaces the whole mask.
        mFeatureSupportMask |= 0x20; //加入图像识别的支持

        // Default texture coordinates: four (u, v) pairs covering the full camera image.
        // setDisplayGeometry replaces them with a cropped set.
        mCameraTexCoords[0] = 0f;
        mCameraTexCoords[1] = 0f;
        mCameraTexCoords[2] = 0f;
        mCameraTexCoords[3] = 1f;
        mCameraTexCoords[4] = 1f;
        mCameraTexCoords[5] = 0f;
        mCameraTexCoords[6] = 1f;
        mCameraTexCoords[7] = 1f;

        // Indices 0-2 hold a small fixed position and indices 3-6 an orientation quaternion that
        // starts as (0,0,0,1). updateSession overwrites only the quaternion, using the sensor.
        mCameraPose[0] = 0;
        mCameraPose[1] = 0;
        mCameraPose[2] = 0.0001f;
        mCameraPose[3] = 0;
        mCameraPose[4] = 0;
        mCameraPose[5] = 0;
        mCameraPose[6] = 1;

        Matrix.setIdentityM(mViewMatrix, 0);
        Log.d(TAG, "construct()");
    }

    public CocosARCVSession getSession() {
        return arcvSession;
    }

    @Override
    public int getAPIState() {
        // Reports 5 while running. Once a camera texture exists, it reports -1 until the session
        // has latched its first camera frame. A stopped session always reports -1.
        if (arcvSession.isRunning()) {
            if (mTextureId > 0 && !arcvSession.cameraFrameRefreshed) {
                return -1;
            } else {
                return 5;
            }
        } else {
            return -1;
        }
    }

    public void configSession(int featureMask) {
        Log.d(TAG, "configSession:" + featureMask);

        if (mActivity == null) {
            mActivity = (CocosActivity)GlobalObject.getActivity();
        }

        // The sensor is created only here in this class, so configSession has to run before
        // startSession and updateSession, which use it without a null check.
        if (sensor == null) {
            sensor = new ARSensor(mActivity.getApplicationContext());
        }

        mFeatureConfig.removeAll(CocosARLibBase.FeatureType.ALL);
        //以下功能还未实现
        mFeatureSupportMask = featureMask;
        // Net effect: the mask becomes featureMask with bits 0x02, 0x08, 0x10, 0x40 and 0x80
        // cleared; for example 0x3F becomes 0x25. The image-tracking feature below is registered
        // whatever the mask holds.
        if ((featureMask & 0x10) == 0x10) mFeatureSupportMask &= ~0x10;
        if ((featureMask & 8) == 8) mFeatureSupportMask &= ~8;
        if ((featureMask & 2) == 2) mFeatureSupportMask &= ~2;
        if ((featureMask & 0x40) == 0x40) mFeatureSupportMask &= ~0x40;
        if ((featureMask & 0x80) == 0x80) mFeatureSupportMask &= ~0x80;

        ARCVFeatureImageTracking feat_imagetracking = new ARCVFeatureImageTracking(this);
        mFeatures.put(CocosARLibBase.FeatureType.ImageTracking, feat_imagetracking);
        mFeatureConfig.add(CocosARLibBase.FeatureType.ImageTracking);

    }

    public void startSession() {
        screenWidth = mActivity.getSurfaceView().getWidth();
        screenHeight = mActivity.getSurfaceView().getHeight();
        Log.d(TAG, "startSession:" + screenWidth + "X" + screenHeight);

        // In portrait, fov is used directly as the vertical angle. In landscape, 67° is kept
        // across the width and converted to the vertical angle perspectiveM expects: for
        // 1920x1080, tan(33.5°)/1.778 ≈ 0.372, giving about 40.8°.
        if (screenWidth < screenHeight) {
            isInitializeVertical = true;
            Matrix.perspectiveM(mProjMatrix, 0, fov, 1.0f * screenWidth / screenHeight, mNearClipPlane, mFarClipPlane);
        } else {
            isInitializeVertical = false;
            float aspect_ratio = 1.0f * screenWidth / screenHeight;
            double fovYRadians = Math.toRadians(fov / 2.0);
            double fovY = Math.atan(Math.tan(fovYRadians) / aspect_ratio);
            float final_fov = (float) Math.toDegrees(2.0 * fovY);
            Matrix.perspectiveM(mProjMatrix, 0, final_fov, aspect_ratio, mNearClipPlane, mFarClipPlane);
        }

        if(mDisplayRotationHelper == null){
            mDisplayRotationHelper = new CocosARDisplayRotationHelper(mActivity);
        }

        // closeSession unregisters this listener through the same helper, so closeSession needs
        // startSession to have run first.
        mDisplayRotationHelper.registerDisplayListener();
        mDisplayRotationHelper.updateViewportChanged(screenWidth, screenHeight);

        sensor.updateDisplayRotation(mActivity.getWindowManager().getDefaultDisplay().getRotation());

        // The OpenCV native library is loaded before loadImageDatabase. This happens only when
        // image tracking is configured, which configSession always does.
        if(mFeatureConfig.contains(CocosARLibBase.FeatureType.ImageTracking)) {
            System.loadLibrary("opencv_java4");
            ARCVFeatureImageTracking feat = (ARCVFeatureImageTracking) getFeature(CocosARLibBase.FeatureType.ImageTracking);
            feat.loadImageDatabase();
        }

        sensor.enable();
        arcvSession.start();
    }

    public void closeSession() {
        Log.d(TAG, "closeSession");
        sensor.disable();
        arcvSession.close();

        mDisplayRotationHelper.unregisterDisplayListener();
    }

    public void resumeSession() {
        Log.d(TAG, "resumeSession");
        arcvSession.resume();
    }

    public void pauseSession() {
        Log.d(TAG, "pauseSession");
        arcvSession.pause();
    }


    public void updateSession() {
        // The first call after a texture id exists starts the camera at a fixed 1280x720 preview
        // and returns, so that frame leaves the pose and the features untouched.
        if (mTextureId > 0 && !arcvSession.isCameraStarted()) {
            arcvSession.startCamera(mTextureId, 1280, 720);
            return;
        }

        mDisplayRotationHelper.updateDisplayGeometry(this);

        // Latches the newest camera image, if there is one, into the texture and writes its
        // transform into textureTransformMatrix.
        arcvSession.update(textureTransformMatrix);

        float[] quat = sensor.getQuat();

        // Only the orientation follows the device; the position in indices 0-2 keeps its
        // constructor value.
        mCameraPose[3] = quat[0];
        mCameraPose[4] = quat[1];
        mCameraPose[5] = quat[2];
        mCameraPose[6] = quat[3];

        for (ARFeatureBase feature : mFeatures.values()) {
            feature.update();
        }

    }

    public void stopTracking(int type) {
        Log.d(TAG, "stopTracking:" + type);
        // 32 is the image-tracking bit 0x20; any other type is only logged.
        if(type == 32){
            arcvSession.pauseImageTracking();
        }
    }

    public void resumeTracking(int type) {
        Log.d(TAG, "resumeTracking:" + type);
        if(type == 32){
            arcvSession.resumeImageTracking();
        }
    }

    /**
     * These getters return the live arrays, so callers see later updates, and any writes they make
     * change this object's state.
     */
    public float[] getCameraPose() {
        return mCameraPose;
    }

    public float[] getCameraViewMatrix() {
        return mViewMatrix;
    }

    public float[] getCameraProjectionMatrix() {
        return mProjMatrix;
    }

    public float[] getCameraTexCoords() {
        return mCameraTexCoords;
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        Log.d(TAG, "setDisplayGeometry:" + rotation + " | size:" + width + " x " + height + "|" + screenWidth + "X" + screenHeight);

        if (sensor != null) sensor.updateDisplayRotation(rotation);
        // In portrait, scr_aspect is width over height, divided by 9/16 and capped at 1. The
        // surplus is split as a margin of at both ends of the second texture coordinate. For
        // 1080x2340: 0.4615/0.5625 ≈ 0.821, so of ≈ 0.090 and v spans 0.090 to 0.910.
        if (rotation == Surface.ROTATION_0) { // 屏幕竖放,home键在下方
            int my_w = width, my_h = height;
            float scr_aspect = my_w * 1.0f / my_h; //其实是高宽比
            float cam_aspect = scr_aspect / 0.5625f; // 9 / 16
            if (cam_aspect > 1f) cam_aspect = 1f;
            float of = (1 - cam_aspect) * 0.5f;

            mCameraTexCoords[0] = 0f;
            mCameraTexCoords[1] = 1 - of;
            mCameraTexCoords[2] = 1f;
            mCameraTexCoords[3] = 1 - of;
            mCameraTexCoords[4] = 0f;
            mCameraTexCoords[5] = of;
            mCameraTexCoords[6] = 1f;
            mCameraTexCoords[7] = of;
            // The projection uses the size stored by startSession, not the width and height passed
            // in here.
            Matrix.perspectiveM(mProjMatrix, 0, fov, 1.0f * screenWidth / screenHeight, mNearClipPlane, mFarClipPlane);
        } else if (rotation == Surface.ROTATION_90) { // 屏幕横放,home键在右方

            int my_w = width, my_h = height;
            // Makes my_w the longer side, so the ratio is at least 1.
            if (width < height) { //决出横向的比例
                my_w = height;
                my_h = width;
            }
            // The screen ratio over 16:9 gives fy, the fraction of the second texture coordinate
            // to show, centred at offset of. For 2340x1080: 2.167/1.778 ≈ 1.219, so fy ≈ 0.821 and
            // of ≈ 0.090. Unlike portrait, nothing is capped, so a screen narrower than 16:9 gives
            // fy above 1 and a negative of.
            float scr_aspect = my_w * 1.0f / my_h;
            float cam_aspect = scr_aspect / (16f / 9f);
            float fy = 1.0f / cam_aspect;
            float of = (1f - fy) * 0.5f;

            mCameraTexCoords[0] = 0f;
            mCameraTexCoords[1] = of;
            mCameraTexCoords[2] = 0f;
            mCameraTexCoords[3] = of + fy;
            mCameraTexCoords[4] = 1f;
            mCameraTexCoords[5] = of;
            mCameraTexCoords[6] = 1f;
            mCameraTexCoords[7] = of + fy;

            // When the session started in portrait, the stored aspect is below 1 and the
            // half-angle tangent is multiplied by it. For a 1080x2340 start, 0.662 × 0.4615 ≈
            // 0.306, giving about 34.0°. Otherwise the angle is derived as in startSession.
            if (isInitializeVertical) {
                float aspect_ratio = 1.0f * screenWidth / screenHeight;
                double fovYRadians = Math.toRadians(fov / 2.0);
                double fovX = Math.atan(Math.tan(fovYRadians) * aspect_ratio);
                float final_fov = (float) Math.toDegrees(2.0 * fovX);
                Matrix.perspectiveM(mProjMatrix, 0, final_fov, 1.0f * screenWidth / screenHeight, mNearClipPlane, mFarClipPlane);
            } else {
                float aspect_r = 1.0f * screenWidth / screenHeight;
                double fovrh = Math.toRadians(fov / 2.0);
                double fovy = Math.atan(Math.tan(fovrh) / aspect_r);
                float temp_fov = (float) Math.toDegrees(2.0 * fovy);
                Matrix.perspectiveM(mProjMatrix, 0, temp_fov, aspect_r, mNearClipPlane, mFarClipPlane);
            }

        }

        // Same crop as ROTATION_0 with both coordinates mirrored, which turns the image by 180
        // degrees.
        if (rotation == Surface.ROTATION_180) { // 屏幕竖放, home键在上方
            int my_w = width, my_h = height;
            float scr_aspect = my_w * 1.0f / my_h; //其实是高宽比
            float cam_aspect = scr_aspect / 0.5625f; // 9 / 16
            if (cam_aspect > 1f) cam_aspect = 1f;
            float of = (1 - cam_aspect) * 0.5f;

            mCameraTexCoords[0] = 1f;
            mCameraTexCoords[1] = of;
            mCameraTexCoords[2] = 0f;
            mCameraTexCoords[3] = of;
            mCameraTexCoords[4] = 1f;
            mCameraTexCoords[5] = 1 - of;
            mCameraTexCoords[6] = 0f;
            mCameraTexCoords[7] = 1 - of;
            Matrix.perspectiveM(mProjMatrix, 0, fov, 1.0f * screenWidth / screenHeight, mNearClipPlane, mFarClipPlane);

        } else if (rotation == Surface.ROTATION_270) { // 屏幕横放,home键在左手
            int my_w = width, my_h = height;
            if (width < height) { //决出横向的比例
                my_w = height;
                my_h = width;
            }
            float scr_aspect = my_w * 1.0f / my_h;
            float cam_aspect = scr_aspect / (16f / 9f);
            float fy = 1.0f / cam_aspect;
            float of = (1f - fy) * 0.5f;

            mCameraTexCoords[0] = 1f;
            mCameraTexCoords[1] = of + fy;
            mCameraTexCoords[2] = 1f;
            mCameraTexCoords[3] = of;
            mCameraTexCoords[4] = 0f;
            mCameraTexCoords[5] = of + fy;
            mCameraTexCoords[6] = 0f;
            mCameraTexCoords[7] = of;

            if (isInitializeVertical) {
                float aspect_ratio = 1.0f * screenWidth / screenHeight;
                double fovYRadians = Math.toRadians(fov / 2.0);
                double fovX = Math.atan(Math.tan(fovYRadians) * aspect_ratio);
                float final_fov = (float) Math.toDegrees(2.0 * fovX);
                Matrix.perspectiveM(mProjMatrix, 0, final_fov, 1.0f * screenWidth / screenHeight, mNearClipPlane, mFarClipPlane);
            } else {
                float aspect_r = 1.0f * screenWidth / screenHeight;
                double fovrh = Math.toRadians(fov / 2.0);
                double fovy = Math.atan(Math.tan(fovrh) / aspect_r);
                float temp_fov = (float) Math.toDegrees(2.0 * fovy);
                Matrix.perspectiveM(mProjMatrix, 0, temp_fov, aspect_r, mNearClipPlane, mFarClipPlane);
            }

        }

    }

}

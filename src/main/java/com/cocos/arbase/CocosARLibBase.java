/*
 * Shared state and contract for an AR backend. The host enables features by type, reads the
 * support mask, and each frame reads back camera texture coordinates, pose and matrices that the
 * subclass writes. Those arrays are final and allocated once, so a subclass must fill them in
 * place, and the host can keep a reference to them.
 */
package com.cocos.arbase;

import com.cocos.lib.CocosActivity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the AR backends the host engine drives. It holds the configured features and the camera
 * state that the host reads back each frame; a backend fills them in.
 */
public abstract class CocosARLibBase {

    public enum FeatureType {
        ImageTracking;

        public static final Set<FeatureType> ALL = EnumSet.allOf(FeatureType.class);
    }

    protected CocosActivity mActivity;
    /**
     * Stays 0 until a backend sets bits; getSupportMask returns it unchanged.
     */
    protected int mFeatureSupportMask = 0;
    protected final Set<FeatureType> mFeatureConfig = EnumSet.noneOf(FeatureType.class);
    /**
     * getFeature returns null for any type that no backend has put in this map.
     */
    protected final Map<FeatureType, ARFeatureBase> mFeatures = new EnumMap<>(FeatureType.class);

    // GL texture the camera feeds; 0 until the host hands one over.
    protected int mTextureId = 0;
    protected float mNearClipPlane = 0.01f;
    protected float mFarClipPlane = 1000.0f;

    /**
     * Four u, v pairs, one per corner of the camera image.
     */
    protected final float[] mCameraTexCoords = new float[8];
    // Position x, y, z then the orientation quaternion x, y, z, w.
    protected final float[] mCameraPose = new float[7];
    /**
     * Both matrices are 4x4, 16 floats each.
     */
    protected final float[] mViewMatrix = new float[16];
    protected final float[] mProjMatrix = new float[16];

    public ARFeatureBase getFeature(FeatureType type) {
        return mFeatures.get(type);
    }

    public void setCameraTextureName(int textureId) {
        mTextureId = textureId;
    }

    public int getSupportMask() {
        return mFeatureSupportMask;
    }

    public abstract int getAPIState();

    public abstract int tryHitAttachAnchor(int planeIndex);

    public abstract int hitAttachAnchor(int planeIndex);

    public abstract float[] getAnchorPose(int planeId);

    public abstract boolean raycast(float x, float y, int trackableTypeMask);

    public abstract float[] getRaycastPose();

    public abstract int getRaycastTrackableId();

    public abstract int getRaycastTrackableType();

    public abstract float[] getCenterSize(float depth);

    public abstract void setDisplayGeometry(int rotation, int width, int height);
}

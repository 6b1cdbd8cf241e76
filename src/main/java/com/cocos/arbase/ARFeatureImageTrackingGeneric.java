/*
 * Gives an image-tracking implementation a typed reference to its backend, fixed at construction,
 * so it can reach backend state without a cast.
 */
package com.cocos.arbase;

/**
 * Image tracking bound to the backend that owns it.
 */
public abstract class ARFeatureImageTrackingGeneric<T extends CocosARLibBase> extends ARFeatureImageTracking {
    protected final T mLib;

    public ARFeatureImageTrackingGeneric(T lib) {
        mLib = lib;
    }
}

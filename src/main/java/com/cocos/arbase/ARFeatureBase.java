/*
 * Base of one AR feature that a backend updates once per frame; setEnable lets the host switch it
 * off.
 */
package com.cocos.arbase;

/**
 * One AR feature of a backend, updated once per frame while the session runs.
 */
public abstract class ARFeatureBase {
    // True until the host turns the feature off.
    protected boolean mEnable = true;

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public abstract void update();
}

/*
 * Turns display changes and viewport resizes into one setDisplayGeometry call on the backend.
 * onDisplayChanged and updateViewportChanged only raise a dirty flag. updateDisplayGeometry,
 * called from the frame loop, reads the current rotation, pushes it with the last viewport size
 * and clears the flag.
 */
package com.cocos.arbase;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Watches the display and hands its rotation and the viewport size to the backend once per change.
 */
public class CocosARDisplayRotationHelper implements DisplayManager.DisplayListener {
    private final DisplayManager mDisplayManager;
    private final Display mDisplay;
    private boolean mViewportChanged;
    private int mViewportWidth;
    private int mViewportHeight;

    public CocosARDisplayRotationHelper(Activity activity) {
        mDisplayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        mDisplay = activity.getWindowManager().getDefaultDisplay();
    }

    public void registerDisplayListener() {
        // A null handler delivers the callbacks on the looper of the thread that registers.
        mDisplayManager.registerDisplayListener(this, null);
    }

    public void unregisterDisplayListener() {
        mDisplayManager.unregisterDisplayListener(this);
    }

    public void updateViewportChanged(int width, int height) {
        mViewportWidth = width;
        mViewportHeight = height;
        mViewportChanged = true;
    }

    public void updateDisplayGeometry(CocosARLibBase lib) {
        if (mViewportChanged) {
            // Until updateViewportChanged has run once, width and height are still 0, even when a
            // display change has set the flag.
            lib.setDisplayGeometry(mDisplay.getRotation(), mViewportWidth, mViewportHeight);
            mViewportChanged = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {}

    @Override
    public void onDisplayRemoved(int displayId) {}

    @Override
    public void onDisplayChanged(int displayId) {
        mViewportChanged = true;
    }
}

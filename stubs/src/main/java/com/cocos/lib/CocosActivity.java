/*
 * Stand-in for the host game engine's activity, which is not part of this library. Its content is
 * one SurfaceView, the surface the engine renders on, and it registers itself with GlobalObject.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class CocosActivity extends Activity {
    private SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }
}

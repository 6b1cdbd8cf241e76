/*
 * Stand-in for the host game engine's global registry: it only remembers the running activity.
 */
package com.cocos.lib;

import android.app.Activity;

public class GlobalObject {
    private static Activity sActivity;

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}

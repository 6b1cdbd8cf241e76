/*
 * Stand-in for OpenCV's Android camera view: only the two nested interfaces through which camera
 * frames reach a listener. The real class is a SurfaceView that needs OpenCV's Android native.
 */
package org.opencv.android;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        /**
         * OpenCV's frame also has rgba(), absent here.
         */
        Mat gray();
    }
}

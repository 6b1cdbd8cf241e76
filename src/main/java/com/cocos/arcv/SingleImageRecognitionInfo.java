/*
 * Holds one reference image's OpenCV data for recognition: its keypoints, descriptors, four corner
 * points, optional gray image and the last scene corners, plus a recognition flag and count. reset
 * clears only the recognition state and keeps the reference data. release frees every native
 * matrix, skipping the gray image when it is unset.
 */
package com.cocos.arcv;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

class SingleImageRecognitionInfo {

    public MatOfKeyPoint mReferenceKeypoints = new MatOfKeyPoint();
    public Mat mReferenceDescriptors = new Mat();
    public Mat mReferenceCorners = new Mat(4, 1, CvType.CV_32FC2);
    public Mat mReferenceGrayImage;
    public int recognizeCount = 0;
    public int imageIndex = 0;
    public boolean bIsRecognized = false;
    public Mat mSceneCorners = new Mat(0, 0, CvType.CV_32FC2);

    public void reset(){
        bIsRecognized = false;
        recognizeCount = 0;
    }

    public void release(){
        mReferenceKeypoints.release();
        mReferenceDescriptors.release();
        mReferenceCorners.release();
        mSceneCorners.release();
        if(mReferenceGrayImage != null) mReferenceGrayImage.release();
    }
}

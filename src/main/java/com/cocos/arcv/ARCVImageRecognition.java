/*
 * Recognizes registered grayscale reference images in camera frames using ORB features and a
 * Hamming brute-force matcher. registerReferenceImage stores each reference's keypoints,
 * descriptors and corner outline under an integer key. Per frame, recognize matches the frame's
 * features against every image not yet recognized, and findSceneCorners fits a homography,
 * projects the outline into the frame and counts a hit when the outline stays convex. After enough
 * hits an image is flagged as recognized and skipped until reset clears its state; release frees
 * the native matrices and empties the registry.
 */
package com.cocos.arcv;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;

public class ARCVImageRecognition {

    final String TAG = "ARCVImageRecognition";
    static {
        System.loadLibrary("opencv_java4");
    }

    /**
     * Scratch matrices shared by every image: recognize overwrites the scene keypoints,
     * descriptors and matches for each image in turn, and findSceneCorners reads them, so the two
     * calls must stay paired for the same image.
     */
    private final MatOfKeyPoint mSceneKeypoints = new MatOfKeyPoint();
    private final Mat mSceneDescriptors = new Mat();
    private final Mat mCandidateSceneCorners = new Mat(4, 1, CvType.CV_32FC2);

    private final MatOfPoint mIntSceneCorners = new MatOfPoint();
    private final MatOfDMatch mMatches = new MatOfDMatch();
    /**
     * Up to 1000 ORB features per image; ORB's binary descriptors are compared by Hamming
     * distance.
     */
    private final ORB mORBFeatureDetector = ORB.create(1000);
    private final DescriptorMatcher mDescriptorMatcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMINGLUT);

    /**
     * Hits are cumulative, because failed frames never lower recognizeCount, so the eighth convex
     * detection sets the flag however many frames it took.
     */
    private final int recognizeTriggerThreshold = 8;

    class SingleImageRecognitionInfo{
        // Number of frames the image was found in; recognized once it reaches recognizeTriggerThreshold
        public int recognizeCount = 0;
        public int imageIndex = -1;
        // Current Reference image in gray mat format
        public Mat mReferenceGrayImage;

        public final MatOfKeyPoint mReferenceKeypoints = new MatOfKeyPoint();
        public final Mat mReferenceDescriptors = new Mat();
        public final Mat mReferenceCorners = new Mat(4, 1, CvType.CV_32FC2);
        // Detected corners of image in scene frame
        public final Mat mSceneCorners = new Mat(4, 1, CvType.CV_32FC2);
        // Whether image is recognized
        public boolean bIsRecognized = false;

        /**
         * Reference data is kept, so the image can be recognized again after a fresh run of hits.
         */
        public void reset() {
            recognizeCount = 0;
            bIsRecognized = false;
            mSceneCorners.create(0, 0, mSceneCorners.type());
        }

        public void release() {
            if(mReferenceGrayImage != null){
                mReferenceGrayImage.release();
                mReferenceGrayImage = null;
            }
            if(mReferenceKeypoints!= null){
                mReferenceKeypoints.release();
            }
            if(mReferenceDescriptors!= null){
                mReferenceDescriptors.release();
            }
            if(mReferenceCorners!= null){
                mReferenceCorners.release();
            }
            if(mSceneCorners!= null){
                mSceneCorners.release();
            }
        }
    }

    SparseArray<SingleImageRecognitionInfo> singleImageRecognitionInfos = new SparseArray<>();

    public void registerReferenceImage(int index,Mat ref) {
        SingleImageRecognitionInfo singleImageRecognitionInfo = new SingleImageRecognitionInfo();
        singleImageRecognitionInfo.recognizeCount = 0;
        singleImageRecognitionInfo.imageIndex = index;
        // The caller's Mat is stored, not copied, so it must not be released while the image is
        // registered.
        singleImageRecognitionInfo.mReferenceGrayImage = ref;
        // Outline corners in reference pixels, ordered top-left, top-right, bottom-right,
        // bottom-left; a 640x480 reference gives (0,0), (640,0), (640,480), (0,480).
        singleImageRecognitionInfo.mReferenceCorners.put(0, 0, new double[]{0.0, 0.0});
        singleImageRecognitionInfo.mReferenceCorners.put(1, 0, new double[]{singleImageRecognitionInfo.mReferenceGrayImage.cols(), 0.0});
        singleImageRecognitionInfo.mReferenceCorners.put(2, 0, new double[]{singleImageRecognitionInfo.mReferenceGrayImage.cols(), singleImageRecognitionInfo.mReferenceGrayImage.rows()});
        singleImageRecognitionInfo.mReferenceCorners.put(3, 0, new double[]{0.0, singleImageRecognitionInfo.mReferenceGrayImage.rows()});

        // Reference features are computed once here and reused for every frame.
        mORBFeatureDetector.detect(singleImageRecognitionInfo.mReferenceGrayImage, singleImageRecognitionInfo.mReferenceKeypoints);
        mORBFeatureDetector.compute(singleImageRecognitionInfo.mReferenceGrayImage, singleImageRecognitionInfo.mReferenceKeypoints, singleImageRecognitionInfo.mReferenceDescriptors);

        // A repeated index replaces the earlier entry; recognize walks the entries in ascending
        // key order.
        singleImageRecognitionInfos.put(index,singleImageRecognitionInfo);
        Log.d(TAG,"registerReferenceImage: " + index + "," + ref.toString());
    }

    public void recognize(Mat mGraySrc) {
        int size = singleImageRecognitionInfos.size();
        for(int i = 0; i<size;i++){
            SingleImageRecognitionInfo singleImageRecognitionInfo = singleImageRecognitionInfos.valueAt(i);
            // Recognized images are skipped, so their flag stays true until reset and isRecognized
            // never falls back to false on its own.
            if(singleImageRecognitionInfo.bIsRecognized == true){
                continue;
            }

            singleImageRecognitionInfo.bIsRecognized = false;

            if (singleImageRecognitionInfo.mReferenceGrayImage == null)
            {
                singleImageRecognitionInfo.mSceneCorners.create(0, 0, singleImageRecognitionInfo.mSceneCorners.type());
            }
            else
            {
                mORBFeatureDetector.detect(mGraySrc, mSceneKeypoints);
                mORBFeatureDetector.compute(mGraySrc, mSceneKeypoints, mSceneDescriptors);

                // Scene descriptors are the query set and reference descriptors the train set, so
                // each DMatch's queryIdx indexes scene keypoints and trainIdx indexes reference
                // keypoints, as findSceneCorners uses them.
                mDescriptorMatcher.match(mSceneDescriptors, singleImageRecognitionInfo.mReferenceDescriptors, mMatches);

                if (mMatches.empty()) {
                    singleImageRecognitionInfo.mSceneCorners.create(0, 0, singleImageRecognitionInfo.mSceneCorners.type());
                    continue;
                }

                try
                {
                    findSceneCorners(singleImageRecognitionInfo);
                }
                catch (Exception e)
                {
                    // An OpenCV failure inside the fit only clears the flag; recognizeCount is
                    // left as it was.
                    singleImageRecognitionInfo.bIsRecognized = false;
                    e.printStackTrace();
                }
            }
        }
    }

    private void findSceneCorners(SingleImageRecognitionInfo singleImageRecognitionInfo)
    {
        List<DMatch> matchesList = mMatches.toList();
        // A homography needs at least four point pairs.
        if (matchesList.size() < 4) {
            singleImageRecognitionInfo.mSceneCorners.create(0, 0, singleImageRecognitionInfo.mSceneCorners.type());
            return;
        }

        double maxDist = 0.0;
        double minDist = Double.MAX_VALUE;
        for (DMatch match : matchesList) {
            double dist = match.distance;
            if (dist < minDist) {
                minDist = dist;
            }
            if (dist > maxDist) {
                maxDist = dist;
            }
        }

        // Both branches reject the frame, so only a best match distance of 25 or less goes on: 30
        // is rejected, 20 continues.
        if (minDist > 50.0) {
            singleImageRecognitionInfo.mSceneCorners.create(0, 0, singleImageRecognitionInfo.mSceneCorners.type());
            return;
        } else if (minDist > 25.0) {
            singleImageRecognitionInfo.mSceneCorners.create(0, 0, singleImageRecognitionInfo.mSceneCorners.type());
            return;
        }

        List<KeyPoint> referenceKeypointsList = singleImageRecognitionInfo.mReferenceKeypoints.toList();
        List<KeyPoint> sceneKeypointsList = mSceneKeypoints.toList();
        ArrayList<Point> goodReferencePointsList = new ArrayList<>();
        ArrayList<Point> goodScenePointsList = new ArrayList<>();
        // Keeps matches closer than twice the best one; a best distance of 12 keeps distances
        // below 24, and an exact best match (0) counts as 1, keeping distances below 2.
        double maxGoodMatchDist = 2.0 * Math.max(minDist, 1.0);
        for (DMatch match : matchesList) {
            if (match.distance < maxGoodMatchDist) {
                goodReferencePointsList.add(referenceKeypointsList.get(match.trainIdx).pt);
                goodScenePointsList.add(sceneKeypointsList.get(match.queryIdx).pt);
            }
        }

        // Filtering can leave fewer than four pairs even when enough raw matches passed the first
        // check.
        if (goodReferencePointsList.size() < 4 || goodScenePointsList.size() < 4) {
            singleImageRecognitionInfo.mSceneCorners.create(0, 0, singleImageRecognitionInfo.mSceneCorners.type());
            return;
        }

        MatOfPoint2f goodReferencePoints = new MatOfPoint2f();
        goodReferencePoints.fromList(goodReferencePointsList);
        MatOfPoint2f goodScenePoints = new MatOfPoint2f();
        goodScenePoints.fromList(goodScenePointsList);

        // With no method argument the fit uses every good pair; an empty result means no
        // homography was found.
        Mat homography = Calib3d.findHomography(goodReferencePoints, goodScenePoints);
        goodReferencePoints.release();
        goodScenePoints.release();
        if (homography.width() == 0 || homography.height() == 0) {
            singleImageRecognitionInfo.mSceneCorners.create(0, 0, singleImageRecognitionInfo.mSceneCorners.type());
            return;
        }

        Core.perspectiveTransform(singleImageRecognitionInfo.mReferenceCorners, mCandidateSceneCorners, homography);
        homography.release();
        // isContourConvex takes integer points, so the projected corners are converted to CV_32S
        // first; a twisted or folded outline fails and the frame adds no hit.
        mCandidateSceneCorners.convertTo(mIntSceneCorners, CvType.CV_32S);
        if (Imgproc.isContourConvex(mIntSceneCorners)) {
            mCandidateSceneCorners.copyTo(singleImageRecognitionInfo.mSceneCorners);
            singleImageRecognitionInfo.recognizeCount +=1;

            if(singleImageRecognitionInfo.recognizeCount >= recognizeTriggerThreshold){
                singleImageRecognitionInfo.bIsRecognized = true;
            }
        }
    }

    /**
     * SparseArray.get returns null for a key that is not registered, so the key must be registered
     * and not released, or this throws a NullPointerException.
     */
    public boolean isRecognized(int key) { return singleImageRecognitionInfos.get(key).bIsRecognized; }

    /**
     * Every image must again collect recognizeTriggerThreshold hits before it reports as
     * recognized.
     */
    public void reset() {
        Log.d(TAG,"reset");
        int size = singleImageRecognitionInfos.size();
        for(int i = 0;i<size;i++){
            SingleImageRecognitionInfo singleImageRecognitionInfo = singleImageRecognitionInfos.valueAt(i);
            singleImageRecognitionInfo.reset();
        }
    }

    public void release() {
        int size = singleImageRecognitionInfos.size();
        for(int i = 0;i<size;i++){
            SingleImageRecognitionInfo singleImageRecognitionInfo = singleImageRecognitionInfos.valueAt(i);
            singleImageRecognitionInfo.release();
        }

        // After clearing, every image must be registered again before recognize or isRecognized
        // can find it.
        singleImageRecognitionInfos.clear();
        Log.d(TAG,"release");
    }
}

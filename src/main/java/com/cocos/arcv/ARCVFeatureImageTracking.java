/*
 * Bridges an OpenCV-based recognizer to the generic AR image-tracking interface. loadImageDatabase
 * turns each library image into a grayscale Mat and registers it with the session under a
 * sequential index. update then polls that session each frame and turns recognition state into
 * added and removed events. A newly recognized image is reported only after a sensor recenter it
 * triggers has finished, and imageEventTriggerMap records which images are already reported so
 * each change is emitted once. The three info getters serialize the lists filled by the latest
 * update.
 */
package com.cocos.arcv;

import android.graphics.Bitmap;
import android.util.Log;

import com.cocos.arbase.ARFeatureImageTracking;
import com.cocos.arbase.ARFeatureImageTrackingGeneric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ARCVFeatureImageTracking extends ARFeatureImageTrackingGeneric<CocosARCVLib>  {

    final String TAG = "ARCVImageTracking";

    private final List<Integer> mAddedImages = new ArrayList<>();
    private final List<Integer> mRemovedImages = new ArrayList<>();
    private final List<Integer> mUpdatedImages = new ArrayList<>();

    public ARCVFeatureImageTracking(CocosARCVLib cocosARCVLib) { super(cocosARCVLib); }

    private ArrayList<Integer> imageIndexs = new ArrayList<>();
    private HashMap<Integer,Boolean> imageEventTriggerMap = new HashMap<>();
    private boolean triggerSensorRecenter = false;

    @Override
    public void loadImageDatabase() {
        Log.d(TAG, "loadImageDatabase:" + mImagesLib.size());
        imageIndexs.clear();
        imageEventTriggerMap.clear();
        // Indices count only images whose bitmap loaded, so if the second of three paths fails,
        // the third is registered as 1, not 2.
        int imageIndex = 0;
        for (ARFeatureImageTracking.ImageData data : mImagesLib) {
            Log.d(TAG, "loadAugmentedImageBitmap:" + data.getPath());
            Bitmap bitmap = loadAugmentedImageBitmap(data.getPath());
            if (bitmap == null) {
                continue;
            }
            Mat img = new Mat();
            Mat gray = new Mat();

            Utils.bitmapToMat(bitmap,img);
            Imgproc.cvtColor(img,gray,Imgproc.COLOR_RGBA2GRAY);

            // The gray Mat is handed to the session and kept there as the reference image, so only
            // the RGBA copy is released here.
            mLib.getSession().registerReferenceImage(imageIndex,gray);

            bitmap.recycle();
            img.release();

            imageIndexs.add(imageIndex);
            imageEventTriggerMap.put(imageIndex,false);

            imageIndex++;
        }
    }

    @Override
    public void update() {
        if(!mEnable){
            return;
        }
        // When disabled, the method returns before this point, so the getters keep serving the
        // lists from the last enabled frame.
        mAddedImages.clear();
        mUpdatedImages.clear();
        mRemovedImages.clear();

        for (int imageIdx : imageIndexs) {
            boolean isRecognized = mLib.getSession().isRecognized(imageIdx);
            if(imageEventTriggerMap.get(imageIdx) == false && isRecognized == true){
                // One recenter request is shared by all images; the flag stops it from being
                // requested again every frame while the status is still pending.
                if(triggerSensorRecenter == false){
                    triggerSensorRecenter = true;
                    mLib.sensor.recenter();
                }

                // Report the image only once the sensor recenter has finished
                if(mLib.sensor.getRecenterStatus() == ARSensor.RecenterStatus.FINISH){
                    imageEventTriggerMap.put(imageIdx,true);

                    mAddedImages.add(imageIdx);
                    mUpdatedImages.add(imageIdx);
                    triggerSensorRecenter = false;
                    Log.d(TAG, "Image Recognize : " + imageIdx);
                }
            }else if(isRecognized == false && imageEventTriggerMap.get(imageIdx) == true){
                // Fires only for an image previously reported as added, and marks it unreported so
                // a later recognition reports it again.
                mRemovedImages.add(imageIdx);
                imageEventTriggerMap.put(imageIdx, false);
            }
        }
    }

    @Override
    public float[] getAddedImagesInfo() {
        return getImagesInfoFromList(mAddedImages);
    }

    @Override
    public float[] getUpdatedImagesInfo() {
        return getImagesInfoFromList(mUpdatedImages);
    }

    @Override
    public float[] getRemovedImagesInfo() {
        return getImagesInfoFromList(mRemovedImages);
    }

    private float[] getImagesInfoFromList(List<Integer> images) {
        // Each image takes a 12-float record: its index twice, a zero, the first two values from
        // getCenterSize(-2), a zero, then the constants 0, -0.5, 0, 0, 0, 1. Two images give 24
        // floats, with the second record at offset 12. An empty list yields a zero-length array
        // without calling getCenterSize.
        float[] info = new float[12 * images.size()];
        if (images.size() == 0) {
            return info;
        }

        float[] size = mLib.getCenterSize(-2);
        for (int i = 0; i < images.size(); i++) {
            int offset = 12 * i;
            info[offset] = images.get(i);
            info[offset + 1] = images.get(i);
            info[offset + 2] = 0;

            info[offset + 3] = size[0];
            info[offset + 4] = size[1];
            info[offset + 5] = 0;

            info[offset + 6] = 0;
            info[offset + 7] = -0.5f;
            info[offset + 8] = 0;
            info[offset + 9] = 0;
            info[offset + 10] = 0;
            info[offset + 11] = 1;
        }

        return info;
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        // Clearing the reported flags means images still recognized after re-enabling are reported
        // as added again; the recenter flag is cleared in both cases so a pending recenter is
        // requested anew.
        if(!enable){
            // set all event to false
            for(int image : imageIndexs){
                imageEventTriggerMap.put(image,false);
            }
        }
        triggerSensorRecenter = false;
    }
}

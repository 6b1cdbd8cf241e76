/*
 * Turns readings from the device's game rotation vector sensor into an orientation quaternion,
 * stored as x, y, z, w, measured relative to a captured reference pose and adjusted for the
 * current display rotation. enable registers this listener and arms a recenter. onSensorChanged
 * converts each event and drops readings until they settle. It then remaps axes for the display
 * rotation, takes the reference pose when a recenter is pending, and publishes the result under
 * lockObj. getQuat returns that published array. updateDisplayRotation and recenter both schedule
 * a new reference, and updateDisplayRotation also restarts the settling check.
 */
package com.cocos.arcv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import java.util.LinkedList;

public class ARSensor implements SensorEventListener {
    final String TAG = "CocosARSensor";

    private SensorManager mSensorManager;
    boolean listenerRegistered = false;
    Context context;
    /**
     * Last published orientation, identity until the first accepted reading. It is replaced with a
     * new array each time rather than written in place.
     */
    float[] quat = new float[] {0, 0, 0, 1};
    /**
     * Reference pose whose inverse is multiplied onto every reading. It is overwritten in place
     * whenever recenterStatus is PREPARE.
     */
    float[] recenterQuat = new float[] {0, 0, 0, 1};

    public enum RecenterStatus {
        UNKNOWN,
        PREPARE,
        FINISH
    }
    /**
     * PREPARE means the next accepted reading becomes the reference. FINISH means the reference
     * has been taken or no sensor was found.
     */
    RecenterStatus recenterStatus = RecenterStatus.UNKNOWN;

    /**
     * Stays ROTATION_90 until updateDisplayRotation supplies another value.
     */
    int currentDisplayRotation = Surface.ROTATION_90;
    Object lockObj = new Object();

    Sensor sensor;

    /**
     * -1 means no event has arrived since the last enable or reset. The first event's time starts
     * the 3-second fallback in onSensorChanged.
     */
    long sensorDataFirstReceivedTimeMS = -1;

    /**
     * Hold the first three components of recent raw readings, before the remap, so in w, x, y
     * order as getQuaternionFromVector returns them.
     */
    LinkedList<Float> quatQueueX = new LinkedList<Float>();
    LinkedList<Float> quatQueueY = new LinkedList<Float>();
    LinkedList<Float> quatQueueZ = new LinkedList<Float>();
    /**
     * While true, each reading must pass statisticQuatData. It turns false once a reading passes,
     * so later readings skip the check.
     */
    boolean isStatisticDataStability = true;

    public ARSensor(Context applicationContext) {
        context = applicationContext;
    }

    public void enable() {
        // Both quaternions go back to identity, so nothing from an earlier session leaks into the
        // new reference.
        recenterQuat = new float[]{0, 0, 0, 1};
        quat = new float[]{0, 0, 0, 1};
        if (null == mSensorManager) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if(sensor == null) {
                Log.e(TAG, "Sensor is null (TYPE_GAME_ROTATION_VECTOR/TYPE_ROTATION_VECTOR) !!!");
                recenterStatus = RecenterStatus.FINISH;
                quat = new float[]{0, 0, 0, 1};
            }
        }
        // Unregistering first means a repeated enable leaves a single registration.
        if (listenerRegistered) {
            mSensorManager.unregisterListener(this);
        }
        listenerRegistered = true;
        // Arms a recenter so the first accepted reading becomes the new reference.
        recenterStatus = RecenterStatus.PREPARE;

        sensorDataFirstReceivedTimeMS = -1;
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

        isStatisticDataStability = true;
    }

    /**
     * Stops updates; quat keeps its last value.
     */
    public void disable() {
        if (listenerRegistered) {
            mSensorManager.unregisterListener(this);
            listenerRegistered = false;
        }

        isStatisticDataStability = false;
    }

    /**
     * Restarts the settling check and the 3-second timer, and empties the queues so that older
     * readings are not used in the next average.
     */
    private void resetStatisticsData() {
        isStatisticDataStability = true;
        sensorDataFirstReceivedTimeMS = -1;

        quatQueueX.clear();
        quatQueueY.clear();
        quatQueueZ.clear();
    }

    /**
     * Returns true when each of the first three components is within 0.002 of the mean of the
     * previous ten readings. For example, a mean of 0.5000 and a value of 0.5019 give (int)(1.9) =
     * 1, which passes, while 0.5020 gives 2, which fails. It always returns false for the first
     * ten readings. The current reading is queued only after the check, so it never counts toward
     * its own mean.
     */
    private boolean statisticQuatData(float[] quatTemp) {
        boolean isDataStable = false;

        // Trimming to ten before summing makes get(0..9) cover exactly the ten readings before
        // this one.
        if (quatQueueX.size() > 10) {
            quatQueueX.poll();
        }
        if (quatQueueY.size() > 10) {
            quatQueueY.poll();
        }
        if (quatQueueZ.size() > 10) {
            quatQueueZ.poll();
        }
        if (quatQueueX.size() >= 10 && quatQueueY.size() >= 10 && quatQueueZ.size() >= 10) {
            float totalX = 0.0f;
            float totalY = 0.0f;
            float totalZ = 0.0f;
            for (int i = 0; i < 10; ++i) {
                totalX += quatQueueX.get(i);
                totalY += quatQueueY.get(i);
                totalZ += quatQueueZ.get(i);
            }
            int xx = (int) (Math.abs(quatTemp[0] - totalX/10.0f) * 1000);
            int yy = (int) (Math.abs(quatTemp[1] - totalY/10.0f) * 1000);
            int zz = (int) (Math.abs(quatTemp[2] - totalZ/10.0f) * 1000);
            if (xx < 2 && yy < 2 && zz < 2) {
                isDataStable = true;
            }
        }
        quatQueueX.offer(quatTemp[0]);
        quatQueueY.offer(quatTemp[1]);
        quatQueueZ.offer(quatTemp[2]);
        return isDataStable;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any other sensor type are ignored.
        if (event.sensor.getType() == sensor.getType()) {
            if (sensorDataFirstReceivedTimeMS < 0) {
                sensorDataFirstReceivedTimeMS = System.currentTimeMillis();
                Log.d(TAG, "Sensor Data Begin");
            }
            float[] quatTemp = new float[]{0, 0, 0, 1};
            try {
                SensorManager.getQuaternionFromVector(quatTemp, event.values);
            } catch (java.lang.IllegalArgumentException e) {
                // If getQuaternionFromVector rejects the vector and it has four or fewer values,
                // quatTemp keeps its initial values.
                if (event.values.length > 4) {
                    // Retry with only the first four components of the rotation vector
                    float[] newVector = new float[]{event.values[0], event.values[1], event.values[2], event.values[3]};
                    SensorManager.getQuaternionFromVector(quatTemp, newVector);
                }
            }

            // Starts true so that, once the check is switched off, every reading is accepted.
            boolean isDataStable = true;
            if (isStatisticDataStability) {
                isDataStable = statisticQuatData(quatTemp);
                if (isDataStable) {
                    isStatisticDataStability = false;
                }
            }

            // After 3 seconds from the first event, readings are accepted even if they never
            // settled.
            if ((System.currentTimeMillis() - sensorDataFirstReceivedTimeMS) >= 3 * 1000) {
                isDataStable = true;
            }

            // Rejected readings are dropped, and quat keeps its previous value.
            if (!isDataStable) {
               return;
            }

            // swap(Re-map) coordinate system
            float w = quatTemp[0];
            // Reorders w, x, y, z into the x, y, z, w layout used by multiplyQuat and the rest of
            // the class.
            float x = quatTemp[1];
            float y = quatTemp[2];
            float z = quatTemp[3];
            quatTemp[0] = x;
            quatTemp[1] = y;
            quatTemp[2] = z;
            quatTemp[3] = w;

            // processing orientation
            if (currentDisplayRotation == Surface.ROTATION_0) {
                float[] rotDegreeQuat = getQuatFromAngle((float) Math.PI / 2.0f, new float[] {1, 0, 0});
                quatTemp = multiplyQuat(rotDegreeQuat, quatTemp);
            } else if(currentDisplayRotation == Surface.ROTATION_90){
                float[] rotDegreeQuat1 = null;
                float[] rotDegreeQuat2 = null;

                rotDegreeQuat1 = getQuatFromAngle((float) Math.PI / 2.0f, new float[] {1, 0, 0});
                quatTemp = multiplyQuat(rotDegreeQuat1, quatTemp);
                // for landscape mode (rotate the camera Y+ to Y- (so equals to rotation Z))
                rotDegreeQuat2 = getQuatFromAngle((float) Math.PI / 2.0f, new float[] {0, 0, 1});
                quatTemp = multiplyQuat(rotDegreeQuat2, quatTemp);
                // XY exchange for landscape mode
                x = quatTemp[0];
                y = quatTemp[1];
                quatTemp[0] = -y;
                quatTemp[1] = x;
            } else if(currentDisplayRotation == Surface.ROTATION_270){
                float[] rotDegreeQuat1 = null;
                float[] rotDegreeQuat2 = null;

                rotDegreeQuat1 = getQuatFromAngle((float) Math.PI / 2.0f, new float[] {1, 0, 0});
                quatTemp = multiplyQuat(rotDegreeQuat1, quatTemp);

                // for landscape mode (rotate the camera Y+ to Y- (so equals to rotation Z))
                rotDegreeQuat2 = getQuatFromAngle((float) -Math.PI / 2.0f, new float[] {0, 0, 1});
                quatTemp = multiplyQuat(rotDegreeQuat2, quatTemp);

                // XY exchange for landscape mode
                x = quatTemp[0];
                y = quatTemp[1];
                quatTemp[0] = y;
                quatTemp[1] = -x;
            } else if(currentDisplayRotation == Surface.ROTATION_180){
                float[] rotDegreeQuat1 = null;
                rotDegreeQuat1 = getQuatFromAngle((float) Math.PI / 2.0f, new float[] {1, 0, 0});
                quatTemp = multiplyQuat(rotDegreeQuat1, quatTemp);
                x = quatTemp[0];
                y = quatTemp[1];
                quatTemp[0] = -x;
                quatTemp[1] = -y;
            }

            if (recenterStatus == RecenterStatus.PREPARE) {
                recenterQuat[0] = quatTemp[0];
                recenterQuat[1] = quatTemp[1];
                recenterQuat[2] = quatTemp[2];
                recenterQuat[3] = quatTemp[3];
                recenterStatus = RecenterStatus.FINISH;
                Log.d(TAG, "Trigger recenter...:currentDisplayRotation:" + currentDisplayRotation);
            }

            // Multiplying by the inverse reference makes the output the rotation relative to the
            // reference pose.
            float[] finalQuat = multiplyQuat(invertQuat(recenterQuat), quatTemp);

            synchronized (lockObj) {
                quat = finalQuat;
            }
        }
    }

    /**
     * Logs roll, yaw and pitch in degrees for a quaternion, via getEulerAngles.
     */
    private void printQuat(String tag, float[] quat) {
        float[] euler = new float[3];
        getEulerAngles(euler, quat);
        Log.d(TAG, "printQuat-EulerAngles-" + tag +":" + Math.toDegrees(euler[0]) + "," + Math.toDegrees(euler[1]) + "," + Math.toDegrees(euler[2]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}


    /**
     * The settling check runs again, and the next accepted reading under the new rotation becomes
     * the reference.
     */
    public void updateDisplayRotation(int displayRotation){
        resetStatisticsData();
        currentDisplayRotation = displayRotation;
        recenterStatus = RecenterStatus.PREPARE;
        Log.d(TAG, "updateDisplayRotation:" + displayRotation);
    }

    /**
     * With no sensor, a pending recenter is settled here and identity is published. The shared
     * array itself is returned, not a copy.
     */
    float[] getQuat() {
        if (null == sensor && recenterStatus == RecenterStatus.PREPARE) {
            recenterStatus = RecenterStatus.FINISH;
            quat = new float[]{0, 0, 0, 1};
        }

        float[] quatTemp;
        synchronized (lockObj) {
            quatTemp = quat;
        }
        return quatTemp;
    }

    /**
     * Product qt·qr for quaternions in x, y, z, w order. When qt is identity (0,0,0,1), the result
     * equals qr.
     */
    float[] multiplyQuat(float[] qt, float[] qr) {
        float x = qr[3] * qt[0] + qr[0] * qt[3] + qr[2] * qt[1] - qr[1] * qt[2];  // x = x1w2 + y1z2 - z1y2 + w1x2
        float y = qr[3] * qt[1] + qr[1] * qt[3] + qr[0] * qt[2] - qr[2] * qt[0];  // y = -x1z2 + y1w2 + z1x2 + w1y2
        float z = qr[3] * qt[2] + qr[2] * qt[3] + qr[1] * qt[0] - qr[0] * qt[1];  // z = x1y2 - y1x2 + z1w2 + w1z2
        float w = qr[3] * qt[3] - qr[0] * qt[0] - qr[1] * qt[1] - qr[2] * qt[2];  // w = -x1x2 - y1y2 - z1z2 + w1w2

        return new float[]{x, y, z, w};
    }

    /**
     * Builds a rotation of angle radians about axis, which is expected to be a unit vector. For
     * π/2 about X the result is (sin π/4, 0, 0, cos π/4) ≈ (0.7071, 0, 0, 0.7071).
     */
    private float[] getQuatFromAngle(float angle, float[] axis) {
        float[] quat = new float[4];
        double sin = Math.sin(angle * 0.5f);
        quat[0] = (float)sin * axis[0];
        quat[1] = (float)sin * axis[1];
        quat[2] = (float)sin * axis[2];
        quat[3] = (float)Math.cos(angle * 0.5f);
        return quat;
    }

    /**
     * Writes roll, yaw and pitch in radians to indices 0, 1 and 2.
     */
    private void getEulerAngles(float[] eulerAnglesOut, float[] quaternionIn) {
        float x = quaternionIn[0];
        float y = quaternionIn[1];
        float z = quaternionIn[2];
        float w = quaternionIn[3];

        float bank = 0.0f, heading = 0.0f, attitude = 0.0f; // phi, theta, psi

        float test = x*y + z*w;
        // When test is near ±0.5, pitch is near ±90° and roll and yaw cannot be separated. Roll is
        // therefore set to 0, and yaw takes the whole turn from atan2(x, w).
        if (test > 0.499999) {           // north pole singurality detected
            bank = 0.0f;
            heading = (float) (2.0f * Math.atan2(x, w));
            attitude = (float) Math.PI / 2.0f;
        } else if (test < -0.499999) {  // south pole singurality detected
            bank = 0.0f;
            heading = (float) (-2.0f * Math.atan2(x, w));
            attitude = (float) -Math.PI / 2.0f;
        } else {
            float sqx = x * x;
            float sqy = y * y;
            float sqz = z * z;
            bank = (float)Math.atan2(2.0f*x*w - 2.0f*y*z, 1.0f - 2.0f*sqx - 2.0f*sqz);// roll or bank
            heading = (float)Math.atan2(2.0f*y*w - 2.0f*x*z , 1.0f - 2.0f*sqy - 2.0f*sqz);// heading or yaw
            attitude = (float) Math.asin(2.0f*test);// pitch or attitude
        }

        eulerAnglesOut[0] = bank; // roll
        eulerAnglesOut[1] = heading; // yaw
        eulerAnglesOut[2] = attitude; // pitch
    }

    /**
     * Conjugate divided by the squared norm. For (0.7071, 0, 0, 0.7071), dot ≈ 1, giving (-0.7071,
     * 0, 0, 0.7071). A zero quaternion yields all zeros instead of dividing by zero.
     */
    private float[] invertQuat(float[] src) {
        float[] result = new float[4];
        float dot = src[0] * src[0] + src[1] * src[1] + src[2] * src[2] + src[3] * src[3];
        float invDot = dot != 0.0f ? 1.0f / dot : 0.0f;

        // Take the conjugate and divide by the squared norm using field multiplication.
        result[0] = -src[0] * invDot;
        result[1] = -src[1] * invDot;
        result[2] = -src[2] * invDot;
        result[3] = src[3] * invDot;

        return result;
    }

    /**
     * The settling check is not restarted, so the next accepted event becomes the reference.
     */
    public void recenter() {
        recenterStatus = RecenterStatus.PREPARE;
    }

    /**
     * Lets callers see whether a reference pose has been captured.
     */
    public RecenterStatus getRecenterStatus() {
        return recenterStatus;
    }
}

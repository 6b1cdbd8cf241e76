/*
 * Checks ARSensor's recentering and its display-rotation mapping by feeding game rotation vector
 * samples through the shadow SensorManager. A sample is accepted only when it is close to the mean
 * of the recent ones. The first accepted sample becomes the reference, and later quaternions are
 * given relative to it.
 */
package com.cocos.arcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ARSensorTest {
    // Half of a 0.4 rad turn about the device's x axis.
    private static final float SIN = (float) Math.sin(0.2);
    private static final float COS = (float) Math.cos(0.2);

    private ARSensor mSensor;

    @Before
    public void enableSensor() {
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        mSensor = new ARSensor(RuntimeEnvironment.getApplication());
        mSensor.enable();
    }

    @Test
    public void samplesAreDroppedUntilStableAndTheFirstAcceptedOneIsTheReference() {
        mSensor.updateDisplayRotation(0);
        // Ten identical samples fill the history before any jump is tested.
        for (int i = 0; i < 10; i++) ARCVHostExample.sendRotation(0f, 0f, 0f, 1f);
        // Moves 0.0025 in x away from the ten identity samples, so it is dropped and recentering
        // stays in PREPARE.
        ARCVHostExample.sendRotation(0.0025f, 0f, 0f, 1f);
        assertEquals(ARSensor.RecenterStatus.PREPARE, mSensor.getRecenterStatus());

        // 0.00025 from the mean of the ten before.
        ARCVHostExample.sendRotation(0f, 0f, 0f, 1f);
        assertEquals(ARSensor.RecenterStatus.FINISH, mSensor.getRecenterStatus());
        // The reference is the identity, so the sample relative to it is the identity as well.
        assertArrayEquals(new float[]{0, 0, 0, 1}, mSensor.getQuat(), 1e-6f);

        ARCVHostExample.sendRotation(SIN, 0f, 0f, COS);
        // Relative to an identity reference, a turned sample comes through unchanged.
        assertArrayEquals(new float[]{SIN, 0, 0, COS}, mSensor.getQuat(), 1e-5f);
    }

    @Test
    public void landscapeTurnsADeviceXRotationIntoAYRotation() {
        mSensor.updateDisplayRotation(1);
        // Eleven steady samples finish the recenter with an identity reference before the turned
        // sample arrives.
        for (int i = 0; i < 11; i++) ARCVHostExample.sendRotation(0f, 0f, 0f, 1f);
        ARCVHostExample.sendRotation(SIN, 0f, 0f, COS);
        // With display rotation 1, the 0.4 rad turn about device x comes out as the same turn
        // about y.
        assertArrayEquals(new float[]{0, SIN, 0, COS}, mSensor.getQuat(), 1e-5f);
    }
}

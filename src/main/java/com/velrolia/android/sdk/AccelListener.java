package com.velrolia.android.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.velrolia.android.sdk.util.Log;

/**
 * Listens to the accelerometer, magnetic field and gyroscope sensors and forwards tilt, shake,
 * heading, rotation and screen orientation changes to an AditionView. Each kind of event is
 * counted, so a sensor stays registered while any listener needs it.
 */
public class AccelListener implements SensorEventListener {

    /** Acceleration, in multiples of gravity, above which a movement counts as a shake. */
    private static final float SHAKE_THRESHOLD = 2.0f;

    /** Least time in ms between two shakes. */
    private static final long SHAKE_INTERVAL = 500;

    int registeredTiltListeners = 0;
    int registeredShakeListeners = 0;
    int registeredHeadingListeners = 0;
    int registeredRotationListeners = 0;

    private Context context;
    private AditionView aditionView;
    private SensorManager sensorManager;

    private float[] accelerometerValues;
    private float[] magneticValues;
    private long lastShake = 0;
    private int lastOrientation = -1;

    /**
     * Instantiates a new accel listener.
     *
     * @param ctx the ctx
     * @param aditionView to get callback if sensor values change
     */
    public AccelListener(Context ctx, AditionView aditionView) {
        this.context = ctx;
        this.aditionView = aditionView;
        this.sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startTrackingTilt() {
        registeredTiltListeners++;
        updateSensors();
    }

    public void stopTrackingTilt() {
        if (registeredTiltListeners > 0) {
            registeredTiltListeners--;
            updateSensors();
        }
    }

    public void startTrackingShake() {
        registeredShakeListeners++;
        updateSensors();
    }

    public void stopTrackingShake() {
        if (registeredShakeListeners > 0) {
            registeredShakeListeners--;
            updateSensors();
        }
    }

    public void startTrackingHeading() {
        registeredHeadingListeners++;
        updateSensors();
    }

    public void stopTrackingHeading() {
        if (registeredHeadingListeners > 0) {
            registeredHeadingListeners--;
            updateSensors();
        }
    }

    public void startTrackingRotation() {
        registeredRotationListeners++;
        updateSensors();
    }

    public void stopTrackingRotation() {
        if (registeredRotationListeners > 0) {
            registeredRotationListeners--;
            updateSensors();
        }
    }

    /**
     * Stop all listeners.
     */
    public void stopAllListeners() {
        registeredTiltListeners = 0;
        registeredShakeListeners = 0;
        registeredHeadingListeners = 0;
        registeredRotationListeners = 0;
        updateSensors();
    }

    /**
     * Registers the sensors that the counted listeners need: the accelerometer for tilt, shake and
     * heading, the magnetic field for heading, the gyroscope for rotation.
     */
    private void updateSensors() {
        sensorManager.unregisterListener(this);
        if (registeredTiltListeners + registeredShakeListeners + registeredHeadingListeners > 0) {
            register(Sensor.TYPE_ACCELEROMETER);
        } else {
            accelerometerValues = null;
        }
        if (registeredHeadingListeners > 0) {
            register(Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            magneticValues = null;
        }
        if (registeredRotationListeners > 0) {
            register(Sensor.TYPE_GYROSCOPE);
        }
    }

    private void register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            accelerometerValues = event.values.clone();
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (registeredTiltListeners > 0) {
                aditionView.onTilt(x, y, z);
            }
            if (registeredShakeListeners > 0) {
                double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                if (force > SHAKE_THRESHOLD && event.timestamp / 1000000 - lastShake > SHAKE_INTERVAL) {
                    lastShake = event.timestamp / 1000000;
                    aditionView.onShake();
                }
            }
            int orientation = AditionView.getOrientation(context);
            if (orientation != lastOrientation) {
                lastOrientation = orientation;
                aditionView.onOrientationChanged(orientation);
            }
            updateHeading();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            magneticValues = event.values.clone();
            updateHeading();
            break;
        case Sensor.TYPE_GYROSCOPE:
            if (registeredRotationListeners > 0) {
                aditionView.onRotate(event.values[0], event.values[1], event.values[2]);
            }
            break;
        }
    }

    /**
     * The compass heading in degrees (0 = north), from the last accelerometer and magnetic values.
     */
    private void updateHeading() {
        if (registeredHeadingListeners == 0 || accelerometerValues == null || magneticValues == null) {
            return;
        }
        float[] rotationMatrix = new float[9];
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            aditionView.onHeadingChange(((float) Math.toDegrees(orientation[0]) + 360) % 360);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("sensor accuracy " + sensor.getName() + ": " + accuracy);
    }
}

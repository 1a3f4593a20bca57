/*
 * Wraps the platform ambient light sensor so that one caller receives lux readings through a
 * callback. start looks up the light sensor, stores the callback and registers an inner listener
 * at normal delay. Each light event then forwards its first value to whatever callback is current.
 * stop unregisters that listener and clears the callback, and the started flag stops it from
 * acting twice.
 */
package com.tencent.could.huiyansdk.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import com.tencent.could.huiyansdk.utils.DebugLogger;

public class LightSensorManager {

    public SensorManager sensorManager;
    public LightListener callback;
    public boolean started = false;
    public LightSensorListener listener;

    /**
     * Nested holder class gives one shared instance, which the JVM creates on first access to
     * INSTANCE.
     */
    public static final class InstanceHolder {
        public static final LightSensorManager INSTANCE = new LightSensorManager();
    }

    public void start(Context context, LightListener lightListener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // With no sensor service or no light sensor, start returns without registering and without
        // changing started or the callback.
        if (sensor == null) {
            DebugLogger.Holder.instance.error("LightSensor", "No LightSensor!");
            return;
        }
        DebugLogger.Holder.instance.info("LightSensor", "Start LightSensor");
        callback = lightListener;
        listener = new LightSensorListener();
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        started = true;
    }

    public void stop() {
        if (!started || sensorManager == null) {
            DebugLogger.Holder.instance.error("LightSensor", "LightSensor is already stop!");
            return;
        }
        DebugLogger.Holder.instance.info("LightSensor", "Stop LightSensor");
        started = false;
        sensorManager.unregisterListener(listener);
        callback = null;
    }

    public interface LightListener {
        void onLightChanged(float lux);
    }

    public class LightSensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                float lux = event.values[0];
                // Reading the callback into a local once means a stop that clears the field
                // between the null check and the call cannot cause a null dereference.
                LightListener listener = callback;
                if (listener != null) {
                    listener.onLightChanged(lux);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}

/*
 * Turns the screen off while something is near the proximity sensor during a call, behind one
 * setEnabled switch. The constructor picks a strategy once. If reflection finds PowerManager's
 * proximity wake-lock flag, its release flag and WakeLock.release(int), it uses a wake lock
 * created with that flag; otherwise it uses a strategy whose setEnabled does nothing. A third
 * strategy listens to the sensor itself and switches full and partial wake locks to turn the
 * screen off and on.
 */
package com.dalromex.vcall.dialer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProximitySensor
{
    /**
     * Registers a sensor listener. Readings below 20 turn the screen off by dropping the full wake
     * lock; readings of 20 or more turn it on by taking a full wake lock that causes a wakeup.
     */
    private static class ManualScreenControlStrategy implements IProximitySensorStrategy {

        private Context mContext;
        private PowerManager.WakeLock mWakeLock;
        private SensorEventListener mProximitySensorListener;
        private PowerManager.WakeLock mPartialWakeLock;

        public ManualScreenControlStrategy(Context context) {
            mContext = context;
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (enabled) {
                enableProximitySensor();
            } else {
                disableProximitySensor();
            }

        }

        private void enableProximitySensor() {
            final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            
            // enable the proximity sensor
            final Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Each enable creates a new listener, and disable unregisters only the most recent
            // one.
            mProximitySensorListener = new ProximitySensorListener();
            final boolean status = sensorManager.registerListener(
                    mProximitySensorListener, 
                    proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
            Log.d(String.format("Proximity sensor enabled: %b", status));
        }
        
        private void disableProximitySensor() {
            // The null check makes disabling harmless before any enable or when repeated.
            if (mProximitySensorListener != null) {
                final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
                sensorManager.unregisterListener(mProximitySensorListener);
                mProximitySensorListener = null;
            }
            Log.d("Proximity sensor disabled");
        }

        /**
         * Acts only when the requested state differs from isScreenOn(). Turning on releases the
         * partial lock, then takes the full one. Turning off releases the full lock, then takes
         * and at once drops a partial one.
         */
        private void setScreenEnabled(boolean enable) {
            Log.v("setScreenEnable: " + enable);
            final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // toggle off full wakelock and on partial wakelock to do actual switch off
            
            if (enable) {
                if (!pm.isScreenOn()) {
                    acquirePartialWakeLock(false);
                    acquireFullWakeLock(true);
                }
            } else  {
                if (pm.isScreenOn()) {
                    acquireFullWakeLock(false);
                    acquirePartialWakeLock(true);
                    acquirePartialWakeLock(false);
                }
            }
        }

        /**
         * At most one full wake lock is held; a null field means none, so repeated acquire or
         * release calls do nothing.
         */
        private void acquireFullWakeLock(boolean acquire) {
            final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (acquire) {
                if (mWakeLock == null) {
                    mWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Vippie");
                    mWakeLock.acquire();
                }
            } else {
                if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
                }
            }
        }

        /**
         * Same single-holder rule as the full wake lock, applied to the partial lock.
         */
        private void acquirePartialWakeLock(boolean acquire) {
            final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (acquire) {
                if (mPartialWakeLock == null) {
                    mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vippie");
                    mPartialWakeLock.acquire();
                    Log.v("Partial wakelock acquired");
                }
            } else {
                if (mPartialWakeLock != null) {
                    mPartialWakeLock.release();
                    mPartialWakeLock = null;
                }
            }
        }

        private class ProximitySensorListener implements SensorEventListener {

            /**
             * Compared with values[0], the distance the platform reports for proximity sensors.
             * Example: a reading of 5 turns the screen off; 20 or more turns it on.
             */
            private static final float PROXIMITY_SENSOR_SCREEN_TURN_OFF_DISTANCE = 20f;
            
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.values[0] < PROXIMITY_SENSOR_SCREEN_TURN_OFF_DISTANCE) {
                    setScreenEnabled(false);
                } else {
                    setScreenEnabled(true);
                }
            }
        }

    }

    /**
     * Its fields are static and shared by all instances. Each construction rereads them and
     * replaces the wake lock unless it is currently held.
     */
    private static class UndocumentedWakeLockStrategy implements IProximitySensorStrategy {

        /**
         * Static, so every instance acts on the same lock and reflected values.
         */
        private static PowerManager.WakeLock mProximityWakeLock;
        
        private static int sWakeLockReleaseFlag;
        private static int sWakelockFlag;
        private static Method sRelease;

        private Context mContext;

        public UndocumentedWakeLockStrategy(Context context) {
            mContext = context;
            // The flag must be read before createWakeLock uses it to build the lock.
            obtainFlagValues();
            obtainFunctions();
            createWakeLock();
        }

        private void createWakeLock() {
            final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A lock still held by an earlier instance is kept, so this instance can release it
            // instead of leaving it acquired.
            if (mProximityWakeLock == null || !mProximityWakeLock.isHeld()) {
                mProximityWakeLock = pm.newWakeLock(sWakelockFlag, "Vippie");
            }
        }

        private void obtainFlagValues() {
            Field field = getWakeLockFlagField();
            if (field != null) {
                try {
                    // The field is static, so the object argument to getInt is ignored. If reading
                    // fails, the flag keeps its previous value, 0 on first use.
                    sWakelockFlag = field.getInt(PowerManager.class);
                    Log.v(String.format("PROXIMITY_SCREEN_OFF_WAKE_LOCK = %d", sWakelockFlag));
                } catch (Exception e) {
                    Log.w("Error while reading flag value: " + e);
                }
            }
                    
            field = getWakeLockReleaseFlagField();
            if (field != null) {
                try {
                    sWakeLockReleaseFlag = field.getInt(PowerManager.class);
                    Log.v(String.format("WAIT_FOR_PROXIMITY_NEGATIVE = %d", sWakeLockReleaseFlag));
                } catch (Exception e) {
                    Log.w("Error while reading flag value: " + e);
                }
            }
        }

        private void obtainFunctions() {
            sRelease = getReleaseMethod();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The isHeld checks stop a double acquire or a release of an unheld lock. The
            // constructor must have created the lock first.
            if (enabled) {
                if (!mProximityWakeLock.isHeld()) {
                    mProximityWakeLock.acquire();
                }
            } else {
                if (mProximityWakeLock.isHeld()) {
                    releaseWakeLock();
                }
            }
        }

        // release(int) is called reflectively with the WAIT_FOR_PROXIMITY_NEGATIVE flag
        private void releaseWakeLock() {
            try {
                // The flag is boxed into the reflective call. A failure is only logged, and the
                // lock stays held.
                sRelease.invoke(mProximityWakeLock, sWakeLockReleaseFlag);
            } catch (Exception e) {
                Log.e("Error while releasing proximity wakelock: " + e);
            }
        }
        
        /**
         * Supported only if all three lookups succeed; each failed lookup logs its own warning.
         */
        public static boolean isSupported() {
            Field flagField = getWakeLockFlagField();
            Field releaseFlagField = getWakeLockReleaseFlagField();
            Method releaseMethod = getReleaseMethod();
            boolean result = (flagField != null) && (releaseFlagField != null) && (releaseMethod != null);
            return result;

        }

        private static Field getWakeLockFlagField() {
            Field result = null;
            try {
                // getDeclaredField also finds fields hidden from the public API; a missing field
                // is caught and yields null.
                result = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            } catch (Exception e) {
                Log.w("PROXIMITY_SCREEN_OFF_WAKE_LOCK obtain error: " + e);
            }
            return result;
        }

        private static Field getWakeLockReleaseFlagField() {
            Field result = null;
            try {
                result = PowerManager.class.getDeclaredField("WAIT_FOR_PROXIMITY_NEGATIVE");
            } catch (Exception e) {
                Log.w("WAIT_FOR_PROXIMITY_NEGATIVE obtain error: " + e);
            }
            return result;
        }

        private static Method getReleaseMethod() {
            Method result = null;
            try {
                // getMethod finds only public methods, matched on a single int parameter.
                result = PowerManager.WakeLock.class.getMethod("release", Integer.TYPE);
            } catch (Exception e) {
                Log.w("release method obtain error: " + e);
            }
            return result;
        }
    }

    private static class DummyWakeLockStrategy implements IProximitySensorStrategy {

        @Override
        public void setEnabled(boolean enabled) {
        }
    }

    private interface IProximitySensorStrategy {
        void setEnabled(boolean enabled);
    }

    /**
     * Fixed at construction; setEnabled only forwards to it.
     */
    private IProximitySensorStrategy mStrategy;
    private Context mContext;

    public ProximitySensor(Context context)
    {
        mContext = context;        
        chooseStrategy();
    }
    
    private void chooseStrategy() {
        if (UndocumentedWakeLockStrategy.isSupported()) {
            Log.d("Using undocumented strategy for proximity sensor");
            mStrategy = new UndocumentedWakeLockStrategy(mContext);        
        } else {
            mStrategy = new DummyWakeLockStrategy();
        }
    }
    
    public void setEnabled(boolean enabled) {
        mStrategy.setEnabled(enabled);
    }
}

package com.melbevia.aircraftcockpitdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** The phone that Robolectric plays: its sensors, features and GPS, declared before the app starts. */
final class Phone
{
    static final int[] SENSORS = { Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY, Sensor.TYPE_PRESSURE };
    static final String[] FEATURES = { PackageManager.FEATURE_SENSOR_GYROSCOPE,
            PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_COMPASS,
            PackageManager.FEATURE_SENSOR_BAROMETER, PackageManager.FEATURE_LOCATION_GPS };

    /** Declares every sensor and feature in the lists, GPS enabled and permitted. */
    static void declare(int[] sensors, String[] features)
    {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : sensors) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        for (String feature : features) shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Launches the app on a phone with all its sensors and GPS. */
    static ActivityController<MainActivity> start()
    {
        declare(SENSORS, FEATURES);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}

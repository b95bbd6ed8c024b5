package com.melbevia.aircraftcockpitdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The phone that Robolectric plays: its sensors, features and GPS, declared before the app starts. */
final class Phone
{
    /**
     * The full phone that Phone.start declares.
     */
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
        // Runs before the activity is built, since the app looks up its sensors and features when
        // it starts. Calling it again adds the sensors again.
        for (int type : sensors) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        for (String feature : features) shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and permitted; a test that needs it off must disable it after this call.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Launches the app on a phone with all its sensors and GPS. */
    static ActivityController<MainActivity> start()
    {
        // Always declares the full set, on top of any earlier declare in the same test.
        declare(SENSORS, FEATURES);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches the app on a phone with all its sensors and GPS, and accepts the licence. */
    static MainActivity startAccepted()
    {
        MainActivity activity = start().get();
        // Accepts the licence shown on a fresh start; the idle runs the posted handling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks the view with that id in the dialog, and returns the dialog shown last. */
    static Dialog click(Dialog dialog, int id)
    {
        dialog.findViewById(id).performClick();
        // Runs whatever the click posted. If the click opened nothing, the result may be the same
        // dialog.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static boolean checked(Dialog dialog, int id)
    {
        return ((RadioButton) dialog.findViewById(id)).isChecked();
    }

    static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Releases the Menu key on the cockpit, and returns the dialog shown last. */
    static Dialog menuKey(MainActivity activity)
    {
        // The menu opens on the key's release, ACTION_UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Delivers an event of the phone's sensor of that type to the app. */
    static void sense(MainActivity activity, int type, long timestampNs, float... values)
    {
        SensorManager sensorManager = activity.sensorManager;
        // getDefaultSensor gives null for a type that was not declared, so only declared types
        // give real events.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(timestampNs).build());
    }

    /** Delivers a GPS fix taken now. */
    static void fix(float speed, float bearing, double altitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAltitude(altitude);
        // Wall time and elapsed realtime are both set to now, so the fix starts fresh by either
        // clock. ShadowSystemClock.advanceBy ages it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Delivers the location to the listeners before returning.
        ShadowLooper.idleMainLooper();
    }

    /** Draws the view and returns the record of what it drew (bitmaps by resource name, texts). */
    static ShadowLegacyCanvas draw(View view)
    {
        // The view must be laid out first, because a bitmap of zero width or height cannot be
        // created.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    /** The texts drawn, in order, joined. */
    static String texts(ShadowLegacyCanvas canvas)
    {
        StringBuilder texts = new StringBuilder();
        // Joined with no separator, so "29.92" and "In Hg" read "29.92In Hg".
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.append(canvas.getDrawnTextEvent(i).text);
        return texts.toString();
    }
}

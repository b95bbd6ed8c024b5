/*
 * Robolectric tests that feed simulated sensor events and GPS fixes through the Phone helper into
 * a started MainActivity, then check the values each cockpit instrument computes from them. The
 * helper gyro sends gyroscope events 20 ms apart and advances the shared gyroTime clock. The
 * helper hold turns a bank and a pitch into an accelerometer vector, adds a fixed magnetic
 * reading, and follows each pair with one resting gyro event. Preferences are written with set
 * before the activity starts, or before an instrument's initialize call, so that the instrument
 * reads them. Results are checked through instrument fields, or by drawing an instrument and
 * reading the texts and bitmaps it drew.
 */
package com.melbevia.aircraftcockpitdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 3 to 9: the instruments follow the phone's sensors and GPS, and show their flags. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentsTest
{
    /**
     * Standard gravity in m/s². It is the length of every accelerometer vector that hold and the
     * turn test build.
     */
    private static final float G = 9.81f;
    /**
     * Degrees-to-radians factor. Multiplying an angle in degrees by it gives the argument for
     * Math.sin and Math.cos.
     */
    private static final double DEG = Math.PI / 180;
    // A gyro at rest, as an emulator's or a coarse one reads it.
    private static final float STILL = 0;
    /**
     * Nanosecond timestamp of the next sensor event, shared by gyro and hold. JUnit makes a new
     * instance for each test, so every test starts at one second.
     */
    private long gyroTime = 1000000000L;

    /** Gyro events 20 ms apart at the given rate (rad/s), each one updating the gyro instruments. */
    private void gyro(MainActivity activity, int count, float x, float y, float z)
    {
        for (int i = 0; i < count; i++)
        {
            Phone.sense(activity, Sensor.TYPE_GYROSCOPE, gyroTime, x, y, z);
            // 20,000,000 ns is 20 ms, so each event adds rate × 0.02 s. At 1 rad/s that is 0.02
            // rad, about 1.146 degrees.
            gyroTime += 20000000L;
        }
    }

    /**
     * The phone in landscape, upright like a panel, banked and pitched by the given degrees: the
     * accelerometer and a compass reading, then gyro events at rest that update the instruments.
     */
    private void hold(MainActivity activity, double bank, double pitch, int updates)
    {
        // Gravity split across the phone axes: x is G·cos(bank)·cos(pitch), y is G·sin(bank), z is
        // G·cos(bank)·sin(pitch). The vector's length stays G for any angles. For bank 20 and
        // pitch 0 the values are about 9.22, 3.36 and 0.
        float x = (float) (G * Math.cos(bank * DEG) * Math.cos(pitch * DEG));
        float y = (float) (G * Math.sin(bank * DEG));
        float z = (float) (G * Math.cos(bank * DEG) * Math.sin(pitch * DEG));
        for (int i = 0; i < updates; i++)
        {
            Phone.sense(activity, Sensor.TYPE_ACCELEROMETER, gyroTime, x, y, z);
            // The same magnetic vector, along z only, is sent every time, so the compass reading
            // never changes. The heading test relies on it reading north.
            Phone.sense(activity, Sensor.TYPE_MAGNETIC_FIELD, gyroTime, 0, 0, 30);
            // The resting gyro event comes after the accelerometer and compass events, so the
            // update it triggers sees this loop's readings.
            gyro(activity, 1, 0, 0, STILL);
        }
    }

    /**
     * commit writes synchronously, so the value is stored before the next activity start or
     * initialize call reads it.
     */
    private static void set(String key, String value)
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    private static double wrapped(double angle)
    {
        // Folds any angle into [-180, 180). For example, 350 gives (350 + 540) % 360 - 180 = 170 -
        // 180 = -10, and -350 gives (-350 + 540) % 360 - 180 = 10.
        return ((angle % 360) + 540) % 360 - 180;
    }

    @Test
    public void airspeedNeedleEasesToTheGpsSpeedOnItsScale()
    {
        MainActivity activity = Phone.start().get();
        Phone.fix(50, 0, 0);
        // 300 pressure readings at 1013.25 hPa hold the pressure altitude at zero while the needle
        // is given time to settle.
        for (int i = 0; i < 300; i++) Phone.sense(activity, Sensor.TYPE_PRESSURE, i, 1013.25f);
        // At 50 m/s the expected angle is 50 × 2.6241900648174905 + 90, about 221.2 degrees,
        // within half a degree.
        assertEquals(50 * 2.6241900648174905 + 90, activity.speedIndicator.needleAngle, 0.5);
    }

    @Test
    public void attitudeInGyroModeIntegratesTheRotation()
    {
        MainActivity activity = Phone.start().get();
        AttitudeIndicator attitude = activity.attitudeIndicator;
        // Twenty-six events make 25 intervals, because the first event has no earlier timestamp to
        // measure from.
        gyro(activity, 26, 0, 1, 0); // pitch up 25 steps of 0.02 rad
        // 25 × 0.02 rad = 0.5 rad, which is 28.65 degrees. A positive y rate drives the pitch
        // field negative.
        assertEquals(-28.65, attitude.pitch, 0.1);
        // The expected offset is the pitch times the bitmap's loaded height over 372, so the check
        // holds whatever height the bitmap has.
        assertEquals(-28.65 * attitude.pitchBitmap.getHeight() / 372, attitude.pitchOffset, 0.2);
        assertEquals(0, attitude.rollAngle, 0.01);

        gyro(activity, 50, 0, 0, 1); // bank 50 steps of 0.02 rad, fed into roll by the pitch's cosine
        // Fifty steps of 0.02 rad are 57.3 degrees, scaled here by 1 - 28.65/90 ≈ 0.68, so the
        // roll should be about 39.1 degrees.
        assertEquals(57.3 * (1 - 28.65 / 90), attitude.rollAngle, 0.2);
        assertEquals(-28.65, attitude.pitch, 0.1);
    }

    @Test
    public void gyroStepsKeepTheirLengthOnAPhoneUpForHours()
    {
        MainActivity activity = Phone.start().get();
        gyroTime = 3 * 3600 * 1000000000L; // three hours of uptime, where a float timestamp steps by 1 ms
        // This first event sets the starting timestamp, so each later event measures a full 20 ms
        // step.
        gyro(activity, 1, 0, 1, 0);
        for (int i = 0; i < 25; i++)
        {
            double before = activity.attitudeIndicator.pitch;
            gyro(activity, 1, 0, 1, 0); // 20 ms at 1 rad/s
            // Each step must add -1.146 degrees within 0.001. An interval off by 1 ms would shift
            // a step by about 0.057 degrees, far outside that tolerance.
            assertEquals(-1.146, activity.attitudeIndicator.pitch - before, 0.001);
        }
    }

    @Test
    public void attitudeInGravityModeFollowsTheTilt()
    {
        set("AttitudeIndicatorSource", "Gravity");
        MainActivity activity = Phone.start().get();
        AttitudeIndicator attitude = activity.attitudeIndicator;
        // A 20-degree bank is expected to read as a roll of 340, and the pitch stays at zero.
        hold(activity, 20, 0, 100);
        assertEquals(340, attitude.rollAngle, 0.1);
        assertEquals(0, attitude.pitch, 0.1);

        hold(activity, 0, 20, 100);
        // After levelling, the roll may sit just above 0 or just below 360, so wrapped folds it
        // before the comparison.
        assertEquals(0, wrapped(attitude.rollAngle), 0.1);
        // Pitching up reads as a negative pitch here as well, the same sign as in gyro mode.
        assertEquals(-20, attitude.pitch, 0.1);
    }

    @Test
    public void altimeterFollowsPressureOrGpsAltitudeAndShowsTheQnh()
    {
        MainActivity activity = Phone.start().get();
        Altimeter altimeter = activity.altimeter;
        for (int i = 0; i < 300; i++) Phone.sense(activity, Sensor.TYPE_PRESSURE, i, 900f);
        // 900 hPa against 1013.25 hPa is 988.6 m, 3243 ft
        assertEquals(988.6, activity.pressureAltitude, 0.2);
        // 3243 ft split into dial digits: 3243 / 100 = 32.43, so the hundreds digit carries 2.43
        // including the fraction, the thousands digit is 3 and the ten-thousands digit is 0.
        assertEquals(2.43, altimeter.hundredsDigit, 0.01);
        assertEquals(3, altimeter.thousandsDigit, 0);
        assertEquals(0, altimeter.tenThousandsDigit, 0);
        // At 0.36 degrees per foot the long hand turns once per 1000 ft. 3243.5 ft gives 1167.7 -
        // 90 = 1077.7 degrees, so the angle is not folded into a single turn.
        assertEquals(3243.5 * 0.36 - 90, altimeter.longHandAngle, 0.5);
        // The Kollsman window text is the first text drawn, in inches of mercury by default.
        assertTrue(Phone.texts(Phone.draw(altimeter)).startsWith("29.92In Hg"));

        set("AltimeterKollsmanUnit", "hPa");
        // The altimeter is reinitialized after each batch of set calls so that it reads the new
        // values.
        altimeter.initialize();
        assertTrue(Phone.texts(Phone.draw(altimeter)).startsWith("1013hPa"));

        set("AltimeterStyle", "traditional");
        set("AltimeterDataSource", "gps");
        set("AltimeterUnit", "meters");
        altimeter.initialize();
        Phone.fix(0, 0, 500);
        // A pressure event delivered after the fix is what moves the hands in this test.
        Phone.sense(activity, Sensor.TYPE_PRESSURE, 301, 900f);
        // With GPS altitude in meters, 500 puts the long hand at 500 × 0.36 - 90 = 90 degrees. The
        // other pointers use 50 and 5, giving -72 and -88.2 degrees.
        assertEquals(500 * 0.36 - 90, altimeter.longHandAngle, 0.01);
        assertEquals(50 * 0.36 - 90, altimeter.pointer2Angle, 0.01);
        assertEquals(5 * 0.36 - 90, altimeter.pointer1Angle, 0.01);
        // The traditional style draws no text at all.
        assertEquals("", Phone.texts(Phone.draw(altimeter)));
    }

    @Test
    public void turnPointerFollowsTheGyroRateAndTheBallTheBank()
    {
        MainActivity activity = Phone.start().get();
        TurnAndBankIndicator turn = activity.turnAndBankIndicator;
        // Gravity at a 5-degree bank with no pitch. After this event only gyro events arrive.
        Phone.sense(activity, Sensor.TYPE_ACCELEROMETER, gyroTime, (float) (G * Math.cos(5 * DEG)), (float) (G * Math.sin(5 * DEG)), 0);
        Phone.sense(activity, Sensor.TYPE_MAGNETIC_FIELD, gyroTime, 0, 0, 30);
        // 300 events at 0.1 rad/s on x.
        gyro(activity, 300, 0.1f, 0, 0);
        // the average rate 0.1 times sensitivity 50 times -4
        assertEquals(-20, turn.pointerAngle, 0.01);
        // The ball's bank is the phone's bank with the sign reversed.
        assertEquals(-5, turn.bankAngle, 0.05);

        hold(activity, 20, 0, 300);
        // A 20-degree bank is expected to give exactly -9.5, not -20, so the ball does not follow
        // the full tilt.
        assertEquals(-9.5, turn.bankAngle, 0);
    }

    @Test
    public void headingTurnsWithTheGyroAndIsPulledToTheCompassOrGpsTrack()
    {
        MainActivity activity = Phone.start().get();
        HeadingIndicator heading = activity.headingIndicator;
        // Fifty-one events make 50 intervals, adding 0.5 rad in total, which is 28.65 degrees.
        gyro(activity, 51, 0.5f, 0, 0); // yaw 50 steps of 0.01 rad
        assertEquals(28.65, heading.displayHeading, 0.1);

        // Thousands of updates are sent so the pull toward the compass can close the gap to within
        // half a degree.
        hold(activity, 0, 0, 3000); // the compass reads north, the card's 180
        assertEquals(180, heading.displayHeading, 0.5);
        // The drawn text names the heading source.
        assertEquals("MAG", Phone.texts(Phone.draw(heading)));

        set("HeadingIndicatorDataSource", "gps");
        heading.initialize();
        // A GPS bearing of 90 is expected on the card at 270, which is 180 further, the same
        // offset as north reading 180.
        Phone.fix(10, 90, 0);
        hold(activity, 0, 0, 2000);
        assertEquals(270, heading.displayHeading, 0.5);
        assertEquals("GPS", Phone.texts(Phone.draw(heading)));
    }

    @Test
    public void verticalSpeedNeedleStepsToTheClimbRate()
    {
        MainActivity activity = Phone.start().get();
        float pressure = 1000f;
        for (int i = 0; i < 500; i++)
        {
            // The shadow clock advances 100 ms before each reading, so the readings are 100 ms
            // apart in SystemClock time, whatever timestamp i they carry.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            if (i >= 100) pressure -= 0.01f; // climbing at 0.84 m/s, 166 ft/min
            Phone.sense(activity, Sensor.TYPE_PRESSURE, i, pressure);
        }
        // 166 ft/min × 0.072 gives about 11.95 degrees of needle deflection.
        assertEquals(166 * 0.072, activity.verticalSpeedIndicator.needleAngle, 0.5);
    }

    @Test
    public void flagsShowForAMissingSensorAndAStaleFix()
    {
        set("HeadingIndicatorDataSource", "gps");
        // Only the gyro, accelerometer and compass are declared, so this phone has no barometer
        // sensor and no GPS feature.
        Phone.declare(new int[] { Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD },
                new String[] { PackageManager.FEATURE_SENSOR_GYROSCOPE, PackageManager.FEATURE_SENSOR_ACCELEROMETER,
                        PackageManager.FEATURE_SENSOR_COMPASS });
        // Built directly, because Phone.start would declare every sensor and feature.
        MainActivity phoneWithoutBarometerOrGps = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.draw(phoneWithoutBarometerOrGps.altimeter).getDescription().contains("drawable/offflag2_s"));
        assertTrue(Phone.draw(phoneWithoutBarometerOrGps.headingIndicator).getDescription().contains("drawable/offflag2_s"));
        // The turn indicator, whose sensors are all present, draws no flag.
        assertFalse(Phone.draw(phoneWithoutBarometerOrGps.turnAndBankIndicator).getDescription().contains("flag2_s"));

        MainActivity activity = Phone.start().get();
        Phone.fix(10, 0, 0);
        // One second after a fix, the GPS-sourced heading shows no flag.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(Phone.draw(activity.headingIndicator).getDescription().contains("flag2_s"));
        // Seven seconds after the fix it is stale. The GPS flag is drawn, not the off flag.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        String drawn = Phone.draw(activity.headingIndicator).getDescription();
        assertTrue(drawn.contains("drawable/gpsflag2_s"));
        assertFalse(drawn.contains("drawable/offflag2_s"));
    }
}

/*
 * Robolectric tests of the settings dialog that each instrument opens when tapped: what the dialog
 * shows first, what OK saves to the default shared preferences, and how the instrument behaves
 * afterwards. They also cover caging the attitude, zeroing the turn indicator's roll offset, and
 * averaging and subtracting a gyro bias. The helper tap opens a dialog, enter types a number into
 * a prompt, and bank sends a banked gravity vector followed by gyro events whose timestamps
 * advance the shared gyroTime by 20 ms. Tests change radio buttons or entries, press OK or Cancel,
 * then check stored values and sensor-driven results.
 */
package com.melbevia.aircraftcockpitdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 16 to 22: each instrument's settings dialog, caging, zeroing and the gyro calibration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Standard gravity in m/s², the length of the vector that bank builds.
     */
    private static final float G = 9.81f;
    /**
     * Nanosecond timestamp of the next gyro event from bank. Each test instance starts it at one
     * second, and each event moves it on 20 ms.
     */
    private long gyroTime = 1000000000L;

    private static Dialog tap(View instrument)
    {
        // Idling after the click lets the dialog show before it is fetched as the latest one.
        instrument.performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Types the entry into the number prompt that the button opens, and presses the prompt's OK. */
    private static void enter(Dialog dialog, int button, String entry)
    {
        Phone.click(dialog, button);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(entry);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The phone upright in landscape, banked by the given degrees, then gyro events at the given rates. */
    private void bank(MainActivity activity, double degrees, int gyroEvents, float x, float z)
    {
        double r = Math.toRadians(degrees);
        // Gravity split as x = G·cos, y = G·sin, with z zero. A 20-degree bank gives about 9.22
        // and 3.36.
        Phone.sense(activity, Sensor.TYPE_ACCELEROMETER, gyroTime, (float) (G * Math.cos(r)), (float) (G * Math.sin(r)), 0);
        Phone.sense(activity, Sensor.TYPE_MAGNETIC_FIELD, gyroTime, 0, 0, 30);
        for (int i = 0; i < gyroEvents; i++)
        {
            // Only the x and z rates are set; y stays zero.
            Phone.sense(activity, Sensor.TYPE_GYROSCOPE, gyroTime, x, 0, z);
            gyroTime += 20000000L;
        }
    }

    @Test
    public void altimeterSettingsAreShownSavedAndApplied()
    {
        MainActivity activity = Phone.startAccepted();
        Dialog settings = tap(activity.altimeter);
        assertTrue(Phone.checked(settings, R.id.RadioButtonModern) && Phone.checked(settings, R.id.RadioButtonPressure)
                && Phone.checked(settings, R.id.RadioFeet) && Phone.checked(settings, R.id.RadioInHg));
        // QNH shows as 29.92 inches of mercury by default.
        assertEquals("29.92 In Hg", Phone.text(settings, R.id.textViewQNH));
        Phone.click(settings, R.id.RadioButtonGPS);
        // With GPS as the source the QNH button is disabled, and choosing pressure again enables
        // it.
        assertFalse(settings.findViewById(R.id.buttonSetQNH).isEnabled());
        Phone.click(settings, R.id.RadioButtonPressure);
        assertTrue(settings.findViewById(R.id.buttonSetQNH).isEnabled());
        Phone.click(settings, R.id.RadioButtonTraditional);
        Phone.click(settings, R.id.RadioMeters);
        Phone.click(settings, R.id.RadioHPa);
        // Changing the unit converts the shown QNH from 29.92 In Hg to 1013.25 hPa, before OK is
        // pressed.
        assertEquals("1013.25 hPa", Phone.text(settings, R.id.textViewQNH));
        Phone.click(settings, R.id.buttonOK);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("traditional", preferences.getString("AltimeterStyle", null));
        assertEquals("airPressure", preferences.getString("AltimeterDataSource", null));
        assertEquals("meters", preferences.getString("AltimeterUnit", null));
        assertEquals("hPa", preferences.getString("AltimeterKollsmanUnit", null));
        String drawn = Phone.draw(activity.altimeter).getDescription();
        // The traditional style in meters draws the meter dial and a third pointer.
        assertTrue(drawn.contains("drawable/altimeter_meterspressure_s") && drawn.contains("drawable/altimeter_pointer3_s"));
        // The window text is drawn rounded to 1013 hPa.
        assertTrue(Phone.texts(Phone.draw(activity.altimeter)).startsWith("1013hPa"));
    }

    @Test
    public void qnhAndCurrentAltitudePreviewEachOtherAndOkCommitsTheQnh()
    {
        MainActivity activity = Phone.startAccepted();
        // 300 readings at 900 hPa set the pressure altitude to 3243 ft before the dialog opens.
        for (int i = 0; i < 300; i++) Phone.sense(activity, Sensor.TYPE_PRESSURE, i, 900f);
        Dialog settings = tap(activity.altimeter);
        assertEquals("3243 ft", Phone.text(settings, R.id.textViewCurrentAltitude));

        // An empty entry leaves both the QNH and the altitude unchanged.
        enter(settings, R.id.buttonSetQNH, "");
        assertEquals("29.92 In Hg", Phone.text(settings, R.id.textViewQNH));
        assertEquals("3243 ft", Phone.text(settings, R.id.textViewCurrentAltitude));
        // Raising the QNH to 30.12 In Hg raises the computed altitude by 179 ft, to 3422 ft.
        enter(settings, R.id.buttonSetQNH, "30.12");
        assertEquals("30.12 In Hg", Phone.text(settings, R.id.textViewQNH));
        assertEquals("3422 ft", Phone.text(settings, R.id.textViewCurrentAltitude));
        enter(settings, R.id.buttonSetCurrentAltitude, "");
        assertEquals("30.12 In Hg", Phone.text(settings, R.id.textViewQNH));
        // Setting the altitude instead works backwards: 1000 ft over 900 hPa gives a QNH of 27.56
        // In Hg.
        enter(settings, R.id.buttonSetCurrentAltitude, "1000");
        assertEquals("1000 ft", Phone.text(settings, R.id.textViewCurrentAltitude));
        assertEquals("27.56 In Hg", Phone.text(settings, R.id.textViewQNH));
        // Until OK is pressed the activity's sea-level pressure stays at 1013.25; the dialog only
        // previews.
        assertEquals(1013.25, activity.seaLevelPressure, 0.001);
        Phone.click(settings, R.id.buttonOK);

        // OK commits the QNH derived from 1000 ft, 933.23 hPa, and the window shows it as 27.56 In
        // Hg.
        assertEquals(933.23, activity.seaLevelPressure, 0.01);
        assertTrue(Phone.texts(Phone.draw(activity.altimeter)).startsWith("27.56In Hg"));
        Phone.sense(activity, Sensor.TYPE_PRESSURE, 301, 900f);
        // With the new QNH the same 900 hPa reading gives 304.8 m, which is exactly 1000 ft.
        assertEquals(304.8, activity.pressureAltitude, 0.1);

        settings = tap(activity.altimeter);
        enter(settings, R.id.buttonSetQNH, "31");
        // Cancel discards the 31 In Hg entry.
        Phone.click(settings, R.id.buttonCancel);
        assertEquals(933.23, activity.seaLevelPressure, 0.01);
    }

    @Test
    public void attitudeSettingsShowWhatTheInstrumentAppliesAndAreSaved()
    {
        MainActivity activity = Phone.startAccepted();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Dialog settings = tap(activity.attitudeIndicator);
        assertTrue(Phone.checked(settings, R.id.RadioGyro) && Phone.checked(settings, R.id.Radio_Grav1) && Phone.checked(settings, R.id.Radio_VS1));
        Phone.click(settings, R.id.buttonOK);
        // The vertical-speed mix is saved as the string "1", and the instrument's field holds the
        // same string.
        assertEquals("1", preferences.getString("AttitudeIndicatorMixInVertSpeed", null));
        assertEquals("1", activity.attitudeIndicator.mixInVertSpeed);

        settings = tap(activity.attitudeIndicator);
        Phone.click(settings, R.id.Radio_Grav3);
        Phone.click(settings, R.id.Radio_VS0);
        Phone.click(settings, R.id.RadioGravity);
        // The gravity source disables the gravity-mix and vertical-speed-mix controls.
        assertFalse(settings.findViewById(R.id.Radio_Grav0).isEnabled());
        assertFalse(settings.findViewById(R.id.textViewMixInVertSpeed).isEnabled());
        Phone.click(settings, R.id.buttonOK);
        assertEquals("Gravity", preferences.getString("AttitudeIndicatorSource", null));
        assertEquals("3", preferences.getString("AttitudeIndicatorMixInGravity", null));
        assertEquals("0", preferences.getString("AttitudeIndicatorMixInVertSpeed", null));
        // In gravity mode the attitude indicator no longer requires a gyroscope.
        assertFalse(activity.attitudeIndicator.requiresGyroscope);
    }

    @Test
    public void cageLevelsTheAttitudeFromTheDialogOrACornerTap()
    {
        MainActivity activity = Phone.startAccepted();
        AttitudeIndicator attitude = activity.attitudeIndicator;
        // A 20-degree bank with 20 gyro events at 1 rad/s on z.
        bank(activity, 20, 20, 0, 1);
        // The roll must have moved before caging, or the check below would prove nothing.
        assertTrue(Math.abs(attitude.roll) > 1);
        Dialog settings = tap(attitude);
        Phone.click(settings, R.id.buttonCage);
        assertFalse(settings.isShowing());
        assertEquals(0, attitude.roll, 0.01);
        assertEquals(0, attitude.pitch, 0.01);
        // Caging zeroes roll and pitch, and rollDegrees reads 20, the bank fed in.
        assertEquals(20, activity.rollDegrees, 0.01);

        bank(activity, 30, 20, 0, 1);
        assertTrue(Math.abs(attitude.roll) > 1);
        long now = SystemClock.uptimeMillis();
        // A point at 90% of the width and height, in the lower-right corner.
        float x = attitude.getWidth() * 0.9f, y = attitude.getHeight() * 0.9f;
        attitude.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        attitude.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The corner tap cages without opening a dialog: the latest dialog is still the earlier
        // settings dialog.
        assertSame(settings, ShadowDialog.getLatestDialog());
        assertEquals(0, attitude.roll, 0.01);
        // rollDegrees now reads the new 30-degree bank.
        assertEquals(30, activity.rollDegrees, 0.01);
    }

    @Test
    public void headingSettingsSaveTheSource()
    {
        MainActivity activity = Phone.startAccepted();
        Dialog settings = tap(activity.headingIndicator);
        assertTrue(Phone.checked(settings, R.id.RadioButtonMagnetic));
        Phone.click(settings, R.id.RadioButtonGPS);
        Phone.click(settings, R.id.buttonOK);
        assertEquals("gps", PreferenceManager.getDefaultSharedPreferences(activity).getString("HeadingIndicatorDataSource", null));
        Phone.fix(10, 90, 0);
        // Once a fix arrives, the heading draws GPS as its source text.
        assertEquals("GPS", Phone.texts(Phone.draw(activity.headingIndicator)));
    }

    @Test
    public void speedSettingsChangeTheDialAndTheScale()
    {
        MainActivity activity = Phone.startAccepted();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Dialog settings = tap(activity.speedIndicator);
        assertTrue(Phone.checked(settings, R.id.Radio240Knots));
        Phone.click(settings, R.id.buttonOK);
        assertEquals("240Knots", preferences.getString("SpeedIndicatorMode", null));

        settings = tap(activity.speedIndicator);
        Phone.click(settings, R.id.Radio120Kmh);
        Phone.click(settings, R.id.buttonOK);
        assertEquals("120Kmh", preferences.getString("SpeedIndicatorMode", null));
        // The 120 km/h mode switches the dial bitmap.
        assertTrue(Phone.draw(activity.speedIndicator).getDescription().contains("drawable/speedindicator_120kmh_s"));
        Phone.fix(10, 0, 0);
        for (int i = 0; i < 300; i++) Phone.sense(activity, Sensor.TYPE_PRESSURE, i, 1013.25f);
        // 10 m/s on this scale is expected at 10 × 9.72 + 90 = 187.2 degrees, read after 300
        // pressure events.
        assertEquals(10 * 9.72 + 90, activity.speedIndicator.needleAngle, 0.5);
    }

    @Test
    public void turnSettingsChangeTypeAndSensitivityAndZeroSetsTheRollOffset()
    {
        MainActivity activity = Phone.startAccepted();
        TurnAndBankIndicator turn = activity.turnAndBankIndicator;
        Dialog settings = tap(turn);
        assertTrue(Phone.checked(settings, R.id.RadioButtonTurnAndBankIndicator));
        // Sensitivity starts at 50 on the seek bar.
        assertEquals(50, ((SeekBar) settings.findViewById(R.id.seekBarSensitivity)).getProgress());
        Phone.click(settings, R.id.RadioButtonTurnCoordinator);
        ((SeekBar) settings.findViewById(R.id.seekBarSensitivity)).setProgress(80);
        Phone.click(settings, R.id.buttonOK);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("turncoordinator", preferences.getString("TurnIndicatorType", null));
        assertEquals(80, preferences.getInt("TurnIndicatorSensitivity", 0));
        assertTrue(Phone.draw(turn).getDescription().contains("drawable/turncoordinatorhand_s"));
        bank(activity, 5, 300, 0.03f, 0.06f);
        // two thirds of the roll rate and one third of the yaw rate, times 80 times -4
        assertEquals((0.03 * 0.666 + 0.06 * 0.333) * 80 * -4, turn.pointerAngle, 0.05);
        assertEquals(-5, turn.bankAngle, 0.05);

        Phone.click(tap(turn), R.id.buttonZero);
        // Zero stores the current 5-degree bank as the roll offset.
        assertEquals(5, activity.rollOffset, 0.01);
        bank(activity, 5, 300, 0.03f, 0.06f);
        // With that offset, the same 5-degree bank leaves the ball centred.
        assertEquals(0, turn.bankAngle, 0.05);
    }

    @Test
    public void verticalSpeedSettingsChangeTheSourceAndUnit()
    {
        MainActivity activity = Phone.startAccepted();
        Dialog settings = tap(activity.verticalSpeedIndicator);
        assertTrue(Phone.checked(settings, R.id.RadioButtonPressure) && Phone.checked(settings, R.id.RadioFeetMin));
        Phone.click(settings, R.id.RadioButtonGPS);
        Phone.click(settings, R.id.RadioMetersSecond);
        Phone.click(settings, R.id.buttonOK);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("gps", preferences.getString("VerticalSpeedIndicatorDataSource", null));
        assertEquals("m/s", preferences.getString("VerticalSpeedIndicatorUnit", null));
        // The GPS and m/s choices together switch the dial bitmap.
        assertTrue(Phone.draw(activity.verticalSpeedIndicator).getDescription().contains("drawable/verticalspeedindicator2_metersgps_s"));

        for (int second = 0; second < 12; second++) // climbing 1 m/s
        {
            // Each second brings a fix one meter higher. The pressure events stay at a constant
            // pressure, so only the GPS altitude changes.
            Phone.fix(0, 0, second);
            for (int i = 0; i < 10; i++) Phone.sense(activity, Sensor.TYPE_PRESSURE, i, 1013.25f);
            // The clock advances one second between fixes, which makes the climb 1 m/s.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        // 1 m/s is expected at about 14.4 degrees on the m/s dial.
        assertEquals(14.4, activity.verticalSpeedIndicator.needleAngle, 0.3);
    }

    @Test
    public void gyroCalibrationAveragesTheBiasSavesItAndSubtractsIt() throws Exception
    {
        MainActivity activity = Phone.startAccepted();
        // A single gyro reading is sent before calibration; the saved bias is expected to equal
        // it.
        Phone.sense(activity, Sensor.TYPE_GYROSCOPE, 1, 0.01f, -0.02f, 0.03f);
        Phone.click(tap(activity.headingIndicator), R.id.buttonCalibrate);
        AlertDialog calibrating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(calibrating.isShowing());
        // Calibration runs on real time, so the test sleeps and idles the looper until the dialog
        // closes or 20 seconds pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (calibrating.isShowing() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(calibrating.isShowing());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each axis's saved bias equals the one reading sent.
        assertEquals(0.01f, preferences.getFloat("calibrationGyro0", 0), 1e-6);
        assertEquals(-0.02f, preferences.getFloat("calibrationGyro1", 0), 1e-6);
        assertEquals(0.03f, preferences.getFloat("calibrationGyro2", 0), 1e-6);
        Phone.sense(activity, Sensor.TYPE_GYROSCOPE, 2, 0.02f, -0.02f, 0.03f);
        // Later readings have the bias subtracted: 0.02 - 0.01 = 0.01 on x, and 0.03 - 0.03 = 0 on
        // z.
        assertEquals(0.01f, activity.gyroRate[0], 1e-6);
        assertEquals(0, activity.gyroRate[2], 1e-6);

        // A new activity loads the saved bias from preferences: -0.02 minus -0.02 gives zero on y.
        MainActivity restarted = Phone.start().get();
        Phone.sense(restarted, Sensor.TYPE_GYROSCOPE, 1, 0.01f, -0.02f, 0.03f);
        assertEquals(0, restarted.gyroRate[1], 1e-6);
    }
}

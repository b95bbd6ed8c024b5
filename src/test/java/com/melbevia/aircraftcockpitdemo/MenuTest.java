/*
 * Robolectric tests of the main menu and the screens it opens: disclaimer, sensor information,
 * user manual, instrument layout and global settings, plus the notice shown after five minutes.
 * Most tests start with the licence already accepted. They open the menu by releasing the Menu
 * key, or through an instrument's settings dialog. Dialogs are driven with Phone.click, which
 * returns the latest dialog. Results are checked in the widgets, in the default shared
 * preferences, and in the activity's views and flags after OK.
 */
package com.melbevia.aircraftcockpitdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 10 to 15 and 23: the main menu, its screens, and the demo time limit. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    @Test
    public void mainMenuOpensFromTheMenuKeyOrAnInstrumentsSettings()
    {
        MainActivity activity = Phone.startAccepted();
        // The licence is accepted first, so the menu rather than the licence dialog is the latest
        // dialog.
        Dialog menu = Phone.menuKey(activity);
        assertTrue(menu.isShowing());
        assertNotNull(menu.findViewById(R.id.buttonSensorInfo));

        menu.dismiss();
        // Tapping an instrument opens its settings dialog. That dialog's main-menu button closes
        // it and shows the menu.
        activity.speedIndicator.performClick();
        ShadowLooper.idleMainLooper();
        Dialog settings = ShadowDialog.getLatestDialog();
        menu = Phone.click(settings, R.id.buttonMainMenu);
        assertFalse(settings.isShowing());
        assertTrue(menu.isShowing());
        assertNotNull(menu.findViewById(R.id.buttonDisclaimer));
    }

    @Test
    public void disclaimerShowsItsTextAndOkClosesIt()
    {
        MainActivity activity = Phone.startAccepted();
        Dialog menu = Phone.menuKey(activity);
        Dialog disclaimer = Phone.click(menu, R.id.buttonDisclaimer);
        assertFalse(menu.isShowing());
        assertTrue(disclaimer.isShowing());
        // The disclaimer text is taken as the first child of the OK button's parent, so the layout
        // must keep the text before the button in the same container.
        android.view.ViewGroup content = (android.view.ViewGroup) disclaimer.findViewById(R.id.buttonOK).getParent();
        assertEquals(activity.getString(R.string.disclaimer), ((TextView) content.getChildAt(0)).getText().toString());
        Phone.click(disclaimer, R.id.buttonOK);
        assertFalse(disclaimer.isShowing());
    }

    @Test
    public void sensorInfoTellsWhatThePhoneHas()
    {
        // The gyro, barometer and gravity sensors are left out. The GPS feature is declared, but
        // its provider is disabled just below.
        Phone.declare(new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD },
                new String[] { PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_COMPASS,
                        PackageManager.FEATURE_LOCATION_GPS });
        LocationManager locationManager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Built directly, because Phone.start would declare all sensors again.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog info = Phone.click(Phone.menuKey(activity), R.id.buttonSensorInfo);
        // The GPS line tells a present but disabled provider apart from a missing one.
        assertEquals("GPS: exists but disabled", Phone.text(info, R.id.TextView01));
        assertEquals("Gyro: does not exist", Phone.text(info, R.id.TextView02));
        assertEquals("Accelerometer: exists", Phone.text(info, R.id.TextView03));
        assertEquals("Magnetic sensor (compass): exists", Phone.text(info, R.id.TextView04));
        assertEquals("Air pressure sensor: does not exist", Phone.text(info, R.id.TextView05));
        Phone.click(info, R.id.buttonOK);
        assertFalse(info.isShowing());

        // The dialog is opened again after GPS is enabled, and its line follows the provider's
        // current state.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        info = Phone.click(Phone.menuKey(activity), R.id.buttonSensorInfo);
        assertEquals("GPS: exists and enabled", Phone.text(info, R.id.TextView01));
    }

    @Test
    public void userManualShowsTheBundledPage() throws Exception
    {
        MainActivity activity = Phone.startAccepted();
        Phone.click(Phone.menuKey(activity), R.id.buttonUserManual);
        // The manual is a separate activity started by an intent, recognised by its class name.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserManualActivity.class.getName(), started.getComponent().getClassName());

        // The manual activity is built from the recorded intent, as the system would start it.
        UserManualActivity manual = Robolectric.buildActivity(UserManualActivity.class, started).setup().get();
        WebView page = manual.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/UserManual/index.html", shadowOf(page).getLastLoadedUrl());
        // AssetManager.open throws if the page is not bundled, which fails the test.
        manual.getAssets().open("UserManual/index.html").close();
    }

    @Test
    public void instrumentLayoutShowsTheSavedOneAndOkSavesAndRebuildsTheScreen()
    {
        MainActivity activity = Phone.startAccepted();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Dialog layout = Phone.click(Phone.menuKey(activity), R.id.buttonInstrumentLayout);
        // With no saved layout, the dialog shows six instruments, and spinner 4 sits at position
        // 3, the fourth type in its zero-based list.
        assertTrue(Phone.checked(layout, R.id.Radio6Instruments));
        assertEquals(3, ((Spinner) layout.findViewById(R.id.spinnerInstrument4)).getSelectedItemPosition());
        Phone.click(layout, R.id.buttonCancel);
        assertFalse(layout.isShowing());
        // Cancel saves nothing: the count key is still absent.
        assertFalse(preferences.contains("NumberOfInstruments"));

        layout = Phone.click(Phone.menuKey(activity), R.id.buttonInstrumentLayout);
        // Choosing two instruments disables the spinners and labels of the slots beyond two.
        Phone.click(layout, R.id.Radio2Instruments);
        assertFalse(layout.findViewById(R.id.spinnerInstrument3).isEnabled());
        assertFalse(layout.findViewById(R.id.textView6).isEnabled());
        Phone.click(layout, R.id.buttonOK);
        assertEquals(2, preferences.getInt("NumberOfInstruments", 0));
        // All six types are still saved with a count of 2, and slot 6 keeps type 6.
        assertEquals(6, preferences.getInt("Instrument6Type", 0));
        // OK rebuilds the screen at once: slot 3's layout is gone and slot 2 holds the attitude
        // indicator.
        assertNull(activity.findViewById(R.id.instrument3layout));
        LinearLayout slot2 = activity.findViewById(R.id.instrument2layout);
        assertTrue(slot2.getChildAt(0) instanceof AttitudeIndicator);

        layout = Phone.click(Phone.menuKey(activity), R.id.buttonInstrumentLayout);
        // Reopening the dialog shows the saved count, with the later slots still disabled.
        assertTrue(Phone.checked(layout, R.id.Radio2Instruments));
        assertFalse(layout.findViewById(R.id.spinnerInstrument5).isEnabled());
    }

    @Test
    public void choosingATypeThatAnotherSlotHoldsSwapsTheTwoSlots()
    {
        MainActivity activity = Phone.startAccepted();
        Dialog layout = Phone.click(Phone.menuKey(activity), R.id.buttonInstrumentLayout);
        ((Spinner) layout.findViewById(R.id.spinnerInstrument1)).setSelection(2); // the altimeter, slot 3's
        // Idling runs the spinner's selection callback before the other spinner is read.
        ShadowLooper.idleMainLooper();
        // Slot 3 now shows position 0, type 1, the speed indicator that slot 1 gave up.
        assertEquals(0, ((Spinner) layout.findViewById(R.id.spinnerInstrument3)).getSelectedItemPosition());
        Phone.click(layout, R.id.buttonOK);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Positions are saved as 1-based types: slot 1 gets the altimeter (3), slot 3 gets 1, and
        // slot 2 keeps 2.
        assertEquals(3, preferences.getInt("Instrument1Type", 0));
        assertEquals(1, preferences.getInt("Instrument3Type", 0));
        assertEquals(2, preferences.getInt("Instrument2Type", 0));
        assertTrue(((LinearLayout) activity.findViewById(R.id.instrument1layout)).getChildAt(0) instanceof Altimeter);
        assertTrue(((LinearLayout) activity.findViewById(R.id.instrument3layout)).getChildAt(0) instanceof SpeedIndicator);
    }

    @Test
    public void globalSettingsAreShownSavedAndApplied()
    {
        MainActivity activity = Phone.startAccepted();
        // Keep-screen-on is already set before any settings change.
        assertTrue(activity.contentView.getKeepScreenOn());
        Dialog settings = Phone.click(Phone.menuKey(activity), R.id.buttonSettings);
        assertTrue(Phone.checked(settings, R.id.RadioButtonNormal));
        assertTrue(Phone.checked(settings, R.id.RadioButtonYes));
        assertTrue(Phone.checked(settings, R.id.RadioButtonDeviceNormal));
        Phone.click(settings, R.id.RadioButtonSwapXY);
        Phone.click(settings, R.id.RadioButtonNo);
        Phone.click(settings, R.id.RadioButtonDeviceNormalPortrait);
        Phone.click(settings, R.id.buttonOK);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("SwapXY", preferences.getString("SensorOrientation", null));
        assertEquals("No", preferences.getString("KeepScreenAlive", null));
        assertEquals("Portrait", preferences.getString("DeviceOrientation", null));
        // OK applies the orientation and the keep-screen-on flag straight away, not only in the
        // stored preferences.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.contentView.getKeepScreenOn());
        Phone.sense(activity, Sensor.TYPE_ACCELEROMETER, 1, 1, 2, 3); // swapped and portrait: -x, z, -y
        // Input 1, 2, 3 comes out as -1, 3, -2; each axis is checked on its own.
        assertEquals(-1, activity.gravityValues[0], 0);
        assertEquals(3, activity.gravityValues[1], 0);
        assertEquals(-2, activity.gravityValues[2], 0);

        // Reopening the dialog shows the saved choices.
        settings = Phone.click(Phone.menuKey(activity), R.id.buttonSettings);
        assertTrue(Phone.checked(settings, R.id.RadioButtonSwapXY));
        assertTrue(Phone.checked(settings, R.id.RadioButtonDeviceNormalPortrait));
    }

    @Test
    public void demoNoticeShowsAfterFiveMinutes()
    {
        MainActivity activity = Phone.startAccepted();
        Dialog before = ShadowDialog.getLatestDialog();
        // After 299 seconds the latest dialog is unchanged, so the notice waits the full five
        // minutes.
        ShadowLooper.idleMainLooper(299, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(before, ShadowDialog.getLatestDialog());
        // only up to the notice: its OK, Back and the 7 s after it end the process
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // One more second brings up the notice as a new alert dialog.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, notice);
        assertTrue(notice.isShowing());
        assertEquals("Demo time is up", shadowOf(notice).getTitle().toString());
        // The activity keeps running while the notice is showing.
        assertFalse(activity.isFinishing());
    }
}

/*
 * Robolectric tests of the start-up screen and the cockpit layout. They cover the licence dialog
 * shown on first start, whose text comes from the bundled EULA asset, and what accepting it,
 * refusing it or backing out of it does. They also check that the saved instrument count and
 * per-slot types decide which instrument view each layout slot holds. Preferences are written
 * before Phone.start so that the new activity reads them.
 */
package com.melbevia.aircraftcockpitdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 and 2: the licence on the first start, and the cockpit screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void licenceShowsTheEulaOnFirstStartAndNotAfterAccept() throws Exception
    {
        MainActivity activity = Phone.start().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(activity.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        try (InputStream in = activity.getAssets().open("EULA"))
        {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The dialog message must match the asset exactly, decoded as UTF-8.
            assertEquals(text, shadowOf(eula).getMessage().toString());
        }

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the stored flag is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));

        // Clearing the recorded dialogs means that any dialog found afterwards came from the
        // second start.
        ShadowDialog.reset();
        Phone.start();
        // Once the licence is accepted, later starts show no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusingOrBackingOutOfTheLicenceClosesTheApp()
    {
        MainActivity refused = Phone.start().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(refused.isFinishing());

        MainActivity backedOut = Phone.start().get();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(backedOut.isFinishing());
        // Backing out finishes the activity without recording acceptance.
        assertFalse(backedOut.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
    }

    @Test
    public void eachSlotHoldsTheInstrumentSavedForIt()
    {
        // Type n maps to classes[n - 1], so type 1 is the speed indicator and type 6 the vertical
        // speed indicator. Saving them in reverse order puts a different type in each slot.
        int[] types = { 6, 5, 4, 3, 2, 1 };
        Class<?>[] classes = { SpeedIndicator.class, AttitudeIndicator.class, Altimeter.class,
                TurnAndBankIndicator.class, HeadingIndicator.class, VerticalSpeedIndicator.class };
        int[] slots = { R.id.instrument1layout, R.id.instrument2layout, R.id.instrument3layout,
                R.id.instrument4layout, R.id.instrument5layout, R.id.instrument6layout };
        save(6, types);
        MainActivity activity = Phone.start().get();
        for (int i = 0; i < 6; i++)
        {
            LinearLayout slot = activity.findViewById(slots[i]);
            // Each slot holds exactly one child view, the instrument.
            assertEquals(1, slot.getChildCount());
            assertEquals(classes[types[i] - 1], slot.getChildAt(0).getClass());
        }

        // With a count of two, slot 3's layout is absent from the view tree. Slots 1 and 2 take
        // the first two saved types, 3 and 1.
        save(2, new int[] { 3, 1, 2, 4, 5, 6 });
        activity = Phone.start().get();
        assertNull(activity.findViewById(R.id.instrument3layout));
        assertEquals(Altimeter.class, ((LinearLayout) activity.findViewById(R.id.instrument1layout)).getChildAt(0).getClass());
        assertEquals(SpeedIndicator.class, ((LinearLayout) activity.findViewById(R.id.instrument2layout)).getChildAt(0).getClass());
    }

    private static void save(int count, int[] types)
    {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.putInt("NumberOfInstruments", count);
        // All six slot types are written even when the count is smaller.
        for (int i = 0; i < 6; i++) editor.putInt("Instrument" + (i + 1) + "Type", types[i]);
        editor.commit();
    }
}

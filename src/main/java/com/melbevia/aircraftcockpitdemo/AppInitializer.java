/*
 * Shows a license dialog until the user accepts it, and stores that acceptance in a shared
 * preferences file so later launches skip the dialog. showEula is the entry point: it returns true
 * when acceptance is already stored, otherwise it builds a dialog whose message is read from the
 * "EULA" asset and returns false. Accepting stores the flag and notifies the activity if it
 * implements EulaAcceptListener, while refusing or cancelling finishes the activity.
 */
package com.melbevia.aircraftcockpitdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class AppInitializer 
{
    /**
     * Activities that implement this get onAccepted after the accept button has stored the flag;
     * other activities just see the dialog close.
     */
    interface EulaAcceptListener 
    {
        void onAccepted();
    }
    
    private static void closeQuietly(Closeable closeable) 
    {
        try 
        {
            if (closeable != null) 
            {
                closeable.close();
            }
        }
        catch (IOException e) 
        {
            // ignore
        }
    }

    private static void finishActivity(Activity activity) 
    {
        activity.finish();
    }

    private static void acceptEula(SharedPreferences prefs) 
    {
        // commit writes synchronously, so the flag is already stored when onAccepted runs.
        prefs.edit().putBoolean("eula.accepted", true).commit();
    }
    
    private static CharSequence loadEulaText(Activity activity) 
    {
        BufferedReader reader = null;
        try 
        {
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = reader.readLine()) != null) 
            {
                // readLine strips line terminators, so each one is put back as "\n".
                result.append(line).append("\n");
            }
            return result;
        }
        catch (IOException e) 
        {
            // A missing or unreadable asset gives an empty dialog message instead of an exception.
            return "";
        }
        finally 
        {
            // Runs on both the success and error paths; reader stays null if open throws, and
            // closeQuietly skips null.
            closeQuietly(reader);
        }
    }

    static boolean showEula(final Activity activity) 
    {
        final SharedPreferences prefs = activity.getSharedPreferences("eula", 0);
        if (!prefs.getBoolean("eula.accepted", false)) 
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.eula_title);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    acceptEula(prefs);
                    if (activity instanceof EulaAcceptListener) 
                    {
                        ((EulaAcceptListener) activity).onAccepted();
                    }
                }
            });
            builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    finishActivity(activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface dialog) 
                {
                    finishActivity(activity);
                }
            });
            builder.setMessage(loadEulaText(activity));
            builder.create().show();
            // false tells the caller the license is still pending, because the answer only arrives
            // later through the button callbacks.
            return false;
        }
        return true;
    }
}

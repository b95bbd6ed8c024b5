/*
 * Renders the activity's window into an offscreen bitmap, draws any showing dialog centred over
 * it, and saves the result as a PNG; native graphics mode makes these draw calls produce real
 * pixels.
 */
package com.melbevia.aircraftcockpitdemo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app on a landscape phone and writes what a user sees on the first
 * start, the cockpit under the licence dialog, to target/cockpit.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCockpit
{
    @Test
    public void start() throws Exception
    {
        MainActivity activity = Phone.start().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The dialog has its own window outside the activity's decor view, so it must be drawn
        // separately.
        Dialog eula = ShadowDialog.getLatestDialog();
        if (eula != null && eula.isShowing())
        {
            View dialog = eula.getWindow().getDecorView();
            // Centres the dialog: a 800×480 screen and 600×300 dialog give a shift of (100, 90).
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // The target directory must already exist, or this throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/cockpit.png"))
        {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

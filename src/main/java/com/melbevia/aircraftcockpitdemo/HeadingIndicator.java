/*
 * Draws a heading card rotated by a heading that update() keeps in degrees. On each call the
 * heading first applies a turn taken from activity.rotationMatrix. It is then pulled toward the
 * magnetic heading, the GPS bearing, or one of the two depending on speed, as chosen by the
 * dataSource preference. initialize() reads that preference, sets the base-class sensor flags to
 * match, and runs update() once. onDraw turns the card by displayHeading, overlays the glass and
 * labels the current source as MAG or GPS.
 */
package com.melbevia.aircraftcockpitdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class HeadingIndicator extends Instrument {
    /**
     * heading is the running estimate in degrees; displayHeading is the copy wrapped into [0, 360)
     * that onDraw uses.
     */
    double heading = 0;

    float displayHeading = 0;
    Matrix matrix = new Matrix();

    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientation = new float[3];

    private int faceHeight = 0;
    private int faceWidth = 0;

    private float scaleX = 0;
    private float scaleY = 0;

    /**
     * "magnetic" and "gps" select a single source; any other value follows GPS bearing while
     * moving and magnetic heading otherwise.
     */
    String dataSource = "magnetic";

    public HeadingIndicator(Context context) {
        super(context);
    }

    public HeadingIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HeadingIndicator(Context context,AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    protected void initialize() {
        // update() runs once at the end of this method, computing displayHeading from the current
        // sensor data before any draw.
        super.initialize();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        dataSource = sharedPreferences.getString("HeadingIndicatorDataSource", "magnetic");

        staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.headingindicatorinnerglas_s);
        staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

        rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.headingindicator_s);

        // This paint colours and sizes the source label, and is also passed when the card bitmap
        // is drawn.
        paint.setARGB(255,160,100,100);
        paint.setTextSize(23);

        // Magnetic mode needs only the compass and is not animated. GPS mode needs only GPS, and
        // the mixed mode needs the compass; both of those are animated.
        if(dataSource.equals("magnetic")) {
            animated = false;
            requiresCompass = true;
            usesGps = false;
        } else if(dataSource.equals("gps")) {
            animated = true;
            requiresCompass = false;
            usesGps = true;
        } else {
            animated = true;
            requiresCompass = true;
            usesGps = false;
        }

        update();
    }

    @Override
    public void update() {
        if(dataSource == null) {
            return;
        }

        // The second orientation angle of activity.rotationMatrix, in degrees, is subtracted from
        // heading on each call, and heading is then wrapped once into [0, 360).
        SensorManager.getOrientation(activity.rotationMatrix, orientation);
        double newRoll = Math.toDegrees(orientation[1]);

        heading -= newRoll;
        heading = (float) heading;
        if(heading < 0 ) {
            heading += 360;
        }
        if(heading >= 360) {
            heading -= 360;
        }

        if(dataSource.equals("magnetic")) {
            if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, activity.gravityValues, activity.magneticValues)) {

                SensorManager.getOrientation(rotationMatrix, orientation);
                // Azimuth in [-180, 180] plus 180 gives [0, 360]: an azimuth of -30 gives 150, and
                // exactly 360 wraps to 0.
                float newHeading = (float) Math.toDegrees(orientation[0]) + 180;

                if(newHeading < 0) {
                    newHeading += 360;
                }
                if(newHeading >= 360) {
                    newHeading -= 360;
                }

                double diff = angleDifference(newHeading, heading);
                // The step toward the magnetic heading is the gap over 400, a slower pull than the
                // GPS step of the gap over 300.
                heading = shiftAngle(heading, newHeading, diff / 400);
            }
        } else if(dataSource.equals("gps")) {
            // Bearing is followed only above speed 1; when slower in this mode, heading keeps only
            // the gyro turn.
            if(activity.gpsSpeed > 1) {
                double diff = angleDifference(activity.gpsBearing, heading);
                heading = shiftAngle(heading, activity.gpsBearing, diff / 300);
            }
        } else { // follow gps bearing while moving, magnetic heading otherwise
            if(activity.gpsSpeed > 1) {
                double diff = angleDifference(activity.gpsBearing, heading);
                heading = shiftAngle(heading, activity.gpsBearing, diff / 300);
            } else {
                if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, activity.gravityValues, activity.magneticValues)) {

                    SensorManager.getOrientation(rotationMatrix, orientation);
                    float newHeading = (float) Math.toDegrees(orientation[0]) + 180;

                    if(newHeading < 0) {
                        newHeading += 360;
                    }
                    if(newHeading >= 360) {
                        newHeading -= 360;
                    }

                    double diff = angleDifference(newHeading, heading);
                    heading = shiftAngle(heading, newHeading, diff / 400);
                }
            }
        }

        // shiftAngle may leave heading outside [0, 360), so the value drawn is wrapped once more.
        displayHeading = (float) heading;

        if(displayHeading < 0) {
            displayHeading += 360;
        }

        if(displayHeading >= 360) {
            displayHeading -= 360;
        }

        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(faceDestRect != null) {
            faceHeight = faceDestRect.bottom - faceDestRect.top;
            faceWidth = faceDestRect.right - faceDestRect.left;

            String magLabel;

            scaleX = (float) faceWidth / rotatingBitmap.getWidth();
            scaleY = (float) faceHeight / rotatingBitmap.getHeight();

            matrix.setScale(scaleX, scaleY);

            // The card turns by displayHeading about its scaled centre, then moves to the face's
            // top-left corner.
            matrix.postRotate(displayHeading, rotatingBitmap.getWidth() / 2 * scaleX, rotatingBitmap.getHeight() / 2 * scaleY);
            matrix.postTranslate(faceDestRect.left, faceDestRect.top);

            canvas.drawBitmap(rotatingBitmap, matrix, paint);

            // A copy of faceDestRect is grown by 2 pixels on the left, 1 on the right and 1 at the
            // top, with the bottom raised 2, so faceDestRect itself stays unchanged.
            Rect headingRect = new Rect(faceDestRect);
            headingRect.left -= 2;
            headingRect.right += 1;
            headingRect.top -= 1;
            headingRect.bottom -= 2;

            canvas.drawBitmap(staticBitmap, staticRect, headingRect, null);

            // Matches the choice update makes: MAG in magnetic mode, or in mixed mode at speed 1
            // or below; GPS otherwise.
            if(dataSource.equals("magnetic") || (!dataSource.equals("gps") && !(activity.gpsSpeed > 1))) {
                magLabel = "MAG";
            } else {
                magLabel = "GPS";
            }

            // The label sits at 53% of face width and 63.5% of face height, plus the view offsets.
            canvas.drawText(magLabel, (float) (faceWidth * 0.53) + offsetX, (float) (faceHeight * 0.635) + offsetY, paint);
        }

        super.onDraw(canvas);
    }
}

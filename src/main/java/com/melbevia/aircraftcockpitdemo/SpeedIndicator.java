/*
 * Draws an airspeed needle over a dial face chosen by the SpeedIndicatorMode preference.
 * initialize() sets the face bitmap and speedScale, the degrees of needle turn per unit of
 * activity.gpsSpeed, for each recognised mode. The needle bitmap, pivot, dial placement and
 * 90-degree zero angle are the same in every mode. update() eases needleAngle 3% of the way toward
 * the speed's angle and requests a redraw. onDraw then draws the face scaled into faceDestRect
 * with the needle rotated about its pivot on top.
 */
package com.melbevia.aircraftcockpitdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class SpeedIndicator extends Instrument {
    /**
     * Needle rotation in degrees, eased toward the target and not wrapped.
     */
    float needleAngle = 0;

    Matrix matrix = new Matrix();

    private int faceHeight = 0;
    private int faceWidth = 0;

    private float scaleX = 0;
    private float scaleY = 0;

    /**
     * The pivot fractions locate the needle's turning point within its bitmap; the dial fractions
     * place the needle bitmap within the face.
     */
    private double pivotXFraction = 0;
    private double pivotYFraction = 0;
    private double dialXFraction = 0;
    private double dialYFraction = 0;

    /**
     * speedScale is degrees per unit of gpsSpeed; angleOffset is the needle angle at zero speed.
     */
    private double speedScale = 0;
    private int angleOffset = 0;

    public SpeedIndicator(Context context) {
        super(context);
    }

    public SpeedIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SpeedIndicator(Context context,AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Every mode sets the same pivot, placement and angleOffset and differs only in face and
        // speedScale. Within each unit, the 120 scale is twice the 240 scale, and the 240 scale
        // twice the 480, because halving the full-scale speed doubles the degrees per unit.
        String speedMode = sharedPreferences.getString("SpeedIndicatorMode", "240Knots");

        if(speedMode.equals("120Knots")) {
            staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicator_120knots_s);
            staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

            rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicatorhand_s);

            pivotXFraction = 0.6857;
            pivotYFraction = 0.5;

            dialXFraction = 0.19;
            dialYFraction = 0.575;

            speedScale = 5.248380129634981;

            angleOffset = 90;
        }

        if(speedMode.equals("240Knots")) {
            staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicator_240knots_s);
            staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

            rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicatorhand_s);

            pivotXFraction = 0.6857;
            pivotYFraction = 0.5;

            dialXFraction = 0.19;
            dialYFraction = 0.575;

            speedScale = 2.6241900648174905;

            angleOffset = 90;
        }

        if(speedMode.equals("480Knots")) {
            staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicator_480knots_s);
            staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

            rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicatorhand_s);

            pivotXFraction = 0.6857;
            pivotYFraction = 0.5;

            dialXFraction = 0.19;
            dialYFraction = 0.575;

            speedScale = 1.3120950324087453;

            angleOffset = 90;
        }

        if(speedMode.equals("120MPH")) {
            staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicator_120mph_s);
            staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

            rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicatorhand_s);

            pivotXFraction = 0.6857;
            pivotYFraction = 0.5;

            dialXFraction = 0.19;
            dialYFraction = 0.575;

            speedScale = 6.03972798854688;

            angleOffset = 90;
        }

        if(speedMode.equals("240MPH")) {
            staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicator_240mph_s);
            staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

            rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicatorhand_s);

            pivotXFraction = 0.6857;
            pivotYFraction = 0.5;

            dialXFraction = 0.19;
            dialYFraction = 0.575;

            speedScale = 3.01986399427344;

            angleOffset = 90;
        }

        if(speedMode.equals("120Kmh")) {
            staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicator_120kmh_s);
            staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

            rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicatorhand_s);

            pivotXFraction = 0.6857;
            pivotYFraction = 0.5;

            dialXFraction = 0.19;
            dialYFraction = 0.575;

            speedScale = 9.72;

            angleOffset = 90;
        }

        if(speedMode.equals("240Kmh")) {
            staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicator_240kmh_s);
            staticRect = new Rect(0,0,staticBitmap.getWidth(),staticBitmap.getHeight());

            rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedindicatorhand_s);

            pivotXFraction = 0.6857;
            pivotYFraction = 0.5;

            dialXFraction = 0.19;
            dialYFraction = 0.575;

            speedScale = 4.86;

            angleOffset = 90;
        }

        // The needle starts at 414 degrees and eases back toward 90 at rest: the first update at
        // speed 0 gives 414 + (90 - 414) × 0.03 = 404.28.
        needleAngle = 324 + angleOffset;

        animated = true;
    }

    @Override
    public void update() {
        // update may be called before activity is available; it then leaves the needle as is.
        if(activity == null) {
            return;
        }

        // Target angle: speed 50 in 240Knots mode gives 50 × 2.624 + 90, about 221.2 degrees.
        double newAngle = activity.gpsSpeed * speedScale + angleOffset;

        // Each call closes 3% of the gap, so the gap shrinks by a factor of 0.97 per call and
        // halves after about 23 calls.
        newAngle = needleAngle + (newAngle - needleAngle) * 0.03;

        needleAngle = (float) newAngle;

        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(faceDestRect != null) {
            faceHeight = faceDestRect.bottom - faceDestRect.top;
            faceWidth = faceDestRect.right - faceDestRect.left;

            // The scale comes from the face bitmap's size and is also applied to the needle, so
            // both keep their relative size.
            scaleX = (float) faceWidth / staticBitmap.getWidth();
            scaleY = (float) faceHeight / staticBitmap.getHeight();

            // The face is drawn first so that the needle lands on top of it.
            canvas.drawBitmap(staticBitmap, staticRect, faceDestRect, null);
            matrix.setScale(scaleX, scaleY);

            // The needle turns about the point 68.57% across and 50% down its bitmap, in scaled
            // coordinates. Its top-left corner then moves to 19% and 57.5% of the face size, plus
            // the view offsets.
            matrix.postRotate(needleAngle, (float) (rotatingBitmap.getWidth() * pivotXFraction) * scaleX, (float) (rotatingBitmap.getHeight() * pivotYFraction) * scaleY);
            matrix.postTranslate((float) (faceWidth * dialXFraction) + offsetX, (float) (faceHeight * dialYFraction) + offsetY);

            canvas.drawBitmap(rotatingBitmap, matrix, paint);
        }

        // The base view draws after the dial and needle, on top of them.
        super.onDraw(canvas);
    }
}

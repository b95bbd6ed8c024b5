/*
 * Renders an altimeter from altitude and sea-level pressure values held on the host activity.
 * loadResources reads four shared preferences (data source, unit, style and Kollsman unit). It
 * then decodes the face and hand bitmaps for that combination and sets the fractional pivot and
 * position constants, plus the activity's Kollsman conversion factor. update converts the current
 * GPS or pressure altitude to the display unit, stores hand angles and drum digits in fields, and
 * requests a redraw. onDraw scales every bitmap to faceDestRect from those fields and calls
 * Instrument's onDraw last, so loadResources must run before any face is drawn.
 */
package com.melbevia.aircraftcockpitdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.text.DecimalFormat;

/**
 * Draws an altimeter in one of two styles: the "modern" face, with a long hand plus scrolling
 * digit drums, or the classic face with three concentric hands. Angles and drum values are
 * computed in update and only drawn in onDraw.
 */
public class Altimeter extends Instrument {
    /**
     * Written by update and read by onDraw. Angles are in degrees. The drum values are digit
     * positions, where 2.34 means the strip has scrolled 34% of the way from 2 to 3.
     */
    float longHandAngle = 0, pointer2Angle = 0, pointer1Angle = 0, hundredsDigit = 0, thousandsDigit = 0, tenThousandsDigit = 0;
    /**
     * One matrix per hand. The modern style also reuses longHandMatrix for its three digit drums.
     */
    Matrix longHandMatrix = new Matrix(), pointer2Matrix = new Matrix(), pointer1Matrix = new Matrix();

    /**
     * Size of faceDestRect in pixels, recomputed on every draw.
     */
    private int frameHeight = 0, frameWidth = 0;
    /**
     * Ratio of faceDestRect to the face bitmap. The same factor is applied to every hand and drum
     * bitmap, so all parts keep their size relative to the face.
     */
    private float scaleX = 0, scaleY = 0;
    /**
     * Reused for both black bars in the modern style. Its edges are reset before each drawRect.
     */
    Rect clipRect;

    // the face (Instrument's own background is the frame drawn over everything)
    private Bitmap background = null;
    /**
     * Covers the whole decoded face, so drawing it into faceDestRect stretches the full image.
     */
    private Rect srcRect = null;
    /**
     * In the modern style only longHandBitmap and the three number strips are set. The classic
     * style uses longHandBitmap and the two pointer bitmaps.
     */
    private Bitmap longHandBitmap = null, pointer1Bitmap = null, pointer2Bitmap = null, numbersBitmap = null,
        blackNumbers1Bitmap = null, blackNumbers2Bitmap = null;

    /**
     * Pivots are fractions of the hand bitmap's own width and height. Offsets and the
     * numbers/blackNumbers positions are fractions of the face's width and height.
     */
    private double longHandPivotX = 0.0, longHandPivotY = 0.0, longHandOffsetX = 0.0,
        longHandOffsetY = 0.0, pointer2PivotX = 0.0, pointer2PivotY = 0.0, pointer2OffsetX = 0.0,
        pointer2OffsetY = 0.0, pointer1PivotX = 0.0, pointer1PivotY = 0.0, pointer1OffsetX = 0.0,
        pointer1OffsetY = 0.0, numbersX = 0.0, numbersY = 0.0, blackNumbers1X = 0.0,
        blackNumbers1Y = 0.0, blackNumbers2X = 0.0, blackNumbers2Y = 0.0, degreesPerFoot = 0.0;
    /**
     * Added to every angle, so zero altitude draws each hand rotated -90 degrees from the bitmap's
     * orientation.
     */
    private int angleOffset = 0;

    // used for calculations
    private double altitude = 0.0;
    /**
     * Pads to at least four digits, for example 998 becomes "0998", so the hPa readout always has
     * four characters for substring(0..4).
     */
    private DecimalFormat feetFormat = new DecimalFormat("0000");
    /**
     * Gives at least five characters, for example 29.9213 becomes "29.92", so the inHg readout can
     * index characters 0 to 4, including the decimal point.
     */
    private DecimalFormat pressureFormat = new DecimalFormat("00.00");

    // preference settings
    String dataSource = "airPressure", unit = "feet", style = "modern", kollsmanUnit = "InHg";

    /**
     * Fills the bars above and below the frame in the modern style. It is set to opaque black in
     * loadResources.
     */
    private Paint blackPaint = new Paint();

    // used for clipping instrument parts that draw over their frame (bar)
    int barHeight = 0;

    /**
     * Each constructor only forwards to Instrument; resources are loaded later through
     * loadResources.
     */
    public Altimeter(Context context) {
        super(context);
    }

    public Altimeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Altimeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void loadResources() {
        // Instrument's resources load first; this method then uses activity and paint from it.
        super.loadResources();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        dataSource = sharedPreferences.getString("AltimeterDataSource", "airPressure");
        unit = sharedPreferences.getString("AltimeterUnit", "feet");
        style = sharedPreferences.getString("AltimeterStyle", "modern");
        kollsmanUnit = sharedPreferences.getString("AltimeterKollsmanUnit", "InHg");

        // Any style value other than "modern" falls through to the classic three-hand face. The
        // data source and unit work the same way: anything but "gps" means pressure, and anything
        // but "feet" picks the meter artwork.
        if (!style.equals("modern")) {
            if (dataSource.equals("gps")) {
                // These flags tell Instrument which sensor this gauge needs: GPS only, or the
                // barometer only.
                usesGps = true;
                requiresBarometer = false;
                if (unit.equals("feet"))
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_gps);
                else
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_metersgps_s);
            } else {
                usesGps = false;
                requiresBarometer = true;
                if (unit.equals("feet"))
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_feetpressure_s);
                else
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_meterspressure_s);
            }
            // srcRect always spans the whole background, so the image is stretched to fit
            // faceDestRect.
            srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
            longHandBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_pointer1_s);
            pointer2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_pointer2_s);
            pointer1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_pointer3_s);

            // Classic hand geometry. The pivot fractions locate each hand's rotation centre inside
            // its bitmap, and the offset fractions place the bitmap on the face.
            longHandPivotX = 0.265;
            longHandPivotY = 0.495;
            longHandOffsetX = 0.45;
            longHandOffsetY = 0.56;
            pointer2PivotX = 0.299;
            pointer2PivotY = 0.488;
            pointer2OffsetX = 0.48;
            pointer2OffsetY = 0.53;
            // A pivot x of 0 rotates this hand about the left edge of its bitmap.
            pointer1PivotX = 0.0;
            pointer1PivotY = 0.5;
            pointer1OffsetX = 0.61;
            pointer1OffsetY = 0.56;
            degreesPerFoot = 0.36; // angles of rotation per foot of altitude
            angleOffset = -90; // offset for showing correct altitude change
        } else { // see other comments for meanings
            if (dataSource.equals("gps")) {
                usesGps = true;
                requiresBarometer = false;
                if (unit.equals("feet"))
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_new_feetgps_s);
                else
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_new_metergps_s);
            } else {
                usesGps = false;
                requiresBarometer = true;
                if (unit.equals("feet"))
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_new_feetpressure_s);
                else
                    background = BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_new_meterpressure_s);
            }
            srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
            longHandBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_new_longhand);
            // Left null here, so only the classic branch of onDraw may touch the two pointer
            // bitmaps.
            pointer2Bitmap = null;
            pointer1Bitmap = null;
            // Three vertical digit strips. onDraw slides each one up by its digit value, and the
            // face drawn over them shows only part of each strip.
            numbersBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_numbers_s);
            blackNumbers1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_blacknumbers1);
            blackNumbers2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_blacknumbers2);

            longHandPivotX = 0.1635;
            longHandPivotY = 0.49;
            longHandOffsetX = 0.51;
            longHandOffsetY = 0.52;
            degreesPerFoot = 0.36;
            angleOffset = -90;
            // Left edges and resting tops of the hundreds, thousands and ten-thousands strips, as
            // fractions of the face size.
            numbersX = 0.434;
            numbersY = 0.476;
            blackNumbers1X = 0.34;
            blackNumbers1Y = 0.479;
            blackNumbers2X = 0.25;
            blackNumbers2Y = 0.479;
        }

        // onDraw divides sea-level pressure by this factor. 33.86389 turns 1013.25 mbar into about
        // 29.92 inHg; 1 leaves the value in hPa.
        if (kollsmanUnit.equals("InHg"))
            activity.savedKollsmanFactor = 33.86389f; // mbar per inHg
        else
            activity.savedKollsmanFactor = 1;

        // paint is inherited and used for both the readout text and the bitmaps. It is set to
        // opaque white.
        paint.setARGB(255, 255, 255, 255);
        blackPaint.setARGB(255, 0, 0, 0);
        // Created once here so onDraw only rewrites its edges.
        clipRect = new Rect(0, 0, 0, 0);
    }

    @Override
    public void update() {
        /*
        altitude hands:

        long hand: 1 rotation = 1,000 feet
        short hand: 1 rotation = 10,000 feet
        shortest hand: 1 rotation = 100,000 feet

        angle per foot = 360 / 1000
         */

        if (dataSource == null) return;

        // 3.28084 is feet per metre, so both altitude sources are treated as metres and converted
        // only for the feet display.
        if (dataSource.equals("gps")) {
            if (!unit.equals("feet"))
                altitude = activity.previousGpsAltitude;
            else
                altitude = activity.previousGpsAltitude * 3.28084;
        } else {
            if (!unit.equals("feet"))
                altitude = activity.pressureAltitude;
            else
                altitude = activity.pressureAltitude * 3.28084;
        }

        // calculate hand angles based on altitude
        double altitudeInTens = altitude / 10.0,
                altitudeInHundreds = altitude / 100.0, altitudeInTenThousands = altitude / 10000.0;

        // Example: 1234 ft gives 1234 × 0.36 = 444.24, minus 90, which is 354.24 degrees, so the
        // long hand turns once per 1000 units. With meters selected the same rate applies per
        // metre.
        longHandAngle = (float)(altitude * degreesPerFoot) + angleOffset;

        // calculate digit drum values; a digit past 9 rolls the next drum along with it
        hundredsDigit = (float)(altitudeInHundreds % 10);
        thousandsDigit = (int)((altitude / 1000) % 10);
        if (hundredsDigit > 9) thousandsDigit += hundredsDigit - 9;
        tenThousandsDigit = (int)(altitudeInTenThousands % 10);
        if (thousandsDigit > 9) tenThousandsDigit += thousandsDigit - 9;

        // Altitude/10 makes this hand turn once per 10,000 units. At 1234 ft: 123.4 × 0.36 − 90 =
        // −45.576 degrees.
        pointer2Angle = (float)(altitudeInTens * degreesPerFoot) + angleOffset;
        // Altitude/100 gives one turn per 100,000 units. At 1234 ft: 12.34 × 0.36 − 90 = −85.5576
        // degrees.
        pointer1Angle = (float)(altitudeInHundreds * degreesPerFoot) + angleOffset;

        // postInvalidate rather than invalidate lets update run off the UI thread; onDraw runs
        // later with these fields.
        postInvalidate();
    }

    /**
     * Paint order matters throughout: each later draw covers the earlier ones, and Instrument's
     * frame is drawn over everything last.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Until Instrument has computed faceDestRect there is nothing to place the face in, so
        // only the base drawing happens.
        if (faceDestRect == null) {
            super.onDraw(canvas);
            return;
        }

        frameHeight = faceDestRect.bottom - faceDestRect.top;
        frameWidth = faceDestRect.right - faceDestRect.left;

        // Depends on background, so loadResources must have run first.
        scaleX = frameWidth / (float)background.getWidth();
        scaleY = frameHeight / (float)background.getHeight();

        // A factor of 0 or less leaves the readout at 0 instead of dividing by it.
        float kollsmanPressure = 0;
        if (activity.savedKollsmanFactor > 0)
            kollsmanPressure = activity.seaLevelPressure / activity.savedKollsmanFactor;

        if (style.equals("modern")) {
            // Scale first, then translate to the strip's column. Each strip moves up by digit ×
            // 0.076 of its scaled height: at hundredsDigit 2.34 that is 0.178 of the height. All
            // three strips use numbersBitmap's height for this step.
            longHandMatrix.setScale(scaleX, scaleY);
            longHandMatrix.postRotate(0, 0, 0);
            longHandMatrix.postTranslate((float)(frameWidth * numbersX) + offsetX, (float)(frameHeight * numbersY -
                    (numbersBitmap.getHeight() * scaleY * hundredsDigit * 0.076)) + offsetY);
            canvas.drawBitmap(numbersBitmap, longHandMatrix, paint);

            longHandMatrix.setScale(scaleX, scaleY);
            longHandMatrix.postRotate(0, 0, 0);
            longHandMatrix.postTranslate((float)(frameWidth * blackNumbers1X) + offsetX, (float)(frameHeight * blackNumbers1Y -
                    (numbersBitmap.getHeight() * scaleY * thousandsDigit * 0.076)) + offsetY);
            canvas.drawBitmap(blackNumbers1Bitmap, longHandMatrix, paint);

            longHandMatrix.setScale(scaleX, scaleY);
            longHandMatrix.postRotate(0, 0, 0);
            longHandMatrix.postTranslate((float)(frameWidth * blackNumbers2X) + offsetX, (float)(frameHeight * blackNumbers2Y -
                    (numbersBitmap.getHeight() * scaleY * tenThousandsDigit * 0.076)) + offsetY);
            canvas.drawBitmap(blackNumbers2Bitmap, longHandMatrix, paint);

            // Drawn after the drums so the face covers them, except where the face image leaves
            // them exposed.
            canvas.drawBitmap(background, srcRect, faceDestRect, null);

            // The Kollsman readout appears only for barometric altitude; GPS faces get no pressure
            // text.
            if (dataSource.equals("airPressure")) {
                if (kollsmanUnit.equals("InHg")) {
                    // Each character is drawn at its own fixed x so it lines up with windows on
                    // the face. For "29.92", index 2 is the decimal point.
                    String kollsman = pressureFormat.format(kollsmanPressure);
                    canvas.drawText(kollsman.substring(0, 1), (float)(frameWidth * 0.725) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText(kollsman.substring(1, 2), (float)(frameWidth * 0.771) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText(kollsman.substring(2, 3), (float)(frameWidth * 0.798) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText(kollsman.substring(3, 4), (float)(frameWidth * 0.815) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText(kollsman.substring(4, 5), (float)(frameWidth * 0.862) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText("In Hg", (float)(frameWidth * 0.764) + offsetX, (float)(frameHeight * 0.773) + offsetY, paint);
                } else {
                    // hPa has no decimals. 1013.25 is formatted as "1013" and drawn as four
                    // separate digits.
                    String kollsman = feetFormat.format(kollsmanPressure);
                    canvas.drawText(kollsman.substring(0, 1), (float)(frameWidth * 0.725) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText(kollsman.substring(1, 2), (float)(frameWidth * 0.771) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText(kollsman.substring(2, 3), (float)(frameWidth * 0.815) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText(kollsman.substring(3, 4), (float)(frameWidth * 0.862) + offsetX, (float)(frameHeight * 0.727) + offsetY, paint);
                    canvas.drawText("hPa", (float)(frameWidth * 0.77) + offsetX, (float)(frameHeight * 0.773) + offsetY, paint);
                }
            }

            longHandMatrix.setScale(scaleX, scaleY);
            // Scale, then rotate about the pivot point in scaled bitmap pixels, then move the
            // bitmap's origin to the face position plus the view offset.
            longHandMatrix.postRotate(longHandAngle, (float)(longHandBitmap.getWidth() * longHandPivotX) * scaleX,
                    (float)(longHandBitmap.getHeight() * longHandPivotY) * scaleY);
            longHandMatrix.postTranslate((float)(frameWidth * longHandOffsetX) + offsetX, (float)(frameHeight * longHandOffsetY) + offsetY);
            canvas.drawBitmap(longHandBitmap, longHandMatrix, paint);

            // black out the area below the bar
            barHeight = viewHeight - destRect.bottom + 3;
            // With the bottom bar height of viewHeight − destRect.bottom + 3, this rect runs from
            // 3 px above destRect.bottom to the view's bottom. It hides any drum strip extending
            // below the frame.
            clipRect.left = 0;
            clipRect.right = viewWidth;
            clipRect.top = viewHeight - barHeight;
            clipRect.bottom = viewHeight;
            canvas.drawRect(clipRect, blackPaint);

            // black out the area above the bar
            barHeight = destRect.top + 3;
            // Runs from the top of the view to 3 px below destRect.top, hiding strip parts above
            // the frame.
            clipRect.left = 0;
            clipRect.right = viewWidth;
            clipRect.top = 0;
            clipRect.bottom = barHeight;
            canvas.drawRect(clipRect, blackPaint);
        } else {
            // Classic faces have no drums, so the face goes first and everything else is drawn
            // over it.
            canvas.drawBitmap(background, srcRect, faceDestRect, null);

            if (dataSource.equals("airPressure")) {
                // Only the inHg factor of 33.86389 set in loadResources exceeds 5, so this picks
                // the inHg layout; a factor of 1 picks hPa.
                if (activity.savedKollsmanFactor > 5) {
                    String kollsman = pressureFormat.format(kollsmanPressure);
                    canvas.drawText(kollsman.substring(0, 1), (float)(frameWidth * 0.53) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText(kollsman.substring(1, 2), (float)(frameWidth * 0.574) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText(kollsman.substring(2, 3), (float)(frameWidth * 0.602) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText(kollsman.substring(3, 4), (float)(frameWidth * 0.616) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText(kollsman.substring(4, 5), (float)(frameWidth * 0.66) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText("In Hg", (float)(frameWidth * 0.555) + offsetX, (float)(frameHeight * 0.896) + offsetY, paint);
                } else {
                    String kollsman = feetFormat.format(kollsmanPressure);
                    canvas.drawText(kollsman.substring(0, 1), (float)(frameWidth * 0.53) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText(kollsman.substring(1, 2), (float)(frameWidth * 0.574) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText(kollsman.substring(2, 3), (float)(frameWidth * 0.616) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText(kollsman.substring(3, 4), (float)(frameWidth * 0.66) + offsetX, (float)(frameHeight * 0.85) + offsetY, paint);
                    canvas.drawText("hPa", (float)(frameWidth * 0.566) + offsetX, (float)(frameHeight * 0.896) + offsetY, paint);
                }
            }

            // Hands are drawn shortest-period last: the 100,000-unit hand first, then the
            // 10,000-unit hand, then the long hand on top.
            pointer1Matrix.setScale(scaleX, scaleY);
            pointer1Matrix.postRotate(pointer1Angle, (float)(pointer1Bitmap.getWidth() * pointer1PivotX) * scaleX,
                    (float)(pointer1Bitmap.getHeight() * pointer1PivotY) * scaleY);
            pointer1Matrix.postTranslate((float)(frameWidth * pointer1OffsetX) + offsetX, (float)(frameHeight * pointer1OffsetY) + offsetY);
            canvas.drawBitmap(pointer1Bitmap, pointer1Matrix, paint);

            pointer2Matrix.setScale(scaleX, scaleY);
            pointer2Matrix.postRotate(pointer2Angle, (float)(pointer2Bitmap.getWidth() * pointer2PivotX) * scaleX,
                    (float)(pointer2Bitmap.getHeight() * pointer2PivotY) * scaleY);
            pointer2Matrix.postTranslate((float)(frameWidth * pointer2OffsetX) + offsetX, (float)(frameHeight * pointer2OffsetY) + offsetY);
            canvas.drawBitmap(pointer2Bitmap, pointer2Matrix, paint);

            longHandMatrix.setScale(scaleX, scaleY);
            longHandMatrix.postRotate(longHandAngle, (float)(longHandBitmap.getWidth() * longHandPivotX) * scaleX,
                    (float)(longHandBitmap.getHeight() * longHandPivotY) * scaleY);
            longHandMatrix.postTranslate((float)(frameWidth * longHandOffsetX) + offsetX, (float)(frameHeight * longHandOffsetY) + offsetY);
            canvas.drawBitmap(longHandBitmap, longHandMatrix, paint);
        }

        // Instrument draws last; its own background is the frame, so it covers the edges of the
        // face and hands.
        super.onDraw(canvas);
    }
}

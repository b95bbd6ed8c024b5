/*
 * Draws an artificial horizon from a roll and pitch estimate that update() keeps between calls.
 * When the source is "Gyro", each call applies the orientation angles of activity.rotationMatrix
 * as increments. It can then nudge pitch toward a climb angle derived from GPS speed and altitude
 * change, and pull both angles toward the gravity/magnetic attitude; preference-chosen divisors
 * set how strong each pull is. update() turns the result into rollAngle and pitchOffset, which
 * onDraw reads to shift and rotate the pitch ladder, mask it outside destRect, and layer the ring,
 * crosshair, base view and cage knob on top. initialize() must run first, since update() returns
 * early while source is null, and resetAttitude() snaps both angles straight to the sensor
 * attitude.
 */
package com.melbevia.aircraftcockpitdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class AttitudeIndicator extends Instrument {
    /**
     * roll and pitch hold the attitude in degrees between calls; the gyro path wraps roll into [0,
     * 360) and pitch into [-180, 180) once per step.
     */
    double roll = 0;
    double pitch = 0;

    /**
     * These are the only attitude values onDraw reads: rollAngle is roll wrapped into [0, 360),
     * and pitchOffset is pitch converted to pixels of the pitch bitmap.
     */
    float rollAngle = 0;
    float pitchOffset = 0;

    /**
     * Scratch weights reused within update: pitchFactor first holds approxSin(pitch) for the roll
     * step, then approxSin(roll) for the pitch step.
     */
    double pitchFactor = 0;
    double rollFactor = 0;

    double pitchFactorAbs = 0;

    /**
     * One Rect is reused for all four black border strips in onDraw, so every field is reassigned
     * before each drawRect.
     */
    Rect clipRect;
    int verticalBorder;
    int horizontalBorder;

    /**
     * source "Gyro" enables gyro integration. For the mix-in strings, "0" disables the correction
     * and "1" to "4" select increasingly strong pulls; any other value uses a divisor of 1.
     */
    private String source;
    String mixInGravity;
    String mixInVertSpeed;

    Matrix matrix = new Matrix();

    /**
     * Scratch arrays for SensorManager results, overwritten on every call to update and
     * resetAttitude.
     */
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientation = new float[3];

    private int faceHeight = 0;
    private int faceWidth = 0;

    private float scaleX = 0;
    private float scaleY = 0;

    private Paint blackPaint = new Paint();

    public AttitudeIndicator(Context context) {
        super(context);
    }

    public AttitudeIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AttitudeIndicator(Context context,AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    // piecewise linear approximation of cos for an angle in degrees
    private double approxCos(double r) {
        // Straight segments meet the cosine at its zeros and extremes: 0 gives 1, 90 gives 0 and
        // -90 gives 0, while 180 falls to the third branch and gives -1; angles outside [-360,
        // 360) fall through to 0.
        if(r >= 0) {
            if (r < 180) // 1st/2nd Quadrant
            {
                return (r - 90) / -90;
            }
        }

        if(r >= -180) {
            if (r < 0)  // 3rd/4th Quadrant
            {
                return (r / 90) + 1;
            }
        }

        if(r >= 180) {
            if (r < 360) // 3rd/4th Quadrant
            {
                return (r - 270) / 90;
            }
        }

        if(r >= -360) {
            if (r < -180) // 1st/2nd Quadrant
            {
                return ((r + 180) / -90) - 1;
            }
        }

        return 0;
    }

    // piecewise linear approximation of sin for an angle in degrees
    private double approxSin(double r) {
        // Worked values: 45 gives 0.5, 180 gives 0 via the second branch, -135 gives (-45 / -90) -
        // 1 = -0.5, and 300 gives about -0.67; anything outside [-360, 360) returns 0.
        if(r >= -90) {
            if(r < 90) {
                return r / 90;
            }
        }

        if(r >= 90) {
            if(r < 270) {
                return (r - 180) / -90;
            }
        }

        if(r >= -270) {
            if(r < -90) {
                return ((r + 90) / -90 ) - 1;
            }
        }

        if(r >= 270) {
            if(r < 360) {
                return ((r - 270) / 90) - 1 ;
            }
        }

        if(r >= -360) {
            if(r < -270) {
                return ((r + 180) / -90) - 1 ;
            }
        }

        return 0;
    }


    @Override
    protected void initialize() {
        // source decides requiresGyroscope below, so any source other than "Gyro" runs without
        // gyro integration and update relies on the gravity/magnetic attitude alone.
        super.initialize();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        source = sharedPreferences.getString("AttitudeIndicatorSource", "Gyro");
        mixInGravity = sharedPreferences.getString("AttitudeIndicatorMixInGravity", "1");
        mixInVertSpeed = sharedPreferences.getString("AttitudeIndicatorMixInVertSpeed", "1");
        sharedPreferences.getString("AttitudeIndicatorMixInMag", "1");

        rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attitudeindicator1_s);
        pitchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attitudeindicator4_s);
        cageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pushtocage);
        staticBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attitudeindicatorcrosshair3_s);
        // staticRect takes rotatingBitmap's size and serves in onDraw as the source rectangle when
        // staticBitmap is scaled into faceDestRect.
        staticRect = new Rect(0,0,rotatingBitmap.getWidth(),rotatingBitmap.getHeight());
        new Rect(0,0,cageBitmap.getWidth(),cageBitmap.getHeight());

        // Opaque black, used only for the border strips that hide the pitch ladder outside
        // destRect.
        blackPaint.setARGB(255,0,0,0);

        clipRect = new Rect(0,0,0,0);

        if(source.equals("Gyro")) {
            requiresGyroscope = true;
        } else {
            requiresGyroscope = false;
        }

        visible = true;
    }

    @Override
    public void update() {
        // source is assigned only in initialize, so update does nothing before that has run.
        if(source == null) {
            return;
        }

        if (source.equals("Gyro")) {
            // The roll step is weighted by the current pitch: |cos(pitch)| scales the azimuth
            // change and sin(pitch) scales the pitch-axis change.
            pitchFactor = approxSin(pitch);
            pitchFactorAbs = Math.abs(approxCos(pitch));

            // getOrientation yields azimuth, pitch and roll in radians; they are added to the
            // attitude on every call, so they act as per-call increments.
            SensorManager.getOrientation(activity.rotationMatrix, orientation);

            // roll falls by the azimuth angle times |cos(pitch)| plus 1.2 times the pitch angle
            // times sin(pitch). The single wrap below handles steps of under one turn: 350 minus a
            // step of -15 gives 365, which wraps to 5.
            roll -= (Math.toDegrees(orientation[0]) * pitchFactorAbs * 1 +  Math.toDegrees(orientation[1]) * pitchFactor * 1.2 ) * 1;
            roll = (float) roll;
            if(roll < 0 ) {
                roll += 360;
            }
            if(roll >= 360) {
                roll -= 360;
            }

            // The pitch step is weighted by the freshly updated roll: 1.2 × pitch angle ×
            // sin(roll), minus the roll angle × cos(roll).
            pitchFactor = approxSin(roll);
            rollFactor = approxCos(roll);

            pitch += (Math.toDegrees(orientation[1]) * pitchFactor * 1.2  + -Math.toDegrees(orientation[2]) * rollFactor * 1) * 1;
            pitch = (float) pitch;
            // Keeps pitch in [-180, 180), e.g. 185 becomes -175.
            if(pitch < -180 ) {
                pitch += 360;
            }
            if(pitch >= 180) {
                pitch -= 360;
            }
            if(mixInVertSpeed.equals("0")) {
                // do nothing
            } else {
                // Distance covered in one location sample, i.e. speed times the interval in
                // seconds: speed 20 with 1000 ms gives 20.
                double distanceMotion = activity.gpsSpeed * ((double) activity.locationSampleMs / 1000);

                if (distanceMotion > 0.1) { // no pitch alignment when barely moving
                    double vertDelta;

                    // An activity flag selects the altitude change from pressure or from GPS.
                    if (activity.verticalSpeedUsesPressure) {
                        vertDelta = activity.pressureAltitudeDelta;
                    } else {
                        vertDelta = activity.gpsAltitudeDelta;
                    }

                    // Climb angle from rise over run: vertDelta 2 over distance 20 gives
                    // atan(0.1), about 5.71 degrees.
                    double targetPitch = (float) Math.toDegrees(Math.atan(vertDelta / (distanceMotion)));

                    // A larger divisor gives a smaller step toward targetPitch: "1" uses 1000 and
                    // "4" uses 100.
                    double divisor;
                    if (mixInVertSpeed.equals("1")) {
                        divisor = 1000;
                    } else if (mixInVertSpeed.equals("2")) {
                        divisor = 500;
                    } else if (mixInVertSpeed.equals("3")) {
                        divisor = 200;
                    } else if (mixInVertSpeed.equals("4")) {
                        divisor = 100;
                    } else {
                        divisor = 1;
                    }

                    // The angular gap, divided by divisor, is passed to shiftAngle as the step
                    // size.
                    double diff = Instrument.angleDifference(targetPitch, pitch);
                    pitch = shiftAngle(pitch, targetPitch, diff / divisor);
                }
            }

        }

        // getRotationMatrix returns false when the gravity and magnetic readings cannot form a
        // matrix, and then no correction is applied on this call.
        if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, activity.gravityValues, activity.magneticValues)) {

            SensorManager.getOrientation(rotationMatrix, orientation);

            // Sensor pitch and roll are taken relative to activity.pitchDegrees and
            // activity.rollDegrees.
            double newPitch = Math.toDegrees(orientation[1]) - activity.pitchDegrees;
            double newRoll = Math.toDegrees(orientation[2]) - activity.rollDegrees;

            if(source.equals("Gyro")) {
                if(mixInGravity.equals("0")) {
                    // nothing
                } else {
                    // Maps sensor roll onto this indicator's roll scale as -roll - 90 and wraps
                    // once: newRoll 0 gives 270, and newRoll -90 gives 0.
                    float newRollCorrected = (float) -newRoll - 90;
                    if(newRollCorrected < 0) {
                        newRollCorrected += 360;
                    }
                    if(newRollCorrected >= 360) {
                        newRollCorrected -= 360;
                    }

                    // Gravity divisors run from 2000 for "1" down to 500 for "4", so the gyro
                    // estimate dominates and the sensor pulls only slowly.
                    double divisor;
                    if(mixInGravity.equals("1")) {
                        divisor = 2000;
                    } else if(mixInGravity.equals("2")) {
                        divisor = 1500;
                    } else if(mixInGravity.equals("3")) {
                        divisor = 1000;
                    } else if(mixInGravity.equals("4")) {
                        divisor = 500;
                    } else {
                        divisor = 1;
                    }

                    // Roll and pitch use the same divisor, so both converge at the same rate.
                    double diff = Instrument.angleDifference(newRollCorrected , roll);
                    roll = shiftAngle(roll, newRollCorrected, diff / divisor);

                    diff = Instrument.angleDifference((float) newPitch, pitch);
                    pitch = shiftAngle(pitch, (float) newPitch, diff / divisor);
                }
            } else {
                // Without gyro integration the sensor attitude is the only input, followed by a
                // fixed step of one tenth of the gap on each call.
                float newRollCorrected = (float) -newRoll - 90;
                if(newRollCorrected < 0) {
                    newRollCorrected += 360;
                }
                if(newRollCorrected >= 360) {
                    newRollCorrected -= 360;
                }

                double diff = Instrument.angleDifference(newRollCorrected , roll);
                roll = shiftAngle(roll, newRollCorrected, diff / 10);

                diff = Instrument.angleDifference((float) newPitch, pitch);

                pitch = shiftAngle(pitch, (float) newPitch, diff / 10);
            }
        }

        // roll is not re-wrapped after the shiftAngle corrections above, so the drawn angle is
        // wrapped once here.
        rollAngle = (float) roll;
        if(rollAngle < 0) {
            rollAngle += 360;
        }
        if(rollAngle >= 360) {
            rollAngle -= 360;
        }

        // Scales to pitchBitmap height / 372 pixels per degree: a height of 744 and a pitch of 10
        // give a 20-pixel offset.
        pitchOffset = (float) (pitch * ((double) pitchBitmap.getHeight() / 372));

        // postInvalidate schedules onDraw and, unlike invalidate, may be called off the UI thread.
        postInvalidate();
    }

    /**
     * Sets roll and pitch straight to the sensor attitude, using the same offsets and -roll - 90
     * mapping as update, or to pitch 0 and roll -90 when getRotationMatrix fails. roll is not
     * wrapped here, and rollAngle and pitchOffset only change on the next update.
     */
    public void resetAttitude() {
        double newPitch = 0;
        double newRoll = -90;

        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, activity.gravityValues, activity.magneticValues)) {
            SensorManager.getOrientation(rotationMatrix, orientation);

            newPitch = Math.toDegrees(orientation[1]) - activity.pitchDegrees;
            newRoll = Math.toDegrees(orientation[2]) - activity.rollDegrees;

            newRoll = (float) -newRoll - 90;

        }
        roll = (float) newRoll;
        pitch = (float) newPitch;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn for the face until faceDestRect is set. The scale comes from
        // rotatingBitmap's size and is applied to pitchBitmap as well.
        if(faceDestRect != null) {
            faceHeight = faceDestRect.bottom - faceDestRect.top;
            faceWidth = faceDestRect.right - faceDestRect.left;

            scaleX = (float) faceWidth / rotatingBitmap.getWidth();
            scaleY = (float) faceHeight / rotatingBitmap.getHeight();

            matrix.setScale(scaleX, scaleY);

            // The pivot is pitchBitmap's scaled centre moved up by pitchOffset, and the translate
            // then moves down by pitchOffset. The pivot therefore lands on the face centre, so the
            // ladder turns about it while shifted by pitch.
            matrix.postRotate(rollAngle, pitchBitmap.getWidth() / 2 * scaleX, pitchBitmap.getHeight() / 2 * scaleY - pitchOffset);
            matrix.postTranslate((float) (faceDestRect.left + ((double) faceWidth / 2 - pitchBitmap.getWidth() * scaleX / 2)), (float) (faceDestRect.top + ((double) faceHeight / 2 - pitchBitmap.getHeight() * scaleY / 2) + pitchOffset));

            canvas.drawBitmap(pitchBitmap, matrix, paint);

            // Four black strips cover everything outside destRect, reaching 3 pixels inward on
            // each side, to hide the moved ladder where it extends past the instrument. They must
            // come after the ladder and before the ring.
            horizontalBorder = viewWidth - destRect.right + 3;
            clipRect.right = viewWidth;
            clipRect.left = viewWidth - horizontalBorder;
            clipRect.top = 0;
            clipRect.bottom = viewHeight;
            canvas.drawRect(clipRect, blackPaint);

            horizontalBorder = destRect.left + 3;
            clipRect.left = 0;
            clipRect.right = horizontalBorder;
            clipRect.top = 0;
            clipRect.bottom = viewHeight;
            canvas.drawRect(clipRect, blackPaint);

            verticalBorder = viewHeight - destRect.bottom + 3;
            clipRect.left = 0;
            clipRect.right = viewWidth;
            clipRect.bottom = viewHeight;
            clipRect.top = viewHeight - verticalBorder;
            canvas.drawRect(clipRect, blackPaint);

            verticalBorder = destRect.top + 3;
            clipRect.left = 0;
            clipRect.right = viewWidth;
            clipRect.bottom = verticalBorder;
            clipRect.top = 0;
            canvas.drawRect(clipRect, blackPaint);

            // setScale resets the shared matrix. The ring then rotates about its own scaled centre
            // before moving to the face's top-left corner.
            matrix.setScale(scaleX, scaleY);

            matrix.postRotate(rollAngle, rotatingBitmap.getWidth() / 2 * scaleX, rotatingBitmap.getHeight() / 2 * scaleY);
            matrix.postTranslate(faceDestRect.left, faceDestRect.top);

            canvas.drawBitmap(rotatingBitmap, matrix, paint);
            // The crosshair is the last face layer; it is drawn unrotated and scaled from
            // staticRect into faceDestRect.
            canvas.drawBitmap(staticBitmap, staticRect, faceDestRect, null);
        }

        // Drawn after super.onDraw so the cage knob stays on top of whatever the base class
        // paints. It uses the scale from the last onDraw after layout, which is 0 before one has
        // run.
        super.onDraw(canvas);

        matrix.setScale(scaleX, scaleY);
        matrix.postRotate(0, 0, 0);
        // The cage knob sits at 73% and 72% of destRect's size plus the view offsets: a 400 × 400
        // destRect places it at 292 + offsetX, 288 + offsetY.
        matrix.postTranslate((float) (destRect.width() * 0.73) + offsetX, (float) (destRect.height() * 0.72) + offsetY);

        canvas.drawBitmap(cageBitmap, matrix, paint);
    }
}

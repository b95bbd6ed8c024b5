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

/**
 * Gauge with a pointer driven by gyro rate and a ball driven by device roll. The
 * "TurnIndicatorType" preference picks both the artwork and how the gyro axes are mixed.
 */
public class TurnAndBankIndicator extends Instrument 
{

    /**
     * Gyro readings are summed here, and the pointer target is only recomputed every third update,
     * from their average.
     */
    float sumRoll=0;
    int sampleCount=0;
    
    float pointerAngle = 0.0f;      // Rotation of the pointer, driven by the gyro rate
    float bankAngle = 0.0f;     // Rotation of the ball, derived from the device roll

    Matrix pointerMatrix = new Matrix(); 
    Matrix ballMatrix = new Matrix(); // Used to rotate the "ball" pointer
    
    String indicatorType = "turnandbank";  //     2 choices: "turnandbank" or "turncoordinator"
 	int sensitivity = 50;
    
    // These are set each time based on which style of turn indicator the user selected
    private double pivotX = 0;  // [0..1] Co-ordinates to find center of rotation of the pointer, relative to the dial
    private double pivotY = 0;     
    private double pointerX = 0; // [0..1] Co-ordinates of the pane that displays the pointer
    private double pointerY = 0;    
    
    private float[] rotationMatrix = new float[9]; // These matrixes are used to refer to the orientation of the device
    private float[] inclinationMatrix = new float[9];
    private float[] orientationAngles = new float[3]; // Euler angles of the device orientation

    
    private float scaleX = 0.0f;      //
    private float scaleY = 0.0f;      // Scaling for drawing, when the view is not square
    
    public TurnAndBankIndicator(Context context) {
		super(context);
	}
    
    public TurnAndBankIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public TurnAndBankIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
    @Override
    protected void loadResources()
    {
        super.loadResources();
        // Any stored type other than "turnandbank" falls through to the turn coordinator artwork.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
     	sensitivity = pref.getInt("TurnIndicatorSensitivity", 50);
     	indicatorType = pref.getString("TurnIndicatorType","turnandbank"); // other choice is "turncoordinator"
     	if(indicatorType.equals("turnandbank"))
     	{
			faceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.turnandbankindicator_s);
			pointerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.turnandbankpointer_s);
        	faceRect = new Rect(0,0,faceBitmap.getWidth(),faceBitmap.getHeight());	
        	pivotX = 0.500;  // [0..1]
        	pivotY = 0.864;     
        	pointerX = 0.556; // [0..1] 
        	pointerY = 0.254;     
     	}
     	else
     	{
			faceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.turncoordinator_s);
			pointerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.turncoordinatorhand_s);
        	faceRect = new Rect(0,0,faceBitmap.getWidth(),faceBitmap.getHeight());	
        	pivotX = 0.500;  // [0..1]
        	pivotY = 0.714;     
        	pointerX = 0.255; // [0..1] 
        	pointerY = 0.500;   			
     	}

        ballBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball_s);
        
     	// Required sensors are: gyroscope and accelerometer
        requiresGyroscope = true;
        requiresAccelerometer = true; 

        update();
    }
     
    
    
    
    @Override
    public void update()
    {
        if(activity == null) return;

        float delta = 0.0f;
        // When getRotationMatrix() returns false, delta stays 0, so the filter below eases
        // bankAngle back towards zero.
        if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, activity.gravityValues, activity.magneticValues))
        {
            // orientationAngles[2] is the roll. It is converted to degrees, shifted by 90 and by
            // the user's rollOffset.
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            // The following will be in radians [-pi..pi]:
            delta = (float)Math.toDegrees(orientationAngles[2]) + 90 - activity.rollOffset;
        }         
       
        // Each update closes 1/40 of the gap to -delta. With delta 20 and bankAngle 0, bankAngle
        // becomes -0.5. The result is then held within ±9.5 degrees.
        bankAngle -= (bankAngle + delta)/40.0f; // Apply low-pass filtering
        if(bankAngle>9.5) bankAngle=9.5f;
        if(bankAngle<-9.5) bankAngle=-9.5f;

     	// Re-reading the preference here only switches the gyro mix. The face and pointer bitmaps
     	// change only when loadResources() runs again.
     	indicatorType = PreferenceManager.getDefaultSharedPreferences(activity).getString("TurnIndicatorType","turnandbank"); // other choice is "turncoordinator"
     	if(indicatorType.equals("turnandbank"))
     	{
     		// turn & bank
	        // Set pointer by using turn rate as measured by gyro
	        
	        sumRoll += activity.gyroRate[0];
	        sampleCount++;                                      
	        // Target is average rate × sensitivity × -4, and the pointer moves 1/10 of the way
	        // towards it. An average rate of 0.1 at sensitivity 50 gives a target of -20°, so a
	        // pointer at 0 moves to -2°.
	        if(sampleCount==3) 
	        {
		        pointerAngle -= (pointerAngle - (sumRoll / 3.0f * sensitivity * -4.0f)) / 10.0f;  // Apply low-pass filtering
		        sumRoll=0;
		        sampleCount=0;
		        if(pointerAngle>85.0f) pointerAngle=85.0f; // sanity error check - limit it to 85 degrees of travel
                if(pointerAngle<-85.0f) pointerAngle=-85.0f; 
	        }
     	}
	    else
	    {
	    	// "turn coordinator"
	        // Mix the roll rate with the yaw rate
	        sumRoll += (activity.gyroRate[0] * 0.666 + activity.gyroRate[2] * 0.333);
	        sampleCount++;                                      
	        // Same averaging, filter and ±85 limit as above. Here the input is two thirds
	        // gyroRate[0] plus one third gyroRate[2].
	        if(sampleCount==3) 
	        {
		        pointerAngle -= (pointerAngle - (sumRoll / 3.0f * sensitivity * -4.0f)) / 10.0f;  // Apply low-pass filtering
		        sumRoll=0;
		        sampleCount=0;
		        if(pointerAngle>85.0f) pointerAngle=85.0f; // sanity error check - limit it to 85 degrees of travel
                if(pointerAngle<-85.0f) pointerAngle=-85.0f; 
	        }
	    }
        // postInvalidate() may be called off the UI thread. The redraw is queued rather than done
        // here.
        postInvalidate();  // Calling this will cause onDraw to be called, when able by system
    }

    @Override
    public void onDraw(Canvas canvas) 
    {
        // faceDestRect is only set by onSizeChanged(). Until then, only the base class drawing
        // happens.
        if(faceDestRect != null)
        {
    		int vertPixels = faceDestRect.bottom - faceDestRect.top;
    		int horizPixels = faceDestRect.right - faceDestRect.left;
    		// Maps bitmap pixels to on-screen face pixels. A 400 px wide face drawn into 200 px
    		// gives 0.5.
    		scaleX = (float)horizPixels / faceBitmap.getWidth(); 
    		scaleY = (float)vertPixels / faceBitmap.getHeight(); 
    		// "Style" indicators don't change
    		canvas.drawBitmap(faceBitmap, faceRect, faceDestRect, null);

    		// "Ball" is translated into place, then rotated by the bank angle
    		ballMatrix.setScale(scaleX, scaleY); // Scale, then translate, then rotate
    		// Order matters: the ball is placed within the face and then rotated. The pivot is
    		// given as fractions of the face size, with its y above the canvas top.
    		ballMatrix.postTranslate((float)(0.56 * horizPixels) + offsetX, (float)(0.764 * vertPixels) + offsetY); // TODO fix hard code
    		ballMatrix.postRotate(bankAngle, (float)(horizPixels * 0.600 ), -(float)(0.570 * vertPixels )); // TODO fix hard code
    		canvas.drawBitmap(ballBitmap, ballMatrix, paint);
    		
    		// The pivot is in scaled pointer-bitmap coordinates because rotation happens before
    		// translation. The -2/-1 nudges below are raw pixels and are not scaled.
    		pointerMatrix.setScale(scaleX, scaleY); // Scale, then rotate, then translate
    		// Rotate about pivot point
    		pointerMatrix.postRotate(pointerAngle, (float)(pointerBitmap.getWidth() * pivotX) * scaleX, (float)(pointerBitmap.getHeight() * pivotY ) * scaleY);
    		// Now, translate in to position (account for the custom assets)
    		pointerMatrix.postTranslate((float)(horizPixels * pointerX) + offsetX - 2, (float)(vertPixels * pointerY) + offsetY - 1 ); // TODO fix hard offsets
    		canvas.drawBitmap(pointerBitmap, pointerMatrix, paint);
     		}
        // Flags and background are drawn after the face, ball and pointer.
        super.onDraw(canvas);
    }
}

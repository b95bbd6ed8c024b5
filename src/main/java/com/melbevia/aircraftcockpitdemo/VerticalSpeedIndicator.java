package com.melbevia.aircraftcockpitdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/**
 * Needle angle comes from vertical speed. The speed is computed from GPS or pressure altitude
 * deltas, with source and unit chosen in preferences.
 */
public class VerticalSpeedIndicator extends Instrument 
{

    float needleAngle = 0.0f;
    Matrix needleMatrix = new Matrix(); // Used to rotate the "pointer"

    private int scaledHeight = 0; // Size of the face area within the view
    private int scaledWidth = 0;
    private float scaleX = 0.0f; // Scales for the custom view
    private float scaleY = 0.0f; 
    
    private double pivotX = 0;  // [0..1] Co-ordinates to find center of rotation of the pointer, relative to the dial
    private double pivotY = 0;    
    private double pointerOffsetX = 0; // [0..1] Co-ordinates of the pane that displays the pointer
    private double pointerOffsetY = 0;
    private double speedFactor = 0; // Multiply by vertical speed to get angle to draw pointer at.  0.072 for feet/min, 14.4 otherwise
    private int targetOffset = 0; 	// Offsets the pointer angle so the needle will point to 0 when there is no change
    private double verticalSpeed = 0; // Vertical speed in the selected unit
    
    String dataSource = "airPressure";
    String unit = "feet/min";
    
    
    public VerticalSpeedIndicator(Context context) {
		super(context);
	}
    
    public VerticalSpeedIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public VerticalSpeedIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void loadResources()
    {
        super.loadResources();
        
        System.nanoTime();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
     	dataSource = pref.getString("VerticalSpeedIndicatorDataSource","airPressure");
     	unit = pref.getString("VerticalSpeedIndicatorUnit","feet/min");
        
        
     	// Any source other than "gps" is treated as air pressure. This also sets the shared
     	// verticalSpeedUsesPressure flag on the activity.
     	if(dataSource.equals("gps"))
     	{
     		usesGps = true;
     		requiresBarometer = false;
     		activity.verticalSpeedUsesPressure = false;
     		
     		if(unit.equals("feet/min"))
     		{
     			faceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.verticalspeedindicator2_feetgps_s);
     		}
     		else
     		{
     			// "m/min"
     			faceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.verticalspeedindicator2_metersgps_s);
     		}
     	}
     	else
     	{
     		// "airPressure"
     		usesGps = false;
     		requiresBarometer = true;
     		activity.verticalSpeedUsesPressure = true;
     		if(unit.equals("feet/min"))
     		{
     			faceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.verticalspeedindicator2_feetpressure_s);
     		}
     		else
     		{
     			// "m/min"
     			faceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.verticalspeedindicator2_meterspressure_s);
     		}
     		
     	}
    	faceRect = new Rect(0,0,faceBitmap.getWidth(),faceBitmap.getHeight());	
     	
    	pointerBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.verticalspeedindicator2_hand_s);
    	
    	pivotX = 0.732;
    	pivotY = 0.483;
    	pointerOffsetX = 0.160; 
    	pointerOffsetY = 0.550;     
    	
    	 // 1000 ft/min × 0.072 gives 72°. In the other unit, update() leaves the speed in
    	 // meters/second, so 5 m/s × 14.4 also gives 72°.
    	 speedFactor = 0.072; // Degrees of needle rotation per foot/min
    	 if(!unit.equals("feet/min"))
    	 {
    		 speedFactor = 14.4; // Degrees of needle rotation per unit of the other scale
    	 }
    	targetOffset = 0; // this is a calibration offset, should be set to zero
        // Opaque white. Paint alpha scales bitmap drawing, so 255 keeps the needle fully opaque.
        paint.setARGB(255, 255, 255, 255);
    }
    
    @Override
    public void update()
    {   
    	// update() can run from onSizeChanged(). Without a data source there is nothing to read.
    	if(dataSource == null) return;
    	
    	// Stays 0 when no sample interval is available, so the needle drifts back to zero.
    	verticalSpeed = 0.0f; // "0" is the default as a safe fallback
    	
    	if(dataSource.equals("gps"))
    	{
    		usesGps = true;
    		requiresBarometer = false;

    		// A zero interval would divide by zero. A 1 m rise over 500 ms is 2 m/s, which is
    		// about 393.7 ft/min.
    		if(activity.locationSampleMs !=0) // if we have a sample from the Location subsystem
    		{
	    		if(unit.equals("feet/min")) // Convert meters/second to feet/min
	    		{
		    		verticalSpeed = (activity.gpsAltitudeDelta /(activity.locationSampleMs /1000.0)) * 196.85; // 196.85 = (60 * 3.28084) which converts meters/second to feet/min
	    		}
	    		else
	    		{
		    		verticalSpeed = activity.gpsAltitudeDelta /(activity.locationSampleMs /1000.0);
	    		}
    		}
    	}
    	else 
    	{
    		// "airPressure"
    		usesGps = false;
    		requiresBarometer = true;
    		
    		// Same zero-interval guard and conversion as the GPS branch, using the pressure
    		// altitude delta.
    		if(activity.pressureSampleMs !=0) // if we have a sample from the pressure subsystem
    		{
	    		if(unit.equals("feet/min")) // Convert meters/second to feet/min
	    		{
					verticalSpeed = (activity.pressureAltitudeDelta /(activity.pressureSampleMs /1000.0)) * 196.85;
	    		}
	    		else
	    		{
		    		verticalSpeed = activity.pressureAltitudeDelta /(activity.pressureSampleMs /1000.0);
	    		}
    		}
        	
    	}
       
        // The needle moves a fixed 0.2° per update, whatever the gap. A 72° change takes 360
        // updates, and at the target the needle flickers ±0.2°.
        double gtarget = verticalSpeed * speedFactor + targetOffset;
        // Finally, slew the gauge towards the target.
        needleAngle -= (float)(Math.signum(needleAngle - gtarget) * 0.2);
        if(needleAngle >  170) needleAngle = 170; // sanity error check
        if(needleAngle < -170) needleAngle = -170;

        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) 
    {
        if(faceDestRect != null)
        {
        		scaledHeight = faceDestRect.bottom - faceDestRect.top;
        		scaledWidth = faceDestRect.right - faceDestRect.left;
        		// Scale from face bitmap pixels to the on-screen face rectangle.
        		scaleX = (float)scaledWidth / faceBitmap.getWidth(); 
        		scaleY = (float)scaledHeight / faceBitmap.getHeight(); 
        		canvas.drawBitmap(faceBitmap, faceRect, faceDestRect, null);
        		
        		// Draw the needle - you have to use a rotation matrix for this as it has to be matched up to the gauge graphics underneath.
        		needleMatrix.setScale(scaleX, scaleY); // Scale, then rotate, then translate
        		// Rotate about pivot point
        		needleMatrix.postRotate(needleAngle, (float)(pointerBitmap.getWidth() * pivotX) * scaleX, (float)(pointerBitmap.getHeight() * pivotY ) * scaleY);
        		// Now, translate in to position (account for the custom assets)
        		needleMatrix.postTranslate((float)(scaledWidth * pointerOffsetX) + offsetX, (float)(scaledHeight * pointerOffsetY) + offsetY );

        		canvas.drawBitmap(pointerBitmap, needleMatrix, paint);
        	}
        	// Base drawing comes after the needle, so flags and background land on top of it.
        	super.onDraw(canvas);
        }
}

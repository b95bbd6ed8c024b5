package com.melbevia.aircraftcockpitdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Base for all gauges. It lays out a centred square, draws the status flags and background, and
 * leaves face loading and readings to subclasses.
 */
public class Instrument extends SurfaceView implements SurfaceHolder.Callback
{
	public MainActivity activity = null;

	protected Paint paint = new Paint();
    protected int viewWidth = 0; // The max space available. Although we will sometimes draw smaller than this
    protected int viewHeight = 0; // ''

    private Bitmap background = null;
    private Rect backgroundRect = null;
    protected Rect destRect = null; // Location we will draw the background in to

    protected int offsetX = 0; // Offset of this instrument within the view
    protected int offsetY = 0; 
    
    
    protected Bitmap faceBitmap = null;
    protected Rect faceRect = null;
    protected Rect faceDestRect = null; // Location we will draw to

    protected Bitmap pointerBitmap = null;
    protected Bitmap ballBitmap = null;

    protected Bitmap staticBitmap = null;
    protected Bitmap rotatingBitmap = null;
    protected Bitmap pitchBitmap = null;
    protected Bitmap cageBitmap = null;
    protected Rect staticRect = null;

    protected boolean animated = false;
    protected boolean visible = false;
    
    // Extras - most will need to override how these are used
    protected Bitmap extraBitmap1 = null;
    protected Bitmap extraBitmap2 = null;
    protected Bitmap extraBitmap3 = null;
    protected Bitmap extraBitmap4 = null;
    
    private Bitmap offFlagBitmap = null;
    private Bitmap gpsFlagBitmap = null;
    
    private boolean showOffFlag = false; // Set in onDraw() to show Off flag
    private boolean showGpsFlag = false; // Set in onDraw() to show GPS flag
    
    Rect offFlagRect = null;
    Rect gpsFlagRect = null;
    Rect offFlagDestRect = null;
    Rect gpsFlagDestRect = null;

    
    // Some instruments have their own additional "minimal" requirements
    protected boolean usesGps = false;			// 
    protected boolean usesGpsSpeed = false; // Uses gps speed
    protected boolean requiresGyroscope = false; // Gyroscope is present
    protected boolean requiresCompass = false; // Compass is present
    protected boolean requiresAccelerometer = false; // Accelerometer is present 
    protected boolean requiresBarometer = false; // Barometer is present
    
	public Instrument(Context context) 
	{ 
		super(context);
		// The hosting context must be a MainActivity, or construction fails with
		// ClassCastException.
		this.activity = (MainActivity) context; 
	}
	
	public Instrument(Context context, AttributeSet attrs) 
	{ 
		super(context, attrs);
		this.activity = (MainActivity) context; 
	}

	public Instrument(Context context, AttributeSet attrs, int defStyle) 
	{ 
		super(context, attrs, defStyle);
		this.activity = (MainActivity) context; 
	}
    
    /**
     * Assumes both angles are in [0, 360). For 350 and 10: d1 = 340, d2 = 20, result 20.
     */
    public static double angleDifference(double x, double y)
	{
		// Utility function: smallest difference between two angles in degrees

    	double a = Math.max(x,y);
	    double b = Math.min(x,y);

	    double d1 = a-b;
	    double d2 = (b+360) -a;

	    return Math.min(d1,d2);
	}
	/**
	 * Start 350, end 10, shift 5: the direct gap 340 is longer than 20, so it adds and gives 355.
	 * The result is not wrapped, so 358 + 5 gives 363.
	 */
	public static double shiftAngle(double start, double end, double shiftby)
	{
	    // Utility function: moves start by shiftby in the shortest direction towards end
	    boolean subtract = (start > end);
	    double x = subtract ? start - end : end - start;
	    if (x > (360 - x))
	    {
	        subtract = !subtract;  //switch direction for shortest distance
	    }
	    if (subtract) return start - shiftby;
	    else return start + shiftby;
	}
	
    /**
     * Clears every shared bitmap, so any bitmap a subclass does not decode again stays null.
     */
    protected void loadResources()
    {
    	// SurfaceView skips onDraw() by default.
    	setWillNotDraw(false); // For onDraw() to be called
    	
        // Subclasses normally redecode according to their needs in their own loadResources()
        background = null;
        
        faceBitmap = null;
        pointerBitmap = null;
        ballBitmap = null;
        extraBitmap1 = null;
        extraBitmap2 = null;
        extraBitmap3 = null;
        extraBitmap4 = null;
                    
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        background = BitmapFactory.decodeResource(this.getResources(), R.drawable.instrbackground12ct_s);
    	int w = background.getWidth();
    	int h = background.getHeight();
    	backgroundRect = new Rect(0, 0, w, h);
    	
    	offFlagBitmap  = BitmapFactory.decodeResource(this.getResources(), R.drawable.offflag2_s);
        gpsFlagBitmap  = BitmapFactory.decodeResource(this.getResources(), R.drawable.gpsflag2_s);
        offFlagRect = new Rect(0,0,offFlagBitmap.getWidth(),offFlagBitmap.getHeight());
        gpsFlagRect = new Rect(0,0,gpsFlagBitmap.getWidth(),gpsFlagBitmap.getHeight());
        
        
    }
    
    
    /**
     * Loads the instrument's resources and settings; MainActivity calls it on placing the
     * instrument and after its settings change.
     */
    protected void initialize()
    {
    	loadResources();
    }

    /**
     * Throws NullPointerException. Every subclass must override this, since onSizeChanged() calls
     * it.
     */
    public void update() { throw null; }; // Subclasses override this to refresh their readings
    

    @Override
    public void onDraw(Canvas canvas) 
    {
    	// Flags are recomputed every frame from current sensor availability.
    	showOffFlag = false;
    	showGpsFlag = false;
    	
    	// Shows the GPS flag when the last fix is more than 5 s old. Integer division means 5.9 s
    	// still counts as 5, so it appears from 6 s. A GPS instrument with no GPS, or GPS
    	// disabled, gets the Off flag.
    	if(usesGps && activity.hasGps && activity.gpsEnabled)
    	{
    		// Show the GPS flag if we have not had a valid location value in the last 5 seconds
        	if((System.nanoTime() - activity.lastLocationTime)/1000000000 > 5) showGpsFlag = true;
    	}
    	else
    	{
    		if(usesGps) showOffFlag = true;  // Flag is only needed for items where GPS is NEEDED 
    	}
    	
        if(usesGpsSpeed) // Only needed when this method has to show GPS icon indicating no data
        {
        	// Speed at or below 1 counts as no usable GPS speed.
        	if(activity.hasGps && activity.gpsEnabled && activity.gpsSpeed <=1) showGpsFlag = true;
        }
    	
    	if(requiresGyroscope && activity.hasGyroscope == false) showOffFlag = true;	
    	if(requiresCompass && activity.hasCompass == false) showOffFlag = true;
    	if(requiresAccelerometer && activity.hasAccelerometer == false) showOffFlag = true;
    	if(requiresBarometer && activity.hasBarometer == false) showOffFlag = true;
    	
    	if(showOffFlag && offFlagBitmap!=null) canvas.drawBitmap(offFlagBitmap, offFlagRect, offFlagDestRect, null);
    	if(showGpsFlag && gpsFlagBitmap!=null) canvas.drawBitmap(gpsFlagBitmap, gpsFlagRect, gpsFlagDestRect, null);

    	// Drawn after the flags, so the background lies over them and over anything drawn before
    	// super.onDraw().
    	if(background != null) canvas.drawBitmap(background, backgroundRect, destRect, null);
    }

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) 
	{
		// surfaceChanged will be called immediately after surfaceCreated, so no need to separately initialize here...
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) 
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) 
	{
	}
    
    /**
     * Fits a centred square of side min(w, h). A 400×300 view gives size 300 and destRect
     * (50,0,350,300). The face inset runs 27..274, giving faceDestRect (77,27,324,274).
     */
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Calculate how large we want it to be.  Ensure square 
		viewWidth = w;
		viewHeight = h;
       
        int size = Math.min(h, w);
        // A square view also takes this branch, with left 0.
        if(size==h) // if h smaller, fill that and center on w
        {
        	int left = (viewWidth-size) / 2;
        	int top = 0;
        	int bottom = top + size;
        	int right = left + size;
        	
        	destRect = new Rect(left, top, right, bottom);
        	
        	// Hard-coded offsets for pixel values
        	int right2 = (int)(0.916 * size); // Internal dimension instrument is diameter 0.916
        	int top2 = (int)(0.09 * size);
        	
        	faceDestRect = new Rect(left + top2, top + top2, left + right2, top + right2);
        	

        	// Offsets to draw "off" and "gps" flags
        	int offWidth = (int)(0.280 * size);
        	int offHeight = (int)(0.700 * size);
            
        	offFlagDestRect = new Rect(left + (size - offWidth), top + (size - offHeight), right, bottom);
        	gpsFlagDestRect = new Rect(left + 0, top +  (size - offHeight), left + offWidth, bottom);
        	
        }
        else
        {
        	// h is bigger, fill w and center on h
        	int left = 0;
        	int top = (viewHeight-size) / 2;
        	int bottom = top + size;
        	int right = left + size;
        	destRect = new Rect(left, top, right, bottom);
        	
        	// Hard-coded offsets for pixel values
        	int right2 = (int)(0.916 * size); // Internal dimension instrument is diameter 0.916
        	int top2 = (int)(0.09 * size);
        	
        	faceDestRect = new Rect(left + top2, top + top2, left + right2, top + right2);

        	// Offsets to draw "off" and "gps" flags
        	int offWidth = (int)(0.280 * size);
        	int offHeight = (int)(0.700 * size);
            
        	offFlagDestRect = new Rect(left + (size - offWidth), top + (size - offHeight), right, bottom);
        	gpsFlagDestRect = new Rect(left + 0, top +  (size - offHeight), left + offWidth, bottom);
        
        	
        }

        // Position of the instrument within the view
        offsetX = destRect.left;
        // Subclasses add these offsets so their drawing follows the centred square, not the view
        // origin.
        offsetY = destRect.top;
        // Recomputes readings and requests a redraw after every resize.
        update();
	}
}

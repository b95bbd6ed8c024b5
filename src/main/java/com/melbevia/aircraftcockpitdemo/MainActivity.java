/*
 * Runs a full-screen dashboard of flight instrument views driven by the device's motion, magnetic
 * and pressure sensors and by GPS. onCreate reads stored preferences (instrument count, gyro bias,
 * axis mapping, screen orientation), checks which hardware exists, starts GPS updates and arms a
 * five-minute timer that ends the process. onResume rebuilds the six instrument views, places the
 * configured ones into the layout slots and registers the sensor listeners. onSensorChanged remaps
 * each reading into shared public fields and, while sensorsReady is true, calls update() on the
 * instruments. Tapping an instrument opens a settings dialog that writes SharedPreferences and
 * then calls that instrument's initialize().
 */
package com.melbevia.aircraftcockpitdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

/**
 * Registers itself as both the sensor listener and the GPS location listener, so every sensor and
 * location callback lands on this one instance and writes into its fields.
 */
public class MainActivity extends Activity implements SensorEventListener, LocationListener {

	/**
	 * Used by the demoTimer handler to build its dialog, because inside the anonymous Handler
	 * subclass "this" is the handler, not the activity.
	 */
	private Activity activity = this;

	/**
	 * Assigned in onResume; onPause and onDestroy unregister through it, so it stays null until
	 * the first onResume.
	 */
	public SensorManager sensorManager;

	/**
	 * Looked up in onResume with getDefaultSensor, which returns null on devices that lack that
	 * sensor type.
	 */
	private Sensor gyroscopeSensor;
	private Sensor accelerometerSensor;
	private Sensor magneticFieldSensor;
	private Sensor gravitySensor;
	private Sensor pressureSensor;
	/**
	 * Written only by the global settings OK handler; the screen flag itself is set on
	 * contentView.
	 */
	private boolean keepScreenOn;
	/**
	 * Root view of the current layout; it is looked up again after every setContentView, because
	 * each call replaces the view tree.
	 */
	public View contentView;

	// Raw and calibrated sensor output
	public float[] gyroRate = new float[3];
	/**
	 * Per-axis gyro bias in rad/s, subtracted from the remapped gyro readings; filled by
	 * startCalibration, stored as calibrationGyro0..2 and reloaded in onCreate, with 0 meaning no
	 * correction.
	 */
	private float[] gyroCalibration = new float[3];
	/**
	 * Accelerometer reading after the orientation remap in onSensorChanged; updateAttitude and
	 * zeroRollOffset pass it to SensorManager.getRotationMatrix as the gravity vector.
	 */
	public float[] gravityValues = new float[3];
	/**
	 * Magnetic reading after the same remap as gravityValues, so both vectors share one frame when
	 * they are combined in getRotationMatrix.
	 */
	public float[] magneticValues = new float[3];
	/**
	 * Loaded from offsetGravity0..2 in onCreate, with 0 when a key is absent.
	 */
	private float[] gravityOffset = new float[3];
	
	/**
	 * Smoothed barometer reading in hPa; because it starts at 1000, the first readings are pulled
	 * from 1000 toward the real value over roughly twenty samples.
	 */
	public float measuredPressure = 1000.0f;
	/**
	 * Reference pressure in hPa for the one-argument altitudeFromPressure; it is replaced by
	 * kollsmanPressure only when the altimeter dialog's OK is pressed.
	 */
	public float seaLevelPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
	/**
	 * Working QNH in hPa while the altimeter dialog is open; it is reset to seaLevelPressure each
	 * time the dialog opens.
	 */
	public float kollsmanPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
	/**
	 * Display divisor committed by the altimeter dialog's OK; the dialog copies it into
	 * kollsmanFactor when it opens.
	 */
	public float savedKollsmanFactor = 1.0f;
	/**
	 * Divisor from hPa to the display unit, 1 for hPa and 33.86389 for inHg, so 1013.25 hPa shows
	 * as 1013.25 / 33.86389 ≈ 29.92 inHg; any value above 5.0 is treated as inHg.
	 */
	public float kollsmanFactor = 1.0f; /* use 33.86389f for inHg conversion */
	/**
	 * Bound to the dialog's QNH field each time the altimeter dialog opens.
	 */
	public TextView qnhTextView = null;
	/**
	 * Altitude in meters shown in the altimeter dialog; it starts from pressureAltitude and
	 * changes when the user sets the QNH or the altitude.
	 */
	public double altitudeMeters = 1;
	/**
	 * Meters-to-display factor, 3.28084 for feet or 1.0 for meters; tests of "> 2.0" pick the "
	 * ft" label.
	 */
	public double altitudeUnitFactor = 1; /* in meters */
	public TextView altitudeTextView = null;
	
	// Integrated sensor output
	private float[] rotationVector = new float[4];
	/**
	 * Row-major 3x3 matrix rebuilt from rotationVector on every gyro event.
	 */
	public float[] rotationMatrix = new float[9];
	/**
	 * 0 means no gyro event has been seen yet, so the first event sets the timestamp without
	 * integrating.
	 */
	private long lastGyroTimestamp = 0;
	
	/**
	 * Written only by updateAttitude when caging; roll carries the same +90 degree shift used in
	 * zeroRollOffset.
	 */
	public float rollDegrees = 0;
	public float pitchDegrees = 0;
	/**
	 * Roll reference captured by zeroRollOffset from the current orientation, or 0 if the rotation
	 * matrix could not be computed.
	 */
	public float rollOffset = 0;

	/**
	 * One entry per layout slot; onResume fills only the first instrumentCount entries and adds
	 * them to the matching layouts.
	 */
	private Instrument[] instruments = new Instrument[6];
    /**
     * Direct references to each instrument, so click handlers and the sensor loop can reach an
     * instrument whatever slot it occupies; onResume creates fresh instances on every call.
     */
    SpeedIndicator speedIndicator = null;
    AttitudeIndicator attitudeIndicator = null;
    Altimeter altimeter = null;
    TurnAndBankIndicator turnAndBankIndicator = null;
    HeadingIndicator headingIndicator = null;
    VerticalSpeedIndicator verticalSpeedIndicator = null;
	
	/**
	 * Gates the instrument updates at the end of onSensorChanged; it is false during calibration
	 * and while paused, and true at the end of onResume.
	 */
	private boolean sensorsReady = false;
    /**
     * Held in a field so the calibration thread can dismiss the dialog that startCalibration
     * showed.
     */
    private AlertDialog calibrationDialog = null;
    
	public LocationManager locationManager = null;

	/**
	 * Speed from the latest GPS fix, as Location.getSpeed reports it.
	 */
	public float gpsSpeed = 0;
	/**
	 * Stored as 360 minus the GPS bearing, so a bearing of 90 becomes 270 and a bearing of 0
	 * becomes 360.
	 */
	public float gpsBearing = 0;
	public double previousGpsAltitude = 0;
	/**
	 * Altitude change between the last two GPS fixes, in meters.
	 */
	public double gpsAltitudeDelta = 0;
	public long lastLocationTime = 0;
	/**
	 * Milliseconds between the last two GPS fixes, measured with System.nanoTime.
	 */
	public long locationSampleMs = 0;
	
	/**
	 * Altitude in meters computed from the smoothed pressure and seaLevelPressure on each
	 * barometer event.
	 */
	public double pressureAltitude = 0;
	/**
	 * Change in pressureAltitude since the previous barometer event.
	 */
	public double pressureAltitudeDelta = 0;
	public long lastPressureTime = 0;
	/**
	 * Milliseconds between the last two barometer events.
	 */
	public long pressureSampleMs = 0;

	/**
	 * Milliseconds since the stored magnetic sample was last refreshed; recomputed on every
	 * magnetic event.
	 */
	public long magneticSampleMs = 0;
	public long lastMagneticUpdate = 0;
	/**
	 * Snapshot of magneticValues, refreshed at most once per 200 ms in onSensorChanged.
	 */
	public double magneticX = 0;
	public double magneticY = 0;
	public double magneticZ = 0;

	/**
	 * Context used for dialogs and preferences from inner classes and from the calibration thread.
	 */
	public Activity activityContext = this;

	/**
	 * Feature flags filled from PackageManager in onCreate; hasGyroscope also decides which sensor
	 * events drive the attitude, turn and heading instruments.
	 */
	public boolean hasGps = false;
	/**
	 * Updated by onCreate, showSensorInfo and the location provider callbacks.
	 */
	public boolean gpsEnabled = false;
	public boolean hasGyroscope = false;
	public boolean hasAccelerometer = false;
	public boolean hasCompass = false;
	public boolean hasBarometer = false;
	/**
	 * Set from the stored vertical speed source when the vertical speed dialog opens.
	 */
	public boolean verticalSpeedUsesPressure = false;
	        
	/**
	 * Position of the last touch release on the attitude indicator; the click that follows reads
	 * it to decide whether the tap lands in the caging corner.
	 */
	private float touchX = 0;
	private float touchY = 0;

	/**
	 * When true, onSensorChanged uses the second set of axis mappings, which exchanges the device
	 * X and Y axes.
	 */
	private boolean sensorSwapXY = false;
	
	public int deviceOrientation = 0; // 0 = normal, 1 = upside down, 2 = portrait, 3 = portrait upside down

	/**
	 * Either 2 or 6; it picks activity_main_2 or activity_main and how many slots onResume fills.
	 */
	public int instrumentCount = 6;
	/**
	 * One-based type code per slot, matching the switch in onResume: 1 speed, 2 attitude, 3
	 * altimeter, 4 turn and bank, 5 heading, 6 vertical speed; a spinner's position is its code
	 * minus 1.
	 */
	public int[] instrumentTypes = new int[6];
	
	/**
	 * Keeps every type in at most one slot: the changed slot gets the new type, and any other slot
	 * that already held it gets the changed slot's old type. For example, with codes
	 * [1,2,3,4,5,6], picking position 2 in spinner 0 sets slot 0 to 3 and moves slot 2 to code 1
	 * and position 0.
	 */
	private void swapInstrumentType(Spinner[] spinners, int changedSpinner, int oldInstrumentType, int instrumentType) {
		int swappedSpinner;
		instrumentTypes[changedSpinner] = instrumentType + 1;
		// When instrumentType equals oldInstrumentType, a matching slot is set back to the same
		// value, so a reselection changes nothing.
		for (swappedSpinner = 0; swappedSpinner < 6; swappedSpinner++) {
			if (instrumentTypes[swappedSpinner] - 1 == instrumentType && swappedSpinner != changedSpinner) {
				// setSelection later fires that spinner's own listener, but instrumentTypes is
				// already updated, so that call is a reselection and changes nothing further.
				spinners[swappedSpinner].setSelection(oldInstrumentType);
				instrumentTypes[swappedSpinner] = oldInstrumentType + 1;
			}
		}
	}

	/**
	 * Computes roll and pitch from the latest gravity and magnetic vectors for caging; if
	 * getRotationMatrix returns false, rollDegrees and pitchDegrees keep their previous values.
	 */
	private void updateAttitude() {
		/* This is used to cage the attitude indicator and resync it with the magnetic field sensors */
    	float R[] = new float[9];
    	float I[] = new float[9];
		float values[] = new float[3];

		boolean success = SensorManager.getRotationMatrix(R, I, gravityValues, magneticValues);
		if (success) {
		    // getOrientation fills azimuth, pitch and roll in radians at indices 0, 1 and 2.
		    SensorManager.getOrientation(R, values);
		    float rollRad = values[2];
		    float rollDeg = (float) Math.toDegrees(rollRad);
		    float pitchRad = values[1];
		    float pitchDeg = (float) Math.toDegrees(pitchRad);
		    // The +90 degree shift is the same one zeroRollOffset applies, so both share one roll
		    // reference.
		    rollDegrees = rollDeg + 90.0f;
			pitchDegrees = pitchDeg;
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled, then averages gyroRate on a background thread for
	 * six seconds and stores the averages as the new gyro bias.
	 */
	private void startCalibration() {
 		Thread calibrationThread = new Thread(new Runnable() {
			public void run() {
				// Stops the instrument updates while the bias is being measured.
				sensorsReady = false;
				// Clearing the bias first means gyroRate holds raw remapped rates from the next
				// gyro event on, so the average measures the full bias.
				gyroCalibration[0] = 0;
				gyroCalibration[1] = 0;
				gyroCalibration[2] = 0;
				double gyroRateXSum = 0;
				double gyroRateYSum = 0;
				double gyroRateZSum = 0;
				long count = 0;
				Date startTime = new Date();
				Date now = new Date();
				// Samples in a tight loop instead of per sensor event, so count is the number of
				// loop passes and each gyro reading is weighted by how long it stayed current; the
				// loop runs at least once, so count is never 0.
				while ((now.getTime() - startTime.getTime()) < 6000) {
					gyroRateXSum += gyroRate[0];
					gyroRateYSum += gyroRate[1];
					gyroRateZSum += gyroRate[2];
					count++;
					now = new Date();
				}
				// For example, if gyroRate[2] stayed at 0.01 rad/s for the whole six seconds,
				// gyroCalibration[2] becomes 0.01.
				gyroCalibration[0] = (float) (gyroRateXSum / count);
				gyroCalibration[1] = (float) (gyroRateYSum / count);
				gyroCalibration[2] = (float) (gyroRateZSum / count);
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(activityContext);
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
						.edit();
				sharedPreferencesEditor.putFloat("calibrationGyro0", gyroCalibration[0]);
				sharedPreferencesEditor.putFloat("calibrationGyro1", gyroCalibration[1]);
				sharedPreferencesEditor.putFloat("calibrationGyro2", gyroCalibration[2]);
				// commit writes synchronously; onCreate reads these keys on the next start.
				sharedPreferencesEditor.commit();
				// The dialog is dismissed before updates resume, so the instruments start from the
				// new bias.
				calibrationDialog.dismiss();
				sensorsReady = true;
			}
		});
 		// The dialog is created and shown before the thread starts, so calibrationDialog is
 		// already assigned when the thread calls dismiss.
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setCancelable(false);
 		builder.setTitle("Calibrating sensors, don't move the device...");
 		calibrationDialog = builder.create();
 		calibrationDialog.setCanceledOnTouchOutside(false);
 		calibrationDialog.show();
		calibrationThread.start();
	}

	/**
	 * Records the current roll, with the same +90 degree shift as updateAttitude, as rollOffset;
	 * the local rollDegrees hides the field, so a failed rotation matrix sets rollOffset to 0 and
	 * leaves the field untouched.
	 */
	private void zeroRollOffset() {
    	float R[] = new float[9];
    	float I[] = new float[9];
    	
		float values[] = new float[3];

		float rollDegrees = 0;
		boolean success = SensorManager.getRotationMatrix(R, I, gravityValues, magneticValues);
		if (success) {
		    SensorManager.getOrientation(R, values);
		    float rollRad = values[2];
		    float rollDeg = (float) Math.toDegrees(rollRad);
		    rollDegrees = rollDeg + 90.0f;
		}
		
		rollOffset = rollDegrees;
	}

	/**
	 * Shows the info_disclaimer layout in a dialog that only closes from its OK button.
	 */
	private void showDisclaimer() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.info_disclaimer);
		dialog.setTitle("Disclaimer");
		dialog.setOwnerActivity(this);
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	
	/**
	 * Opens the layout dialog with six spinners and a 2-or-6 choice; the spinners edit
	 * instrumentTypes in place, and only OK saves them and rebuilds the screen.
	 */
	private void showInstrumentLayout() {
		final Spinner[] spinners = new Spinner[6];
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_instrumentlayout);
		dialog.setTitle("Instrument Layout");
		dialog.setOwnerActivity(this);
		spinners[0] = (Spinner) dialog.findViewById(R.id.spinnerInstrument1);
		spinners[1] = (Spinner) dialog.findViewById(R.id.spinnerInstrument2);
		spinners[2] = (Spinner) dialog.findViewById(R.id.spinnerInstrument3);
		spinners[3] = (Spinner) dialog.findViewById(R.id.spinnerInstrument4);
		spinners[4] = (Spinner) dialog.findViewById(R.id.spinnerInstrument5);
		spinners[5] = (Spinner) dialog.findViewById(R.id.spinnerInstrument6);
		// Read through the owner activity, which setOwnerActivity has just set.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(dialog.getOwnerActivity());
		final RadioButton radioButton2instruments = (RadioButton) dialog.findViewById(R.id.Radio2Instruments);
		// Choosing two instruments greys out the labels and spinners for slots 3 to 6, and
		// choosing six enables them again; the hidden slots keep their values.
		radioButton2instruments.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				TextView t = (TextView) dialog.findViewById(R.id.textView3);
				t.setEnabled(false);
				t = (TextView) dialog.findViewById(R.id.textView4);
				t.setEnabled(false);
				t = (TextView) dialog.findViewById(R.id.textView5);
				t.setEnabled(false);
				t = (TextView) dialog.findViewById(R.id.textView6);
				t.setEnabled(false);
				Spinner s = (Spinner) dialog.findViewById(R.id.spinnerInstrument3);
				s.setEnabled(false);
				s = (Spinner) dialog.findViewById(R.id.spinnerInstrument4);
				s.setEnabled(false);
				s = (Spinner) dialog.findViewById(R.id.spinnerInstrument5);
				s.setEnabled(false);
				s = (Spinner) dialog.findViewById(R.id.spinnerInstrument6);
				s.setEnabled(false);
			}
		});
		final RadioButton radioButton6instruments = (RadioButton) dialog.findViewById(R.id.Radio6Instruments);
		radioButton6instruments.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				TextView t = (TextView) dialog.findViewById(R.id.textView3);
				t.setEnabled(true);
				t = (TextView) dialog.findViewById(R.id.textView4);
				t.setEnabled(true);
				t = (TextView) dialog.findViewById(R.id.textView5);
				t.setEnabled(true);
				t = (TextView) dialog.findViewById(R.id.textView6);
				t.setEnabled(true);
				Spinner s = (Spinner) dialog.findViewById(R.id.spinnerInstrument3);
				s.setEnabled(true);
				s = (Spinner) dialog.findViewById(R.id.spinnerInstrument4);
				s.setEnabled(true);
				s = (Spinner) dialog.findViewById(R.id.spinnerInstrument5);
				s.setEnabled(true);
				s = (Spinner) dialog.findViewById(R.id.spinnerInstrument6);
				s.setEnabled(true);
		    }
		});

		// One adapter, built from the instrument_names array, is shared by all six spinners, so
		// position p in any spinner means type code p + 1.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.instrument_names, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinners[0].setAdapter(adapter);
		spinners[1].setAdapter(adapter);
		spinners[2].setAdapter(adapter);
		spinners[3].setAdapter(adapter);
		spinners[4].setAdapter(adapter);
		spinners[5].setAdapter(adapter);
		
		// Reloads the stored count, so the radio button reflects the saved setting, not an unsaved
		// choice.
		instrumentCount = sharedPreferences.getInt("NumberOfInstruments", 6 );
		if (instrumentCount == 6) {
			// performClick both checks the radio button and runs its listener, so the enabled
			// state matches the stored count.
			radioButton6instruments.performClick();
		} else {
			radioButton2instruments.performClick();
		}
		// Loads the stored type codes, defaulting to 1..6 in order, and selects position code
		// minus 1 in each spinner; onResume reloads these from preferences before it builds the
		// screen, so a cancelled dialog does not change the layout.
		instrumentTypes[0] = sharedPreferences.getInt("Instrument1Type", 1 );
		spinners[0].setSelection(instrumentTypes[0] - 1);
		instrumentTypes[1] = sharedPreferences.getInt("Instrument2Type", 2 );
		spinners[1].setSelection(instrumentTypes[1] - 1);
		instrumentTypes[2] = sharedPreferences.getInt("Instrument3Type", 3 );
		spinners[2].setSelection(instrumentTypes[2] - 1);
		instrumentTypes[3] = sharedPreferences.getInt("Instrument4Type", 4 );
		spinners[3].setSelection(instrumentTypes[3] - 1);
		instrumentTypes[4] = sharedPreferences.getInt("Instrument5Type", 5 );
		spinners[4].setSelection(instrumentTypes[4] - 1);
		instrumentTypes[5] = sharedPreferences.getInt("Instrument6Type", 6 );
		spinners[5].setSelection(instrumentTypes[5] - 1);

		// Listeners are attached after the initial selections; a callback that reports the stored
		// position is a reselection and changes nothing.
		spinners[0].setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				Spinner s = (Spinner) parent;
				int i = s.getSelectedItemPosition();
				int oldInstrumentType = instrumentTypes[0] - 1;
				swapInstrumentType(spinners,0,oldInstrumentType,i);
			}
		
			public void onNothingSelected(AdapterView<?> arg0) {
			}						
		});
		spinners[1].setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				Spinner s = (Spinner) parent;
				int i = s.getSelectedItemPosition();
				int oldInstrumentType = instrumentTypes[1] - 1;
				swapInstrumentType(spinners,1,oldInstrumentType,i);
			}
		
			public void onNothingSelected(AdapterView<?> arg0) {
			}						
		});
		spinners[2].setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				Spinner s = (Spinner) parent;
				int i = s.getSelectedItemPosition();
				int oldInstrumentType = instrumentTypes[2] - 1;
				swapInstrumentType(spinners,2,oldInstrumentType,i);
			}
		
			public void onNothingSelected(AdapterView<?> arg0) {
			}						
		});
		spinners[3].setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				Spinner s = (Spinner) parent;
				int i = s.getSelectedItemPosition();
				int oldInstrumentType = instrumentTypes[3] - 1;
				swapInstrumentType(spinners,3,oldInstrumentType,i);
			}
		
			public void onNothingSelected(AdapterView<?> arg0) {
			}						
		});
		spinners[4].setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				Spinner s = (Spinner) parent;
				int i = s.getSelectedItemPosition();
				int oldInstrumentType = instrumentTypes[4] - 1;
				swapInstrumentType(spinners,4,oldInstrumentType,i);
			}
		
			public void onNothingSelected(AdapterView<?> arg0) {
			}						
		});
		spinners[5].setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				Spinner s = (Spinner) parent;
				int i = s.getSelectedItemPosition();
				int oldInstrumentType = instrumentTypes[5] - 1;
				swapInstrumentType(spinners,5,oldInstrumentType,i);
			}
		
			public void onNothingSelected(AdapterView<?> arg0) {
			}						
		});
		
		// Saves the count and all six types and then rebuilds the screen.
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(dialog.getOwnerActivity());
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
								.edit();
						RadioButton radioButton;
						radioButton = (RadioButton) dialog.findViewById(R.id.Radio2Instruments);
						// The checked radio button decides the count; anything other than the
						// two-instrument choice saves 6.
						if (radioButton.isChecked()) {
							sharedPreferencesEditor.putInt("NumberOfInstruments",2);
							instrumentCount = 2;
						} else {
							sharedPreferencesEditor.putInt("NumberOfInstruments",6);
							instrumentCount = 6;
						}
						Spinner s = null;
						s = (Spinner) dialog.findViewById(R.id.spinnerInstrument1);
						instrumentTypes[0] = s.getSelectedItemPosition() + 1;
						sharedPreferencesEditor.putInt("Instrument1Type", instrumentTypes[0]);
						s = (Spinner) dialog.findViewById(R.id.spinnerInstrument2);
						instrumentTypes[1] = s.getSelectedItemPosition() + 1;
						sharedPreferencesEditor.putInt("Instrument2Type", instrumentTypes[1]);
						s = (Spinner) dialog.findViewById(R.id.spinnerInstrument3);
						instrumentTypes[2] = s.getSelectedItemPosition() + 1;
						sharedPreferencesEditor.putInt("Instrument3Type", instrumentTypes[2]);
						s = (Spinner) dialog.findViewById(R.id.spinnerInstrument4);
						instrumentTypes[3] = s.getSelectedItemPosition() + 1;
						sharedPreferencesEditor.putInt("Instrument4Type", instrumentTypes[3]);
						s = (Spinner) dialog.findViewById(R.id.spinnerInstrument5);
						instrumentTypes[4] = s.getSelectedItemPosition() + 1;
						sharedPreferencesEditor.putInt("Instrument5Type", instrumentTypes[4]);
						s = (Spinner) dialog.findViewById(R.id.spinnerInstrument6);
						instrumentTypes[5] = s.getSelectedItemPosition() + 1;
						sharedPreferencesEditor.putInt("Instrument6Type", instrumentTypes[5]);
						sharedPreferencesEditor.commit();
						dialog.dismiss();
						// Calls onResume directly, so the layout and instruments are rebuilt at
						// once with the new count and types.
						MainActivity.this.onResume();
					}
				});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
		
	/**
	 * Lists which sensors exist; GPS status is queried again here and stored in gpsEnabled, while
	 * the other lines come from the feature flags set in onCreate.
	 */
	private void showSensorInfo() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.info_sensors);
		dialog.setTitle("Sensor Information");
		dialog.setOwnerActivity(this);
		final TextView textGPS = (TextView) dialog.findViewById(R.id.TextView01);
		final TextView textGyro = (TextView) dialog.findViewById(R.id.TextView02);
		final TextView textAccelerometer = (TextView) dialog.findViewById(R.id.TextView03);
		final TextView textCompass = (TextView) dialog.findViewById(R.id.TextView04);
		final TextView textBarometer = (TextView) dialog.findViewById(R.id.TextView05);
		if (hasGps) {
			// Only queried when hasGps is true.
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (gpsEnabled) {
				textGPS.setText("GPS: exists and enabled");
			} else {
				textGPS.setText("GPS: exists but disabled");
			}
		} else {
			textGPS.setText("GPS: does not exist");
		}
		if (hasGyroscope) { 
			textGyro.setText("Gyro: exists"); 
		} else {
			textGyro.setText("Gyro: does not exist"); 
		}
		if (hasAccelerometer) { 
			textAccelerometer.setText("Accelerometer: exists"); 
		} else {
			textAccelerometer.setText("Accelerometer: does not exist"); 
		}
		if (hasCompass) { 
			textCompass.setText("Magnetic sensor (compass): exists"); 
		} else {
			textCompass.setText("Magnetic sensor (compass): does not exist"); 
		}
		if (hasBarometer) { 
			textBarometer.setText("Air pressure sensor: exists"); 
		} else {
			textBarometer.setText("Air pressure sensor: does not exist"); 
		}
		
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Shows the sensor axis, keep-screen-on and device orientation settings; opening the dialog
	 * sets sensorSwapXY and deviceOrientation from the stored values, and OK applies and saves the
	 * choices.
	 */
	private void showGlobalSettings() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_global);
		dialog.setTitle("Settings");
		dialog.setOwnerActivity(this);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(dialog.getOwnerActivity());
		RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.RadioButtonNormal);
		RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.RadioButtonSwapXY);
		RadioButton ks1 = (RadioButton) dialog.findViewById(R.id.RadioButtonYes);
		RadioButton ks2 = (RadioButton) dialog.findViewById(R.id.RadioButtonNo);
		RadioButton dev1 = (RadioButton) dialog.findViewById(R.id.RadioButtonDeviceNormal);
		RadioButton dev2 = (RadioButton) dialog.findViewById(R.id.RadioButtonDeviceUpsideDown);
		RadioButton dev3 = (RadioButton) dialog.findViewById(R.id.RadioButtonDeviceNormalPortrait);
		RadioButton dev4 = (RadioButton) dialog.findViewById(R.id.RadioButtonDeviceUpsideDownPortrait);
		// Any stored value other than "Normal" counts as swapped axes.
		String mode = sharedPreferences.getString("SensorOrientation", "Normal");
		if (mode.equals("Normal")) {
			rb1.setChecked(true);
			sensorSwapXY = false;
		} else {
			rb2.setChecked(true);
			sensorSwapXY = true;
		}
		mode = sharedPreferences.getString("KeepScreenAlive", "Yes");
		if (mode.equals("Yes")) {
			ks1.setChecked(true);
		} else {
			ks2.setChecked(true);
		}
		mode = sharedPreferences.getString("DeviceOrientation", "Normal");
		// A stored string outside the four known values leaves every orientation button unchecked
		// and deviceOrientation unchanged.
		switch (mode) {
		case "Normal":
			dev1.setChecked(true);
			deviceOrientation = 0;
			break;
		case "UpsideDown":
			dev2.setChecked(true);
			deviceOrientation = 1;
			break;
		case "Portrait":
			dev3.setChecked(true);
			deviceOrientation = 2;
			break;
		case "PortraitUpsideDown":
			dev4.setChecked(true);
			deviceOrientation = 3;
			break;
		}
		
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(dialog.getOwnerActivity());
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
								.edit();
						RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupSensorOrientation);
						// The checked button's position in its group picks the value; any position
						// other than 0 saves "SwapXY".
						int i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
						switch (i) {
						case 0:
							sharedPreferencesEditor.putString("SensorOrientation", "Normal");
							sensorSwapXY = false;
							break;
						default:
							sharedPreferencesEditor.putString("SensorOrientation", "SwapXY");
							sensorSwapXY = true;
							break;
						}
						rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupKeepScreenAlive);
						i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
						// Position 0 keeps the screen on; the flag is applied to contentView at
						// once as well as saved.
						switch (i) {
						case 0:
							sharedPreferencesEditor.putString("KeepScreenAlive", "Yes");
							keepScreenOn = true;
							contentView.setKeepScreenOn(true);
							break;
						default:
							sharedPreferencesEditor.putString("KeepScreenAlive", "No");
							keepScreenOn = false;
							contentView.setKeepScreenOn(false);
							break;
						}
						rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupDeviceOrientation);
						i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
						// Positions 0 to 3 map to landscape, reverse landscape, portrait and
						// reverse portrait; any other index saves nothing and leaves the
						// orientation as it was.
						switch (i) {
						case 0:
							sharedPreferencesEditor.putString("DeviceOrientation", "Normal");
							deviceOrientation = 0;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case 1:
							sharedPreferencesEditor.putString("DeviceOrientation", "UpsideDown");
							deviceOrientation = 1;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
						case 2:
							sharedPreferencesEditor.putString("DeviceOrientation", "Portrait");
							deviceOrientation = 2;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case 3:
							sharedPreferencesEditor.putString("DeviceOrientation", "PortraitUpsideDown");
							deviceOrientation = 3;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							break;
						}
						// Saved before dismissing, so the stored strings match what onCreate reads
						// on the next start.
						sharedPreferencesEditor.commit();
						dialog.dismiss();
					}
				});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Opens UserManualActivity on top of this one.
	 */
	private void showUserManual() {
		Intent userManualIntent = new Intent(this, UserManualActivity.class);
		this.startActivity(userManualIntent);
	}
	
	/**
	 * Barometric altitude in meters, h = 44330.171 * (1 - (p / p0)^0.190284), using
	 * seaLevelPressure as p0; for example, 900 hPa against 1013.25 hPa gives a ratio of 0.8882,
	 * raised to the power 0.9777, which yields about 989 m.
	 */
	public double altitudeFromPressure(double pressure) {
		double p = pressure/seaLevelPressure;
		p = Math.pow(p, 0.190284);
		p = (1.0-p)*44330.171;
		return p;
	}

	/**
	 * The same formula with an explicit reference pressure, used by the altimeter dialog to
	 * preview a QNH before it is committed.
	 */
	public double altitudeFromPressure(double pressure, double qnh) {
		double p = pressure/qnh;
		p = Math.pow(p, 0.190284);
		p = (1.0-p)*44330.171;
		return p;
	}

	/**
	 * Menu dialog whose buttons each dismiss it first and then open the chosen dialog or screen.
	 */
	public void showMainMenu() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.menu_main);
		dialog.setTitle("Main Menu");
		dialog.setOwnerActivity(this);
		
		final Button buttonDisclaimer = (Button) dialog.findViewById(R.id.buttonDisclaimer);
		buttonDisclaimer
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						MainActivity.this.showDisclaimer();
					}
				});

		final Button buttonInstrumentLayout = (Button) dialog.findViewById(R.id.buttonInstrumentLayout);
		buttonInstrumentLayout
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						MainActivity.this.showInstrumentLayout();
					}
				});

		final Button buttonSettings = (Button) dialog.findViewById(R.id.buttonSettings);
		buttonSettings
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						MainActivity.this.showGlobalSettings();
					}
				});

		final Button buttonUserManual = (Button) dialog.findViewById(R.id.buttonUserManual);
		buttonUserManual
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						MainActivity.this.showUserManual();
					}
				});

		final Button buttonSensorInfo = (Button) dialog.findViewById(R.id.buttonSensorInfo);
		buttonSensorInfo
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						MainActivity.this.showSensorInfo();
					}
				});

		dialog.show();
	}
	
	/**
	 * Solves the barometric formula for the reference pressure: p0 = p / (1 - h /
	 * 44330.171)^5.2553, where 5.2553 is 1 / 0.190284. The second argument is the pressure
	 * measured at that altitude, and callers pass measuredPressure. Example: 989 m and 900 hPa
	 * give about 900 / 0.8882 ≈ 1013.3 hPa.
	 */
	public double pressureFromAltitude(double altitude, double qnh) {
		double p = 1.0 - (altitude/44330.171);
		p = Math.pow(p, 5.255302600323726582);
		p = qnh/p;
		return p;
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
 	public void onAccuracyChanged(Sensor arg0, int arg1) {
 	}

	/**
	 * Opens the altimeter settings. kollsmanPressure and kollsmanFactor are working copies taken
	 * from the committed seaLevelPressure and savedKollsmanFactor, and they are committed back
	 * only by OK.
	 */
	public void onClickAltimeter(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_altimeter);
		dialog.setTitle("Altimeter Settings");
		dialog.setOwnerActivity(this);
		qnhTextView = (TextView) dialog.findViewById(R.id.textViewQNH);
		kollsmanPressure = seaLevelPressure;
		kollsmanFactor = savedKollsmanFactor;
		altitudeTextView = (TextView) dialog.findViewById(R.id.textViewCurrentAltitude);
		// The dialog starts from the last pressure altitude, which was computed with the committed
		// seaLevelPressure.
		altitudeMeters = pressureAltitude;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(dialog.getOwnerActivity());
		RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.RadioButtonPressure);
		RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.RadioButtonGPS);
		RadioButton rf = (RadioButton) dialog.findViewById(R.id.RadioFeet);
		RadioButton rm = (RadioButton) dialog.findViewById(R.id.RadioMeters);
		RadioButton rb3 = (RadioButton) dialog.findViewById(R.id.RadioButtonTraditional);
		RadioButton rb4 = (RadioButton) dialog.findViewById(R.id.RadioButtonModern);
		RadioButton rkh = (RadioButton) dialog.findViewById(R.id.RadioInHg);
		RadioButton rkhpa = (RadioButton) dialog.findViewById(R.id.RadioHPa);
		TextView tkh = (TextView) dialog.findViewById(R.id.TextViewKollsmanWindowUnitLabel);
		TextView tqnh = (TextView) dialog.findViewById(R.id.TextViewQNHLabel);
		Button bqnh = (Button) dialog.findViewById(R.id.buttonSetQNH);
		TextView talt = (TextView) dialog.findViewById(R.id.TextViewCurrentAltitudeLabel);
		Button baltraw = (Button) dialog.findViewById(R.id.buttonSetCurrentAltitude);
		
		// Any stored style other than "modern" checks the traditional button.
		String mode = sharedPreferences.getString("AltimeterStyle", "modern");
		if (mode.equals("modern")) {
			rb4.setChecked(true);
		} else {
			rb3.setChecked(true);
		}
		// With GPS as the source, every QNH and altitude control is disabled, because those
		// settings only apply to the pressure source.
		mode = sharedPreferences.getString("AltimeterDataSource", "airPressure");
		if (mode.equals("airPressure")) {
			rb1.setChecked(true);
			rkh.setEnabled(true);
			rkhpa.setEnabled(true);
			qnhTextView.setEnabled(true);
			tkh.setEnabled(true);
			tqnh.setEnabled(true);
			bqnh.setEnabled(true);
			talt.setEnabled(true);
			altitudeTextView.setEnabled(true);
			baltraw.setEnabled(true);
		} else {
			rb2.setChecked(true);
			rkh.setEnabled(false);
			rkhpa.setEnabled(false);
			qnhTextView.setEnabled(false);
			tkh.setEnabled(false);
			tqnh.setEnabled(false);
			bqnh.setEnabled(false);
			talt.setEnabled(false);
			altitudeTextView.setEnabled(false);
			baltraw.setEnabled(false);
		}
		// Sets the display factor from the stored unit; any value other than "feet" means meters.
		mode = sharedPreferences.getString("AltimeterUnit", "feet");
		if (mode.equals("feet")) {
			rf.setChecked(true);
			altitudeUnitFactor = 3.28084;
		} else {
			rm.setChecked(true);
			altitudeUnitFactor = 1.0;
		}
		// This overrides the savedKollsmanFactor copied above, so the stored unit preference
		// decides the initial display unit.
		mode = sharedPreferences.getString("AltimeterKollsmanUnit", "InHg");
		if (mode.equals("InHg")) {
			rkh.setChecked(true);
			kollsmanFactor = 33.86389f;
		} else {
			rkhpa.setChecked(true);
			kollsmanFactor = 1.0f;
		}

		// The listeners look the views up again from the dialog, because the locals above are not
		// final and cannot be used inside anonymous classes.
		rb1.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				RadioButton rkh = (RadioButton) dialog.findViewById(R.id.RadioInHg);
				RadioButton rkhpa = (RadioButton) dialog.findViewById(R.id.RadioHPa);
				TextView tkh = (TextView) dialog.findViewById(R.id.TextViewKollsmanWindowUnitLabel);
				TextView tqnh = (TextView) dialog.findViewById(R.id.TextViewQNHLabel);
				Button bqnh = (Button) dialog.findViewById(R.id.buttonSetQNH);
				TextView talt = (TextView) dialog.findViewById(R.id.TextViewCurrentAltitudeLabel);
				Button baltraw = (Button) dialog.findViewById(R.id.buttonSetCurrentAltitude);				
				rkh.setEnabled(true);
				rkhpa.setEnabled(true);
				qnhTextView.setEnabled(true);
				tkh.setEnabled(true);
				tqnh.setEnabled(true);
				bqnh.setEnabled(true);
				talt.setEnabled(true);
				altitudeTextView.setEnabled(true);
				baltraw.setEnabled(true);
			}
		});
		rb2.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				RadioButton rkh = (RadioButton) dialog.findViewById(R.id.RadioInHg);
				RadioButton rkhpa = (RadioButton) dialog.findViewById(R.id.RadioHPa);
				TextView tkh = (TextView) dialog.findViewById(R.id.TextViewKollsmanWindowUnitLabel);
				TextView tqnh = (TextView) dialog.findViewById(R.id.TextViewQNHLabel);
				Button bqnh = (Button) dialog.findViewById(R.id.buttonSetQNH);
				TextView talt = (TextView) dialog.findViewById(R.id.TextViewCurrentAltitudeLabel);
				Button baltraw = (Button) dialog.findViewById(R.id.buttonSetCurrentAltitude);				
				rkh.setEnabled(false);
				rkhpa.setEnabled(false);
				qnhTextView.setEnabled(false);
				tkh.setEnabled(false);
				tqnh.setEnabled(false);
				bqnh.setEnabled(false);
				talt.setEnabled(false);
				altitudeTextView.setEnabled(false);
				baltraw.setEnabled(false);
			}
		});
		// Switching units only reformats the same altitude; for example, 300 m shows as 984 ft.
		rf.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	altitudeUnitFactor = 3.28084;
		    	String str = String.format("%1.0f", altitudeMeters * altitudeUnitFactor );
		    	altitudeTextView.setText( str + " ft" );
			}
		});
		rm.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				altitudeUnitFactor = 1.0;
		    	String str = String.format("%1.0f", altitudeMeters * altitudeUnitFactor );
		    	altitudeTextView.setText( str + " m" );
			}
		});
		// Switching the QNH unit reformats the same hPa value; for example, 1013.25 hPa shows as
		// 29.92 In Hg.
		rkh.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				kollsmanFactor = 33.86389f;
		    	String str = String.format("%1.2f", kollsmanPressure / kollsmanFactor );
		    	qnhTextView.setText( str + " In Hg" );
			}
		});
		rkhpa.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				kollsmanFactor = 1.0f;
		    	String str = String.format("%1.2f", kollsmanPressure / kollsmanFactor );
		    	qnhTextView.setText( str + " hPa" );
			}
		});
		// The factor is either 33.86389 or 1.0, so "> 5.0" separates inHg from hPa.
		String str = String.format("%1.2f", kollsmanPressure / kollsmanFactor );
		if (kollsmanFactor > 5.0) {
			qnhTextView.setText( str + " In Hg" );
		} else {
			qnhTextView.setText( str + " hPa" );
		}
		str = String.format("%1.0f", altitudeMeters * altitudeUnitFactor );
		if (altitudeUnitFactor > 2.0) {
			altitudeTextView.setText( str + " ft" );
		} else {
			altitudeTextView.setText( str + " m" );
		}

		// Asks for a QNH in the current display unit, converts it to hPa and shows the altitude it
		// implies for the current measuredPressure.
		bqnh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
				if (kollsmanFactor > 5.0) {
					alert.setTitle("Set QNH in [In Hg]:");
				} else {
					alert.setTitle("Set QNH in [hPa]:");
				}
				
				// Set an EditText view to get user input 
				final EditText text = new EditText(activityContext);
				text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				alert.setView(text);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					String value = text.getText().toString();
					try {
						// Text that cannot be parsed, an empty field included, throws and is
						// swallowed, so nothing changes.
						float f = Float.parseFloat(value);
						String str = String.format("%1.2f", f);
						if (kollsmanFactor > 5.0) {
							qnhTextView.setText( str + " In Hg" );
						} else {
							qnhTextView.setText( str + " hPa" );
						}
						// For example, 29.92 inHg × 33.86389 ≈ 1013.2 hPa.
						kollsmanPressure = f * kollsmanFactor;
						altitudeMeters = altitudeFromPressure( measuredPressure, kollsmanPressure);
						str = String.format("%1.0f", altitudeMeters * altitudeUnitFactor );
						if (altitudeUnitFactor > 2.0) {
							altitudeTextView.setText( str + " ft" );
						} else {
							altitudeTextView.setText( str + " m" );
						}
					} catch(Exception e) {;};
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  dialog.cancel();
					}
				});
					  
				alert.show();
			}
		});

		// Asks for the current true altitude and derives the QNH that would make the pressure
		// altitude match it.
		baltraw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
				if (altitudeUnitFactor > 2.0) {
					alert.setTitle("Set current altitude [ft]:");
				} else {
					alert.setTitle("Set current altitude [m]:");
				}
				
				// Set an EditText view to get user input 
				final EditText text = new EditText(activityContext);
				text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				alert.setView(text);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					String value = text.getText().toString();
					try {
						float f = Float.parseFloat(value);
						String str = String.format("%1.0f", f);
						if (altitudeUnitFactor > 2.0) {
							altitudeTextView.setText( str + " ft" );
							// Converts feet to meters; for example, 1000 ft becomes 304.8 m.
							altitudeMeters = f * 0.3047999902464003;
						} else {
							altitudeTextView.setText( str + " m" );
							altitudeMeters = f;
						}
						// Back-computes the QNH from the entered altitude and the current smoothed
						// pressure, as pressureFromAltitude shows.
						kollsmanPressure = (float) pressureFromAltitude( altitudeMeters, measuredPressure );
						str = String.format("%1.2f", kollsmanPressure/ kollsmanFactor );
						if (kollsmanFactor > 5.0) {
							qnhTextView.setText( str + " In Hg" );
						} else {
							qnhTextView.setText( str + " hPa" );
						}
					} catch(Exception e) {;};
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  dialog.cancel();
					}
				});
					  
				alert.show();
			}
		});

		// Commits the working QNH and unit factor to the fields the sensor loop uses, saves the
		// four radio choices, and re-initializes the altimeter.
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// The QNH is kept only in memory; it is not written to preferences, so
						// seaLevelPressure falls back to its standard-atmosphere initial value on
						// a new activity instance.
						seaLevelPressure = kollsmanPressure;
						savedKollsmanFactor = kollsmanFactor;
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(dialog.getOwnerActivity());
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
								.edit();
						RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.RadioGroupStyle);
						View radioButtonView = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
						int idx = radioGroup.indexOfChild(radioButtonView);
						// Position 0 in the style group is saved as "traditional" and any other
						// position as "modern".
						if (idx == 0) {
							sharedPreferencesEditor.putString("AltimeterStyle", "traditional");
						} else {
							sharedPreferencesEditor.putString("AltimeterStyle", "modern");
						}
						radioGroup = (RadioGroup) dialog.findViewById(R.id.RadioGroupSource);
						radioButtonView = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
						idx = radioGroup.indexOfChild(radioButtonView);
						if (idx == 0) {
							sharedPreferencesEditor.putString("AltimeterDataSource", "airPressure");
						} else {
							sharedPreferencesEditor.putString("AltimeterDataSource", "gps");
						}
						radioGroup = (RadioGroup) dialog.findViewById(R.id.RadioGroupUnit);
						radioButtonView = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
						idx = radioGroup.indexOfChild(radioButtonView);
						if (idx == 0) {
							sharedPreferencesEditor.putString("AltimeterUnit", "feet");
						} else {
							sharedPreferencesEditor.putString("AltimeterUnit", "meters");
						}
						radioGroup = (RadioGroup) dialog.findViewById(R.id.RadioGroupKollsman);
						radioButtonView = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
						idx = radioGroup.indexOfChild(radioButtonView);
						if (idx == 0) {
							sharedPreferencesEditor.putString("AltimeterKollsmanUnit", "InHg");
						} else {
							sharedPreferencesEditor.putString("AltimeterKollsmanUnit", "hPa");
						}
						sharedPreferencesEditor.commit();
						dialog.dismiss();
						// Called after the preferences are committed, so the altimeter can pick up
						// the new values.
						altimeter.initialize();
					}
				});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		// Opens the main menu and closes this dialog without saving.
		final Button buttonMainMenu = (Button) dialog.findViewById(R.id.buttonMainMenu);
		buttonMainMenu.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.showMainMenu();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * A tap in the bottom-right region, past 65% of both width and height, cages the attitude
	 * indicator at once instead of opening settings. For example, on a 400×400 view a release at
	 * (300, 280) is past 260 on both axes, so it cages.
	 */
	public void onClickAttitudeIndicator(View view) {
		if (touchX > attitudeIndicator.viewWidth * 0.65) {
			if (touchY > attitudeIndicator.viewHeight * 0.65) {
				// Resynchronises roll and pitch from the gravity and magnetic vectors before the
				// indicator is reset.
				updateAttitude();
				attitudeIndicator.resetAttitude();
				return;
			}
		}
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_attitudeindicator);
		dialog.setTitle("Attitude Indicator Settings");
		dialog.setOwnerActivity(this);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(dialog.getOwnerActivity());
		final RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.RadioGyro);
		final RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.RadioGravity);
		final RadioButton rbg0 = (RadioButton) dialog.findViewById(R.id.Radio_Grav0);
		final RadioButton rbg1 = (RadioButton) dialog.findViewById(R.id.Radio_Grav1);
		final RadioButton rbg2 = (RadioButton) dialog.findViewById(R.id.Radio_Grav2);
		final RadioButton rbg3 = (RadioButton) dialog.findViewById(R.id.Radio_Grav3);
		final RadioButton rbg4 = (RadioButton) dialog.findViewById(R.id.Radio_Grav4);
		final RadioButton rbv0 = (RadioButton) dialog.findViewById(R.id.Radio_VS0);
		final RadioButton rbv1 = (RadioButton) dialog.findViewById(R.id.Radio_VS1);
		final RadioButton rbv2 = (RadioButton) dialog.findViewById(R.id.Radio_VS2);
		final RadioButton rbv3 = (RadioButton) dialog.findViewById(R.id.Radio_VS3);
		final RadioButton rbv4 = (RadioButton) dialog.findViewById(R.id.Radio_VS4);
		// A stored source other than "Gyro" or "Gravity" falls back to gyro.
		String mode = sharedPreferences.getString("AttitudeIndicatorSource", "Gyro");
		if (mode.equals("Gyro")) {
			rb1.setChecked(true);
		} else if (mode.equals("Gravity")) {
			rb2.setChecked(true);
		} else { /* default */
			rb1.setChecked(true);
		}
		final RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupSource);
		// Attached after the initial check, so it runs only on user changes; the gravity and
		// vertical speed mix-in controls are enabled only when gyro is the source.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	boolean enabled;
		    	if (rg.getCheckedRadioButtonId() == R.id.RadioGyro) {
		    		enabled = true;
		    		dialog.findViewById(R.id.textViewMixInGravity).setEnabled(enabled);
		    	} else {
		    		enabled = false;
		    		dialog.findViewById(R.id.textViewMixInGravity).setEnabled(enabled);
		    	}
				dialog.findViewById(R.id.Radio_Grav0).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_Grav1).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_Grav2).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_Grav3).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_Grav4).setEnabled(enabled);
				dialog.findViewById(R.id.textViewMixInVertSpeed).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_VS0).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_VS1).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_VS2).setEnabled(enabled);
	 	 		dialog.findViewById(R.id.Radio_VS3).setEnabled(enabled);
				dialog.findViewById(R.id.Radio_VS4).setEnabled(enabled);
		    }
		});

		// Mix-in levels are stored as the strings "0" to "4"; any other stored value checks level
		// 4.
		mode = sharedPreferences.getString("AttitudeIndicatorMixInGravity", "1");
		if (mode.equals("0")) {
			rbg0.setChecked(true);
		} else if (mode.equals("1")) {
			rbg1.setChecked(true);
		} else if (mode.equals("2")) {
			rbg2.setChecked(true);
		} else if (mode.equals("3")) {
			rbg3.setChecked(true);
		} else {
			rbg4.setChecked(true);
		}
		
		mode = sharedPreferences.getString("AttitudeIndicatorMixInVertSpeed", "1");
		if (mode.equals("0")) {
			rbv0.setChecked(true);
		} else if (mode.equals("1")) {
			rbv1.setChecked(true);
		} else if (mode.equals("2")) {
			rbv2.setChecked(true);
		} else if (mode.equals("3")) {
			rbv3.setChecked(true);
		} else {
			rbv4.setChecked(true);
		}

		// Caging recomputes roll and pitch from gravity and magnetic data, resets the indicator,
		// and closes the dialog without saving.
		final Button buttonCage = (Button) dialog.findViewById(R.id.buttonCage);
		buttonCage.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				updateAttitude();
				attitudeIndicator.resetAttitude();
				dialog.dismiss();
			}
		});

		// Starts the six-second gyro calibration, which shows its own dialog, and closes this one.
		final Button buttonCalibrate = (Button) dialog.findViewById(R.id.buttonCalibrate);
		buttonCalibrate.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				startCalibration();
				dialog.dismiss();
			}
		});

		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(dialog.getOwnerActivity());
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
						.edit();
				RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupSource);
				int i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
				// A source index other than 0 or 1 writes nothing, so the stored value is kept.
				switch (i) {
				case 0:
					sharedPreferencesEditor.putString("AttitudeIndicatorSource", "Gyro");
					break;
				case 1:
					sharedPreferencesEditor.putString("AttitudeIndicatorSource", "Gravity");
					break;
				}
				rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupMixInGravity);
				i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
				switch (i) {
				case 0:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInGravity", "0");
					break;
				case 1:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInGravity", "1");
					break;
				case 2:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInGravity", "2");
					break;
				case 3:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInGravity", "3");
					break;
				case 4:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInGravity", "4");
					break;
				}
				
				rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupMixInVertSpeed);
				i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
				switch (i) {
				case 0:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInVertSpeed", "0");
					break;
				case 1:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInVertSpeed", "1");
					break;
				case 2:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInVertSpeed", "2");
					break;
				case 3:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInVertSpeed", "3");
					break;
				case 4:
					sharedPreferencesEditor.putString("AttitudeIndicatorMixInVertSpeed", "4");
					break;
				}
				
				sharedPreferencesEditor.commit();
				dialog.dismiss();
				// Re-initializes the attitude indicator after commit, so the new settings are
				// already stored.
				attitudeIndicator.initialize();
			}
		});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		final Button buttonMainMenu = (Button) dialog
				.findViewById(R.id.buttonMainMenu);
		buttonMainMenu
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.this.showMainMenu();
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Heading source settings; any stored value other than "magnetic" or "gps" checks the
	 * automatic button.
	 */
	public void onClickHeadingIndicator(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_headingindicator);
		dialog.setTitle("Heading Indicator Settings");
		dialog.setOwnerActivity(this);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(dialog.getOwnerActivity());
		RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.RadioButtonMagnetic);
		RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.RadioButtonGPS);
		RadioButton rb3 = (RadioButton) dialog.findViewById(R.id.RadioButtonAutomatic);
		String mode = sharedPreferences.getString("HeadingIndicatorDataSource", "magnetic");
		if (mode.equals("magnetic")) {
			rb1.setChecked(true);
		} else {
			if (mode.equals("gps")) {
				rb2.setChecked(true);
			} else {
				rb3.setChecked(true);
			}
		}
		final Button buttonCalibrate = (Button) dialog.findViewById(R.id.buttonCalibrate);
		buttonCalibrate.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				startCalibration();
				dialog.dismiss();
			}
		});
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(dialog.getOwnerActivity());
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
								.edit();
						RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupSource);
						// Positions 0 and 1 map to magnetic and GPS; any other position, including
						// none checked, saves "automatic".
						int i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
						String str;
						switch (i) {
						case 0:
							str = "magnetic";
							break;
						case 1:
							str = "gps";
							break;
						default:
							str = "automatic";
							break;
						}
						sharedPreferencesEditor.putString("HeadingIndicatorDataSource", str);
						sharedPreferencesEditor.commit();
						dialog.dismiss();
						headingIndicator.initialize();
					}
				});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		final Button buttonMainMenu = (Button) dialog.findViewById(R.id.buttonMainMenu);
		buttonMainMenu.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.showMainMenu();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Speed range and unit settings; a stored mode outside the seven known strings leaves every
	 * button unchecked.
	 */
	public void onClickSpeedIndicator(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_speedindicator);
		dialog.setTitle("Speed Indicator Settings");
		dialog.setOwnerActivity(this);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(dialog.getOwnerActivity());
		RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.Radio480Knots);
		RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.Radio240Knots);
		RadioButton rb3 = (RadioButton) dialog.findViewById(R.id.Radio120Knots);
		RadioButton rb4 = (RadioButton) dialog.findViewById(R.id.Radio120Kmh);
		RadioButton rb5 = (RadioButton) dialog.findViewById(R.id.Radio240Kmh);
		RadioButton rb6 = (RadioButton) dialog.findViewById(R.id.Radio120MPH);
		RadioButton rb7 = (RadioButton) dialog.findViewById(R.id.Radio240MPH);
		String mode = sharedPreferences.getString("SpeedIndicatorMode", "240Knots");
		if (mode.equals("480Knots")) {
			rb1.setChecked(true);
		} else if (mode.equals("240Knots")) {
			rb2.setChecked(true);
		} else if (mode.equals("120Knots")) {
			rb3.setChecked(true);
		} else if (mode.equals("240Kmh")) {
			rb5.setChecked(true);
		} else if (mode.equals("120Kmh")) {
			rb4.setChecked(true);
		} else if (mode.equals("240MPH")) {
			rb7.setChecked(true);
		} else if (mode.equals("120MPH")) {
			rb6.setChecked(true);
		}
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(dialog.getOwnerActivity());
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
						.edit();
				String str;
				RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupRangeUnit);
				// The saved string follows the checked button's position in RadioGroupRangeUnit;
				// with no match, str stays null and the stored mode is kept.
				int i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
				switch (i) {
				case 0:
					str = "480Knots";
					break;
				case 1:
					str = "240Knots";
					break;
				case 2:
					str = "120Knots";
					break;
				case 3:
					str = "240Kmh";
					break;
				case 4:
					str = "120Kmh";
					break;
				case 5:
					str = "240MPH";
					break;
				case 6:
					str = "120MPH";
					break;
				default:
					str = null;
					break;
				}
				if (str != null) {
					sharedPreferencesEditor.putString("SpeedIndicatorMode", str);
				}
				sharedPreferencesEditor.commit();
				dialog.dismiss();
				speedIndicator.initialize();
			}
		});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		final Button buttonMainMenu = (Button) dialog.findViewById(R.id.buttonMainMenu);
		buttonMainMenu.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.showMainMenu();
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Turn indicator settings: instrument type, a sensitivity slider stored as an int (default
	 * 50), gyro calibration, and zeroing of the roll reference.
	 */
	public void onClickTurnAndBankIndicator(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_turnandbankindicator);
		dialog.setTitle("Turn Indicator/Coordinator Settings");
		dialog.setOwnerActivity(this);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(dialog.getOwnerActivity());
		RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.RadioButtonTurnAndBankIndicator);
		RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.RadioButtonTurnCoordinator);
		SeekBar sb1 = (SeekBar) dialog.findViewById(R.id.seekBarSensitivity);
		String mode = sharedPreferences.getString("TurnIndicatorType", "turnandbank");
		if (mode.equals("turnandbank")) {
			rb1.setChecked(true);
		} else {
			rb2.setChecked(true);
		}
		int sensitivity = sharedPreferences.getInt("TurnIndicatorSensitivity", 50 );
		sb1.setProgress(sensitivity);
		final Button buttonCalibrate = (Button) dialog.findViewById(R.id.buttonCalibrate);
		buttonCalibrate.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				startCalibration();
				dialog.dismiss();
			}
		});
		// Zero records the current roll as rollOffset at once, without waiting for OK.
		final Button buttonZero = (Button) dialog.findViewById(R.id.buttonZero);
		buttonZero.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				zeroRollOffset();
				dialog.dismiss();
			}
		});
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(dialog.getOwnerActivity());
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
								.edit();
						String str;
						RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.RadioGroupType);
						int i = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
						// Only position 0 saves "turnandbank"; every other position saves
						// "turncoordinator".
						switch (i) {
						case 0:
							str = "turnandbank";
							break;
						case 1:
							str = "turncoordinator";
							break;
						default:
							str = "turncoordinator";
							break;
						}
						sharedPreferencesEditor.putString("TurnIndicatorType", str);
						SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekBarSensitivity);
						int sensitivity = sb.getProgress();
						sharedPreferencesEditor.putInt("TurnIndicatorSensitivity", sensitivity);
						sharedPreferencesEditor.commit();
						dialog.dismiss();
						turnAndBankIndicator.initialize();
					}
				});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		final Button buttonMainMenu = (Button) dialog.findViewById(R.id.buttonMainMenu);
		buttonMainMenu.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.showMainMenu();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Vertical speed settings; opening the dialog also sets verticalSpeedUsesPressure from the
	 * stored source, and any stored value other than "airPressure" means GPS.
	 */
	public void onClickVerticalSpeedIndicator(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_verticalspeedindicator);
		dialog.setTitle("Vertical Speed Indicator Settings");
		dialog.setOwnerActivity(this);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(dialog.getOwnerActivity());
		RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.RadioButtonPressure);
		RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.RadioButtonGPS);
		RadioButton rb3 = (RadioButton) dialog.findViewById(R.id.RadioFeetMin);
		RadioButton rb4 = (RadioButton) dialog.findViewById(R.id.RadioMetersSecond);
		String mode = sharedPreferences.getString("VerticalSpeedIndicatorDataSource", "airPressure");
		if (mode.equals("airPressure")) {
			rb1.setChecked(true);
			verticalSpeedUsesPressure = true;
		} else {
			rb2.setChecked(true);
			verticalSpeedUsesPressure = false;
		}
		mode = sharedPreferences.getString("VerticalSpeedIndicatorUnit", "feet/min");
		if (mode.equals("feet/min")) {
			rb3.setChecked(true);
		} else {
			rb4.setChecked(true);
		}
		
		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(dialog.getOwnerActivity());
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
								.edit();
						RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.RadioGroupSource);
						View radioButtonView = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
						// Position 0 saves "airPressure"; any other position saves "gps".
						int idx = radioGroup.indexOfChild(radioButtonView);
						if (idx == 0) {
							sharedPreferencesEditor.putString("VerticalSpeedIndicatorDataSource", "airPressure");
						} else {
							sharedPreferencesEditor.putString("VerticalSpeedIndicatorDataSource", "gps");
						}
						radioGroup = (RadioGroup) dialog.findViewById(R.id.RadioGroupUnit);
						radioButtonView = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
						idx = radioGroup.indexOfChild(radioButtonView);
						if (idx == 0) {
							sharedPreferencesEditor.putString("VerticalSpeedIndicatorUnit", "feet/min");
						} else {
							sharedPreferencesEditor.putString("VerticalSpeedIndicatorUnit", "m/s");
						}
						sharedPreferencesEditor.commit();
						dialog.dismiss();
						verticalSpeedIndicator.initialize();
					}
				});
		final Button buttonCancel = (Button) dialog
				.findViewById(R.id.buttonCancel);
		buttonCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		final Button buttonMainMenu = (Button) dialog.findViewById(R.id.buttonMainMenu);
		buttonMainMenu.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.showMainMenu();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sets up the window and layout, applies the stored sensor and screen settings, probes the
	 * hardware, starts GPS, and arms the demo timer; instrument views are built later in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppInitializer.showEula(this);

		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			this.getWindow().setFlags(
					android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} catch (Exception e) {
		}
	
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (this);
		// The stored count chooses between the six-slot and the two-slot layout.
		instrumentCount = sharedPreferences.getInt("NumberOfInstruments", 6 );
		if (instrumentCount == 6) {
			setContentView(R.layout.activity_main);
		} else {
			setContentView(R.layout.activity_main_2);
		}

		contentView = findViewById(R.id.fullscreen_content);

		// Request the legacy menu key on devices that have no hardware menu key
		if (Build.VERSION.SDK_INT > 13)
		{
		    boolean menuKey = false;
		    try
		    {
		        menuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		    }
		    catch (Exception e) {}
		    if (!menuKey)
		    {
		        try
		        {
		            // The flag is read by reflection; if the field is absent or inaccessible, the
		            // exception is ignored and the window is unchanged.
		            getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
		        } catch (NoSuchFieldException e) {
		        } catch (IllegalAccessException e) {}
		    }
		}
		else if (Build.VERSION.SDK_INT >= 14)
		{}
		else
		{
		    try
		    {
		        getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
		    } catch (NoSuchFieldException e) {
		    } catch (IllegalAccessException e) {}
		}

		// With no stored calibration, the bias is 0 and raw gyro rates are used as they are.
		float defaultValue = 0;
		gyroCalibration[0] = sharedPreferences.getFloat("calibrationGyro0", defaultValue);
		gyroCalibration[1] = sharedPreferences.getFloat("calibrationGyro1", defaultValue);
		gyroCalibration[2] = sharedPreferences.getFloat("calibrationGyro2", defaultValue);
		gravityOffset[0] = sharedPreferences.getFloat("offsetGravity0", defaultValue);
		gravityOffset[1] = sharedPreferences.getFloat("offsetGravity1", defaultValue);
		gravityOffset[2] = sharedPreferences.getFloat("offsetGravity2", defaultValue);

		String mode = sharedPreferences.getString("SensorOrientation", "Normal");
		if (mode.equals("Normal")) {
			sensorSwapXY = false;
		} else {
			sensorSwapXY = true;
		}

		mode = sharedPreferences.getString("KeepScreenAlive", "Yes");
		if (mode.equals("Yes")) {
			contentView.setKeepScreenOn(true);
		} else {
			contentView.setKeepScreenOn(false);
		}

		// A stored string outside the four known values leaves deviceOrientation at 0 and does not
		// request an orientation.
		mode = sharedPreferences.getString("DeviceOrientation", "Normal");
		switch (mode) {
		case "Normal":
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			deviceOrientation = 0;
			break;
		case "UpsideDown":
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			deviceOrientation = 1;
			break;
		case "Portrait":
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			deviceOrientation = 2;
			break;
		case "PortraitUpsideDown":
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			deviceOrientation = 3;
			break;
		}

		PackageManager packageManager = this.getPackageManager();
		// These flags only report whether the hardware exists; the sensors themselves are looked
		// up again in onResume.
		hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		hasGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
		hasAccelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		hasBarometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);

		LocationManager localLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (localLocationManager != null) {
			gpsEnabled = localLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} else {
			gpsEnabled = false;
		}
		
		// GPS updates are requested only when the hardware exists and the provider is on; a
		// SecurityException, for example when location permission is missing, turns GPS off for
		// this instance, and onResume then skips it too.
		if (hasGps && gpsEnabled) {
			try {
				locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
				  // Asks for fixes at most every 300 ms, with no minimum distance.
				  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 0, this);
				}
			} catch (SecurityException e) {
				hasGps = false;
				gpsEnabled = false;
				locationManager = null;
			}
		}
		
		// Sends message 1 after five minutes; demoTimer then shows the time-up dialog.
		demoTimer.sendEmptyMessageDelayed(1, 300000); // 5min = 300,000ms
	}	
	
    @Override
    protected void onDestroy() {
        // Stops sensor callbacks, then blocks the main thread for 700 ms before the platform
        // teardown.
        sensorManager.unregisterListener(this);
        try {
			Thread.sleep(700);
		} catch (InterruptedException e) {
			// Just continue...
		}
        super.onDestroy();
    }
        
	/**
	 * Created with the activity, so its messages are handled on the main thread; message 1 shows
	 * the time-up dialog and schedules message 2, and message 2 ends the process.
	 */
	private Handler demoTimer = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        if (msg.what == 1) {
	    		new AlertDialog.Builder(activity)
				    .setTitle("Demo time is up")
				    .setMessage("This demo app will run only for 5 minutes. It is meant for you to be able to determine it's functionality and usefulness. If you like it, please purchase the full version which does not have this restriction.")
				    .setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
							// Back or the OK button ends the process at once; otherwise message 2
							// ends it about seven seconds later.
							if (keyCode == KeyEvent.KEYCODE_BACK) 
								System.exit(0);
							return false;
						}
					})
				    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				        public void onClick(DialogInterface dialog, int which) { 
				        	System.exit(0);
				        } 
				     })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .show();
			demoTimer.sendEmptyMessageDelayed(2, 7000); // 7s
	        }
	        if (msg.what == 2) {
				System.exit(0);
	        }
	    }
	};


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu opens the main menu. Every other key release, Back too, goes to the activity.
		if ( keyCode == KeyEvent.KEYCODE_MENU ) {
			this.showMainMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Stores speed, a mirrored bearing, the altitude change and the time between fixes. On the
	 * first fix the previous altitude and time are 0, so the delta is the whole altitude and the
	 * interval is nanoTime divided by 1e6.
	 */
	@Override
	public void onLocationChanged(Location location) {
		gpsSpeed = location.getSpeed();
		gpsBearing = 360.0f - location.getBearing();
		
		gpsAltitudeDelta = location.getAltitude() - previousGpsAltitude;
		previousGpsAltitude = location.getAltitude();
		long now = System.nanoTime();
		locationSampleMs = (now - lastLocationTime) / 1000000;
		lastLocationTime = now;
	}

    /**
     * Clears sensorsReady first, so no update reaches the instruments once the sensor listeners
     * are removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorsReady = false;
        sensorManager.unregisterListener(this);
        if (locationManager != null)
        	locationManager.removeUpdates(this);;
    }
    
    @Override
    public void onProviderDisabled(String provider) {
    	gpsEnabled = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
    	gpsEnabled = true;
    }

	/**
	 * Rebuilds the whole screen: re-inflates the layout, creates fresh instrument views, fills the
	 * first instrumentCount slots from the stored types, then registers the sensors and marks them
	 * ready. showInstrumentLayout also calls it directly to apply a new layout.
	 */
	@Override
	protected void onResume() {
        super.onResume();
        
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (this);

		// Uses the current instrumentCount, which onCreate or the layout dialog set, and the
		// stored count is then read again below for the slot loop.
		if (instrumentCount == 6) {
			setContentView(R.layout.activity_main);
		} else {
			setContentView(R.layout.activity_main_2);
		}

        contentView = findViewById(R.id.fullscreen_content);
        contentView.setKeepScreenOn(sharedPreferences.getString("KeepScreenAlive", "Yes").equals("Yes"));

        // All instruments share one params object with weight 1, so they split their slot's space
        // equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        	    LinearLayout.LayoutParams.MATCH_PARENT,
        	    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        
        speedIndicator = new SpeedIndicator(this);
        speedIndicator.setLayoutParams(params);
        speedIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.onClickSpeedIndicator(v);
			}
		});

        attitudeIndicator = new AttitudeIndicator(this);
        attitudeIndicator.setLayoutParams(params);
        attitudeIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.onClickAttitudeIndicator(v);
			}
		});

        altimeter = new Altimeter(this);
        altimeter.setLayoutParams(params);
        altimeter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.onClickAltimeter(v);
			}
		});

        turnAndBankIndicator = new TurnAndBankIndicator(this);
        turnAndBankIndicator.setLayoutParams(params);
        turnAndBankIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.onClickTurnAndBankIndicator(v);
			}
		});

        headingIndicator = new HeadingIndicator(this);
        headingIndicator.setLayoutParams(params);
        headingIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.onClickHeadingIndicator(v);
			}
		});

        verticalSpeedIndicator = new VerticalSpeedIndicator(this);
        verticalSpeedIndicator.setLayoutParams(params);
        verticalSpeedIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.onClickVerticalSpeedIndicator(v);
			}
		});
        
        instrumentTypes[0] = sharedPreferences.getInt("Instrument1Type", 1 );
        instrumentTypes[1] = sharedPreferences.getInt("Instrument2Type", 2 );
        instrumentTypes[2] = sharedPreferences.getInt("Instrument3Type", 3 );
        instrumentTypes[3] = sharedPreferences.getInt("Instrument4Type", 4 );
        instrumentTypes[4] = sharedPreferences.getInt("Instrument5Type", 5 );
        instrumentTypes[5] = sharedPreferences.getInt("Instrument6Type", 6 );
        
        instrumentCount = sharedPreferences.getInt("NumberOfInstruments", 6 );

        // Each type code may appear in only one slot, since a view can have only one parent; a
        // stored code outside 1 to 6 matches no case and keeps whatever the slot held before.
        for (int i=0;i<instrumentCount;i++) {
        	switch (instrumentTypes[i]) {
        	case 1:
        		instruments[i] = speedIndicator;
        		break;
        	case 2:
        		instruments[i] = attitudeIndicator;
		        // The touch listener records the release point and returns false, so the normal
		        // click still fires and onClickAttitudeIndicator sees the fresh coordinates.
		        instruments[i].setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getActionMasked();
						switch(action) {
							case (MotionEvent.ACTION_UP) : 
								touchX = event.getX();
								touchY = event.getY();
								return false;
						}
						return false;
					}
				});			
        		break;
        	case 3:
        		instruments[i] = altimeter;
        		break;
        	case 4:
        		instruments[i] = turnAndBankIndicator;
        		break;
        	case 5:
        		instruments[i] = headingIndicator;
        		break;
        	case 6:
        		instruments[i] = verticalSpeedIndicator;
        		break;
        	}
        	// Each instrument gets this activity before initialize runs.
        	instruments[i].activity = this;
        	instruments[i].initialize();
        }
        
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.instrument1layout);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.instrument2layout);
        // The null checks allow layouts that lack some slot containers; the freshly inflated
        // layouts are emptied before the instruments are added.
        if (layout1 != null) layout1.removeAllViews();
        if (layout2 != null) layout2.removeAllViews();

        if (layout1 != null) layout1.addView(instruments[0]);
        if (layout2 != null) layout2.addView(instruments[1]);

        // Slots 3 to 6 are filled only in six-instrument mode.
        if (instrumentCount > 2) {
            LinearLayout layout3 = (LinearLayout) findViewById(R.id.instrument3layout);
            LinearLayout layout4 = (LinearLayout) findViewById(R.id.instrument4layout);
            LinearLayout layout5 = (LinearLayout) findViewById(R.id.instrument5layout);
            LinearLayout layout6 = (LinearLayout) findViewById(R.id.instrument6layout);
            if (layout3 != null) layout3.removeAllViews();
            if (layout4 != null) layout4.removeAllViews();
            if (layout5 != null) layout5.removeAllViews();
            if (layout6 != null) layout6.removeAllViews();

            if (layout3 != null) layout3.addView(instruments[2]);
            if (layout4 != null) layout4.addView(instruments[3]);
            if (layout5 != null) layout5.addView(instruments[4]);
            if (layout6 != null) layout6.addView(instruments[5]);
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        gyroscopeSensor  	= sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gravitySensor  		= sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        pressureSensor  		= sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Gyro, accelerometer and gravity use the faster game rate; the magnetic and pressure
        // sensors use the normal rate.
        sensorManager.registerListener(this, gyroscopeSensor,  		SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, accelerometerSensor,	SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magneticFieldSensor,	SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, gravitySensor,  		SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, pressureSensor,  		SensorManager.SENSOR_DELAY_NORMAL);

		// Requests GPS again because onPause removed the updates, this time at most every 500 ms;
		// it runs only if onCreate set up a location manager.
		if (locationManager != null) {
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
			} catch (SecurityException e) {
			}
		}
		
        // Set last, so onSensorChanged calls the instruments only after they all exist.
        sensorsReady = true;
	}

	/**
	 * Remaps each reading into the app's frame according to sensorSwapXY and deviceOrientation and
	 * updates the shared fields, then, while sensorsReady is true, pushes updates to the
	 * instruments.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
        // In the normal unswapped case, the device's Y and Z are exchanged, so a reading of (0.1,
        // 9.8, 0.3) becomes gravityValues (0.1, 0.3, 9.8); the other cases negate or exchange X
        // and Y for the other mountings.
        case Sensor.TYPE_ACCELEROMETER:
        	if (sensorSwapXY == false) {
        		switch (deviceOrientation) {
        		case 0: // normal
                	gravityValues[0] = event.values[0];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = event.values[1];
        			break;
        		case 1: // upside down
                	gravityValues[0] = -event.values[0];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = -event.values[1];
        			break;
        		case 2: // portrait mode
                	gravityValues[0] = event.values[1];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = -event.values[0];
        			break;
        		case 3: // portrait mode, but upside down
                	gravityValues[0] = -event.values[1];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = event.values[0];
        			break;
        		}
        	} else {
        		switch (deviceOrientation) {
        		case 0: // normal
                	gravityValues[0] = event.values[1];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = -event.values[0];
        			break;
        		case 1: // upside down
                	gravityValues[0] = -event.values[1];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = event.values[0];
        			break;
        		case 2: // portrait mode
                	gravityValues[0] = -event.values[0];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = -event.values[1];
        			break;
        		case 3: // portrait mode, but upside down
                	gravityValues[0] = event.values[0];
                	gravityValues[1] = event.values[2];
                	gravityValues[2] = event.values[1];
        			break;
        		}
        	}
        	break;
        // The gyro Z axis always passes through; X and Y are negated or exchanged per orientation.
        // The bias is subtracted after the remap, matching how startCalibration averaged the
        // remapped rates, so a calibration holds only for the orientation in use when it ran.
        case Sensor.TYPE_GYROSCOPE:
        	if (sensorSwapXY == false) {
        		switch (deviceOrientation) {
        		case 0: // normal
                	gyroRate[0] = event.values[0] - gyroCalibration[0];
                	gyroRate[1] = event.values[1] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		case 1: // upside down
                	gyroRate[0] = -event.values[0] - gyroCalibration[0];
                	gyroRate[1] = -event.values[1] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		case 2: // portrait mode
                	gyroRate[0] = -event.values[1] - gyroCalibration[0];
                	gyroRate[1] = -event.values[0] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		case 3: // portrait mode, but upside down
                	gyroRate[0] = event.values[1] - gyroCalibration[0];
                	gyroRate[1] = event.values[0] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		}
        	} else {
        		switch (deviceOrientation) {
        		case 0: // normal
                	gyroRate[0] = event.values[1] - gyroCalibration[0];
                	gyroRate[1] = -event.values[0] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		case 1: // upside down
                	gyroRate[0] = -event.values[1] - gyroCalibration[0];
                	gyroRate[1] = event.values[0] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		case 2: // portrait mode
                	gyroRate[0] = -event.values[0] - gyroCalibration[0];
                	gyroRate[1] = -event.values[1] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		case 3: // portrait mode, but upside down
                	gyroRate[0] = event.values[0] - gyroCalibration[0];
                	gyroRate[1] = event.values[1] - gyroCalibration[1];
                	gyroRate[2] = event.values[2] - gyroCalibration[2];
        			break;
        		}
        	}
        	if (lastGyroTimestamp != 0) {
        		// Converts the nanosecond timestamp gap to seconds; for example, 20,000,000 ns ×
        		// 1e-9 = 0.02 s.
        		final float dT = (event.timestamp - lastGyroTimestamp) * (1.0f / 1000000000.0f);
        		// Axis of the rotation sample, not normalized yet.
        		double axisX = gyroRate[0];
        		double axisY = gyroRate[1];
        		double axisZ = gyroRate[2];
        		// Calculate the angular speed of the sample
        		double omegaMagnitude = Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);
        		// Normalize the rotation vector to get the axis; a rate of 0 has none and turns nothing
        		if (omegaMagnitude > 0) {
        			axisX /= omegaMagnitude;
        			axisY /= omegaMagnitude;
        			axisZ /= omegaMagnitude;
        		}
        		// Integrate around this axis with the angular speed by the timestep
        		// in order to get a delta rotation from this sample over the timestep
        		// We will convert this axis-angle representation of the delta rotation
        		// into a quaternion before turning it into the rotation matrix.
        		double thetaOverTwo = omegaMagnitude * dT / 2.0f;
        		double sinThetaOverTwo = Math.sin(thetaOverTwo);
        		double cosThetaOverTwo = Math.cos(thetaOverTwo);
        		rotationVector[0] = (float)(sinThetaOverTwo * axisX);
        		rotationVector[1] = (float)(sinThetaOverTwo * axisY);
        		rotationVector[2] = (float)(sinThetaOverTwo * axisZ);
        		rotationVector[3] = (float)cosThetaOverTwo;
           	}
        	// The timestamp is stored after integration, so the next event measures its own
        	// interval.
        	lastGyroTimestamp = event.timestamp;
    		// rotationVector holds only the latest sample's rotation, not a running total, so
    		// rotationMatrix describes the rotation over the last gyro interval.
    		SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector );
        	break;
        case Sensor.TYPE_MAGNETIC_FIELD:
        	// Uses the same tables as the accelerometer, so the gravity and magnetic vectors stay
        	// in one frame for getRotationMatrix.
        	if (sensorSwapXY == false) {
        		switch (deviceOrientation) {
        		case 0: // normal
                	magneticValues[0] = event.values[0];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = event.values[1];
        			break;
        		case 1: // upside down
                	magneticValues[0] = -event.values[0];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = -event.values[1];
        			break;
        		case 2: // portrait mode
                	magneticValues[0] = event.values[1];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = -event.values[0];
        			break;
        		case 3: // portrait mode, but upside down
                	magneticValues[0] = -event.values[1];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = event.values[0];
        			break;
        		}
        	} else {
        		switch (deviceOrientation) {
        		case 0: // normal
                	magneticValues[0] = event.values[1];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = -event.values[0];
        			break;
        		case 1: // upside down
                	magneticValues[0] = -event.values[1];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = event.values[0];
        			break;
        		case 2: // portrait mode
                	magneticValues[0] = -event.values[0];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = -event.values[1];
        			break;
        		case 3: // portrait mode, but upside down
                	magneticValues[0] = event.values[0];
                	magneticValues[1] = event.values[2];
                	magneticValues[2] = event.values[1];
        			break;
        		}
        	}

            long now = System.nanoTime();
        	// Measured from the last stored snapshot, so the snapshot is refreshed only once more
        	// than 200 ms have passed.
        	magneticSampleMs = (now - lastMagneticUpdate) / 1000000;
        	if (magneticSampleMs > 200) {
        		// Every 200ms write one more sample
        		magneticX = magneticValues[0];
        		magneticY = magneticValues[1];
        		magneticZ = magneticValues[2];
        		lastMagneticUpdate = now;
        	}
        	
        	break;
        case Sensor.TYPE_PRESSURE:
            // Exponential smoothing with weight 1/20 for the new reading; for example, 1000 hPa
            // and a reading of 980 give (19000 + 980) / 20 = 999.0 hPa.
            measuredPressure = (float) ((measuredPressure * 19.0 + event.values[0]) / 20.0);
        	// Uses the committed seaLevelPressure, so a new QNH affects this value only after the
        	// altimeter dialog's OK.
        	double altitude = altitudeFromPressure(measuredPressure);
        	pressureAltitudeDelta = altitude - pressureAltitude;
            pressureAltitude = altitude;
            
            // Reuses the now variable declared in the magnetic case; the whole switch body is one
            // scope, so it is assigned here, not declared.
            now = System.nanoTime();
        	pressureSampleMs = (now - lastPressureTime) / 1000000;
        	lastPressureTime = now;
        	break;
        }

        // Gyro events drive the attitude, turn and heading instruments; without a gyroscope,
        // accelerometer events drive attitude and turn. Speed, altimeter and vertical speed, plus
        // heading when there is no gyroscope, are updated on every sensor event of any type.
        if (sensorsReady == true) {
	        switch(event.sensor.getType()) {
	        case Sensor.TYPE_GYROSCOPE:
	        	attitudeIndicator.update();
	        	turnAndBankIndicator.update();
	        	headingIndicator.update();
	        	break;
	        case Sensor.TYPE_ACCELEROMETER:
	        	if (hasGyroscope == false) {
		        	attitudeIndicator.update();
		        	turnAndBankIndicator.update();
	        	}
	        	break;
	        }
	
			speedIndicator.update();
			altimeter.update();
  			if (hasGyroscope == false) {
	  			headingIndicator.update();
  			}
	        verticalSpeedIndicator.update();
        }  
	}

	/**
	 * Available marks GPS as usable; out of service and temporarily unavailable both clear
	 * gpsEnabled, and any other status leaves it unchanged.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch(status){
		case LocationProvider.AVAILABLE:
			gpsEnabled = true;
			break;
		case LocationProvider.OUT_OF_SERVICE:
			gpsEnabled = false;
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			gpsEnabled = false;
			break;
		}
	}
}

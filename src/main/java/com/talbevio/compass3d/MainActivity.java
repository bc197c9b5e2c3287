/*
 * Shows the phone's orientation as a 3D compass rose or a sliding scale, with raw angle readouts
 * and a GPS position, and copies a pose as JSON to the clipboard. Each event from the chosen
 * sensor becomes a SensorTask. The sensor is a rotation-vector type, or the accelerometer paired
 * with the magnetometer. The task turns the readings into a rotation matrix, remaps it for the
 * display rotation and extracts azimuth, pitch and roll in radians, then onPostExecute passes them
 * to showOrientation on the UI thread. showOrientation builds a GeoPose, picks an attitude state,
 * rotates the rose, pointer, gimbals and slide, and fills the text views. Sensors are registered
 * in onStart and released in onStop, GPS is checked and started in onResume and stopped in
 * onPause, and each fix updates mLoc, which the next GeoPose carries.
 */
package com.talbevio.compass3d;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The activity is its own sensor, preference and location listener, so the registrations in
 * onCreate, onStart and startGps all pass this, and onDestroy, onStop and stopGps remove it again.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener, LocationListener
{
  // Logging
  private String LOG_ID = "3DCompass";
  /**
   * Used only to build the SmoothAngle in onStart for the two averaging data-process modes.
   */
  private static final int HIST_LENGTH = 5;
  private static final float HIST_DEPREC = 0.05f;

  // Status
  protected final static long INVALID_TIME_MS = -1;
  /**
   * In radians: a pitch or roll within 0.05 rad (about 2.9 degrees) of zero is shown as zero.
   */
  private final static float VALUE_DRIFT = 0.05f;
  /**
   * Minimum distance in meters between location updates; zero leaves the pacing to the time period
   * given to startGps.
   */
  private static final int MIN_DISTANCE_DELTA = 0;

  // Shared preferences
  SharedPreferences mSharedPreferences = null;

  private ViewGroup mRoseGroup;
  private ImageView mRoseView;
  private ImageView mPointerView;
  private ScaleImageView mSlideView;
  private ImageView mSlideSpacerView;
  private ViewGroup mRoseGimbalView;
  private ViewGroup mSlideGroup;
  private ViewGroup mSlideGimbalView;
  private ViewGroup mDataGroup;
  private Button mSnapshotButton;
  private ClipboardManager mClipboardManager = null;

  private TextView mAzimuthView;
  private TextView mPitchView;
  private TextView mRollView;
  private TextView mTiltView;
  private TextView mDirectionView;
  private TextView mHeadingView;
  private TextView mScreenView;
  private TextView mAttitudeView;
  private TextView mYawRollView;
  private TextView mYawAdjView;
  private TextView mRollAdjView;
  private TextView mLatView;
  private TextView mLngView;
  private TextView mAltView;
  private TextView mTimeView;

  private SensorManager        mSensorManager = null;
  private LocationManager      mLocationManager = null;

  private AlertDialog          errorDialog;
  private AlertDialog          settingsDialog;
  /**
   * Set to the current time by startGps and to INVALID_TIME_MS by requestStart; onLocationChanged
   * moves it back when a fix is older than that.
   */
  private long                 startTime = INVALID_TIME_MS;
  private boolean              isGpsEnabled = false;
  /**
   * isGpsReq is true while the settings dialog has been offered for the status stored in
   * eGpsSetting; checkGps uses the pair to offer settings once for a problem before falling back
   * to an error.
   */
  private boolean              isGpsReq     = false;
  private EGpsStatus           eGpsSetting  = EGpsStatus.EGS_NOT_SET;
  private boolean              isFirstLocation = true;
  private Location             mLocation = null;
  /**
   * Longitude, latitude and altitude in that order, filled by setLocation; null until the first
   * fix, and that null is what GeoPose receives until then.
   */
  private Double[]             mLoc = null;
  /**
   * Message for the error dialog, set by initGps and startGps on their failure paths and left
   * unchanged on success.
   */
  private String               lastError = null;

  private Sensor               mSensor = null;
  private Sensor               mMagSensor = null;

  private Display              mDisplay = null;
  /**
   * Latest readings of the chosen sensor and of the magnetometer, replaced by SensorTask; the
   * accelerometer path combines both, so each event uses the newest value of the other sensor.
   */
  private float[]              mSensorData = new float[3];
  private float[]              mMagData = new float[3];

  /**
   * About 1.508 rad (86.4 degrees); it goes to YawRoll together with pitch and roll in radians.
   */
  private final float PITCH_LIMIT  = (float)Math.asin( 0.998 );

  /**
   * mSensorType is read from preferences in onStart, defaulting to mBestSensorType; -1 matches no
   * case there, so no sensor is registered.
   */
  private int                  mSensorType     = -1;
  private int                  mBestSensorType = -1;
  /**
   * mDataProcess selects how showOrientation treats the yaw; mHeading exists only when onStart
   * built it for an averaging mode.
   */
  private EDataProcess         mDataProcess    = EDataProcess.EDP_RAW;
  private SmoothAngle          mHeading        = null;

  /**
   * Labels looked up with mState.getIndex(); mState is the state shown last and drives both the
   * getState limits and which view groups are hidden.
   */
  private String[] mAttitude;
  private Tilt.EState mState;

  private final boolean DFLT_COMPASS = true;
  /**
   * isFloatPtr is read from the compass preference in onStart and isStateDisp copies it, so the
   * two change together.
   */
  private boolean isFloatPtr = DFLT_COMPASS;
  private boolean isStateDisp = DFLT_COMPASS;

  /**
   * Decides in onResume whether the raw text views are shown.
   */
  private boolean isRawData = false;

  private boolean isLocPriv = false;

  /**
   * mGpFormat holds an EGeoPose index read from preferences; mGeoPose is the pose from the latest
   * orientation and is cleared in onStart.
   */
  private int mGpFormat;
  private GeoPose mGeoPose;

  /**
   * The preference is stored as a string, so the default is the Euler index in string form, which
   * onStart parses.
   */
  protected final String DFLT_GEOPOSE = String.valueOf(EGeoPose.EGP_EULER.getIndex());

  /**
   * Locks the activity to portrait, registers the preference listener, wires the snapshot button
   * and looks up the views; sensors are handled in onStart and GPS in onResume.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.d(LOG_ID, "MainActivity:onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

    mDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    // Get the preferences
    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

    mClipboardManager = ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE));

    mRoseGroup = findViewById(R.id.compass_rose);
    mPointerView = findViewById(R.id.ivRosePointer);
    mRoseView = findViewById(R.id.ivCompassRose);
    // FIXME: I probably need pixels per mm, not just mm
    float pxMMRatio = (getResources().getDisplayMetrics().density);
    // showOrientation tilts mRoseView with setRotationX; doubling the camera distance and scaling
    // it by the display density gives that 3D rotation less perspective.
    float cameraDistance = (2.0f * mRoseView.getCameraDistance());
    mRoseView.setCameraDistance(cameraDistance * pxMMRatio);
    mRoseGimbalView = findViewById(R.id.vgCompassGimbal);

    mSlideGroup = findViewById(R.id.compass_slide);
    mSlideView = findViewById(R.id.ivSlideScale);
    mSlideGimbalView = findViewById(R.id.vgSlideGimbal);
    mSlideSpacerView  = findViewById(R.id.ivSlideSpacer);

    // Initialize snapshot button prior to layout configuration
    mSnapshotButton = findViewById(R.id.snapshot_button);
    // Copies the latest pose in the format given by mGpFormat: index 0 gives Euler JSON, 1
    // quaternion JSON, and any other value the advanced JSON stamped with the click time.
    mSnapshotButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        long now = System.currentTimeMillis();
        String json;
        String label = getString(R.string.clip_label);
        String msg;
        // With no pose yet, an empty string is still copied and the toast reports the missing
        // pose.
        if (mGeoPose == null)
        {
          msg = getString(R.string.geopose_missing);
          json = "";
        }
        else
        {
          msg = getString(R.string.geopose_copied);
          if (mGpFormat == EGeoPose.EGP_EULER.getIndex())
            json = mGeoPose.getBasicEulerJson();
          else if (mGpFormat == EGeoPose.EGP_QUAT.getIndex())
            json = mGeoPose.getBasicQuatJson();
          else
            json = mGeoPose.getAdvancedJson(now);
        }

        // Without a clipboard service nothing is copied and the message becomes the clipboard
        // error.
        if (mClipboardManager != null)
        {
          ClipData cd = ClipData.newPlainText(label, json);
          mClipboardManager.setPrimaryClip(cd);
        }
        else
        {
          msg = getString(R.string.bad_clipboard);
        }
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
      }
    });
    // onLocationChanged enables the button on the first accepted fix.
    mSnapshotButton.setEnabled(false);

    mDataGroup = findViewById(R.id.raw_data);

    mAzimuthView = findViewById(R.id.tvAzimuth);
    mPitchView = findViewById(R.id.tvPitch);
    mRollView = findViewById(R.id.tvRoll);
    mTiltView = findViewById(R.id.tvTilt);
    mDirectionView = findViewById(R.id.tvDirection);
    mHeadingView = findViewById(R.id.tvHeading);
    mScreenView = findViewById(R.id.tvScreen);
    mAttitudeView = findViewById(R.id.tvAttitude);
    mYawRollView = findViewById(R.id.tvYawRoll);
    mYawAdjView = findViewById(R.id.tvYawAdj);
    mRollAdjView = findViewById(R.id.tvRollAdj);

    // The order must follow the indexes returned by Tilt.EState.getIndex(), since showOrientation
    // reads mAttitude[mState.getIndex()].
    mAttitude = new String[]{getText( R.string.unknown ).toString(),
                             getText( R.string.port    ).toString(),
                             getText( R.string.port_inv).toString(),
                             getText( R.string.land    ).toString(),
                             getText( R.string.land_inv).toString(),
                             getText( R.string.flat    ).toString(),
                             getText( R.string.flat_inv).toString()};
    mState = Tilt.EState.ES_UNKNOWN;

    mLatView = findViewById(R.id.tvLatitude);
    mLngView = findViewById(R.id.tvLongitude);
    mAltView = findViewById(R.id.tvAltitude);
    mTimeView = findViewById(R.id.tvTimestamp);
  }

  @Override
  protected void onRestart()
  {
    Log.d(LOG_ID, "MainActivity:onRestart");
    super.onRestart();

  }

  /**
   * Chooses and registers the sensors, clears the pose and attitude state, and re-reads the
   * display preferences; it runs again whenever the activity returns after being stopped, which is
   * how changed settings take effect.
   */
  @Override
  protected void onStart()
  {
    Log.d(LOG_ID, "MainActivity:onStart");
    super.onStart();

    // Get a sensormanager
    mSensorManager = ((SensorManager)getSystemService(Context.SENSOR_SERVICE));

    if (mSensorManager != null)
    {
      mBestSensorType = SensorUtils.getBestSensorType( mSensorManager, SensorUtils.SENSOR_LIST );
      // The preference holds a sensor type number as a string; without it, the best type found by
      // SensorUtils is used.
      mSensorType     = Integer.parseInt(mSharedPreferences.getString(getString(R.string.pref_sensor), String.valueOf(mBestSensorType)));
      Log.d(LOG_ID, "MainActivity: sensorType = " + mSensorType);
      switch( mSensorType )
      {
        // A rotation-vector type gives the full orientation from one sensor, so no magnetometer is
        // needed.
        case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
        case Sensor.TYPE_GAME_ROTATION_VECTOR:
        case Sensor.TYPE_ROTATION_VECTOR:
          mSensor = mSensorManager.getDefaultSensor(mSensorType);
          mMagSensor = null;
          break;

        // The accelerometer only measures gravity, so the magnetometer is added for the heading;
        // calculateOrientation(acc, mag) needs both readings.
        case Sensor.TYPE_ACCELEROMETER:
          mSensor = mSensorManager.getDefaultSensor(mSensorType);
          mMagSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
          break;

        // Any other type leaves both null, so nothing is registered below and only a warning is
        // logged.
        default:
          mSensor = null;
          mMagSensor = null;
          break;
      }
    }

    // Cleaning
    mGeoPose = null;

    // Use it if I have it
    if (mSensor != null)
    {
      // Start your sensors at game rate, so we get quite many events.
      mSensorManager.registerListener(this, mSensor,    SensorManager.SENSOR_DELAY_GAME);
      if (mMagSensor != null)
        mSensorManager.registerListener(this, mMagSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    else
    {
      Log.w(LOG_ID, "MainActivity: Orientation sensors not available");
    }

    // mHeading is built fresh on every start for the averaging modes, so no history survives a
    // stop.
    switch (mDataProcess)
    {
      case EDP_AVG:
      case EDP_ROT_AVG:
        mHeading = new SmoothAngle(HIST_LENGTH, HIST_DEPREC);
        break;

      default:
        mHeading = null;
        break;
    }

    // Get the location service; updates are started on resume
    mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

    // With the state reset, the next showOrientation uses the default 45/45 limits, and any known
    // state it finds counts as a change and redoes the visibility.
    mState = Tilt.EState.ES_UNKNOWN;

    isFloatPtr  = mSharedPreferences.getBoolean(getString(R.string.pref_compass), DFLT_COMPASS);
    isStateDisp = isFloatPtr;

    mGpFormat = Integer.parseInt( mSharedPreferences.getString( getString(R.string.pref_geopose), DFLT_GEOPOSE ) );
  }

  /**
   * I'm happy to re-calculate orientation data on restart, so nothing is restored here
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * GPS starts here and stops in onPause, so location updates run only while the activity is in
   * the foreground.
   */
  @Override
  protected void onResume()
  {
    super.onResume();

    // A false result means an error or settings dialog was shown instead of starting GPS.
    if (!checkGps())
    {
      Log.w(LOG_ID, "MainActivity:onResume GPS not started");
    }

    mDataGroup.setVisibility(isRawData ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onPause()
  {
    // Removes the location updates; onResume checks the provider again and restarts them.
    requestStop();
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  /**
   * Sensor listeners were registered in onStart, so they are removed at this matching point of the
   * lifecycle.
   */
  @Override
  protected void onStop()
  {
    Log.d(LOG_ID, "MainActivity:onStop");
    super.onStop();
    // Stop listening to events.
    mSensorManager.unregisterListener(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // This is the same default preferences instance as in onCreate, so the listener registered
    // there is removed.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  // ===============================================================================================
  // Menu
  // ===============================================================================================

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);

    return true;
  }

  /**
   * Each known item opens its own activity and returns true; when this activity comes back after
   * being stopped, onStart reads any changed settings.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    int i = item.getItemId();
    if (i == R.id.action_settings)
    {
      startActivity(new Intent(MainActivity.this, SettingsActivity.class));
      return true;
    }
    else if (i == R.id.action_privacy)
    {
      startActivity(new Intent(MainActivity.this, PrivacyActivity.class));
      return true;
    }
    else if (i == R.id.action_about)
    {
      startActivity(new Intent(MainActivity.this, AboutActivity.class));
      return true;
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }
  }

  // ===============================================================================================
  // Data
  // ===============================================================================================
  @Override
  public void onSensorChanged(SensorEvent event)
  {
    // Each event starts a new AsyncTask, so the orientation is computed off the UI thread and the
    // views are updated in onPostExecute on the UI thread. With AsyncTask's default serial
    // executor, these tasks run one at a time, in order. The values are copied here, because the
    // framework may reuse the event before its task runs.
    new SensorTask( event.values.clone() ).execute(event);

    return;
  }

  /**
   * Accuracy changes are ignored; every reading is used as it comes.
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
    // Do something here if sensor accuracy changes.
  }

  // ===============================================================================================
  // Shared preferences
  // ===============================================================================================
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // Changes are only logged; the values themselves are read in onStart.
    Log.d(LOG_ID, "MainActivity:onSharedPreferenceChanged " + key);
  }

  // ===============================================================================================
  // Sensors orientation calculation and smoothing
  // ===============================================================================================

  protected ArrayList<Float> calculateOrientation(float[] acc, float[] mag )
  {
    // Holds the 3x3 rotation matrix, and no inclination matrix is requested. When
    // getRotationMatrix can't build a matrix it returns false, the method returns null, and
    // showOrientation ignores that event.
    float[] rotation = new float[9];

    // The magnetic field represents all electromagnetic fields, including electrical fields plus things like electric motors.
    if (!SensorManager.getRotationMatrix( rotation, null, acc, mag ))
      return null;

    return adjustOrientation( mDisplay, rotation );
  }

  /**
   * This is the only orientation calculation supported by TYPE_ROTATION_VECTOR,
   * TYPE_GAME_ROTATION_VECTOR, and TYPE_GEOMAGNETIC_ROTATION_VECTOR
   */
  protected ArrayList<Float> calculateOrientation( float orientation[] )
  {
    float[] rotation = new float[9];

    // Turns the rotation vector into the same 3x3 matrix form as the accelerometer path, so both
    // share adjustOrientation.
    SensorManager.getRotationMatrixFromVector( rotation, orientation );
    return adjustOrientation( mDisplay, rotation );
  }

  /**
   * Remaps the matrix for the display rotation, then getOrientation fills azimuth, pitch and roll
   * in radians at indexes 0, 1 and 2, returned as a list in that order.
   */
  private ArrayList<Float> adjustOrientation( Display display, float[] rotation )
  {
    float[] orientation = new float[3];

    // Returns the current rotation of the display, relative to its natural orientation.
    rotation = adjustForScreen( display, rotation );

    // Unlike getRotationMatrix(float[], float[], float[], float[]), this method does not rely on actual gravity and magnetic fields.
    SensorManager.getOrientation( rotation, orientation );

    return arrayList( orientation );
  }

  private float[] adjustForScreen( Display display, float[] rotation )
  {
    // If the screen's orientation has changed, it's indicated by a change in the X and Y axis of the remapped rotation matrix.
    float[] adjusted = new float[9];
    // The activity is locked to portrait, so ROTATION_0 is the usual case and the matrix is copied
    // unchanged; the other cases remap the X and Y axes to match the turned screen.
    switch( display.getRotation() )
    {
      case Surface.ROTATION_0:
        adjusted = rotation.clone();
        break;

      case Surface.ROTATION_90:
        SensorManager.remapCoordinateSystem( rotation, SensorManager.AXIS_Y,  SensorManager.AXIS_MINUS_X, adjusted );
        break;

      case Surface.ROTATION_270:
        SensorManager.remapCoordinateSystem( rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, adjusted );
        break;

      case Surface.ROTATION_180:
        SensorManager.remapCoordinateSystem( rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, adjusted );
        break;
    }

    return adjusted;
  }


  /**
   * Boxes each float in order, so the list keeps azimuth at 0, pitch at 1 and roll at 2.
   */
  private ArrayList<Float> arrayList( float[] a )
  {
    ArrayList<Float> array = new ArrayList<>();
    for (int i = 0; i < a.length; i++)
      array.add( a[i] );

    return array;
  }

  /**
   * Runs on the UI thread from onPostExecute with radians from getOrientation. It builds the
   * GeoPose for snapshots, works out the attitude state, sets the rose and slide rotations and
   * writes the readouts; everything is redone for each accepted event.
   */
  protected void showOrientation( ArrayList<Float> or )
  {
    if (or == null)
      return;

    // Get time now in milliseconds.
    Long timestamp = System.currentTimeMillis();
    // Uses the later of the clock and the last fix time, so the pose time is never earlier than
    // the location it carries.
    if ((mLocation != null) && (mLocation.getTime() > timestamp))
      timestamp = mLocation.getTime();

    // Calculate azimuth: point north instead of south (reverse), kept within one turn (radians).
    float azimuthRad = (float)((Math.PI * 2 - or.get( 0 )) % (Math.PI * 2));
    // Example: azimuth 1.5708 (pi/2) gives (6.2832 - 1.5708) % 6.2832 = 4.7124 rad, or 270
    // degrees; -1.5708 gives 7.8540 % 6.2832 = 1.5708 rad, or 90 degrees.
    Float azimuth = azimuthRad;

    // Calculate pitch and roll.
    Float pitch = -or.get( 1 );
    Float roll = or.get( 2 );

    // GeoPose gets the azimuth from getOrientation in degrees, not the reversed value above, plus
    // the negated pitch, the roll and mLoc as it stands, which is null before the first fix.
    mGeoPose = new GeoPose(mLoc,
                          Math.toDegrees(or.get(0)),
                          Math.toDegrees(-or.get(1)),
                          Math.toDegrees(or.get(2)),
                          timestamp);

    // Tilt is built before the drift clamp below, so it sees the unrounded pitch and roll, while
    // YawRoll gets the clamped values.
    Tilt tilt = new Tilt(pitch, roll);

    // Avoid rounding errors (use ~ three digits after the dot).
    if (Math.abs( pitch ) < VALUE_DRIFT)
      pitch = 0.0f;
    if ((roll != null) && (Math.abs( roll ) < VALUE_DRIFT))
      roll = 0.0f;

    // WARNING: Swapping pitch and roll makes a difference in yaw+roll, but I'm not sure where this is documented.
    YawRoll yawRoll = new YawRoll(azimuth, pitch, roll, PITCH_LIMIT);

    // Detect state change
    Tilt.EState state;
    // The limits passed to getState depend on the state shown last: (60, 45) while flat, (30, 60)
    // in landscape, (30, 30) in portrait and (45, 45) otherwise.
    switch (mState)
    {
      case ES_FLAT:
      case ES_FLAT_INV:
        state = tilt.getState(60.0f, 45.0f);
        break;

      case ES_LAND_INV:
      case ES_LAND:
        state = tilt.getState(30.0f, 60.0f);
        break;

      case ES_PORT_INV:
      case ES_PORT:
        state = tilt.getState(30.0f, 30.0f);
        break;

      default:
        state = tilt.getState(45.0f, 45.0f);
        break;
    }

    // Visibility changes only on a state change; between changes the groups keep what was set
    // last.
    if (state != mState)
    {
      // Without state display, the rose and the slide are both shown and the spacer is removed.
      if (!isStateDisp)
      {
        mRoseGroup.setVisibility(View.VISIBLE);
        mSlideGroup.setVisibility(View.VISIBLE);
        mSlideSpacerView.setVisibility(View.GONE);
      }
      else
      {
        // With state display, the group of the old state is hidden first and then the group of the
        // new state is shown: the rose for flat states and the slide for portrait and landscape.
        // Leaving unknown hides both before one is shown.
        mSlideSpacerView.setVisibility(View.VISIBLE);
        switch(mState)
        {
          case ES_FLAT:
          case ES_FLAT_INV:
          case ES_UNKNOWN:
            mRoseGroup.setVisibility(View.GONE);
            break;

          default:
            break;
        }

        switch(mState)
        {
          case ES_PORT:
          case ES_PORT_INV:
          case ES_LAND:
          case ES_LAND_INV:
          case ES_UNKNOWN:
            mSlideGroup.setVisibility(View.GONE);
            break;

          default:
            break;
        }

        switch (state)
        {
          case ES_FLAT:
          case ES_FLAT_INV:
            mRoseGroup.setVisibility(View.VISIBLE);
            break;

          case ES_PORT:
          case ES_PORT_INV:
          case ES_LAND:
          case ES_LAND_INV:
            mSlideGroup.setVisibility(View.VISIBLE);
            break;

          default:
            break;
        }
      }
    }
    mState = state;

    // Apply smoothing to azimuth
    float yaw = yawRoll.hasYaw() ? yawRoll.getYaw() : 0.0f;
    // Only EDP_AVG feeds the averaged heading; the raw and rotation modes leave the yaw as it is.
    switch (mDataProcess)
    {
      case EDP_AVG:
        // Adding 360 before the modulo moves a negative yaw into 0..360, e.g. -30 becomes 330.
        mHeading.updateAngle( (yaw + 360) % 360 );
        break;

      case EDP_RAW:
      case EDP_ROT:
        break;

      default:
        Log.e(LOG_ID, "MainActivity: Unknown data process");
        break;
    }

    // ---------------------------------------------------------------------------------------------
    // 0<=Tilt<=90
    // ---------------------------------------------------------------------------------------------
    float rose;
    float pointer;
    float slide;
    float gimbal;

    // A missing angle counts as 0, so without Tilt or YawRoll values the views get no tilt,
    // direction or yaw.
    float tiltAngle = tilt.hasTiltAngle() ? tilt.getTiltAngle() : 0.0f;
    float dirAngle = tilt.hasDirAngle() ? tilt.getDirAngle() : 0.0f;
    float yawAngle = yawRoll.hasYaw() ? yawRoll.getYaw() : 0.0f;

    // At a tilt of 90 degrees or more, the inverted rose image is used and the signs of the
    // direction terms flip.
    if (tiltAngle < 90.0f)
    {
      // Example: yaw 30 and direction 90 give a rose of (360 + 30 - 90) % 360 = 300.
      rose = (360.0f + yawAngle - dirAngle) % 360.0f;

      mRoseView.setImageResource(R.drawable.compass_rose);

      // Beyond the range of the floating pointer, the slide reference and rose pointer are fixed.
      if (!isFloatPtr)
      {
        pointer = 0.0f;
        // With the pointer fixed, yaw 30 gives a slide of (540 - 30) % 360 = 150, shown below as
        // heading (150 + 180) % 360 = 330.
        slide = (540.0f - yawAngle) % 360.0f;
      }
      else
      {
        pointer = dirAngle;
        // The floating pointer adds the direction: yaw 30 and direction 90 give (540 - 30 + 90) %
        // 360 = 240, shown as heading 60.
        slide = (540.0f - yawAngle + dirAngle) % 360.0f;
      }

      // The slide gimbal follows the tilt direction only while the state display is on.
      gimbal = isStateDisp?dirAngle:0.0f;
    }

    // -------------------------------------------------------------------------------------------
    // Tilt > 90
    // -------------------------------------------------------------------------------------------
    else
    {
      // Example: yaw 30 and direction 90 give (540 + 30 + 90) % 360 = 300.
      rose = (540.0f + yawAngle + dirAngle) % 360.0f;
      mRoseView.setImageResource(R.drawable.compass_rose_inv);

      if (!isFloatPtr)
      {
        pointer = 0.0f;
        // Yaw 30 gives (900 - 30) % 360 = 150, the same as the upright case, because 900 and 540
        // differ by one full turn.
        slide = (900.0f - yawAngle) % 360.0f;
      }
      else
      {
        pointer = (180.0f - dirAngle) % 360.0f;
        // Yaw 30 and direction 90 give a slide of (900 - 30 - 90) % 360 = 60 and a pointer of 180
        // - 90 = 90.
        slide = (900.0f - yawAngle - dirAngle) % 360.0f;
      }

      gimbal = isStateDisp?((180.0f - dirAngle) % 360.0f):0.0f;
    }

    mPointerView.setRotation(pointer);
    // The rose gimbal always turns to the tilt direction, while the rose inside it is tilted about
    // X by the tilt angle and spun by the rose angle.
    mRoseGimbalView.setRotation(dirAngle);
    mRoseView.setRotationX(tiltAngle);
    mRoseView.setRotation(rose);


    // For the ruler, more is needed.
    mSlideView.setSlide(slide / 360.0f);

    // Re-apply the layout params to refresh the slide
    ViewGroup.LayoutParams lParams = mSlideView.getLayoutParams();
    mSlideView.setLayoutParams(lParams);

    // In degrees, as computed in whichever branch ran above.
    mSlideGimbalView.setRotation(gimbal);
    // ---------------------------------------------------------------------------------------------

    // The API gives us radians; add 360 to make the modulo calculation work on negative values.
    azimuth = ((float)Math.toDegrees( azimuthRad ) + 360) % 360;

    // Update views
    mAzimuthView.setText( azimuth != null ? String.valueOf( Math.round( azimuth )) : "" );
    // Pitch and roll are radians, possibly the clamped zeros from above, and are shown in whole
    // degrees.
    mPitchView.setText( pitch != null ? String.valueOf(Math.round( Math.toDegrees(pitch)))  : "" );
    mRollView.setText( roll != null ? String.valueOf(Math.round( Math.toDegrees(roll)))  : "" );

    // Near the YawRoll singularity, the readouts show azimuth plus roll and YawRoll's adjusted yaw
    // and roll; elsewhere they are blank. Example: azimuth 350 and roll 0.35 rad (20.05 degrees)
    // give (370 + 360) % 360 = 10.
    if (yawRoll.isNearSing())
    {
      float yawroll = (Math.round(azimuth + Math.toDegrees(roll)) + 360) % 360;
      mYawRollView.setText(String.valueOf(Math.round(yawroll)));
      mYawAdjView.setText(String.valueOf(Math.round(yawRoll.getYaw())));
      mRollAdjView.setText(String.valueOf(Math.round(yawRoll.getRoll())));
    }
    else
    {
      mYawRollView.setText("");
      mYawAdjView.setText("");
      mRollAdjView.setText("");
    }

    mTiltView.setText(String.valueOf(Math.round(tilt.getTiltAngle())));
    mDirectionView.setText(String.valueOf(Math.round(tilt.getDirAngle())));
    mHeadingView.setText(String.valueOf(Math.round((slide+180)%360)));
    mScreenView.setText(String.valueOf(Math.round(tilt.getScreenAngle())));

    // The label uses the state just stored, so it matches the visibility chosen above.
    mAttitudeView.setText(mAttitude[mState.getIndex()]);
  }

  // ===============================================================================================
  // [ GPS ]
  // ===============================================================================================
  protected boolean checkGps()
  {
    // Returns true only when GPS was started. A missing permission shows an error at once. Any
    // other failure first offers the location settings and remembers the status, and if the next
    // check fails with that same status, the error is shown instead and asking stops. Example: GPS
    // off on the first resume opens the settings dialog, and coming back with it still off shows
    // the disabled error.
    boolean ret;
    EGpsStatus eStatus = initGps( LocationManager.GPS_PROVIDER );
    if (eStatus == EGpsStatus.EGS_NO_ACCESS)
    {
      isGpsReq = false;
      showError( lastError, this );
      ret = false;
    }
    else if (eStatus != EGpsStatus.EGS_OK)
    {
      if (isGpsReq && (eStatus == eGpsSetting))
      {
        // Don't pester the user.
        isGpsReq = false;
        showError( lastError, this );
        ret = false;
      }
      else
      {
        isGpsReq = true;
        eGpsSetting = eStatus;
        showSettingsAlert( R.string.gpsset_title, R.string.gpsset_msg, Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        ret = false;
      }
    }
    else // EGS_OK
    {
      requestStart();
      ret = true;
    }

    return ret;
  }

  /**
   * Resets the start time and the first-fix flag, then asks for updates every 1000 ms; a failure
   * shows the lastError set by startGps.
   */
  protected void requestStart()
  {
    startTime = INVALID_TIME_MS;

    isFirstLocation = true;
    if (!startGps( LocationManager.GPS_PROVIDER, 1000 ))
    {
      showError( lastError, this );
      Log.w(LOG_ID, "requestStart: GPS not started");
    }
  }

  protected void requestStop()
  {
    stopGps();
  }

  /**
   * @return the status of the GPS provider
   */
  protected EGpsStatus initGps( String provider )
  {
    // Checks the provider without starting it: a known and enabled provider gives EGS_OK, a known
    // one that is off gives EGS_DISABLED, an unknown one EGS_NO_PROVIDER, a SecurityException
    // EGS_NO_ACCESS, and no location service EGS_NO_SERVICE. Each failure also sets lastError.
    Log.d(LOG_ID, "MainActivity:initGps: " + provider);
    EGpsStatus eStatus = EGpsStatus.EGS_NOT_SET;
    Resources res = getResources();

    if (mLocationManager != null)
    {
      try
      {
        final LocationProvider locationProvider = mLocationManager.getProvider(provider);
        if (locationProvider != null)
        {
          if (mLocationManager.isProviderEnabled(provider))
            eStatus = EGpsStatus.EGS_OK;
          else
          {
            eStatus = EGpsStatus.EGS_DISABLED;
            lastError = res.getString(R.string.gpsset_disabled);
          }
        }
        else
        {
          eStatus = EGpsStatus.EGS_NO_PROVIDER;
          lastError = res.getString( R.string.gpsset_noprovider );
        }
      }
      catch (SecurityException e)
      {
        Log.w(LOG_ID, "initGps: Security exception");
        eStatus = EGpsStatus.EGS_NO_ACCESS;
        lastError = res.getString(R.string.perm_location) +
                     res.getString(R.string.splash_perms);
      }
    }
    else
    {
      eStatus = EGpsStatus.EGS_NO_SERVICE;
      lastError = res.getString(R.string.gpsset_noservice);
    }

    return eStatus;
  }

  /**
   * Requests updates from the provider every period milliseconds. isGpsEnabled becomes true only
   * if the request did not throw, and onLocationChanged ignores fixes while it is false. Clearing
   * isGpsReq ends any pending settings round.
   */
  protected boolean startGps( String provider, long period )
  {
    Log.d(LOG_ID, "MainActivity:startGps: " + period);
    boolean bRet = true;
    Resources res = getResources();
    isGpsReq = false;

    startTime = System.currentTimeMillis();
    try
    {
      mLocationManager.requestLocationUpdates( provider, period, MIN_DISTANCE_DELTA, this );
      isGpsEnabled = true;
    }
    catch (SecurityException e)
    {
      Log.e(LOG_ID, "startGps: " + e.getMessage());
      lastError = res.getString( R.string.perm_location ) +
                  res.getString( R.string.splash_perms );
      bRet = false;
    }

    return bRet;
  }

  /**
   * Also marks GPS as off, so a fix that still arrives after removal is ignored by
   * onLocationChanged.
   */
  protected void stopGps()
  {
    Log.d(LOG_ID, "MainActivity:stopGps");
    mLocationManager.removeUpdates( this );
    isGpsEnabled = false;
  }

  /**
   * Keeps at most one settings dialog by dismissing the older one before storing the new one. The
   * positive button opens the system page for arAction, and both the cancel button and cancelling
   * by back clear isGpsReq and show lastError.
   */
  protected void showSettingsAlert(int arTitle, int arMsg, final String arAction)
  {
    Resources res = getResources();

    // Dismiss any previous dialog that was not closed properly.
    if (settingsDialog != null)
      settingsDialog.dismiss();

    AlertDialog.Builder builder = new AlertDialog.Builder( this );

    builder.setTitle(arTitle);
    builder.setMessage(arMsg);

    builder.setPositiveButton( res.getString( R.string.btn_settings ), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick( DialogInterface dialog, int which )
      {
        dialog.dismiss();

        // Jump to the system settings page
        final Intent intent = new Intent( arAction );

        // ACTION_DATA_ROAMING_SETTINGS is not a system setting, so a handler must be specified
        if (arAction.equals(Settings.ACTION_DATA_ROAMING_SETTINGS))
          intent.setComponent( new ComponentName("com.talbevio.compassdemo", "com.talbevio.trkdcam.RoamingActivity" ) );

        // Trigger event, and hope it gets handled by the phone.
        // If not, check the GPS again.
        try
        {
          startActivity(intent);
        }
        catch (Exception e)
        {
          // If no activity handles the intent, checking again with the request still pending and
          // the status unchanged shows the error instead of this dialog.
          if (isGpsReq)
            checkGps();
        }
      }
    } );

    builder.setNegativeButton( res.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick( DialogInterface dialog, int which )
      {
        dialog.dismiss();
        isGpsReq = false;

        showError( lastError, MainActivity.this );
      }
    } );

   builder.setOnCancelListener( new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel( DialogInterface dialog )
      {
        dialog.dismiss();
        isGpsReq = false;

        showError( lastError, MainActivity.this );
      }
    } );

    settingsDialog = builder.create();
    settingsDialog.show();
  }

  /**
   * Replaces any open error dialog with one that shows error and an OK button; OK and back both
   * just close it.
   */
  protected void showError( String error, Context context )
  {
    Resources res = getResources();
    // Dismiss any previous dialog that was not closed properly.
    if (errorDialog != null)
      errorDialog.dismiss();

    AlertDialog.Builder builder = new AlertDialog.Builder( this );
    builder.setTitle(res.getString(R.string.error));

    builder.setMessage( error );

    builder.setNeutralButton( R.string.btn_ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick( DialogInterface dialog, int which )
      {
        Log.d(LOG_ID, "MainActivity:showError onClick");
        dialog.dismiss();
      }
    } );

    builder.setOnCancelListener( new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel( DialogInterface dialog )
      {
        dialog.dismiss();
      }
    } );

    errorDialog = builder.create();
    errorDialog.show();
  }

  // ===============================================================================================
  // GPS LocationListener callbacks
  // ===============================================================================================

  @Override
  public void onLocationChanged( Location location )
  {
    Log.d(LOG_ID, "MainActivity:onLocationChanged: " + location.getTime());
    // Fixes that arrive while GPS is marked off are dropped.
    if ( isGpsEnabled )
    {
      // Move the start time back to a fix older than the last start request.
      if ( (location.getTime() - startTime) < 0 )
        startTime = location.getTime();

      setLocation( location );

      // Enables the snapshot button on the first accepted fix after each requestStart.
      if (isFirstLocation)
      {
        isFirstLocation = false;
        mSnapshotButton.setEnabled(true);
      }
    }
  }

  /**
   * Status, enable and disable events are only logged; checkGps looks at the provider again on the
   * next resume.
   */
  @Override
  public void onStatusChanged( String provider, int status, Bundle extras )
  {
    Log.d(LOG_ID, "MainActivity:onStatusChanged: " + status);
  }

  @Override
  public void onProviderEnabled( String provider )
  {
    Log.d(LOG_ID, "MainActivity:onProviderEnabled: " + provider);
  }

  @Override
  public void onProviderDisabled( String provider )
  {
    Log.d(LOG_ID, "MainActivity:onProviderDisabled: " + provider);
  }

  /**
   * Stores the fix and writes it into mLoc, which is allocated once and then refilled, so the next
   * GeoPose built in showOrientation carries this position.
   */
  private void setLocation( Location location )
  {
    mLocation = location;

    if (mLoc == null)
      mLoc = new Double[3];
    // Longitude goes first and latitude second, the order GeoPose receives.
    mLoc[0] = mLocation.getLongitude();
    mLoc[1] = mLocation.getLatitude();
    mLoc[2] = mLocation.getAltitude();

    showLocation( mLoc, mLocation.getTime() );
  }

  protected void showLocation( Double[] loc, long timestamp )
  {
    // Longitude and latitude get seven decimals, e.g. 48.1234567, and altitude gets two; the time
    // shown is the fix time in raw milliseconds.
    DecimalFormat ll  = new DecimalFormat( "0.0000000" );
    DecimalFormat alt = new DecimalFormat( "0.00" );

    mLngView.setText( ( mLoc[0] != null ) ? ll.format( mLoc[0] ) : "" );
    mLatView.setText( ( mLoc[1] != null ) ? ll.format( mLoc[1] ) : "" );
    mAltView.setText( ( mLoc[2] != null ) ? alt.format( mLoc[2] ) : "" );

    mTimeView.setText( String.valueOf( timestamp ) );
  }

  // ===============================================================================================
  // Types and classes
  // ===============================================================================================
  private class SensorTask extends AsyncTask<SensorEvent, Integer, ArrayList<Float>>
  {
    /**
     * Copy of the event values taken in onSensorChanged, used in place of the event's own array.
     */
    private final float[] mValues;

    SensorTask( float[] values )
    {
      mValues = values;
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }

    @Override
    protected ArrayList<Float> doInBackground(SensorEvent... args)
    {
      // An event is kept only if it comes from the chosen sensor type or the magnetometer. Any
      // other type yields null, and showOrientation ignores null. The values were copied when the
      // event came in, because the framework may reuse an event's array.
      int type = args[0].sensor.getType();
      if (type == mSensorType)
        mSensorData = mValues;
      else if (type == Sensor.TYPE_MAGNETIC_FIELD)
        mMagData = mValues;
      else
        return null;


      ArrayList<Float> or;
      // The accelerometer path uses both stored readings, so a magnetometer event also yields a
      // new orientation; the rotation-vector types use their own reading alone.
      switch( mSensorType )
      {
        case Sensor.TYPE_ACCELEROMETER:
          or = calculateOrientation( mSensorData, mMagData );
          break;

        case Sensor.TYPE_ROTATION_VECTOR:
        case Sensor.TYPE_GAME_ROTATION_VECTOR:
        case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
          or = calculateOrientation( mSensorData );
          break;

        default:
          or = null;
          break;
      }


      return or;
    }

    /**
     * Runs on the UI thread, which is why showOrientation can update the views directly.
     */
    @Override
    protected void onPostExecute( ArrayList<Float> or )
    {
      super.onPostExecute( or );
      showOrientation( or );
    }
  }

  /**
   * Choices for yaw handling in showOrientation; onStart builds mHeading for EDP_AVG and
   * EDP_ROT_AVG.
   */
  private enum EDataProcess
  {
    EDP_RAW
  , EDP_AVG
  , EDP_ROT
  , EDP_ROT_AVG
  }

  /**
   * Result of initGps; checkGps compares it with eGpsSetting to tell a repeated failure from a new
   * one, and EGS_NOT_SET is the starting value.
   */
  protected enum EGpsStatus
  {
    EGS_NOT_SET
  , EGS_OK
  , EGS_DISABLED
  , EGS_NO_PROVIDER
  , EGS_NO_ACCESS
  , EGS_NO_SERVICE
  }

  /**
   * Each constant carries the index stored in the GeoPose preference; the snapshot button chooses
   * the JSON format by comparing mGpFormat with these indexes.
   */
  protected enum EGeoPose
  {
    EGP_EULER(0),
    EGP_QUAT (1),
    EGP_ADV  (2);

    private int index;
    EGeoPose( int aIndex )
    {
      index = aIndex;
    }

    protected int getIndex()
    {
      return index;
    }
  }
}

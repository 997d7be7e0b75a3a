/*
 * Shows a satellite or street map centred on the device's position, with two overlay dials: one
 * turns with the map's bearing as a compass, and the other points toward the Kaaba from the
 * camera's centre. In compass mode, filtered accelerometer and magnetometer readings set the
 * camera bearing, and each camera move turns both dials again. When the camera comes to rest, an
 * info box shows the qibla bearing and either a reverse-geocoded address or raw coordinates.
 * Location comes from a Google Play services client that connects in onStart and onResume.
 * updateQiblaMapUI needs both the map and that connection, so it runs from whichever of onMapReady
 * or onConnected finds the other one ready. The menu dialogs end by calling updateQiblaMapUI,
 * which brings the icons, gestures and dial colour in line with the shared mode flag.
 */
package com.jalrelor.qiblamap;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class QiblaMap extends AppCompatActivity
        implements SensorEventListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapLongClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback, View.OnClickListener,
        View.OnLongClickListener {

    private final static String TAG = "Qibla Compass";
    private final static LatLng SYDNEY = new LatLng(-33.869824, 151.208957);
    private final static LatLng KAABA = new LatLng(21.4225, 39.8262);
    /**
     * Zoom applied only on the first centring in updateQiblaMapUI; later centring keeps whatever
     * zoom the user has set.
     */
    private final static Float DEFAULT_ZOOM = 18.5f;
    /**
     * Tag passed to requestPermissions so a permission result can be matched to its request.
     */
    private final static int REQUEST_ACCESS_FINE_LOCATION = 1;    // whatever number used to differentiate between requests
    private final static int REQUEST_ACCESS_INTERNET = 1;    // whatever number used to differentiate between requests

    /**
     * Default preferences, read and written once in onCreate to detect the first launch.
     */
    SharedPreferences spQiblaMap;

    private SensorManager sensorManager;
    private Sensor gravSensor, magSensor;

    private Geocoder mGeocoder;

    /**
     * Running low-pass filter state for gravity and magnetic field. It carries over between events
     * and between sensor sessions, so readings from a resumed session blend in gradually.
     */
    private float[] mGravity = new float[3], mGeomagnetic = new float[3];
    /**
     * Last angle each dial was animated to. rotateImage starts the next animation from here so the
     * dial turns from where it stopped instead of jumping.
     */
    private float mCompassAzimuth;
    private ImageView mCompassDial;
    private float mQiblaAzimuth;
    private ImageView mQiblaDial;

    /**
     * True means compass mode: sensor azimuth drives the camera bearing, and scroll and rotate
     * gestures are off. False means the map is moved by hand.
     */
    private boolean mTrackingOn;
    /**
     * Set true in onCreate and cleared by the first updateQiblaMapUI call that finds location
     * permission granted.
     */
    private boolean initState;
    private ImageView mMyFab;  // a fusion between FAB & button
    private TextView mMyInfoBox;  // used for displaying my address

    private GoogleApiClient mGoogleApiClient = null;
    private GoogleMap mMap;
    private Toolbar mToolbar;

    /* *******************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qiblamap);

        /* *****************************   UI Linking   ************************************ */
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The satellite icon matches the starting mode, where tracking is off.
        mToolbar.setNavigationIcon(getDrawable(R.drawable.img_satellite_30));

        initState = true;
        mMyFab = findViewById(R.id.my_fab);
        mMyInfoBox = findViewById(R.id.my_infobox);

        mCompassDial = findViewById(R.id.compass);
        mQiblaDial = findViewById(R.id.qibla);

        mMyFab.setOnClickListener(this);
        mMyFab.setOnLongClickListener(this);
        mMyInfoBox.setOnLongClickListener(this);

        // Permission requests are asynchronous; onCreate carries on without waiting for the user's
        // answer.
        getInternetPermission();
        getLocationPermission();

        /* **************************   SENSOR INITIALISATION   ******************************* */
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getSystemService can return null, so the sensors stay null and sensorStart and
        // sensorStop skip their work.
        if (sensorManager != null) {
            gravSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        if (mGoogleApiClient == null) {
            // Only built here; connect and disconnect are driven by the lifecycle methods further
            // down.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGeocoder = new Geocoder(this, Locale.getDefault());

        /* **************************   USER INITIALISATION   ******************************* */
        spQiblaMap = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored value is the app_version string, but only its presence is tested. The about
        // dialog therefore shows once, until the preferences are cleared.
        if (spQiblaMap.getString("First_Use", null) == null) {
            spQiblaMap.edit()
                    .putString("First_Use", getString(R.string.app_version))
                    .apply();
            aboutDialog();
        }

        /* ********************************   MAP LOADING  ********************************** */
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // onMapReady arrives later; mMap stays null until then, so code that runs before it must
        // not touch the map.
        mapFragment.getMapAsync(this);
    }  /*  End of onCreate  */

    SupportMapFragment mapFragment;

    /* *********************************************************************************************
    * Manipulates the map once available.
    * This callback is triggered when the map is ready to be used.
    * If Google Play services is not installed on the device,
    * the user will be prompted to install it inside the SupportMapFragment.
    * This method will only be triggered once the user has installed Google Play services and
    * returned to the app.
    */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        /* mMap Settings  */
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setCompassEnabled(false);  // using custom compass
        mMap.getUiSettings().setMyLocationButtonEnabled(false);  // using custom button
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.setIndoorEnabled(false);

        // Set listeners for mMap events.
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnMapLongClickListener(this);  // to switch satellite view

        // The green dial goes with the hybrid map type set just above; onMapLongClick and
        // updateQiblaMapUI keep the two paired.
        mCompassDial.setImageDrawable(getDrawable(R.drawable.img_compass_green));
        mQiblaDial.setImageDrawable(getDrawable(R.drawable.img_qibla));
        mMyInfoBox.setBackground(getDrawable(R.drawable.rnd_blackshade));

        // Sets both dials to the starting camera bearing so the qibla pointer is correct before
        // any camera move.
        onCameraMove();
        if (mGoogleApiClient.isConnected()) updateQiblaMapUI();  // connected before the map was ready
    }  // end of onMapReady

    /* *********************************************************************************************
    * Callback on button click on MyFAB        */
    @Override
    public void onClick(View v) {
        // A short tap recentres. In compass mode it moves instantly, because sensor events keep
        // rewriting the bearing anyway. Otherwise it animates, with a duration set by distance.
        switch (v.getId()) {
            case R.id.my_fab:
                if (mTrackingOn) {
                    centreOnMyLocation();
                } else {
                    centreOnMyLocation_Animate();
                }
                break;
            default:
                break;
        }
    }

    /* *********************************************************************************************
    * Callback on long click on MyFAB & info box */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.my_fab:
                // Long press switches modes. Sensors are registered or removed to match, then the
                // map recentres and updateQiblaMapUI refreshes icons and gestures.
                mTrackingOn = !mTrackingOn;
                if (mTrackingOn) {
                    sensorStart();
                } else {
                    sensorStop();
                }

                centreOnMyLocation();  // Centre on my location
                updateQiblaMapUI();
                break;
            case R.id.my_infobox:
                getAddressDialog();
                break;
            default:
                break;
        } // switch

        // Returning true consumes the long press, so onClick does not also fire for the same
        // touch.
        return true;
    }

    /* *********************************************************************************************
    * Callbacks for mMap LongClick Event        */
    @Override
    public void onMapLongClick(LatLng point) {
        // Toggles between just two map types and keeps the dial colour paired with each: green for
        // hybrid, blue for normal.
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mCompassDial.setImageDrawable(getDrawable(R.drawable.img_compass_blue));
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mCompassDial.setImageDrawable(getDrawable(R.drawable.img_compass_green));
        }
    }

    /* *********************************************************************************************
    * Callbacks for Rotating Map using Camera Bearing  */
    private void updateCameraBearing(float bearing) {
        // Copying the current position keeps target, zoom and tilt, so only the bearing changes.
        // moveCamera applies it at once, without animation.
        CameraPosition camPos = CameraPosition.builder(mMap.getCameraPosition())
                .bearing(bearing)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
    }

    /* *********************************************************************************************
    * Low-pass filters the sensor readings and turns the map to the device azimuth     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // sensorStart registers the listener in both modes, so events still arrive in satellite
        // mode and are simply dropped here.
        if (mTrackingOn) {
            float[] R = new float[9], I = new float[9];
            // Each update keeps 97% of the old value and takes 3% of the new reading. From a
            // filter value of 0, a steady reading of 9.8 gives 0.294 after one event, so the
            // bearing follows the device slowly and without jitter.
            float lowPass_alpha = 0.97f;  //alpha is calculated as t / (t + dT); where t is low-pass filter's time-constant and dT is the event delivery rate.

            // Both sensor types write the shared filter arrays and the rotation is built from
            // both, so updates are serialised on the activity.
            synchronized (this) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    mGravity[0] = lowPass_alpha * mGravity[0] + (1 - lowPass_alpha) * event.values[0];
                    mGravity[1] = lowPass_alpha * mGravity[1] + (1 - lowPass_alpha) * event.values[1];
                    mGravity[2] = lowPass_alpha * mGravity[2] + (1 - lowPass_alpha) * event.values[2];
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mGeomagnetic[0] = lowPass_alpha * mGeomagnetic[0] + (1 - lowPass_alpha) * event.values[0];
                    mGeomagnetic[1] = lowPass_alpha * mGeomagnetic[1] + (1 - lowPass_alpha) * event.values[1];
                    mGeomagnetic[2] = lowPass_alpha * mGeomagnetic[2] + (1 - lowPass_alpha) * event.values[2];
                }

                // Each event rebuilds the rotation from the latest filtered pair, whichever sensor
                // sent it. A false result leaves the camera unchanged for that event.
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

                if (success) {
                    float mOrientation[] = new float[3];
                    SensorManager.getOrientation(R, mOrientation);

                    float mNewAzimuth = (float) Math.toDegrees(mOrientation[0]);  //radian => degree

                    // Azimuth from getOrientation lies between -180 and 180 degrees. Adding 360
                    // and taking the remainder maps it to 0–360: -90 becomes 270, and 45 stays 45.
                    mNewAzimuth = (360 + mNewAzimuth) % 360;   // No -ve degree

                    updateCameraBearing(mNewAzimuth);
                    // Called by hand so the dials follow the new bearing right away.
                    onCameraMove();   // otherwise no compass moving
                }
            } // end synchronized
        }
    }  // end onSensorChanged

    /* *********************************************************************************************
    * Looks up the coordinates of a typed address, null if none found        */
    public LatLng getMapLocation(String myAddress) {
        LatLng mLatLng;
        List<Address> addresses;
        try {
            // Asks for at most one match and uses the first. Both an empty result and an
            // IOException give null, which getAddressDialog reports as "No location found!".
            addresses = mGeocoder.getFromLocationName(myAddress, 1);
            if (addresses.size() > 0) {
                Double lat = addresses.get(0).getLatitude();
                Double lon = addresses.get(0).getLongitude();
                mLatLng = new LatLng(lat, lon);
            } else {
                mLatLng = null;
            }
        } catch (IOException ex) {
            mLatLng = null;
        }

        return mLatLng;
    }

    /* *********************************************************************************************
    * Callbacks for Rotating Map (Compass & Qibla)*/
    @Override
    public void onCameraMove() {
        // The compass dial takes the camera bearing. The qibla dial takes bearing minus qibla
        // direction, and rotateImage negates it: with north up (bearing 0) and qibla 90, the dial
        // turns 90 degrees clockwise, toward the east on screen.
        CameraPosition camPos = mMap.getCameraPosition();
        mCompassAzimuth = rotateImage(mCompassDial, mCompassAzimuth, camPos.bearing);
        mQiblaAzimuth = rotateImage(mQiblaDial, mQiblaAzimuth, camPos.bearing - calcQiblaDirection(camPos.target));
    }

    /* *********************************************************************************************
    * Callbacks for Retrieving Camera Location     */
    @Override
    public void onCameraIdle() {
        // Runs once the camera stops, so the geocoder is queried once per gesture rather than on
        // every frame of movement.
        CameraPosition camPos = mMap.getCameraPosition();
        String mMyAddress[] = getStreetAddress(camPos.target.latitude, camPos.target.longitude);

        // calcQiblaDirection returns -180 to 180, so adding 360 and taking the remainder makes it
        // 0–360: -90 becomes 270.0 here.
        mMyInfoBox.setText("Qibla bearing: " +
                Double.toString((calcQiblaDirection(camPos.target) + 360.0) % 360.0));
        if (mMyAddress == null) {
            // Up to three decimals with a leading minus for negatives, so 12.34567 shows as
            // "12.346" and -5.5 as "-5.5".
            NumberFormat latlngFormat = new DecimalFormat("#.###;-#.###");
            mMyInfoBox.append("\nLat Long: "
                    + latlngFormat.format(camPos.target.latitude)
                    + ", " + latlngFormat.format(camPos.target.longitude)
            );
        } else {
            // TextUtils.join writes a null part as "null". Removing "null," and trimming turns
            // {null, "State", "Country"} into "State, Country".
            String addrString = TextUtils.join(", ", mMyAddress)
                    .replaceAll("null,", "").trim();
            mMyInfoBox.append("\n" + addrString);
        }
    }  // End of onCameraIdle

    /**
     * Returns locality, admin area and country name of the first match, in that order, and any of
     * them may be null. Returns null when there is no match or the lookup throws IOException, and
     * the caller then shows coordinates instead.
     */
    public String[] getStreetAddress(double latitude, double longitude) {
        List<Address> addrEntries;
        String mMyAddress[] = new String[3];
        try {
            addrEntries = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (addrEntries != null && !addrEntries.isEmpty()) {
                mMyAddress[0] = addrEntries.get(0).getLocality();
                mMyAddress[1] = addrEntries.get(0).getAdminArea();
                mMyAddress[2] = addrEntries.get(0).getCountryName();
                return mMyAddress;
            }    // end if
        } catch (IOException e) {
        }    // end catch

        return null;
    }  // End of getStreetAddress

    /* *********************************************************************************************
    *   getLastLocation() -- might be null if permission not granted
    *
    */
    public Location getLastLocation() {
        Location mLastLocation = null;

        // Returning early without permission keeps FusedLocationApi from being called without the
        // permission.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            // When the client is not connected, this only starts connecting and returns null, so
            // the caller's move does nothing. Once connected, onConnected calls updateQiblaMapUI.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            } else {
                mLastLocation =
                        LocationServices.FusedLocationApi
                                .getLastLocation(mGoogleApiClient);
                if (mLastLocation == null) {
                    return null;
                }
            }

            return mLastLocation;
        }
    }  // End of getLastLocation

    /**
     * Animates the dial from the old angle to the new one about its own centre, with both angles
     * negated so that a larger value turns the image anticlockwise. It returns the new angle for
     * the caller to store, or -1 when no image is given.
     */
    private float rotateImage(ImageView image, float oldDegree, float newDegree) {
        if (image == null) return -1;

        Animation mRotateAnim = new RotateAnimation(-oldDegree,
                -newDegree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        mRotateAnim.setDuration(210);
        // Keeps the end rotation on screen after the 210 ms animation; without it the image would
        // snap back to its unrotated drawable.
        mRotateAnim.setFillAfter(true);
        image.startAnimation(mRotateAnim);

        return newDegree;
    }

    /* *********************************************************************************************
    *                              SYSTEM MENU       */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qiblamap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_search:
                getAddressDialog();
                break;
            case R.id.menu_mode:
                changeModeDialog();
                break;
            case R.id.menu_maptype:
                changeMaptypeDialog();
                break;
            case R.id.menu_help:
                Intent myHelpscreen = new Intent(QiblaMap.this, HelpScreen.class);
                startActivity(myHelpscreen);
                break;
            case R.id.menu_about:
                aboutDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /* *********************************************************************************************
    *                                      UI Handling   */

    public void updateQiblaMapUI() {

        // Runs once per activity creation, on the first call with location permission (normally
        // from onConnected). It forces tracking off, turns on the my-location layer and centres at
        // DEFAULT_ZOOM.
        if (initState) {
            if (ActivityCompat.checkSelfPermission(QiblaMap.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                initState = false;
                mTrackingOn = false;

                mMap.setMyLocationEnabled(true);  // Enabling MyLocation Layer of Google Map
                mMyFab.setBackground(getDrawable(R.drawable.crcl_blackshade));
                centreOnMyLocation(DEFAULT_ZOOM);  // Centre on my location
            }
        }

        // Resets the dial colour from the current map type, since changeMaptypeDialog changes the
        // type without touching the dial.
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            mCompassDial.setImageDrawable(getDrawable(R.drawable.img_compass_green));
        } else {
            mCompassDial.setImageDrawable(getDrawable(R.drawable.img_compass_blue));
        }

        // Gestures are turned off in compass mode because the sensor sets the bearing on each
        // event and the camera stays centred where it was put.
        if (!mTrackingOn) {
            mToolbar.setNavigationIcon(getDrawable(R.drawable.img_satellite_30));
            mMyFab.setImageDrawable(getDrawable(R.drawable.ic_satellite_50));
            mMap.getUiSettings().setScrollGesturesEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);
        } else {
            mToolbar.setNavigationIcon(getDrawable(R.drawable.img_nscompass_30));
            mMyFab.setImageDrawable(getDrawable(R.drawable.img_nscompass_50));
            mMap.getUiSettings().setScrollGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        }

        onCameraMove();   // otherwise no mQiblaDial rotation
    } // End of updateQiblaMapUI

    /**
     * Callbacks for Centering Navigation on MyLocation */
    public void centreOnMyLocation(Float mZoom) {
        // Sets both position and zoom. It does nothing when getLastLocation returns null, for
        // example while the client is still connecting.
        LatLng mMyLatLng;
        Location mMyLocation = getLastLocation();
        if (mMyLocation != null) {
            mMyLatLng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMyLatLng, mZoom));
        }
    }

    /**
     * newLatLng keeps the current zoom and only moves the target.
     */
    public void centreOnMyLocation() {  // overload when zoom factor not designated
        Location mMyLocation = getLastLocation();

        LatLng mMyLatLng;
        if (mMyLocation != null) {
            mMyLatLng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLng(mMyLatLng));
        }
    }

    public void centreOnMyLocation_Animate() {
        float mDist[] = new float[1];
        CameraPosition mCamPos = mMap.getCameraPosition();
        Location mMyLocation = getLastLocation();
        if (mMyLocation != null && mCamPos != null) {
            // Duration is the whole part of ln(10 + metres), times 100, because the cast applies
            // before the multiply. A camera already on the spot gives ln 10 = 2.30, so 200 ms;
            // 1,000 m gives ln 1010 = 6.92, so 600 ms. Long jumps therefore grow only slowly in
            // time.
            Location.distanceBetween(mCamPos.target.latitude, mCamPos.target.longitude,
                    mMyLocation.getLatitude(), mMyLocation.getLongitude(),
                    mDist);

            LatLng mMyLatLng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLng(mMyLatLng),
                    (int) Math.log(10 + mDist[0]) * 100, null);
        }
    }

    public void relocateCamera_Animate(LatLng mNewLatLng) {
        float mDist[] = new float[1];
        CameraPosition mCamPos = mMap.getCameraPosition();
        // Same distance-based duration as centreOnMyLocation_Animate, but toward a given point, so
        // no location lookup or null check is needed.
        Location.distanceBetween(mCamPos.target.latitude, mCamPos.target.longitude,
                mNewLatLng.latitude, mNewLatLng.longitude,
                mDist);

        mMap.animateCamera(CameraUpdateFactory.newLatLng(mNewLatLng),
                (int) Math.log(10 + mDist[0]) * 100, null);
    }

    /**
     * Basic Functions for GPS Calculations                        */

    public float calcQiblaDirection(LatLng mLatLng) {
        // Converts degrees to radians for the trigonometric functions.
        double phiKaaba = KAABA.latitude * Math.PI / 180;
        double lambdaKaaba = KAABA.longitude * Math.PI / 180;

        double mPhi = mLatLng.latitude * Math.PI / 180;
        double mLambda = mLatLng.longitude * Math.PI / 180;

        // Initial great-circle bearing from the given point to the Kaaba, clockwise from north in
        // the range -180 to 180. For a point on the Kaaba's meridian but further north, the sine
        // term is 0 and the second argument is negative, so atan2 gives 180, due south.
        double mQiblaCalcDegree = 180 / Math.PI *
                Math.atan2(Math.sin(lambdaKaaba - mLambda),
                        Math.cos(mPhi) * Math.tan(phiKaaba) -
                                Math.sin(mPhi) * Math.cos(lambdaKaaba - mLambda));

        // Rounded to whole degrees, so the dial and the info box move in one-degree steps.
        return (float) Math.round(mQiblaCalcDegree);
    }

    /* *********************************************************************************************
    *                                   Dialogs on usage and information  */

    private void aboutDialog() {
        // Loads the bundled about page from the app's assets folder into a WebView shown inside
        // the dialog.
        WebView aboutText = new WebView(this);
        aboutText.loadUrl("file:///android_asset/html/about.html");

        AlertDialog.Builder mAboutDialog = new AlertDialog.Builder(this);

        // Use a container in order to eventually add padding around the content if
        // necessary. Otherwise, you can directly call
        // dialog.setView(aboutText)
        FrameLayout dialogContainer = new FrameLayout(this);
        // specify padding
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Side margins come from a dimension resource so the text does not touch the dialog edges.
        viewParams.leftMargin =
                getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        viewParams.rightMargin =
                getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        aboutText.setLayoutParams(viewParams);

        dialogContainer.addView(aboutText);
        mAboutDialog.setView(dialogContainer);

        mAboutDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        mAboutDialog.show();

    } // end aboutDialog

    private void changeMaptypeDialog() {
        // Map type constants and their labels are matched by index, so the two arrays must keep
        // the same order and length.
        final int googleMapType[] = {GoogleMap.MAP_TYPE_HYBRID,
                GoogleMap.MAP_TYPE_NORMAL};
        String mapType[] = {"HYBRID", "NORMAL"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Google Map Type");

        // A one-element array, so the anonymous listeners can update the selection from inside the
        // final local. It stays 0 (hybrid) when the current map type is not in the list.
        final int checkedItem[] = {0};
        for (int i = 0; i < googleMapType.length; i++)
            if (googleMapType[i] == mMap.getMapType())
                checkedItem[0] = i;

        builder.setSingleChoiceItems(mapType, checkedItem[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkedItem[0] = which;
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Applied only on OK; Cancel leaves the map type unchanged.
                mMap.setMapType(googleMapType[checkedItem[0]]);
                updateQiblaMapUI();   // dial colour follows the map type
            }
        });

        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void changeModeDialog() {
        String compassMode[] = {"Satellite", "Compass"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Compass Mode");

        // Index 0 is satellite mode (tracking off) and 1 is compass mode, matching the order of
        // compassMode.
        final int checkedItem[] = {0}; // indexed and initialised
        // 1 = Compass,  0 = Satellite

        if (mTrackingOn) checkedItem[0] = 1;
        else checkedItem[0] = 0;

        builder.setSingleChoiceItems(compassMode, checkedItem[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkedItem[0] = which;
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sensors are started or stopped to match the chosen mode, even when the mode has
                // not changed.
                if (checkedItem[0] == 0) {
                    mTrackingOn = false;
                    sensorStop();
                } else {
                    mTrackingOn = true;
                    sensorStart();
                }

                centreOnMyLocation();  // Centre on MyLocation
                updateQiblaMapUI();   // Set TrackingOn to proper MAP
            }  // end onClick
        });  // end builder position button

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void getAddressDialog() {
        final EditText mEditText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

// Use a container in order to eventually add padding around the content if
// necessary. Otherwise, you can directly call
// dialog.setView(mEditText)
        FrameLayout dialogContainer = new FrameLayout(this);
// specify padding
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        viewParams.leftMargin =
                getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        viewParams.rightMargin =
                getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        mEditText.setLayoutParams(viewParams);

        dialogContainer.addView(mEditText);
        builder.setTitle("Search Address");
        builder.setMessage("Please enter a valid street address");
        builder.setView(dialogContainer);

        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed text goes straight to getMapLocation; an address the geocoder cannot
                // resolve ends in the toast below.
                String myAddress = mEditText.getText().toString();
                LatLng mLatLng = getMapLocation(myAddress);
                if (mLatLng != null) {
                    // A searched place only stays on screen in satellite mode, so compass mode is
                    // turned off. The sensors stay registered, but onSensorChanged drops their
                    // events. updateQiblaMapUI then turns the gestures back on.
                    mTrackingOn = false;
                    relocateCamera_Animate(mLatLng);
                    updateQiblaMapUI();
                } else {
                    Toast.makeText(getApplicationContext(), "No location found!", Toast.LENGTH_LONG).show();
                }  // end else
            }  // end onclick
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /* *********************************************************************************************
    *                                      Callbacks for Google GPS
    *   ***
    * AccuracyChanged, Connected, ConnectionSuspended, ConnectionFailed      */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void sensorStart() {
        // SENSOR_DELAY_GAME delivers events fast enough for the heavy low-pass filter to keep up
        // with turning the device.
        if (sensorManager != null) {
            // Both sensors feed this same listener and are told apart by sensor type in
            // onSensorChanged.
            sensorManager.registerListener(this, gravSensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void sensorStop() {
        if (sensorManager != null) {
            // Removes this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {  // triggered by  mGoogleApiClient
        // Runs after every successful connection, including reconnects in onResume, so the icons,
        // gestures and dials are refreshed each time.
        if (mMap != null) updateQiblaMapUI();  // else onMapReady calls it
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    protected void onStart() {
        // onStart and onResume both register sensors and connect, and onPause and onStop both undo
        // this. This makes the pairs work whichever lifecycle step the activity resumes from.
        super.onStart();
        sensorStart();
        mGoogleApiClient.connect();  // connect to Google Play Services asynchronously
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorStart();
        mGoogleApiClient.connect();  // connect to Google Play Services asynchronously
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorStop();
        // Disconnecting here means getLastLocation only starts a new connection until onResume
        // reconnects.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sensorStop();
        mGoogleApiClient.disconnect();
    }


    /* *********************************************************************************************
    *                               On-Device Permission Checks  */
    private void getLocationPermission() {
        final String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        // When permission is missing, the system dialog opens; the user's answer arrives after
        // onCreate has already returned.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(QiblaMap.this,
                    new String[]{permission}, REQUEST_ACCESS_FINE_LOCATION);
            // REQUEST_ACCESS_FINE_LOCATION is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }
    }

    private void getInternetPermission() {
        // INTERNET is a normal permission granted at install, so this check normally passes and no
        // dialog is shown.
        final String permission = android.Manifest.permission.INTERNET;
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(QiblaMap.this,
                    new String[]{permission}, REQUEST_ACCESS_INTERNET);
            // REQUEST_ACCESS_INTERNET is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }
    }

}  // end of QiblaMap

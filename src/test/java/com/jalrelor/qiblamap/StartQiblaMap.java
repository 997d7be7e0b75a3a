/*
 * Shared by QiblaMapTest and a manual start: launch prepares the device and lifecycle in the order
 * the activity needs them, and location builds a timestamped GPS fix. start reads the coordinates
 * from system properties and prints what the screen shows.
 */
package com.jalrelor.qiblamap;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/* *************************************************************************************************
 * Starts the app under Robolectric as Android does from the launcher, on a device with an
 * accelerometer and a magnetometer, and prints what the screen shows. Not a test: surefire's test
 * phase leaves it out, and the README's start command runs it with -Dlat=... -Dlon=... */
@RunWith(RobolectricTestRunner.class)
public class StartQiblaMap {

    /* Creates, starts, resumes and shows QiblaMap with the device at the location, if any */
    static ActivityController<QiblaMap> launch(Location location, boolean locationPermission) {
        // Granted before the activity exists so its first check sees it; Robolectric denies
        // permissions that were not granted.
        if (locationPermission) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        ActivityController<QiblaMap> controller = Robolectric.buildActivity(QiblaMap.class);
        // get() makes the activity without running any lifecycle, so sensors and location are in
        // place before onCreate and onResume use them; Robolectric's sensor manager has no sensors
        // until they are added.
        QiblaMap activity = controller.get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        if (location != null) {
            // Sets the last-known location for the fix's provider, which the stub fused location
            // provider then picks.
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(location);
        }
        // setup() runs create, start, post-create and resume and makes the activity visible; the
        // idle then delivers what the stub client and fragment post.
        controller.setup();
        shadowMainLooper().idle();
        return controller;
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The stub location provider picks the newest fix by this time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void start() {
        // Without -Dlat or -Dlon, Double.parseDouble(null) throws NullPointerException.
        QiblaMap activity = launch(location(Double.parseDouble(System.getProperty("lat")),
                Double.parseDouble(System.getProperty("lon"))), true).get();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Info box: " + ((TextView) activity.findViewById(R.id.my_infobox)).getText());
        System.out.println("Dialog open: " + (ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
    }
}

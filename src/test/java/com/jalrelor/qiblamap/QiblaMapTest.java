/*
 * Robolectric tests of QiblaMap as a user meets it. Each test launches it through
 * StartQiblaMap.launch, with or without a location fix and the fine-location permission, and
 * catches the GoogleMap its fragment hands out. It then works the camera, sensors, menu, dialogs
 * and buttons and checks views, map state and dial angles. The stub map, fragment and API client
 * deliver callbacks by posting to the main looper, so each helper that acts idles it, and delayed
 * animations need idleFor.
 */
package com.jalrelor.qiblamap;

import static com.jalrelor.qiblamap.StartQiblaMap.launch;
import static com.jalrelor.qiblamap.StartQiblaMap.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QiblaMapTest {

    /**
     * These points equal rows of ShadowGeocoder's table, so reverse look-ups near them name the
     * city and a search for the city lands exactly here.
     */
    private static final LatLng SYDNEY = new LatLng(-33.8688, 151.2093);
    private static final LatLng LONDON = new LatLng(51.5074, -0.1278);
    private static final LatLng NEW_YORK = new LatLng(40.7128, -74.0060);

    /**
     * Replaced by each start call; map is the fragment's single GoogleMap, so reading it shows
     * what the activity set on it.
     */
    private ActivityController<QiblaMap> controller;
    private QiblaMap activity;
    private GoogleMap map;

    /**
     * A null myLocation simulates no fix at all. The map callback is only posted, so map stays
     * null until the idle runs it.
     */
    private void start(LatLng myLocation, boolean locationPermission) {
        controller = launch(myLocation == null ? null
                : location(myLocation.latitude, myLocation.longitude), locationPermission);
        activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map = googleMap);
        shadowMainLooper().idle();
    }

    private void moveCamera(LatLng target, float bearing) {
        // Replaces the whole camera with zoom 10 and the given bearing; the idle then runs the
        // move and idle listeners the stub map posts, which is when the dials and info box change.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, 10, bearing)));
        shadowMainLooper().idle();
    }

    private void assertCameraAt(LatLng expected) {
        assertEquals(expected.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(expected.longitude, map.getCameraPosition().target.longitude, 1e-6);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int imageOf(int id) {
        // Robolectric records which resource a drawable was loaded from, so icons compare by
        // R.drawable id.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private int navigationIcon() {
        return shadowOf(((Toolbar) view(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared by type itself, not inherited ones, hence the
        // explicit type, such as RotateAnimation for mToDegrees.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /* The angle that the dial's last rotation ends at */
    private float dialDegrees(int id) throws Exception {
        // With no animation set, getAnimation() is null and Field.get throws NullPointerException,
        // so call this only after the dial has turned.
        return (float) field(view(id).getAnimation(), RotateAnimation.class, "mToDegrees");
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowMainLooper().idle();
    }

    private static void choose(int item, int button) {
        // Clicks list row item, passing it as both position and id, then the button; the negative
        // button leaves the earlier choice in force.
        dialog().getListView().performItemClick(null, item, item);
        press(button);
    }

    /* The view that a dialog's content holds in its padding container */
    private static View dialogContent() {
        ViewGroup custom = dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        // Throws NullPointerException when the dialog has no custom view.
        return ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
    }

    private void search(String address) {
        ((EditText) dialogContent()).setText(address);
        press(DialogInterface.BUTTON_POSITIVE);
        // Three seconds of looper time also run work posted with a delay, such as the stub map's
        // animateCamera, so a found place has been reached on return.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
    }

    /* Device lying flat with magnetic north to its right: it heads west */
    private void sendWestHeading() {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 60; i++) {
            for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
                // Gravity along +z means face up; the field's z part drops out of
                // getRotationMatrix's cross product with gravity and its +x part makes the east
                // vector (0, −1, 0), so getOrientation's azimuth is atan2(−1, 0) = −90°, that is
                // 270°.
                float[] values = type == Sensor.TYPE_ACCELEROMETER
                        ? new float[]{0, 0, 9.81f} : new float[]{30, 0, -40};
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).build());
            }
        }
        shadowMainLooper().idle();
    }

    private boolean sensorsOn() {
        return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .hasListener(activity);
    }

    @Test
    public void startShowsScreenAsksPermissionsAndAboutOnlyOnFirstUse() {
        // Fresh preferences make this a first use, and without permission the launch asks for
        // ACCESS_FINE_LOCATION.
        start(SYDNEY, false);
        for (int id : new int[]{R.id.toolbar, R.id.map, R.id.compass, R.id.qibla, R.id.my_fab, R.id.my_infobox}) {
            assertTrue(view(id).isShown());
        }
        assertEquals("Qibla Map", activity.getSupportActionBar().getTitle());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(dialog().isShowing());
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("First_Use", null));

        // Preferences persist within a test, so the second launch finds First_Use set; reset
        // clears the old dialog, so null means none opened.
        ShadowDialog.reset();
        start(SYDNEY, false);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void mapReadySetsHybridHidesBuiltInsAndTurnsDials() throws Exception {
        // With no fix the camera stays at the stub map's start, 0, 0 with bearing 0, so the
        // compass dial reads 0 and the qibla dial the qibla bearing from there.
        start(null, true);
        UiSettings ui = map.getUiSettings();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertFalse(ui.isCompassEnabled() || ui.isMyLocationButtonEnabled() || ui.isTiltGesturesEnabled()
                || map.isIndoorEnabled());
        assertEquals(R.drawable.img_compass_green, imageOf(R.id.compass));
        assertEquals(R.drawable.img_qibla, imageOf(R.id.qibla));
        assertEquals(0, dialDegrees(R.id.compass), 0);
        assertEquals(59, dialDegrees(R.id.qibla), 0);  // Qibla from 0, 0
    }

    @Test
    public void connectingCentresOnMyLocationWithPermission() throws Exception {
        start(SYDNEY, true);
        assertCameraAt(SYDNEY);
        assertEquals(18.5f, map.getCameraPosition().zoom, 0);
        assertTrue(map.isMyLocationEnabled());
        // The satellite icon marks map mode; compass mode swaps it for the north-south compass.
        assertEquals(R.drawable.ic_satellite_50, imageOf(R.id.my_fab));

        // The client connects before the map is ready: the map still centres once it is
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(QiblaMap.class).create().get();
        Method onConnect = GoogleApiClient.class.getDeclaredMethod("onConnect");
        onConnect.setAccessible(true);
        onConnect.invoke(field(activity, QiblaMap.class, "mGoogleApiClient"));
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map = googleMap);
        shadowMainLooper().idle();
        assertCameraAt(SYDNEY);
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void connectingWithoutPermissionStaysPut() {
        start(SYDNEY, false);
        // Nothing moves the camera, which keeps the stub map's initial 0, 0.
        assertCameraAt(new LatLng(0, 0));
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void cameraMoveTurnsCompassAgainstBearingAndQiblaDialToKaaba() throws Exception {
        start(SYDNEY, true);
        moveCamera(NEW_YORK, 30);
        // The compass dial turns to minus the bearing and the qibla dial to qibla minus bearing:
        // from New York the qibla is 58°, so bearing 30 gives −30 and 28.
        assertEquals(-30, dialDegrees(R.id.compass), 0);
        assertEquals(-(30 - 58), dialDegrees(R.id.qibla), 0);
    }

    @Test
    public void qiblaDirectionIsGreatCircleBearingToKaaba() {
        QiblaMap qiblaMap = new QiblaMap();
        // Needs no lifecycle: the instance is never created. Results are whole signed degrees,
        // Sydney's −83 being the 277 the info box shows; points south and north on longitude
        // 39.8262 give 0 and 180.
        assertEquals(-83, qiblaMap.calcQiblaDirection(SYDNEY), 0);
        assertEquals(0, qiblaMap.calcQiblaDirection(new LatLng(0, 39.8262)), 0);
        assertEquals(180, qiblaMap.calcQiblaDirection(new LatLng(50, 39.8262)), 0);
    }

    @Test
    public void cameraIdleShowsQiblaBearingAndPlaceOrCoordinates() {
        start(SYDNEY, true);
        TextView infoBox = (TextView) view(R.id.my_infobox);
        // ShadowGeocoder finds Sydney within 50 km, so its locality, admin area and country follow
        // the bearing, with −83 shown as 277.0.
        assertEquals("Qibla bearing: 277.0\nSydney, New South Wales, Australia", infoBox.getText().toString());
        moveCamera(new LatLng(0, -30), 0);
        // 0, −30 is over 50 km from every table place, so no place is found and the coordinates
        // are shown instead.
        assertEquals("Qibla bearing: 67.0\nLat Long: 0, -30", infoBox.getText().toString());
    }

    @Test
    public void fabTapAnimatesToMyLocationInMapModeAndJumpsInCompassMode() {
        start(SYDNEY, true);
        moveCamera(LONDON, 0);
        view(R.id.my_fab).performClick();
        // Map mode animates: the camera is still at London after the click and reaches Sydney only
        // after the 3 s idle.
        assertCameraAt(LONDON);
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertCameraAt(SYDNEY);

        view(R.id.my_fab).performLongClick();
        moveCamera(LONDON, 0);
        view(R.id.my_fab).performClick();
        // In compass mode the same tap moves the camera at once.
        assertCameraAt(SYDNEY);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveCamera(LONDON, 0);
        view(R.id.my_fab).performClick();
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        // Without permission the tap leaves the camera where it is.
        assertCameraAt(LONDON);
    }

    @Test
    public void compassModeByLongPressOrModeDialogSwapsIconsSensorsAndGestures() {
        start(SYDNEY, true);
        view(R.id.my_fab).performLongClick();
        assertTrue(sensorsOn());
        assertEquals(R.drawable.img_nscompass_30, navigationIcon());
        assertEquals(R.drawable.img_nscompass_50, imageOf(R.id.my_fab));
        // Compass mode turns off touch scrolling and rotating; sensor readings turn the map
        // instead.
        assertFalse(map.getUiSettings().isScrollGesturesEnabled() || map.getUiSettings().isRotateGesturesEnabled());

        shadowOf(activity).clickMenuItem(R.id.menu_mode);
        // Row 0 is map mode; cancelling keeps compass mode, and confirming leaves it with sensors
        // off and gestures back.
        choose(0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.img_nscompass_50, imageOf(R.id.my_fab));

        shadowOf(activity).clickMenuItem(R.id.menu_mode);
        choose(0, DialogInterface.BUTTON_POSITIVE);
        assertFalse(sensorsOn());
        assertEquals(R.drawable.img_satellite_30, navigationIcon());
        assertEquals(R.drawable.ic_satellite_50, imageOf(R.id.my_fab));
        assertTrue(map.getUiSettings().isScrollGesturesEnabled() && map.getUiSettings().isRotateGesturesEnabled());
    }

    @Test
    public void compassModeTurnsMapAndDialsToDeviceAzimuth() throws Exception {
        start(SYDNEY, true);
        sendWestHeading();
        // In map mode the heading does not reach the camera: the bearing stays 0.
        assertEquals(0, map.getCameraPosition().bearing, 0);

        view(R.id.my_fab).performLongClick();
        sendWestHeading();
        assertEquals(270, map.getCameraPosition().bearing, 0.01);
        assertEquals(-270, dialDegrees(R.id.compass), 0.01);
        // Compass mode sets the bearing to the 270° azimuth, so the qibla dial, qibla minus
        // bearing, is −83 − 270 = −353.
        assertEquals(-(270 + 83), dialDegrees(R.id.qibla), 0.01);
    }

    @Test
    public void searchFliesToFoundAddressInMapMode() {
        start(LONDON, true);
        // Compass mode first, to show that a found address restores map mode with scrolling back
        // on.
        view(R.id.my_fab).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals("Search Address", ((TextView) dialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        search("sydney");
        assertCameraAt(SYDNEY);
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
    }

    @Test
    public void searchFindingNothingFromInfoBoxShowsToast() {
        start(LONDON, true);
        // An info box long press opens the same search dialog; 'Atlantis' matches no table row, so
        // a toast reports it and the camera stays.
        view(R.id.my_infobox).performLongClick();
        search("Atlantis");
        assertEquals("No location found!", ShadowToast.getTextOfLatestToast());
        assertCameraAt(LONDON);
    }

    @Test
    public void mapLongPressOrMapTypeDialogSwapsMapType() {
        start(SYDNEY, true);
        // The stub map forwards a view long press to the activity's map long-click listener; each
        // press toggles normal and hybrid, with a blue compass on normal and a green one on
        // hybrid.
        view(R.id.map).performLongClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(R.drawable.img_compass_blue, imageOf(R.id.compass));
        view(R.id.map).performLongClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(R.drawable.img_compass_green, imageOf(R.id.compass));

        shadowOf(activity).clickMenuItem(R.id.menu_maptype);
        // Row 1 is the normal map; cancelling keeps hybrid.
        choose(1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        shadowOf(activity).clickMenuItem(R.id.menu_maptype);
        choose(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(R.drawable.img_compass_blue, imageOf(R.id.compass));
    }

    @Test
    public void helpMenuOpensHelpScreenWithHelpPage() {
        start(SYDNEY, true);
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        // Robolectric records started activities instead of launching them, so the test builds
        // HelpScreen itself from the intent; its content frame's first child is the WebView.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpScreen.class.getName(), intent.getComponent().getClassName());
        HelpScreen helpScreen = Robolectric.buildActivity(HelpScreen.class, intent).setup().get();
        WebView helpPage = (WebView) ((ViewGroup) helpScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/html/help.html", shadowOf(helpPage).getLastLoadedUrl());
    }

    @Test
    public void aboutMenuShowsAboutPage() {
        start(SYDNEY, true);
        // With the first-use dialog closed, a menu that opened nothing would leave a dismissed
        // dialog as latest and fail isShowing.
        dialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertTrue(dialog().isShowing());
        assertEquals("file:///android_asset/html/about.html", shadowOf((WebView) dialogContent()).getLastLoadedUrl());
    }

    @Test
    public void pauseAndStopReleaseSensorsAndClientAndResumeRestartsThem() throws Exception {
        start(SYDNEY, true);
        GoogleApiClient client = (GoogleApiClient) field(activity, QiblaMap.class, "mGoogleApiClient");
        controller.pause().stop();
        shadowMainLooper().idle();
        assertFalse(sensorsOn() || client.isConnected());
        // The stub client's connect only posts its connection, so the idle is needed before
        // isConnected turns true.
        controller.start().resume();
        shadowMainLooper().idle();
        assertTrue(sensorsOn() && client.isConnected());
    }
}

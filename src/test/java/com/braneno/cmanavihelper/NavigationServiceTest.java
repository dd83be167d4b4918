/*
 * Runs NavigationService as the app joins it to MainActivity: setup meets every prerequisite,
 * binds the test's service instance, lets the screen start and bind it, then passes the screen's
 * start intent to that instance so GPS and BLE begin. Tests feed simulated locations, NMEA
 * sentences and GATT client calls through Robolectric shadows and read the results off the
 * screen's text views, which also covers the publish path to the registered callback. The last
 * test delivers stop and start intents to check that work ends and begins again.
 */
package com.braneno.cmanavihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/** The service started and bound by the screen, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {

    /**
     * A GSA with fix mode 3, PDOP 2.5 in field 15 and HDOP 1.3 in field 16, ahead of VDOP.
     */
    private static final String GSA_3D = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NavigationService> service;
    private MainActivity activity;
    private ShadowLocationManager gps;

    @Before
    public void startFromScreen() {
        MainActivityTest.meetAllPrerequisites(app);
        service = MainActivityTest.bindableService(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without this intent the service would be bound but not working, with no listeners and no
        // GATT server.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        gps = shadowOf(app.getSystemService(LocationManager.class));
    }

    private void nmea(String... sentences) {
        // Idles after simulating because the service gets sentences through a main-looper handler.
        for (String sentence : sentences) gps.simulateNmeaMessage(sentence, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // 10 m/s is shown as 36.0 km/h and the bearing as 90.5.
        location.setSpeed(10f);
        location.setBearing(90.5f);
        gps.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGattServer gattServer() {
        // The server field is private with no accessor, so reflection reaches it for its shadow.
        return ReflectionHelpers.getField(service.get(), "gattServer");
    }

    private int advertisements() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getAdvertisementRequestCount();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void locationAndNmeaReachTheScreen() {
        locate(55.7558261, -37.6173);
        // GGA field 7 is 08, shown as 8; quality 1 with GSA mode 3 gives 3D.
        nmea(GSA_3D, "$GNGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertEquals("55.755826", text(R.id.tvLat));
        assertEquals("-37.617300", text(R.id.tvLon));
        assertEquals("36.0", text(R.id.tvSpeed));
        assertEquals("90.5", text(R.id.tvHeading));
        assertEquals("2.5", text(R.id.tvPdop));
        assertEquals("1.3", text(R.id.tvHdop));
        assertEquals("8", text(R.id.tvSats));
        assertEquals("3D", text(R.id.tvFix));
    }

    @Test
    public void fixIsDgpsWhileGgaIsDifferentialElseTheGsaMode() {
        // A minimal GGA with exactly eight fields, the fewest the service accepts; quality 2
        // overrides the GSA mode until a later GGA brings it back to 1.
        nmea(GSA_3D, "$GPGGA,1,2,N,3,E,2,07");
        assertEquals("DGPS", text(R.id.tvFix));
        nmea("$GPGGA,1,2,N,3,E,1,07");
        assertEquals("3D", text(R.id.tvFix));
        // Another talker prefix is accepted too; mode 2 gives 2D, and mode 1 next gives no fix.
        nmea("$GLGSA,A,2,,,,,,,,,,,,,3.0,2.0,1.0");
        assertEquals("2D", text(R.id.tvFix));
        nmea("$GNGSA,A,1,,,,,,,,,,,,,,,");
        assertEquals("Нет приема", text(R.id.tvFix));
    }

    @Test
    public void shortSentenceChangesNothing() {
        // Five and seven fields fall short of the 17 and 8 needed, so the earlier GSA stands and
        // no satellite count is ever set.
        nmea(GSA_3D, "$GPGSA,A,2,04,05", "$GPGGA,123519,4807.038,N,01131.000,E,2");
        assertEquals("3D", text(R.id.tvFix));
        assertEquals("1.3", text(R.id.tvHdop));
        assertEquals("", text(R.id.tvSats));
    }

    @Test
    public void deviceConnectsAndReadsThePositionAndIsCounted() {
        locate(55.7558261, -37.6173);
        nmea(GSA_3D, "$GPGGA,1,2,N,3,E,1,08");
        assertEquals("Ожидание подключения", text(R.id.tvStatus));
        assertEquals(1, advertisements());

        BluetoothGattServer server = gattServer();
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        BluetoothDevice device =
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        callback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);
        assertEquals("Подключено: 00:11:22:33:44:55", text(R.id.tvStatus));

        // The second read passes a null characteristic and offset 5; the service answers from
        // NavState either way, returning the text from byte 5 on.
        callback.onCharacteristicReadRequest(device, 1, 0, server.getService(
                NavigationService.SERVICE_UUID).getCharacteristic(NavigationService.CHARACTERISTIC_UUID));
        callback.onCharacteristicReadRequest(device, 2, 5, null);
        // Fix 2 is 3D, and HDOP comes before PDOP in the characteristic value.
        String position = "2;55.755826;-37.617300;36.0;90.5;1.3;2.5;8";
        assertEquals(position, new String(shadowOf(server).getResponses().get(0), StandardCharsets.UTF_8));
        assertEquals(position.substring(5),
                new String(shadowOf(server).getResponses().get(1), StandardCharsets.UTF_8));
        // Both reads are counted.
        assertEquals("2", text(R.id.tvRequests));

        callback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("Ожидание подключения", text(R.id.tvStatus));
    }

    @Test
    public void stopEndsUpdatesAndBleAndALaterStartBeginsThemAgain() {
        BluetoothGattServer server = gattServer();
        // Stop removes the listeners, so the later location and NMEA change nothing and the fields
        // keep their empty initial values.
        service.withIntent(new Intent(app, NavigationService.class)
                .putExtra("extra_stop_self", true)).startCommand(0, 2);
        locate(1, 2);
        nmea(GSA_3D);
        assertEquals("", text(R.id.tvLat));
        assertEquals("Нет приема", text(R.id.tvFix));
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(server).isClosed());
        // Stopping advertising brings the shadow's count back to zero.
        assertEquals(0, advertisements());

        // A start after stop opens a new GATT server and advertises again, since endWork cleared
        // the working flag.
        service.withIntent(new Intent(app, NavigationService.class)).startCommand(0, 3);
        locate(1, 2);
        assertEquals("1.000000", text(R.id.tvLat));
        assertFalse(shadowOf(gattServer()).isClosed());
        assertEquals(1, advertisements());
    }
}

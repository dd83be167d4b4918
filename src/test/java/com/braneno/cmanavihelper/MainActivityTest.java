package com.braneno.cmanavihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION};

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    /** Grants every permission and turns on what onStart checks. */
    static void meetAllPrerequisites(Application app) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Serves the bind of NavigationService with a created service, as Android would. */
    static ServiceController<NavigationService> bindableService(Application app) {
        ServiceController<NavigationService> service =
                Robolectric.buildService(NavigationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NavigationService.class), service.get().onBind(null));
        return service;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertAsked(MainActivity activity, int requestCode, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(permission));
    }

    @Test
    public void eachMissingPrerequisiteIsShownAndAskedForInTurn() {
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Нет разрешения на BlueTooth", text(activity, R.id.tvError));
        assertAsked(activity, MainActivity.REQ_BLE_PERMISSIONS, Manifest.permission.BLUETOOTH_ADVERTISE);
        assertFalse(activity.findViewById(R.id.swEnable).isEnabled());

        // A grant recreates the screen, which moves on to the next step.
        shadowApp.grantPermissions(PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[2]);
        activity.onRequestPermissionsResult(MainActivity.REQ_BLE_PERMISSIONS,
                new String[]{PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[2]},
                new int[]{0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        activity = controller.get();
        assertEquals("Нет разрешения на GPS", text(activity, R.id.tvError));
        assertAsked(activity, MainActivity.REQ_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        // A refusal leaves the screen as it is.
        activity.onRequestPermissionsResult(MainActivity.REQ_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity, controller.get());

        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Выключите оптимизацию изпользования батареи для этого приложения",
                text(activity, R.id.tvError));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Разрешите отправку уведомлений", text(activity, R.id.tvError));
        assertAsked(activity, MainActivity.REQ_POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);

        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Разрешите работу в фоне", text(activity, R.id.tvError));
        assertEquals(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowApp.grantPermissions(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Разрешите работу сервиса геолокации", text(activity, R.id.tvError));
        assertAsked(activity, MainActivity.REQ_FGS_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION);

        shadowApp.grantPermissions(Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals("Bluetooth выключен", text(activity, R.id.tvError));

        // Tapping the error text checks again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.tvError).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertEquals("GPS выключен", text(activity, R.id.tvError));
        assertFalse(activity.findViewById(R.id.swEnable).isEnabled());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void savedSwitchOnStartsAndBindsServiceAndSwitchOffStopsIt() {
        meetAllPrerequisites(app);
        ServiceController<NavigationService> service = bindableService(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Switch sw = activity.findViewById(R.id.swEnable);
        assertTrue(sw.isEnabled());
        assertTrue(sw.isChecked());
        Intent start = shadowApp.getNextStartedService();
        assertEquals(NavigationService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        shadowApp.clearStartedServices();

        service.withIntent(start).startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(R.mipmap.ic_launcher,
                shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

        sw.performClick();
        Intent stop = shadowApp.getNextStartedService();
        assertTrue(stop.getBooleanExtra("extra_stop_self", false));
        assertFalse(MainActivity.loadEnableSwitch(app));
        assertEquals("Остановлен", text(activity, R.id.tvStatus));

        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void savedSwitchOffStartsNothing() {
        meetAllPrerequisites(app);
        MainActivity.saveEnableSwitch(app, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Switch sw = activity.findViewById(R.id.swEnable);
        assertTrue(sw.isEnabled());
        assertFalse(sw.isChecked());
        assertEquals("Выключен", text(activity, R.id.tvStatus));
        assertNull(shadowApp.getNextStartedService());
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void bootStartsServiceOnlyWhenSavedSwitchIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NavigationService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());

        MainActivity.saveEnableSwitch(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());
    }
}

/*
 * Drives MainActivity under Robolectric through its chain of start-up checks, the saved enable
 * switch and the boot broadcast, checking what the screen shows, which permission it asks for and
 * which service intents it sends. The first test fails the checks and fixes them one at a time, so
 * it also pins their order. meetAllPrerequisites and bindableService are static so
 * NavigationServiceTest can put the application in the same state. bindableService has to run
 * before the activity is built, so the screen's bind lands on the test's own service instance.
 */
package com.braneno.cmanavihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the first three are the Bluetooth group granted together in the first step,
     * and meetAllPrerequisites grants all seven.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** Grants every permission and turns on what onStart checks. */
    static void meetAllPrerequisites(Application app) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The default adapter starts disabled here, as the Bluetooth step of the first test shows
        // without anything turning it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Serves the bind of NavigationService with a created service, as Android would. */
    static ServiceController<NavigationService> bindableService(Application app) {
        // Registering the created instance's binder under the service component makes the
        // activity's bind connect to this same object, so a later startCommand on the controller
        // acts on the service the screen is bound to.
        ServiceController<NavigationService> service =
                Robolectric.buildService(NavigationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NavigationService.class), service.get().onBind(null));
        return service;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * asked is null for steps fixed outside a permission dialog, in settings or by a toggle, where
     * only the message and the disabled switch are checked.
     */
    private static void assertStep(ActivityController<MainActivity> screen, String error,
                                   String asked) {
        assertEquals(error, text(screen.get(), R.id.tvError));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tvError).getVisibility());
        assertFalse(screen.get().findViewById(R.id.swEnable).isEnabled());
        if (asked != null) {
            assertTrue(Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission()
                    .requestedPermissions).contains(asked));
        }
    }

    /** The user grants what was asked: the screen is recreated and checks again. */
    private void grant(ActivityController<MainActivity> screen, int requestCode,
                       String... permissions) {
        shadowApp.grantPermissions(permissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // is reported granted; the idle runs the re-check the result posted to the main looper.
        screen.get().onRequestPermissionsResult(requestCode, permissions,
                new int[permissions.length]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapError(ActivityController<MainActivity> screen) {
        // Tapping the error message makes the screen run its checks again; the idle lets that
        // finish.
        screen.get().findViewById(R.id.tvError).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachMissingPrerequisiteIsShownAndAskedForInTurn() {
        // GPS starts off so the chain runs through every step down to the GPS one; Bluetooth is
        // left at its disabled default.
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class).setup();
        assertStep(screen, "Нет разрешения на BlueTooth", Manifest.permission.BLUETOOTH_ADVERTISE);
        grant(screen, MainActivity.REQ_BLE_PERMISSIONS, PERMISSIONS[0], PERMISSIONS[1],
                PERMISSIONS[2]);

        assertStep(screen, "Нет разрешения на GPS", Manifest.permission.ACCESS_FINE_LOCATION);
        // A denial must not recreate the screen: the same activity instance stays, still on the
        // GPS step.
        MainActivity refused = screen.get();
        refused.onRequestPermissionsResult(MainActivity.REQ_FINE_LOCATION, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(refused, screen.get());
        grant(screen, MainActivity.REQ_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        // Battery optimisation is fixed in system settings, so no permission is asked; the screen
        // has already opened the settings request for this package by the time the step shows.
        assertStep(screen, "Выключите оптимизацию изпользования батареи для этого приложения", null);
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        tapError(screen);

        assertStep(screen, "Разрешите отправку уведомлений", Manifest.permission.POST_NOTIFICATIONS);
        grant(screen, MainActivity.REQ_POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);

        assertStep(screen, "Разрешите работу в фоне",
                Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE);
        // Granted directly and re-checked by a tap, showing the screen moves on without a
        // permission result.
        shadowApp.grantPermissions(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE);
        tapError(screen);

        assertStep(screen, "Разрешите работу сервиса геолокации",
                Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        grant(screen, MainActivity.REQ_FGS_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION);

        assertStep(screen, "Bluetooth выключен", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tapError(screen);

        assertStep(screen, "GPS выключен", null);
        // No service has been started while a check still fails.
        assertNull(shadowApp.getNextStartedService());

        // Back on the screen after all checks passed once, with Bluetooth now turned off.
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once GPS is on, the tap passes every check, so a service has to be there to bind to.
        bindableService(app);
        tapError(screen);
        // Stopping and starting the screen runs the checks again, so a prerequisite lost later is
        // caught and the switch is disabled again.
        screen.stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen.start();
        assertStep(screen, "Bluetooth выключен", null);
    }

    @Test
    public void savedSwitchOnStartsAndBindsServiceAndSwitchOffStopsIt() {
        // Nothing is saved, so the switch counts as on by default and the screen starts and binds
        // the service as soon as the checks pass.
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
        // Cleared so the next getNextStartedService returns the stop intent alone.
        shadowApp.clearStartedServices();

        // Delivers the screen's start intent to the bound instance to check the foreground
        // notification it posts.
        service.withIntent(start).startCommand(0, 1);
        assertEquals(R.mipmap.ic_launcher,
                shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

        // Switching off sends the stop extra, saves false and shows the stopped status; delivering
        // that intent then makes the service leave the foreground and stop itself.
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
        // A saved off leaves the switch usable but unchecked and starts or binds nothing.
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
        // No prerequisites are granted here, yet boot still starts the service while the saved
        // switch is at its default on state.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NavigationService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());

        MainActivity.saveEnableSwitch(app, false);
        // getNextStartedService already consumed the first start, so null here means the second
        // boot sent nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());
    }
}

/*
 * Locations and NMEA sentences arrive on the main looper and are written into one NavState, and
 * each change is pushed through publish to whatever UiCallback a bound client has registered. A
 * GATT read builds its answer from that same NavState at the moment of the request, so a reader
 * gets the latest fix, position and DOP values. onStartCommand begins work or, on a stop intent,
 * ends it, and onDestroy ends it too. The working flag keeps a repeated start from registering
 * twice and a repeated end from releasing twice.
 */
package com.braneno.cmanavihelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Foreground service that does the work the screen switches on: it follows the GPS and fills
 * NavState from its locations and NMEA sentences, and serves that position to a device over
 * Bluetooth LE through a GATT server with one readable characteristic. A start intent with the
 * boolean extra "extra_stop_self" ends the work and stops the service; any other start begins it.
 */
public class NavigationService extends Service {

    private static final String EXTRA_STOP_SELF = "extra_stop_self";
    private static final String CHANNEL_ID = "navigation";
    private static final int NOTIFICATION_ID = 1;
    public static final UUID SERVICE_UUID = UUID.fromString("c3a1f000-5b1e-4c8a-9f2d-6a7e0b1c2d30");
    public static final UUID CHARACTERISTIC_UUID =
            UUID.fromString("c3a1f001-5b1e-4c8a-9f2d-6a7e0b1c2d30");
    private static final String WAITING = "Ожидание подключения";

    /**
     * Handed out by onBind, so a client in the same process can reach this instance and register
     * or clear its UiCallback.
     */
    public class LocalBinder extends Binder {
        public NavigationService getService() {
            return NavigationService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final NavState state = new NavState();
    private UiCallback uiCallback;
    /**
     * True from the first start until endWork; it keeps a second start from adding listeners or
     * opening another GATT server, and a second endWork from releasing again.
     */
    private boolean working = false;
    /** Last GSA fix mode (1 none, 2 2D, 3 3D) and last GGA fix quality (2 differential). */
    private int gsaMode, ggaQuality;

    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, with six
            // places for degrees; e.g. 55.7558261 becomes 55.755826.
            state.lat = String.format(Locale.US, "%.6f", location.getLatitude());
            state.lon = String.format(Locale.US, "%.6f", location.getLongitude());
            // getSpeed is in metres per second and times 3.6 gives km/h, so 10 m/s shows as 36.0.
            state.speed = String.format(Locale.US, "%.1f", location.getSpeed() * 3.6f);
            state.heading = String.format(Locale.US, "%.1f", location.getBearing());
            publish();
        }
        // Abstract before API 30.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    /**
     * The timestamp is dropped; only the sentence text is parsed.
     */
    private final OnNmeaMessageListener nmeaListener = (message, timestamp) -> onNmea(message);

    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;
    /**
     * Counts read requests over the life of the instance; endWork does not reset it, so the count
     * carries on after a stop and restart.
     */
    private int bleRequests;

    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Any state other than connected, a disconnect included, puts the status back to the
            // waiting text.
            state.status = newState == BluetoothProfile.STATE_CONNECTED
                    ? "Подключено: " + device.getAddress() : WAITING;
            publish();
        }

        /** Answers with "fix;lat;lon;speed;heading;hdop;pdop;sats" from the requested offset. */
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // Built afresh from NavState on each read; null fields become empty strings so every
            // field keeps its position between semicolons, and hdop comes before pdop here.
            StringBuilder text = new StringBuilder().append(state.fix);
            for (String field : new String[]{state.lat, state.lon, state.speed, state.heading,
                    state.hdop, state.pdop, state.sats}) {
                text.append(';').append(field == null ? "" : field);
            }
            byte[] value = text.toString().getBytes(StandardCharsets.UTF_8);
            // Read once into a local so the null check and sendResponse see the same reference
            // even if endWork clears the field in between.
            BluetoothGattServer server = gattServer;
            if (server != null) {
                // Sends the bytes from offset onward, with Math.min clamping the start so an
                // offset past the end gives an empty array instead of an exception; e.g. offset 5
                // skips the first five bytes, which lets a client read a long value in pieces.
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        Arrays.copyOfRange(value, Math.min(offset, value.length), value.length));
            }
            // The count goes up even when no server is left to answer.
            state.BLErequests = String.valueOf(++bleRequests);
            publish();
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            state.status = WAITING;
            publish();
        }

        @Override public void onStartFailure(int errorCode) {
            state.status = "Ошибка BLE: " + errorCode;
            publish();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerUiCallback(UiCallback callback) {
        uiCallback = callback;
    }

    public void unregisterUiCallback() {
        uiCallback = null;
    }

    /**
     * Copies the field to a local so an unregisterUiCallback between the check and the call cannot
     * leave a null to call; with no client registered the update just stays in state.
     */
    private void publish() {
        UiCallback callback = uiCallback;
        if (callback != null) callback.onUpdate(state);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart by the system delivers, falls through to the start
        // branch and resumes work.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP_SELF, false)) {
            endWork();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Leaves the foreground and removes the notification, then stopSelf;
                // START_NOT_STICKY keeps the system from bringing the stopped service back.
                ForegroundApi.stopForeground(this, STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start, not just the first, so each start command puts the service in the
        // foreground even when work is already running.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (!working) {
            working = true;
            startGps();
            startBle();
        }
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // comes with a null intent.
        return START_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel, created here before the builder that
            // names it; low importance makes the ongoing notice silent.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    ForegroundApi.createNotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Работает")
                .setOngoing(true)
                .build();
    }

    private void startGps() {
        LocationManager lm = getSystemService(LocationManager.class);
        // GPS provider only, at most about one update a second with no minimum distance, delivered
        // on the main looper like the NMEA sentences, so both writers of NavState run on one
        // thread.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener,
                Looper.getMainLooper());
        lm.addNmeaListener(nmeaListener, new Handler(Looper.getMainLooper()));
    }

    private void startBle() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        gattServer = manager.openGattServer(this, gattCallback);
        advertiser = manager.getAdapter().getBluetoothLeAdvertiser();
        // Both are null while Bluetooth is off, as it may be at boot.
        if (gattServer == null || advertiser == null) return;
        // One primary service with a single read-only characteristic; its value is produced per
        // request in gattCallback, not stored on the characteristic.
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        gattServer.addService(service);
        // Connectable so a client that finds the advertised service UUID can open the GATT server;
        // success or failure comes back through advertiseCallback into the status.
        advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),
                new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE_UUID)).build(),
                advertiseCallback);
    }

    /**
     * GSA gives the fix mode, PDOP and HDOP; GGA the fix quality and the satellites in use, from
     * any talker. A sentence with too few fields changes nothing.
     */
    private void onNmea(String message) {
        // Drops the checksum after '*' and splits on commas; limit -1 keeps trailing empty fields,
        // so a GSA whose satellite and DOP fields are all empty keeps its length instead of
        // collapsing to three fields.
        String[] f = message.split("\\*")[0].split(",", -1);
        // Matching on the suffix accepts any talker prefix; field 2 is the fix mode, 15 and 16 are
        // PDOP and HDOP.
        if (f[0].endsWith("GSA") && f.length >= 17) {
            gsaMode = parseInt(f[2]);
            state.pdop = f[15];
            state.hdop = f[16];
        } else if (f[0].endsWith("GGA") && f.length >= 8) {
            // Field 6 is the fix quality and 7 the satellites in use; parsing drops leading zeros,
            // so 08 shows as 8.
            ggaQuality = parseInt(f[6]);
            state.sats = String.valueOf(parseInt(f[7]));
        } else {
            // Other sentence types leave fix untouched and publish nothing.
            return;
        }
        // Combines the last value of each sentence type: GGA quality 2 wins as 3, else GSA mode 2
        // maps to 1 and 3 to 2, and anything else, mode 1 or no GSA yet, gives 0. E.g. GSA mode 3
        // with GGA quality 1 gives 2.
        state.fix = ggaQuality == 2 ? 3 : gsaMode == 2 ? 1 : gsaMode == 3 ? 2 : 0;
        publish();
    }

    /**
     * Empty or non-numeric fields count as 0, which the fix mapping treats as no fix.
     */
    private static int parseInt(String field) {
        try {
            return Integer.parseInt(field);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void endWork() {
        if (working) {
            LocationManager lm = getSystemService(LocationManager.class);
            lm.removeUpdates(locationListener);
            lm.removeNmeaListener(nmeaListener);
            if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
            // gattServer is set to null so later read callbacks skip sendResponse; advertiser
            // keeps its reference.
            if (gattServer != null) gattServer.close();
            gattServer = null;
        }
        working = false;
    }

    @Override
    public void onDestroy() {
        // Releases the same resources when the system destroys the service without a stop intent.
        endWork();
        super.onDestroy();
    }
}

/*
 * Runs the setup and control screen. onStart walks a fixed chain of checks (Bluetooth and location
 * permissions, battery-optimization exemption, notification and foreground-service permissions,
 * then Bluetooth and GPS being switched on), asks for the first one missing, and keeps the switch
 * disabled until all pass. A granted request comes back through onRequestPermissionsResult, which
 * recreates the activity so the chain runs again. Once everything is ready, the saved switch state
 * decides whether startWork starts and binds NavigationService. The connection then registers
 * uiCallback, which copies each NavState into the text views, and onStop undoes the binding.
 */
package com.braneno.cmanavihelper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final int REQ_NOTIF = 10430;

    /**
     * These codes tag permission requests so onRequestPermissionsResult can tell which answer
     * arrived. Each one that is granted recreates the activity.
     */
    public static final int REQ_POST_NOTIFICATIONS = 3001;
    public static final int REQ_BLE_PERMISSIONS = 1001;
    public static final int REQ_FINE_LOCATION = 2001;
    public static final int REQ_FGS_LOCATION = 4002;

    private static final int REQ_FGS_PERMISSION = 4001;

    private static final int REQ_BT = 1;

    /**
     * Starts disabled in bindViews and is enabled only in onStart's final branch, after every
     * check has passed.
     */
    private Switch swEnable;
    private TextView tvFix, tvLat, tvLon, tvSpeed, tvHeading, tvHdop, tvPdop, tvSats, tvStatus,
            tvError, tvBleReq;

    /**
     * Non-null only from onServiceConnected until onServiceDisconnected, and used by onStop only
     * while bound is true.
     */
    private NavigationService service;
    /**
     * True only after the connection has actually arrived. onStop uses it to decide whether a
     * callback needs unregistering before unbinding.
     */
    private boolean bound = false;
    /**
     * Set from bindService in startWork until onStop unbinds, whether or not the connection has
     * arrived yet.
     */
    private boolean bindRequested = false;
    private boolean isReadyToGo = false;

    // Управление сервисом и UI состоянием
    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because conn is only ever bound, in startWork, with an intent naming
            // NavigationService. UI updates begin once the callback is registered here.
            NavigationService.LocalBinder b = (NavigationService.LocalBinder) binder;
            service = b.getService();
            bound = true;
            // подписка на обновления
            service.registerUiCallback(uiCallback);
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // Cleared so that onStop does not unregister from a service that is already gone. The
            // binding itself stays until onStop unbinds it.
            bound = false; service = null;
        }
    };

    /**
     * runOnUiThread makes the view changes run on the main thread, as Android requires, whatever
     * thread the service calls from. Every text field is shown as given; only fix goes through
     * fixToString.
     */
    private final UiCallback uiCallback = state -> runOnUiThread(() -> {
        tvFix.setText(fixToString(state.fix));
        tvLat.setText(state.lat);
        tvLon.setText(state.lon);
        tvSpeed.setText(state.speed);
        tvHeading.setText(state.heading);
        tvHdop.setText(state.hdop);
        tvPdop.setText(state.pdop);
        tvSats.setText(state.sats);
        tvStatus.setText(state.status);
        tvBleReq.setText(state.BLErequests);
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindViews();
        // Both views share this activity's onClick, which tells them apart by identity.
        tvError.setOnClickListener(this);
        swEnable.setOnClickListener(this);
    }

    private void bindViews() {
        swEnable = findViewById(R.id.swEnable);
        swEnable.setEnabled(false);
        tvFix = findViewById(R.id.tvFix);
        tvLat = findViewById(R.id.tvLat);
        tvLon = findViewById(R.id.tvLon);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvHeading = findViewById(R.id.tvHeading);
        tvHdop = findViewById(R.id.tvHdop);
        tvPdop = findViewById(R.id.tvPdop);
        tvSats = findViewById(R.id.tvSats);
        tvStatus = findViewById(R.id.tvStatus);
        tvError = findViewById(R.id.tvError);
        tvBleReq = findViewById(R.id.tvRequests);
    }


    /**
     * getDefaultAdapter returns null on a device without Bluetooth, and that case counts as off.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * All three permissions must be granted. On Android 12 and up these are the runtime Bluetooth
     * permissions; below that they are the legacy pair plus fine location, which older versions
     * need for scanning.
     */
    public static boolean hasBlePermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
        } else { // Android < 12
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Asks for exactly the set that hasBlePermissions checks for this API level, so a full grant
     * makes that check pass.
     */
    public static void requestBlePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE
                    },
                    REQ_BLE_PERMISSIONS);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_FINE_LOCATION // для сканирования нужен
                    },
                    REQ_BLE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The Bluetooth request asks for three permissions, so every result must be granted. One
        // denial out of three leaves the activity as it is. An empty grantResults skips the loop,
        // leaves allGranted true, and still recreates.
        if (requestCode == REQ_BLE_PERMISSIONS) {
            boolean allGranted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                recreate();
            }
        }

        // Each of these requests carries a single permission, so only the first result is read.
        // The length check keeps an empty result from being indexed. recreate() reruns onCreate
        // and onStart, and the chain moves on to its next step.
        if (requestCode == REQ_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }

        if (requestCode == REQ_POST_NOTIFICATIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }

        if (requestCode == REQ_FGS_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }

        if (requestCode == REQ_FGS_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    public static boolean isGpsEnabled(Context context) {
        // A null LocationManager counts as GPS being off.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestFineLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_FINE_LOCATION);
    }

    /**
     * Written under key "enableSwitch" in "app_prefs". loadEnableSwitch, and through it
     * BootReceiver, read the same key.
     */
    public static void saveEnableSwitch(Context context, boolean state) {
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("enableSwitch", state).apply();
    }

    public static boolean loadEnableSwitch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Defaults to true, so on a fresh install the service starts as soon as every onStart
        // check passes, and BootReceiver also starts it at boot.
        return prefs.getBoolean("enableSwitch", true); // по умолчанию ВКЛ
    }

    public static boolean isBatteryOptimizationDisabled(Context context) {
        // A null PowerManager counts as not exempt, so onStart keeps stopping at this step.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return false;
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the system request screen for this package. No result comes back to
     * onRequestPermissionsResult, so the check runs again on the next onStart or when the error
     * text is tapped.
     */
    public static void requestDisableBatteryOptimization(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    public static boolean hasNotificationPermission(Context context) {
        // Below API 33 there is no runtime permission, so whether notifications are enabled for
        // the app decides instead. requestNotificationPermission does nothing there, so the user
        // must enable them in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void requestNotificationPermission(Activity activity) {
        // На Android 13+ запрашиваем runtime-permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_POST_NOTIFICATIONS);
        }
        // На более старых версиях ничего не делаем.
    }

    public static boolean hasForegroundServicePermission(Context context) {
        // The API 34 permission for a connected-device foreground service. Below API 34 this
        // returns true, so onStart passes the step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return context.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true; // Для API < 34 разрешение не требуется
    }

    public static void requestForegroundServicePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE},
                    REQ_FGS_PERMISSION);
        }
    }

    public static boolean hasLocationForegroundServicePermission(Context context) {
        // Works the same way as hasForegroundServicePermission, but for the location
        // foreground-service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return context.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static void requestLocationForegroundServicePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.FOREGROUND_SERVICE_LOCATION},
                    REQ_FGS_LOCATION);
        }
    }

    /**
     * Maps fix codes to labels: 1 gives "2D", 2 gives "3D", 3 gives "DGPS". Any other value, 0 or
     * negative included, shows the no-reception text.
     */
    private String fixToString(int fix) {
        switch (fix) {
            case 1: return "2D";
            case 2: return "3D";
            case 3: return "DGPS";
            default: return "Нет приема";
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each pass handles only the first missing prerequisite. After a grant, recreate() brings
        // the activity back here for the next one. A pass that finds one missing shows the error
        // and disables the switch, even if an earlier pass hid and enabled them.
        tvError.setVisibility(View.VISIBLE);
        swEnable.setEnabled(false);
        if (!hasBlePermissions(this)) {
            tvError.setText("Нет разрешения на BlueTooth");
            requestBlePermissions(this);
        } else if (!hasFineLocationPermission(this)) {
            tvError.setText("Нет разрешения на GPS");
            requestFineLocationPermission(this);
        } else if (!isBatteryOptimizationDisabled(this)) {
            tvError.setText("Выключите оптимизацию изпользования батареи для этого приложения");
            requestDisableBatteryOptimization(this);
        } else if (!hasNotificationPermission(this)) {
            tvError.setText("Разрешите отправку уведомлений");
            requestNotificationPermission(this);

        } else if (!hasForegroundServicePermission(this)) {
            tvError.setText("Разрешите работу в фоне");
            requestForegroundServicePermission(this);
        } else if (!hasLocationForegroundServicePermission(this)) {
            tvError.setText("Разрешите работу сервиса геолокации");
            requestLocationForegroundServicePermission(this);
        } else if (!isBluetoothOn()) {
            tvError.setText("Bluetooth выключен");
        } else if (!isGpsEnabled(this)) {
            tvError.setText("GPS выключен");
        } else {
            tvError.setVisibility(View.GONE);
            tvError.setText("");
            isReadyToGo = true;
            swEnable.setEnabled(true);
            // The saved state decides the outcome without any click, so setChecked here does not
            // pass through onClick or save anything again.
            if (loadEnableSwitch(this)) {
                swEnable.setChecked(true);
                tvStatus.setText("Запуск...");
                startWork();
            } else {
                swEnable.setChecked(false);
                tvStatus.setText("Выключен");
            }
        }
    }

    /**
     * Called from onStart when the saved switch is on, and from onClick when the switch is turned
     * on.
     */
    void startWork() {
        tvStatus.setText("Запуск...");
        // Старт сервиса и биндинг
        Intent i = new Intent(MainActivity.this, NavigationService.class);
        // From API 26 the service is started as a foreground service through ForegroundApi, and
        // below that as a plain service. In both cases it is started before it is bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundApi.startForegroundService(this, i);
        } else {
            startService(i);
        }
        // BIND_AUTO_CREATE creates the service if it is not running. The connection reaches conn
        // later, not during this call.
        bindService(i, conn, BIND_AUTO_CREATE);
        bindRequested = true;
    }

    void stopWork() {
        // The stop request is sent once startWork has started and bound the service, even if the
        // connection has not arrived yet. Otherwise only the status text changes.
        if (bindRequested) {
            Intent i = new Intent(MainActivity.this, NavigationService.class);
            // The stop request goes to the service as a start command carrying this extra rather
            // than as a stopService call.
            i.putExtra("extra_stop_self", true);
            startService(i);
        }
        // Set in every case, whether or not a request was sent.
        tvStatus.setText("Остановлен");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is unregistered while service is still non-null, before the binding is
        // dropped.
        if (bound) {
            service.unregisterUiCallback();
            unbindService(conn);
            bound = false;
        } else if (bindRequested) {
            // The connection has not arrived yet: unbinding drops it, so no callback comes later.
            unbindService(conn);
        }
        // Cleared so a later stopWork sends nothing until startWork binds again, for example from
        // the next onStart.
        bindRequested = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Lets the user rerun the checks after changing a setting, such as turning on Bluetooth or
        // GPS.
        if(v == tvError) {
            recreate();
        }
        if (v == swEnable) {
            if (swEnable.isChecked()) {
                startWork();
            } else {
                stopWork();
            }
            // Saved after acting on it, so the next onStart and the next boot follow the user's
            // last choice.
            saveEnableSwitch(this, swEnable.isChecked());
        }
    }
}

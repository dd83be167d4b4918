package com.braneno.cmanavihelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that does the work the screen switches on. A start intent with the boolean
 * extra "extra_stop_self" ends the work and stops the service; any other start begins it.
 */
public class NavigationService extends Service {

    public static final String EXTRA_STOP_SELF = "extra_stop_self";
    private static final String CHANNEL_ID = "navigation";
    private static final int NOTIFICATION_ID = 1;

    public class LocalBinder extends Binder {
        public NavigationService getService() {
            return NavigationService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final NavState state = new NavState();
    private UiCallback uiCallback;
    private boolean working = false;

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

    private void publish() {
        UiCallback callback = uiCallback;
        if (callback != null) callback.onUpdate(state);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP_SELF, false)) {
            endWork();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ForegroundApi.stopForeground(this, STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        if (!working) {
            working = true;
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

    private void endWork() {
        working = false;
    }

    @Override
    public void onDestroy() {
        endWork();
        super.onDestroy();
    }
}

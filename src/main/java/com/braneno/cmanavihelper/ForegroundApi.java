/*
 * Wraps three Android calls that need API 26 or later. Each is marked @RequiresApi(O), so lint
 * flags any caller that lacks a version check, such as the one in MainActivity.startWork. Each
 * method passes its arguments unchanged to the platform call and returns that call's result.
 */
package com.braneno.cmanavihelper;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Класс-обёртка для вызовов, требующих API 26.
 */
public final class ForegroundApi {

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId,
                                                                CharSequence name,
                                                                int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }
    @RequiresApi(Build.VERSION_CODES.O)
    public static void stopForeground(NavigationService navigationService, int flags) {
        navigationService.stopForeground(flags);
    }
}

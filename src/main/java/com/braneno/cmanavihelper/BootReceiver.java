package com.braneno.cmanavihelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts NavigationService at boot only when the saved enable switch is on and the device runs
 * API 26 or later.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.loadEnableSwitch(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(context, NavigationService.class);
            context.startForegroundService(i);
        }
    }
}

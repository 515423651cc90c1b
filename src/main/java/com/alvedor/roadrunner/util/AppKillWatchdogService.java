/*
 * Keeps the hardware link from outliving the app's task. When the user removes the task,
 * onTaskRemoved calls stopSelf. That leads to onDestroy, which calls shutdown and then
 * closeAccessory on the handle held by RufusRegistry. The service is start-only and accepts no
 * binding.
 */
package com.alvedor.roadrunner.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alvedor.rufus.api.RufusRegistry;

public class AppKillWatchdogService extends Service {
    private static final String TAG = AppKillWatchdogService.class.getSimpleName();

    public AppKillWatchdogService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "watchdog service started "+startId+": "+intent);
        // START_NOT_STICKY tells the system not to recreate this service after it kills the
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Finishing watchdog service.");
        RufusRegistry.getInstance().getRufusHandle().shutdown();
        if (!RufusRegistry.getInstance().getRufusHandle().closeAccessory()) {
            Log.w(TAG, "Error closing accessory.");
        }
        else {
            Log.d(TAG, "Accessory closed.");
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.w(TAG, "User killed app!");
        // stopSelf leads to onDestroy, where the accessory handle is shut down and closed.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}

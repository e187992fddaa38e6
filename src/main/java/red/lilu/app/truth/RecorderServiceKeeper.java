/*
 * Gives callers one place to start RecorderService as a foreground service and to stop it, which
 * runs its onDestroy and so ends the recording.
 */
package red.lilu.app.truth;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts and stops RecorderService, which records in the foreground.
 */
public class RecorderServiceKeeper {

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, RecorderService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, RecorderService.class));
    }
}

/*
 * Runs one recording at a time as a foreground service. onStartCommand puts the service in the
 * foreground and calls record, which opens the stored camera, configures a MediaRecorder from the
 * shared preferences, starts it and starts the one-second Work heartbeat. The camera, the recorder
 * and the heartbeat are shared state that release tears down together. Every failure goes through
 * fail, which releases, broadcasts Error and stops the service; a normal stop arrives as
 * onDestroy, which stops the recorder and broadcasts Stop.
 */
package red.lilu.app.truth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Records an mp4 into the Movies folder in the foreground with the settings' camera, audio and bit
 * rate. It broadcasts "Work" each second while recording, "Stop" when stopped and "Error" on a
 * failure.
 */
public class RecorderService extends Service {
    private static final String TAG = "录制服务";
    /**
     * Created on the main thread, so Work runs there and release cancels it from the same thread.
     */
    private final Handler handler = new Handler();
    private Camera camera;
    private MediaRecorder mediaRecorder;
    /**
     * Reposts itself after each broadcast, so listeners get a Work at once and then one every 1000
     * ms until release removes it.
     */
    private final Runnable work = new Runnable() {
        @Override
        public void run() {
            broadcast("Work", null);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null recorder means a recording is running, so a repeated start command leaves it
        // alone; after fail the field is null again and the next start records anew.
        if (mediaRecorder == null) {
            // Runs before record so the foreground requirement of startForegroundService is met
            // even when record fails at once.
            startForeground(1, notification());
            record();
        }
        // Not sticky: if the process is killed the service is not recreated and no recording
        // resumes.
        return START_NOT_STICKY;
    }

    private void record() {
        SharedPreferences preferences = getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);
        boolean audio = preferences.getBoolean(MainActivity.PREFERENCES_SETTING_RECORD_AUDIO, true);
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            FileUtils.forceMkdir(dir);
            // Locale.US keeps the digits Western whatever the device locale, so names sort by
            // start time when listed by name.
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
            camera = Camera.open(preferences.getInt(MainActivity.PREFERENCES_SETTING_CAMERA_ID, 0));
            // The camera must be unlocked before MediaRecorder.setCamera so the recorder can take
            // it over.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder recorder, int what, int extra) {
                    // The what code ends the message, e.g. MEDIA_RECORDER_ERROR_UNKNOWN gives the
                    // prefix followed by 1.
                    fail(new RuntimeException("录制出错:" + what));
                }
            });
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs sources set before the output format and encoders after it; the
            // audio source and audio encoder are set together or not at all.
            if (audio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncodingBitRate(preferences.getInt(
                    MainActivity.PREFERENCES_SETTING_VIDEO_BIT_RATE, ConfigActivity.DEFAULT_VIDEO_BIT_RATE));
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setOutputFile(new File(dir, name).getAbsolutePath());
            // prepare needs the output file and all settings in place; a failure here or in start
            // lands in the catch block with camera and recorder already open, and fail releases
            // both.
            mediaRecorder.prepare();
            mediaRecorder.start();
            handler.post(work);
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        Log.e(TAG, "录制失败", e);
        // Releasing first means Error listeners see a stopped service, and the nulled recorder
        // lets a later start command record again.
        release();
        broadcast("Error", e.getMessage());
        stopSelf();
    }

    private void release() {
        // Removing the heartbeat first keeps a Work from following an Error or Stop.
        handler.removeCallbacks(work);
        if (mediaRecorder != null) {
            // The recorder is released before the camera it was given.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        // Null when record failed or fail already ran, so only a live recording is stopped here.
        if (mediaRecorder != null) {
            try {
                // stop throws RuntimeException when no valid data was recorded, e.g. right after
                // start; that path releases and reports Error instead of Stop.
                mediaRecorder.stop();
                release();
                broadcast("Stop", null);
            } catch (RuntimeException e) {
                fail(e);
            }
        }
        super.onDestroy();
    }

    private void broadcast(String type, String message) {
        // The message is null for Work and Stop and carries the exception text for Error.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(MainActivity.BROADCAST_ACTION).putExtra("type", type).putExtra("message", message));
    }

    private Notification notification() {
        // Channels exist from API 26 on; creating one with an existing id does not duplicate it,
        // so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    MainActivity.CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_videocam_24dp)
                .setContentTitle(getString(R.string.recording))
                .build();
    }
}

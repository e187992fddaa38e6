/*
 * Exercises recording end to end with Robolectric. The floating button asks for camera and then
 * audio permission and starts RecorderService through RecorderServiceKeeper; the test then builds
 * that service from the recorded intent, since Robolectric does not run started services itself.
 * Shadow recorder and camera expose the camera id, bit rate, audio source and output path the
 * service chose, and the fab's AnimationDrawable shows whether the screen thinks a recording runs.
 * Tests cover defaults, recorder errors, permission denial and settings made in ConfigActivity.
 */
package red.lilu.app.truth;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can destroy the service it built, as the stop request alone does not run
     * onDestroy here.
     */
    private ServiceController<RecorderService> service;

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses the button and runs the service that RecorderServiceKeeper asked for. */
    private MediaRecorder record(MainActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; startCommand runs onStartCommand, which goes foreground and
        // records.
        service = Robolectric.buildService(RecorderService.class, started).create().startCommand(0, 1);
        // Runs the first Work broadcast posted by record, so the screen learns a recording is on.
        ShadowLooper.idleMainLooper();
        // Read by reflection because the field is private; null would mean record failed.
        return ReflectionHelpers.getField(service.get(), "mediaRecorder");
    }

    private boolean animating(MainActivity activity) {
        // The fab shows an AnimationDrawable only while the screen believes a recording runs.
        return ((FloatingActionButton) activity.findViewById(R.id.fab)).getDrawable() instanceof AnimationDrawable;
    }

    @Test
    public void recordsWithDefaultsThenStops() throws Exception {
        shadowOf(application).grantPermissions(CAMERA, RECORD_AUDIO);
        MainActivity activity = start();
        ShadowMediaRecorder recorder = shadowOf(record(activity));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Nothing is stored yet, so the service uses camera 0, the default bit rate and the
        // camcorder audio source.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(ConfigActivity.DEFAULT_VIDEO_BIT_RATE, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
        File file = new File(recorder.getOutputPath());
        assertEquals(application.getExternalFilesDir(Environment.DIRECTORY_MOVIES), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        assertEquals(MainActivity.CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(animating(activity));
        // A second screen starts without animation and switches only on the next Work, posted one
        // second later.
        MainActivity resumed = start();
        assertFalse(animating(resumed));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(animating(resumed));

        // The shadow recorder writes no file, so the test creates it to check the list is
        // refreshed after Stop.
        file.createNewFile();
        activity.findViewById(R.id.fab).performClick();
        assertEquals(RecorderService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded under Robolectric; destroy runs onDestroy, which stops,
        // releases and broadcasts Stop.
        service.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(animating(activity));
        // One row: the mp4 just recorded.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.recyclerViewList))
                .getAdapter().getItemCount());
    }

    @Test
    public void recorderErrorIsShownAndStopsService() {
        shadowOf(application).grantPermissions(CAMERA, RECORD_AUDIO);
        MainActivity activity = start();
        MediaRecorder recorder = record(activity);
        // Error code 1 reaches fail, which releases, broadcasts Error with the message and stops
        // the service; the screen shows that message as a toast.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("录制出错:1", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(animating(activity));
    }

    /** Answers the screen's pending permission request as the system does. */
    private void answer(MainActivity activity, String permission, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result extras carry one permission name and its result, matching the pending
        // request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void permissionsAreAskedInTurnAndDenialClosesScreen() {
        MainActivity activity = start();
        // With nothing granted the button asks for the camera alone first.
        activity.findViewById(R.id.fab).performClick();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granted in the shadow before answering so the screen's own permission check passes and
        // it moves on to audio.
        shadowOf(application).grantPermissions(CAMERA);
        answer(activity, CAMERA, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
        answer(activity, RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        // Denying audio finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsChosenOnScreenAreKeptAndUsedByNextRecording() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A default CameraInfo faces back, so id 0 is back and id 1 front, listed in id order.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        ((Spinner) config.findViewById(R.id.spinnerCamera)).setSelection(1);
        ((Spinner) config.findViewById(R.id.spinnerVideoBitRate)).setSelection(0);
        ((Switch) config.findViewById(R.id.switchRecordAudio)).setChecked(false);
        // Spinner selection callbacks are posted, so idling lets choice store the new values
        // before the screen is rebuilt.
        ShadowLooper.idleMainLooper();

        // A fresh ConfigActivity reads back what the first one stored.
        config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        assertEquals("1 " + config.getString(R.string.camera_front),
                ((Spinner) config.findViewById(R.id.spinnerCamera)).getSelectedItem());
        assertEquals(0, ((Spinner) config.findViewById(R.id.spinnerVideoBitRate)).getSelectedItemPosition());
        assertFalse(((Switch) config.findViewById(R.id.switchRecordAudio)).isChecked());

        shadowOf(application).grantPermissions(CAMERA);
        ShadowMediaRecorder recorder = shadowOf(record(activity));
        // Audio is off, so the granted camera permission is enough and nothing is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(config.getResources().getIntArray(R.array.video_bit_rates)[0], recorder.getVideoEncodingBitRate());
        // Zero because setAudioSource is never called when audio is off.
        assertEquals(0, recorder.getAudioSource());
    }
}

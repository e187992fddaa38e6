/*
 * Shows the recording settings and writes each change straight to the shared preferences file
 * named by MainActivity, so nothing needs saving when the screen closes. onCreate reads the stored
 * camera id, video bit rate and audio flag to preselect the controls. It then hands each spinner
 * to choice, which attaches a listener that stores the new value on every selection.
 * RecorderService reads the same keys when it opens the camera, so a change takes effect on the
 * next recording, not the current one.
 */
package red.lilu.app.truth;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen. Camera, audio and video bit rate are saved under MainActivity's keys as
 * soon as they are chosen, and RecorderService reads them when it starts.
 */
public class ConfigActivity extends AppCompatActivity {
    /**
     * Used here when no rate is stored and by RecorderService as its fallback, so both sides
     * agree; shown as "10 Mbps" when it matches an entry of video_bit_rates.
     */
    public final static int DEFAULT_VIDEO_BIT_RATE = 10000000;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        preferences = getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);

        List<String> cameras = new ArrayList<>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids run from 0 to the count minus one, so each list position equals the camera id and
        // choice can store the position itself; with a back camera then a front one the labels
        // start "0 " and "1 ".
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            cameras.add(id + " " + getString(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? R.string.camera_front : R.string.camera_back));
        }
        // The stored id is used directly as the spinner position, which relies on position and id
        // being equal.
        int cameraId = preferences.getInt(MainActivity.PREFERENCES_SETTING_CAMERA_ID, 0);
        choice(R.id.spinnerCamera, cameras, cameraId, MainActivity.PREFERENCES_SETTING_CAMERA_ID, null);

        final int[] rates = getResources().getIntArray(R.array.video_bit_rates);
        List<String> labels = new ArrayList<>();
        // Stays 0 when the stored rate matches no entry, so the first rate is preselected.
        int selected = 0;
        int rate = preferences.getInt(MainActivity.PREFERENCES_SETTING_VIDEO_BIT_RATE, DEFAULT_VIDEO_BIT_RATE);
        for (int i = 0; i < rates.length; i++) {
            // Integer division drops the fraction, e.g. 2500000 becomes "2 Mbps".
            labels.add(rates[i] / 1000000 + " Mbps");
            if (rates[i] == rate) {
                selected = i;
            }
        }
        choice(R.id.spinnerVideoBitRate, labels, selected, MainActivity.PREFERENCES_SETTING_VIDEO_BIT_RATE, rates);

        Switch switchRecordAudio = findViewById(R.id.switchRecordAudio);
        // Audio defaults to on, the same default RecorderService uses.
        switchRecordAudio.setChecked(preferences.getBoolean(MainActivity.PREFERENCES_SETTING_RECORD_AUDIO, true));
        switchRecordAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.edit().putBoolean(MainActivity.PREFERENCES_SETTING_RECORD_AUDIO, isChecked).apply();
            }
        });
    }

    /**
     * Fills a spinner and saves each choice at once under key: the value at the chosen position,
     * or the position itself (a camera's id) when there are no values.
     */
    private void choice(int spinnerId, List<String> labels, int position, final String key, final int[] values) {
        Spinner spinner = findViewById(spinnerId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // values[position] relies on labels and values having the same length and order,
                // which the bit-rate loop ensures by building one label per rate.
                preferences.edit().putInt(key, values == null ? position : values[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}

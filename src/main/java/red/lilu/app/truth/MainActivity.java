/*
 * Main screen of a video recorder: it lists the MP4 files in the app's external Movies folder and
 * starts or stops recording through RecorderServiceKeeper. Starting goes through startRecorder,
 * which asks for the camera permission and, if audio is enabled in preferences, the audio
 * permission, one at a time. The permission callback calls startRecorder again. While the screen
 * is resumed, a local broadcast receiver switches the floating button between its start and stop
 * roles. When a recording ends, the receiver refreshes the list. Each list row opens its file on
 * tap, and its context menu can share the file or delete it after a Snackbar confirmation.
 */
package red.lilu.app.truth;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "主界面";
    public final static String CHANNEL_ID = "LILU";
    public final static String PREFERENCES_NAME = "app";
    public final static String PREFERENCES_SETTING_CAMERA_ID = "SETTING_CAMERA_ID";
    /**
     * Read here with a default of true, so audio is recorded and its permission requested unless
     * the setting has been saved as false.
     */
    public final static String PREFERENCES_SETTING_RECORD_AUDIO = "SETTING_RECORD_AUDIO";
    public final static String PREFERENCES_SETTING_VIDEO_BIT_RATE = "SETTING_VIDEO_BIT_RATE";
    /**
     * Only intents with this action reach RecorderBroadcastReceiver, and only through
     * LocalBroadcastManager, so they must come from inside this process.
     */
    public final static String BROADCAST_ACTION = "red.lilu.app.truth.RECORDER";
    /**
     * Passed with each permission request, but onRequestPermissionsResult does not check them;
     * startRecorder re-checks both permissions itself.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 2;
    private SharedPreferences preferences;
    private RecorderBroadcastReceiver recorderBroadcastReceiver;
    /**
     * Non-null only while the recording animation runs on the button; the receiver uses this to
     * tell whether the button is already in its stop role.
     */
    private AnimationDrawable animationDrawable;
    private TextView textViewTip;
    private TextView textViewIdea;
    private FloatingActionButton fab;
    private FileAdapter fileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecorder();
            }
        });
        textViewTip = findViewById(R.id.textViewTip);
        textViewIdea = findViewById(R.id.textViewIdea);
        RecyclerView recyclerView = findViewById(R.id.recyclerViewList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                recyclerView.getContext(), layoutManager.getOrientation()));
        // Starts empty; updateList in onResume fills it with the real files.
        fileAdapter = new FileAdapter(new ArrayList<File>());
        recyclerView.setAdapter(fileAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens ConfigActivity for the settings item; any other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, ConfigActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any grant restarts startRecorder, so after the camera is granted the audio request
        // follows if needed; any refusal, or an empty result from a cancelled request, closes the
        // screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecorder();
        } else {
            finish();
        }
    }

    /**
     * Called from getItemCount, so the tip follows every list change: with files it shows free
     * space, with none it shows the run hint and the idea text.
     */
    void updateTip(int size) {
        Log.d(TAG, "更新提示");
        if (size > 0) {
            // Puts the free space of the external cache folder in place of "S" in the template;
            // FileUtils rounds down to whole units, so 1,610,612,736 bytes shows as "1 GB".
            textViewTip.setText(getString(R.string.tip_space).replace("S", FileUtils.byteCountToDisplaySize(getExternalCacheDir().getFreeSpace())));
            textViewIdea.setVisibility(View.INVISIBLE);
        } else {
            textViewTip.setText(R.string.tip_run);
            textViewIdea.setVisibility(View.VISIBLE);
        }
    }

    void updateList() {
        Log.d(TAG, "更新列表");
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            // Creates the folder and its parents if absent, so listing a fresh install gives an
            // empty list instead of failing; any IOException goes to the toast below.
            FileUtils.forceMkdir(dir);
            // Only names ending in .mp4 directly inside the folder are listed, without subfolders.
            Collection<File> files = FileUtils.listFiles(dir, new String[]{"mp4"}, false);
            // NameFileComparator sorts by file name in place and returns that list, which the
            // adapter then keeps as its own.
            fileAdapter.reset(new NameFileComparator().sort(new ArrayList<>(files)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "出现问题:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes here because a recording may have finished while the screen was paused and its
        // broadcast was missed.
        updateList();
        // A new receiver is registered on each resume and unregistered in onPause, so stop or
        // error broadcasts arrive only while the screen is in front.
        recorderBroadcastReceiver = new RecorderBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(recorderBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recorderBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(recorderBroadcastReceiver);
        }
    }

    void startRecorder() {
        Log.d(TAG, "开始录制");
        // Camera comes first; each missing permission leads to a request and an early return, and
        // recording starts only once no request is pending.
        if (ContextCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_DENIED) {
            // True only after the user has refused before, so the explanation toast appears only
            // on a second or later request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, CAMERA)) {
                Toast.makeText(this, "用来录制视频", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);
            return;
        }
        // Audio permission is needed only when the audio setting is on; with it off, recording
        // starts with the camera permission alone.
        if (preferences.getBoolean(PREFERENCES_SETTING_RECORD_AUDIO, true) &&
                ContextCompat.checkSelfPermission(this, RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, RECORD_AUDIO)) {
                Toast.makeText(this, "用来录制音频", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
            return;
        }
        // The application context is passed rather than the activity.
        RecorderServiceKeeper.start(getApplicationContext());
    }

    void stopRecorder() {
        Log.d(TAG, "停止录制");
        // Only sends the stop request; the button changes back when the service's broadcast
        // arrives, not here.
        RecorderServiceKeeper.stop(getApplicationContext());
    }

    /**
     * Reads the "type" extra: "Work" means recording is running; any other value is treated as a
     * stop, and "Error" also shows the "message" extra.
     */
    class RecorderBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if (type.equals("Work")) {
                // Repeated "Work" broadcasts do nothing once the animation exists, so the
                // animation is not restarted and the listener is not set again.
                if (animationDrawable == null) {
                    fab.setImageResource(R.drawable.an_recording);
                    animationDrawable = (AnimationDrawable) fab.getDrawable();
                    animationDrawable.start();
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            stopRecorder();
                        }
                    });
                }
            } else {
                // Stops and drops the animation so that a later "Work" broadcast sets it up again.
                if (animationDrawable != null) {
                    animationDrawable.stop();
                    animationDrawable = null;
                }
                fab.setImageResource(R.drawable.ic_videocam_24dp);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startRecorder();
                    }
                });
                Snackbar.make(fab, "注意：录制已经停止", Snackbar.LENGTH_LONG).show();
                updateList();
                // The stop handling above also runs for errors, so the list already includes any
                // partial file before the message shows.
                if (type.equals("Error")) {
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        /**
         * Replaced by reset without copying; removeItem changes it in place, so it must stay a
         * mutable list.
         */
        private List<File> list;
        private final int PxOf16dp;
        private final int PxOf8dp;

        FileAdapter(List<File> list) {
            // Copies the given list so that later changes to it do not reach the adapter.
            this.list = new ArrayList<>(list);
            this.PxOf16dp = (int) (getResources().getDisplayMetrics().density * 16f + 0.5f);
            this.PxOf8dp = (int) (getResources().getDisplayMetrics().density * 8f + 0.5f);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_item, parent, false);
            return new ViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The file is captured per bind, so the row's tap listener opens the file that row was
            // last bound to.
            final File file = list.get(position);
            holder.nameTextView.setText(file.getName());
            // Reads the size from disk on every bind, so a file still being written shows its
            // current size each time the row is redrawn.
            holder.sizeTextView.setText(FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(file)));
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.fromFile(file);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(getApplicationContext(), "red.lilu.app.truth", file);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, getContentResolver().getType(uri));
                    // Lets the viewing app read the content URI without holding storage
                    // permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Also refreshes the tip text, because RecyclerView asks for the count after reset and
            // after each removal.
            updateTip(list.size());
            return list.size();
        }

        File getItem(int position) {
            return list.get(position);
        }

        /**
         * Deletes the file on disk first and then removes the row; a failed delete is only
         * printed, and the row is still removed.
         */
        void removeItem(int position) {
            try {
                FileUtils.forceDelete(list.get(position));
            } catch (IOException e) {
                e.printStackTrace();
            }
            list.remove(position);
            // Animates just that row instead of redrawing all of them, and RecyclerView then asks
            // getItemCount again, which updates the tip.
            notifyItemRemoved(position);
        }

        /**
         * Takes the caller's list as is and redraws every row.
         */
        void reset(List<File> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public View layout;
            TextView nameTextView;
            TextView sizeTextView;

            ViewHolder(View layout) {
                super(layout);
                this.layout = layout;
                nameTextView = layout.findViewById(R.id.nameTextView);
                sizeTextView = layout.findViewById(R.id.sizeTextView);
                // The listener holds this holder so that a menu action can find the row's current
                // position when it is clicked.
                this.layout.setOnCreateContextMenuListener(new CreateContextMenuListener(this));
            }

            class CreateContextMenuListener implements View.OnCreateContextMenuListener {

                private ViewHolder viewHolder;

                CreateContextMenuListener(ViewHolder viewHolder) {
                    this.viewHolder = viewHolder;
                }

                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // The menu is inflated each time it opens, and one click listener is attached
                    // to every item so actions are handled here instead of in the activity.
                    MainActivity.this.getMenuInflater().inflate(R.menu.menu_list, menu);
                    MenuItemClickListener menuItemClickListener = new MenuItemClickListener();
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setOnMenuItemClickListener(menuItemClickListener);
                    }
                }

                class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The position is read when the menu item is clicked, and the delete
                        // action below uses that same value later.
                        final int index = viewHolder.getAdapterPosition();
                        switch (menuItem.getItemId()) {
                            case R.id.menu_delete:
                                // Nothing is deleted unless the user taps the Snackbar action
                                // while it is shown; otherwise the file stays.
                                Snackbar.make(fab, R.string.tip_delete, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.action_delete, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                fileAdapter.removeItem(index);
                                            }
                                        }).show();
                                break;
                            case R.id.menu_share:
                                // Shares the file at the position read above.
                                final File file = fileAdapter.getItem(index);
                                // The file is scanned first so the chooser gets the URI that the
                                // scan reports for it, not a raw file path; where it reports none,
                                // as for the app's own folder, the FileProvider URI is used.
                                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        if (uri == null) {
                                            uri = FileProvider.getUriForFile(getApplicationContext(), "red.lilu.app.truth", file);
                                        }
                                        final Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                        intent.setType(getContentResolver().getType(uri));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
                                    }
                                });
                                break;
                        }
                        return true;
                    }
                }
            }
        }
    }
}

/*
 * Drives MainActivity under Robolectric against the app's own Movies folder. An empty folder shows
 * the run tip and the idea text, while a folder with files shows only top-level mp4 names in name
 * order with sizes and a free-space tip. Rows open through a FileProvider content uri, delete only
 * after the snackbar action, and share through a chooser. The shadow scanner and the after-test
 * cache clearing keep each test independent of the host and of earlier tests.
 */
package red.lilu.app.truth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.MediaScanner.class)
public class MainActivityTest {
    /**
     * Resolved from the test's application: the same folder MainActivity lists and RecorderService
     * writes to.
     */
    private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);

    /** The host's media scanner: it reports no uri for the app's own folder. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back synchronously with a null uri, so sharing has to use the FileProvider
            // uri, as shareScansThenOpensChooser checks.
            callback.onScanCompleted(paths[0], null);
        }
    }

    /** FileProvider keeps each authority's roots, but every test has its own files folder. */
    @After
    public void forgetFileProviderRoots() {
        // The map is a static field of FileProvider keyed by authority; clearing it makes the next
        // test's first uri lookup rebuild the roots from its own folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private MainActivity start() {
        // setup runs create, start and resume, so the list is filled before the test reads it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithToolbarTipAndIdeaWhenEmpty() {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.fab));
        assertEquals(activity.getString(R.string.tip_run), text(activity.getWindow().getDecorView(), R.id.textViewTip));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewIdea).getVisibility());
    }

    private RecyclerView listWithFiles() throws Exception {
        // Written out of order to show the list is sorted by name; note.txt drops out by extension
        // and sub/c.mp4 because only the top level is listed, leaving two rows.
        FileUtils.writeStringToFile(new File(dir, "b.mp4"), "bb", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "a.mp4"), "a", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "note.txt"), "t", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "sub/c.mp4"), "c", "UTF-8");
        return start().findViewById(R.id.recyclerViewList);
    }

    @Test
    public void listsMp4FilesByNameWithSizeAndFreeSpace() throws Exception {
        RecyclerView list = listWithFiles();
        MainActivity activity = (MainActivity) list.getContext();
        assertEquals(2, list.getChildCount());
        assertEquals("a.mp4", text(list.getChildAt(0), R.id.nameTextView));
        // a.mp4 holds one character of UTF-8, hence one byte.
        assertEquals("1 bytes", text(list.getChildAt(0), R.id.sizeTextView));
        assertEquals("b.mp4", text(list.getChildAt(1), R.id.nameTextView));
        String tip = text(activity.getWindow().getDecorView(), R.id.textViewTip);
        // The tip resource holds an S placeholder that is replaced by the free space of the
        // external cache dir, formatted by commons-io.
        assertEquals(activity.getString(R.string.tip_space).replace("S", FileUtils.byteCountToDisplaySize(
                activity.getExternalCacheDir().getFreeSpace())), tip);
        // Invisible rather than gone once rows exist.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewIdea).getVisibility());
    }

    @Test
    public void tapOpensFileThroughFileProvider() throws Exception {
        RecyclerView list = listWithFiles();
        list.getChildAt(0).performClick();
        Intent intent = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The authority and the movies path segment come from the provider's configuration; the
        // first row is a.mp4 because of the name order.
        assertEquals(Uri.parse("content://red.lilu.app.truth/movies/a.mp4"), intent.getData());
        // Without the read grant the viewing app could not open the content uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private void chooseFromContextMenu(View row, int position) {
        assertTrue(row.performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is delete and position 1 is share, which the two tests below rely on.
        menu.getListView().performItemClick(null, position, position);
        // Runs work posted on the main looper, such as showing the snackbar.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteAfterSnackbarAction() throws Exception {
        RecyclerView list = listWithFiles();
        chooseFromContextMenu(list.getChildAt(0), 0);
        MainActivity activity = (MainActivity) list.getContext();
        // Choosing delete only offers the snackbar; the file stays until its action is tapped.
        assertTrue(new File(dir, "a.mp4").exists());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(dir, "a.mp4").exists());
        // Two rows minus the deleted one.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void shareScansThenOpensChooser() throws Exception {
        RecyclerView list = listWithFiles();
        // The second row is b.mp4, so the stream uri names it.
        chooseFromContextMenu(list.getChildAt(1), 1);
        Intent chooser = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://red.lilu.app.truth/movies/b.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

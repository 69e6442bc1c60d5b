/*
 * Drives FileBrowserActivity under Robolectric over a Docs folder on external storage, which holds
 * an Inner subfolder and two small files. The helpers find the RecyclerView of the fragment
 * currently in the container, read each row's name from whichever name view it has, and click rows
 * by name. After each step, settle() advances the main looper by one second so that fragment
 * changes and list loads finish. With EXTRA_ONLY_FOLDER false the activity returns the picked
 * paths under EXT_FILE_SET. With it true it lists folders only and returns the current folder
 * under EXT_FOLDER_FOR_SAVE.
 */
package ru.pelraro.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The file manager's browser: it lists a folder and returns the picked files, or a folder to save to. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    /**
     * Recreated before every test by makeFolder.
     */
    private File docs;

    @Before
    public void makeFolder() throws IOException {
        docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        // mkdirs also creates Docs itself as the parent of Inner.
        new File(docs, "Inner").mkdirs();
        write(new File(docs, "report.pdf"));
        write(new File(docs, "notes.txt"));
    }

    @Test
    public void listsFolderAndReturnsSelectedFiles() {
        FileBrowserActivity activity = start(false);
        // In file mode the start list shows Docs as a folder row; clicking it opens Docs.
        click(list(activity, R.id.file_list), "Docs", R.id.folder_name);

        RecyclerView list = list(activity, R.id.file_list);
        // The folder is listed first, then the files by name.
        assertEquals(Arrays.asList("Inner", "notes.txt", "report.pdf"), names(list, R.id.file_name, R.id.folder_name));
        click(list, "report.pdf", R.id.file_name);
        click(list, "notes.txt", R.id.file_name);
        // A second click on notes.txt clears its selection again, so only report.pdf stays
        // selected.
        click(list, "notes.txt", R.id.file_name);
        assertEquals("1 file selected",
                ((TextView) activity.findViewById(R.id.selected_files_count)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result holds absolute paths, one per selected file.
        assertEquals(Collections.singletonList(new File(docs, "report.pdf").getAbsolutePath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra(BaseBrowser.EXT_FILE_SET));
    }

    @Test
    public void picksFolderToSaveTo() {
        FileBrowserActivity activity = start(true);
        // In folder mode the fragment's list has the id recycler_view, not file_list.
        RecyclerView list = list(activity, R.id.recycler_view);
        // Folder mode lists only folders: Docs at the top, then only Inner inside Docs, with both
        // files hidden.
        assertEquals(Collections.singletonList("Docs"), names(list, R.id.file_name, R.id.folder_name));
        click(list, "Docs", R.id.folder_name);
        assertEquals(Collections.singletonList("Inner"), names(list(activity, R.id.recycler_view), R.id.file_name, R.id.folder_name));

        // Done in folder mode returns the folder now open, which is Docs.
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals(docs.getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra(BaseBrowser.EXT_FOLDER_FOR_SAVE));
    }

    @Test
    public void reopensAtTheStorageListWhenTheSavedFolderIsOnARemovedCard() {
        Bundle saved = new Bundle();
        // The saved folder lies on a mount that does not exist, so the activity must fall back to
        // the start list, which shows Docs.
        saved.putString(FileBrowserActivity.SAVED_ACTUAL_FOLDER, "/mnt/removed_card/Docs");
        Intent intent = new Intent().putExtra(FileBrowserActivity.EXTRA_ONLY_FOLDER, true);
        // setup(saved) passes the bundle into the activity's creation, as after a restart.
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup(saved).get();
        settle();
        assertEquals(Collections.singletonList("Docs"), names(list(activity, R.id.recycler_view), R.id.file_name, R.id.folder_name));
    }

    private static FileBrowserActivity start(boolean onlyFolders) {
        Intent intent = new Intent().putExtra(FileBrowserActivity.EXTRA_ONLY_FOLDER, onlyFolders);
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The list of the fragment now shown (a replaced one may still be animating out). */
    private static RecyclerView list(FileBrowserActivity activity, int id) {
        return (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainerId).getView().findViewById(id);
    }

    private static List<String> names(RecyclerView list, int... nameIds) {
        List<String> names = new ArrayList<>();
        // Reads only the row views the list has laid out, not the adapter's data.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(name(list.getChildAt(i), nameIds));
        }
        return names;
    }

    /**
     * The first id found in the row wins; a row with none of the ids gives null.
     */
    private static String name(View row, int... nameIds) {
        for (int id : nameIds) {
            TextView text = (TextView) row.findViewById(id);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    /**
     * Clicks the first laid-out row whose name matches, then settles; it throws if no row matches.
     */
    private static void click(RecyclerView list, String name, int nameId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(name(list.getChildAt(i), nameId))) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static void settle() {
        // idleFor moves the paused main looper's clock ahead and runs every task that falls due
        // within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Three bytes are written so that each file is real and not empty.
     */
    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }
}

/*
 * Tests, under Robolectric, the mask cache kept in the database through an ORMLite DAO: a merge
 * command given a server mask stream parsed from JSON, and a status loader that must fall back on
 * cached rows. Each test gets the DAO in setUp and seeds rows through cached(), which also makes
 * an unpacked folder for each mask under the app's files directory. The first test reads the
 * merged table back by name and id. The second points the host at an unreachable port, so that
 * only the cache can answer.
 */
package com.zenteno.artisto.content;

import android.app.Application;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.content.entity.MaskStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The masks cache in the database: what a merge with the server's masks keeps, and when the
 * cached masks are used instead of the server's.
 */
@RunWith(RobolectricTestRunner.class)
public class MasksCacheTest {

    private Application app;
    private Dao<MaskStream.Mask, Long> dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dao = ArtistoEntityProvider.getDao(app, MaskStream.Mask.class);
    }

    @Test
    public void mergeKeepsTheDoneMasksTheServerStillHasAndDropsTheOthers() throws Exception {
        // cat is DONE and is in the server's list, so its row must survive with the same id.
        MaskStream.Mask cat = cached("cat", MaskStream.Mask.CacheStatus.DONE, System.currentTimeMillis());
        // dog is in the server's list but DIRTY, so the merge must replace its row.
        MaskStream.Mask dog = cached("dog", MaskStream.Mask.CacheStatus.DIRTY, System.currentTimeMillis());
        // owl is DONE but missing from the server's list, so its row must go.
        cached("owl", MaskStream.Mask.CacheStatus.DONE, System.currentTimeMillis());
        MaskStream stream = new Gson().fromJson("{\"order\":\"dog,cat\",\"masks\":["
                + "{\"name\":\"cat\",\"url\":\"http://localhost/masks/cat.zip\"},"
                + "{\"name\":\"dog\",\"url\":\"http://localhost/masks/dog.zip\"}]}", MaskStream.class);

        CommandStatus<?> merged = new MergeMasksCommand(app, stream).execute();

        assertTrue(BaseCmd.statusOK(merged));
        Map<String, Long> rows = new HashMap<>();
        for (MaskStream.Mask row : dao.queryForAll()) {
            rows.put(row.getName(), row.getId());
        }
        // Two rows: cat and dog stay, and owl is dropped.
        assertEquals(2, rows.size());
        assertEquals(Long.valueOf(cat.getId()), rows.get("cat"));
        // A new id shows that dog's old row was deleted and a new one created.
        assertNotEquals(Long.valueOf(dog.getId()), rows.get("dog"));
    }

    @Test
    public void cachedMasksAreUsedUntilTheyExpire() throws Exception {
        // No server answers here: the masks come from the cache or not at all.
        HostDevice.useHost(app, "localhost:1");
        MaskStream.Mask cat = cached("cat", MaskStream.Mask.CacheStatus.DONE, System.currentTimeMillis());

        CommandStatus<?> fresh = new MasksStatusLoader(app).loadMasksStatus();
        // The fresh cached cat must come back as the first mask in the loaded data.
        assertEquals("cat", ((List<MaskStream.Mask>) fresh.getData()).get(0).getName());

        // Two days back must count as expired; with no server reachable, the load then has to
        // fail.
        cat.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        dao.update(cat);
        assertFalse(BaseCmd.statusOK(new MasksStatusLoader(app).loadMasksStatus()));
    }

    /**
     * Inserts a mask row with an existing unpacked folder; the status is stored as its enum
     * ordinal, and dao.create fills in the generated id that the tests compare.
     */
    private MaskStream.Mask cached(String name, MaskStream.Mask.CacheStatus status, long lastModified) throws Exception {
        File unpacked = new File(app.getFilesDir(), name);
        unpacked.mkdirs();
        MaskStream.Mask mask = new MaskStream.Mask();
        mask.setName(name);
        mask.setCacheStatus(status.ordinal());
        mask.setUzippedArchivePath(unpacked.getPath());
        mask.setLastModified(lastModified);
        dao.create(mask);
        return mask;
    }
}

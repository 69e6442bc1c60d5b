/*
 * Starts an ApiServer before each test and stops it afterwards. The test writes one black 32 by 32
 * JPEG named IMG_1.jpg into the camera picture directory and opens StubActivity. It then waits
 * until the loader with id 1 holds a value in its "result" field. That status is read by
 * reflection and must be OK, with a non-empty uploaded file id.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.support.v4.content.Loader;

import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.net.UploadMediaCommand;
import com.zenteno.artisto.stub.ApiServer;
import com.zenteno.artisto.util.CameraUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StubActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = HostDevice.startServer(app, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadsTheFirstPictureToTheServer() throws Exception {
        File pictures = CameraUtils.getPictureDirectory(app);
        // The directory may not exist yet. A false return because it already exists is fine.
        pictures.mkdirs();
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "IMG_1.jpg"));

        StubActivity activity = Robolectric.buildActivity(StubActivity.class).setup().get();
        Loader<?> upload = activity.getSupportLoaderManager().getLoader(1);
        // The result arrives after setup returns, so the test polls the loader's field until it is
        // set.
        HostDevice.waitFor(() -> ReflectionHelpers.getField(upload, "result") != null);

        CommandStatus<?> status = ReflectionHelpers.getField(upload, "result");
        // The status text is the failure message, so a failed upload shows why.
        assertTrue(String.valueOf(status), BaseCmd.statusOK(status));
        assertTrue(((UploadMediaCommand.Result) status.getData()).getUploadedFileId().length() > 0);
    }
}

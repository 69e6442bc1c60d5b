package ru.pelraro.voip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * The engine as the app drives it through VoipBuilder2, on the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoipEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Observer callbacks in order, each as its name followed by its arguments. */
    private final List<List<Object>> events = new ArrayList<>();
    private Voip2 voip;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        voip = VoipBuilder2.Create(RuntimeEnvironment.getApplication(), folder.getRoot().getPath(), null);
        voip.RegisterObservers(null, (Voip2.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Voip2.Observer.class}, (proxy, method, args) -> {
                    List<Object> event = new ArrayList<>();
                    event.add(method.getName());
                    event.addAll(Arrays.asList(args));
                    events.add(event);
                    return method.getReturnType() == boolean.class ? false : null;
                }));
    }

    @After
    public void tearDown() {
        VoipBuilder2.Destroy();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void createInitAndDestroy() throws Exception {
        assertTrue(voip.Init());
        assertSame(voip, VoipBuilder2.Create(RuntimeEnvironment.getApplication(), null, null));
        VoipBuilder2.Destroy();
        assertNotSame(voip, VoipBuilder2.Create(RuntimeEnvironment.getApplication(), null, null));
    }

    @Test
    public void masksAreListedFromTheirFoldersAndLoaded() throws Exception {
        File masks = folder.newFolder("masks");
        new File(masks, "cat").mkdir();
        new File(masks, "cat/preview.png").createNewFile();
        new File(masks, "dog").mkdir();
        new File(masks, "notes.txt").createNewFile();
        folder.newFolder("model");

        List<Voip2.MaskInfo> found = voip.EnumerateMasks(masks.getPath());
        assertEquals(2, found.size());
        assertEquals("cat", found.get(0).maskName);
        assertEquals(new File(masks, "cat").getAbsolutePath(), found.get(0).maskPath);
        assertEquals(new File(masks, "cat/preview.png").getAbsolutePath(), found.get(0).previewPath);
        assertEquals("", found.get(1).previewPath);

        voip.InitMaskEngine(folder.getRoot().getPath());
        voip.LoadMask(found.get(0).maskPath);
        voip.LoadMask(new File(masks, "notes.txt").getPath());
        assertEquals(Arrays.asList(
                Arrays.asList("MaskModelInitStatusChanged", true),
                Arrays.asList("MaskLoadStatusChanged", found.get(0).maskPath, Types.MaskLoadStatus.MaskLoad_Success),
                Arrays.asList("MaskLoadStatusChanged", new File(masks, "notes.txt").getPath(), Types.MaskLoadStatus.MaskLoad_Failed)),
                events);
    }

    @Test
    public void stillImageOfTheSelectedCameraReachesTheObserver() {
        assertEquals(1, voip.GetDevicesNumber(Types.DeviceType.VideoCapturing));
        voip.SetDevice(Types.DeviceType.VideoCapturing, voip.GetDevice(Types.DeviceType.VideoCapturing, 0)._devUid);
        voip.SetMaskaradAspectRatio(2, 1);
        voip.CaptureStillImage();

        assertEquals(Arrays.asList("DeviceStatusChanged", Types.DeviceType.VideoCapturing, Types.DeviceStatus.DeviceStatus_Started),
                events.get(0));
        List<Object> image = events.get(1);
        assertEquals("StillImageReady", image.get(0));
        int width = (Integer) image.get(2);
        int height = (Integer) image.get(3);
        assertEquals(2 * height, width);
        assertEquals(width * height * 2, ((byte[]) image.get(1)).length);
    }

    @Test
    public void snapRecordingIsWrittenAndReportedReady() throws Exception {
        voip.SetDevice(Types.DeviceType.VideoCapturing, voip.GetDevice(Types.DeviceType.VideoCapturing, 0)._devUid);
        String file = new File(folder.getRoot(), "snap.mp4").getPath();
        voip.StartSnapRecording(file, false, Types.VoipSnapMode.SNAP_HIGH_RATE_FOR_REENCODE, 0);
        voip.StopSnapRecording(file, false);

        assertEquals(Types.SnapRecordingStatus.SnapRecording_Started, events.get(1).get(2));
        assertEquals(Arrays.asList("SnapRecordingStatusChanged", file, Types.SnapRecordingStatus.SnapRecording_Ready),
                events.get(2).subList(0, 3));
        assertTrue(new File(file).length() > 0);
    }
}

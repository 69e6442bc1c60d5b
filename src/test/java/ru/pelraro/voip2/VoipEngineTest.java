/*
 * Drives the Voip2 engine through VoipBuilder2 with one Robolectric back camera and a proxy
 * observer that records each callback. setUp creates the engine and registers the observer, and
 * tearDown destroys the engine and clears the camera list. One test records a snap and checks the
 * Started and Ready callbacks and the written file. The other makes the first NativeCreate fail
 * through the EngineCreateFailsOnce shadow and checks that a second Create gives a working engine.
 */
package ru.pelraro.voip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The engine's snap recording as the mask camera drives it, on the engine stand-in (the camera's
 * masks and still image are tested through the screen, in CameraActivity2Test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoipEngineTest {

    /**
     * A fresh directory for each test serves as the engine's data path and holds the recorded
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Observer callbacks in order, each as its name followed by its arguments. */
    private final List<List<Object>> events = new ArrayList<>();
    private Voip2 voip;
    /**
     * Kept so the second test can register the same recorder on the engine it re-creates.
     */
    private Voip2.Observer observer;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // ShadowCamera keeps this in static state, so tearDown clears it to stop cameras from
        // adding up across tests.
        ShadowCamera.addCameraInfo(0, back);
        voip = VoipBuilder2.Create(RuntimeEnvironment.getApplication(), folder.getRoot().getPath(), null);
        observer = (Voip2.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Voip2.Observer.class}, (proxy, method, args) -> {
                    List<Object> event = new ArrayList<>();
                    event.add(method.getName());
                    event.addAll(Arrays.asList(args));
                    events.add(event);
                    // Returning null where boolean is declared would fail on unboxing, so boolean
                    // callbacks answer false and all others answer null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        voip.RegisterObservers(null, observer);
    }

    @After
    public void tearDown() {
        VoipBuilder2.Destroy();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void snapRecordingIsWrittenAndReportedReady() throws Exception {
        voip.SetDevice(Types.DeviceType.VideoCapturing, voip.GetDevice(Types.DeviceType.VideoCapturing, 0)._devUid);
        String file = new File(folder.getRoot(), "snap.mp4").getPath();
        voip.StartSnapRecording(file, false, Types.VoipSnapMode.SNAP_HIGH_RATE_FOR_REENCODE, 0);
        voip.StopSnapRecording(file, false);

        // events.get(1) is the second callback, and element 2 is its second argument; the third
        // callback must name the file and report Ready.
        assertEquals(Types.SnapRecordingStatus.SnapRecording_Started, events.get(1).get(2));
        assertEquals(Arrays.asList("SnapRecordingStatusChanged", file, Types.SnapRecordingStatus.SnapRecording_Ready),
                events.get(2).subList(0, 3));
        assertTrue(new File(file).length() > 0);
    }

    @Test
    @Config(shadows = EngineCreateFailsOnce.class)
    public void anEngineThatFailedToBeCreatedIsCreatedAgain() throws Exception {
        // Destroys the engine that setUp made, so the next Create has to go through NativeCreate
        // again.
        VoipBuilder2.Destroy();
        EngineCreateFailsOnce.fail = true;
        try {
            VoipBuilder2.Create(RuntimeEnvironment.getApplication(), folder.getRoot().getPath(), null);
            // Reached only when Create returns instead of throwing CreateError.
            fail();
        } catch (VoipException2.CreateError expected) {
        }
        voip = VoipBuilder2.Create(RuntimeEnvironment.getApplication(), folder.getRoot().getPath(), null);
        voip.RegisterObservers(null, observer);
        voip.SetDevice(Types.DeviceType.VideoCapturing, voip.GetDevice(Types.DeviceType.VideoCapturing, 0)._devUid);

        // Index 0 must be the device start, so neither create may report anything to the observer
        // before it.
        assertEquals(Arrays.asList("DeviceStatusChanged", Types.DeviceType.VideoCapturing, Types.DeviceStatus.DeviceStatus_Started),
                events.get(0));
    }

    /**
     * The engine stand-in whose native creation fails once when asked to, as a native engine's may.
     */
    @Implements(VoipImpl2.class)
    public static class EngineCreateFailsOnce extends VoipEngineStandIn {
        /**
         * Static so the test and the static NativeCreate share it; it is reset on first use, so
         * only one create fails.
         */
        static boolean fail;

        @Implementation
        protected static boolean NativeCreate(VoipImpl2 vi2, Context context, String appName, String dataPath, String workDirPath, String crashFileName) {
            if (fail) {
                fail = false;
                return false;
            }
            return VoipEngineStandIn.NativeCreate(vi2, context, appName, dataPath, workDirPath, crashFileName);
        }
    }
}

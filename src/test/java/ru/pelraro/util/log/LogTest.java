/*
 * Exercises Log's file and HTTP outputs. The first test configures the file logger and runs the
 * started service by hand. It then logs one line below and one above the class's LogConfig file
 * level and polls the file. The second test points the HTTP logger at a loopback server and waits
 * on a queue for the posted line.
 */
package ru.pelraro.util.log;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.util.log.logger.SendLogsService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LogConfig(logTag = "LogTest", fileLogLevel = Level.I)
public class LogTest {

    @Test
    public void loggedLineReachesTheLogFileFromTheClassLevelUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Log.setFileLogLevel(100);
        Log.configFileLogger(app, "artisto", "app.log");
        // Robolectric records started services without running them, so the intent is taken,
        // checked against the manifest and handled once by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("service declared", app.getPackageManager().resolveService(started, 0));
        Robolectric.buildIntentService(SendLogsService.class, started).create().handleIntent();

        Log log = Log.getLog(LogTest.class);
        log.d("below the class level");
        log.w("disk almost full");

        File file = new File(app.getFilesDir(), "artisto/app.log");
        String text = "";
        // The line reaches the file asynchronously, so the file is re-read every 100 ms for up to
        // 50 tries, about 5 seconds, until the warning shows up.
        for (int i = 0; i < 50 && !text.contains("disk almost full"); i++) {
            Thread.sleep(100);
            text = file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("LogTest type=W message=disk almost full"));
        // d is below the class's LogConfig level of I, so that line must stay out of the file.
        assertFalse(text, text.contains("below the class level"));
    }

    @Test
    public void httpHandlerPostsToTheConfiguredUrl() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log", exchange -> {
            // Method and body go into one string so a single check shows that a POST carried the
            // line; the queue hands it from the server thread to the test.
            received.add(exchange.getRequestMethod() + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // A length of -1 means the reply has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Log.configureHttpLogger("http://localhost:" + server.getAddress().getPort() + "/log", RuntimeEnvironment.getApplication());
            Log.enableDebugMode(true);
            Log.getLog(LogTest.class).i("upload done");
            // poll gives null after 5 seconds with nothing received, and the next line then
            // throws.
            String request = received.poll(5, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("POST ") && request.contains("LogTest type=I message=upload done"));
        } finally {
            Log.enableDebugMode(false);
            server.stop(0);
        }
    }
}

/*
 * Runs LoadHotStreamCommand through MediaHolder against a loopback HttpServer, which records the
 * request URI and answers with one photo post and one video post. After the server stops, the test
 * checks the request path. It then recomputes md5_signature from the other query pairs and
 * Md5SignatureCreator.SECRET_STRING, so URL building and signing are checked as well as parsing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.app.MediaHolder;
import com.zenteno.artisto.cmd.net.LoadHotStreamCommand;
import com.zenteno.artisto.content.entity.HotStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkCommandTest {

    /**
     * The %s takes the media type, and the reply joins a photo copy and a video copy.
     */
    private static final String POST = "{\"user\":{\"userpic\":\"u.png\",\"username\":\"ann\"},"
            + "\"media\":{\"id\":\"1\",\"type\":\"%s\",\"link\":\"http://h/1\"},"
            + "\"source\":{\"app\":\"artisto\",\"link\":\"http://h\"},\"info\":{\"filter\":\"Neon\"}}";

    @Test
    public void buildsUrlWithParamsAndSignatureAndParsesTheReply() throws Exception {
        final AtomicReference<URI> request = new AtomicReference<>();
        final byte[] reply = ("{\"stream\":[" + String.format(POST, "photo") + "," + String.format(POST, "video") + "]}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // host the app uses.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on the server's thread, so the URI is handed over through an
        // AtomicReference.
        server.createContext("/", exchange -> {
            request.set(exchange.getRequestURI());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            HostDevice.useHost(app, "localhost:" + server.getAddress().getPort());

            CommandStatus<?> status = MediaHolder.get(app).submit(new LoadHotStreamCommand(app)).get();

            assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
            List<HotStream.Post> posts = ((HotStream) status.getData()).getPosts();
            // Two posts are sent but only one photo post is expected back, so the video post must
            // be left out of the parsed stream.
            assertEquals(1, posts.size());
            assertEquals(HotStream.Media.Type.PHOTO, posts.get(0).getMedia().getType());
        } finally {
            server.stop(0);
        }

        assertEquals("/mobile/57297", request.get().getPath());
        List<String[]> pairs = new ArrayList<>();
        String signature = null;
        // Each value is URL-decoded before signing, so the signature is expected over decoded
        // values; md5_signature itself is kept out of the signed string.
        for (String pair : request.get().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            nameValue[1] = URLDecoder.decode(nameValue[1], "UTF-8");
            if (nameValue[0].equals("md5_signature")) {
                signature = nameValue[1];
            } else {
                pairs.add(nameValue);
            }
        }
        // Pairs are sorted by name and joined as name=value with &: w=720 and mp=android become
        // mp=android&w=720. The MD5 of that string plus the secret must equal the signature that
        // was sent.
        pairs.sort(Comparator.comparing((String[] p) -> p[0]));
        StringBuilder signed = new StringBuilder();
        for (String[] pair : pairs) {
            signed.append(signed.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
        }
        assertTrue(signed.toString(), signed.toString().contains("mp=android") && signed.toString().contains("&w="));
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest((signed + Md5SignatureCreator.SECRET_STRING).getBytes(StandardCharsets.UTF_8));
        // %032x pads the unsigned digest to 32 lowercase hex digits, keeping leading zeros.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), signature);
    }
}

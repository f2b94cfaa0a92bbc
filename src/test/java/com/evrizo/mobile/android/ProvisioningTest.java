package com.evrizo.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import com.evrizo.mobile.android.MobileConfig.Keys;
import com.evrizo.mobile.android.net.HttpRequest;
import com.evrizo.mobile.android.net.IRequestManager;
import com.evrizo.mobile.android.net.Request;
import com.evrizo.mobile.android.net.RequestListener;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private MobileConfig config;

    @Before
    public void setUp() {
        Host.resetSingletons();
        config = MobileConfig.get();
        config.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void linkStoresTicketAndServer() {
        String text = "ticket=T1;hostname=http://127.0.0.1:8080";
        // NO_WRAP keeps the Base64 on one line, with no line break inside the link.
        assertTrue(config.parseSchemeConfig("x://" + android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP)));
        assertEquals("T1", config.getValue(Keys.Ticket, null));
        assertEquals("http://127.0.0.1:8080", config.getValue(Keys.ServerAddress, null));
        assertTrue(config.hasInitialConfig());
    }

    @Test
    public void ticketEndingInEqualsSignsIsKeptWhole() {
        // The ticket itself ends in "=", so the pair must be split at its first "="; splitting at
        // any later one would not give the whole "VDE=" asserted below.
        String text = "ticket=VDE=;hostname=http://127.0.0.1:8080";
        assertTrue(config.parseSchemeConfig("x://" + android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP)));
        assertEquals("VDE=", config.getValue(Keys.Ticket, null));
    }

    @Test
    public void textWithoutSchemeStoresNothing() {
        // Plain text with no scheme prefix makes parseSchemeConfig return false and store neither
        // key.
        assertFalse(config.parseSchemeConfig("ticket=T1;hostname=127.0.0.1"));
        assertNull(config.getValue(Keys.Ticket, null));
        assertNull(config.getValue(Keys.ServerAddress, null));
    }

    /** A POST with its content type; the connection drops before the whole answer came. */
    @Test
    public void cutAnswerIsAnErrorAndTheContentTypeIsSent() throws Exception {
        final Object[] read = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back through getLocalPort, with a backlog
        // of 5 on the loopback address.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // accept() below gives up with a SocketTimeoutException after 10 s if the request
            // never connects.
            listener.setSoTimeout(10000);
            // Both callbacks count the latch down; on error read[0] stays null, so the last
            // assertion fails showing "read: null".
            HttpRequest post = IRequestManager.get().createPostRequest("http://127.0.0.1:" + listener.getLocalPort() + "/api", new RequestListener() {
                public void onResponse(Request request) {
                    try {
                        read[0] = ((HttpRequest) request).getResponseBody();
                    } catch (IOException e) {
                        read[0] = e;
                    }
                    done.countDown();
                }

                public void onError(Request request, Throwable error) {
                    done.countDown();
                }
            });
            post.setContentType("application/json");
            post.setRequestBody("{}".getBytes());
            post.send(IRequestManager.Priority.HIGH);
            StringBuilder head = new StringBuilder();
            try (Socket connection = listener.accept()) {
                InputStream in = connection.getInputStream();
                // Reads the request head a byte at a time up to the empty line that ends the
                // headers, so head holds exactly what was sent before the body.
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) in.read());
                }
                in.readNBytes(2); // the body, "{}"
                OutputStream out = connection.getOutputStream();
                // The header promises 100 body bytes but only the 14 bytes of {"userconfig":
                // follow; closing the socket at the end of this block cuts the answer short.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"userconfig\":".getBytes());
                out.flush();
            }
            // Waits up to 10 s for either callback; reading the body must then have thrown an
            // IOException instead of returning the partial text.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertTrue("sent: " + head, head.toString().contains("Content-Type: application/json\r\n"));
            assertTrue("read: " + read[0], read[0] instanceof IOException);
        }
    }
}

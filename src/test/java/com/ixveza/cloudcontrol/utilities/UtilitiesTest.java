package com.ixveza.cloudcontrol.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixveza.cloudcontrol.utilities.conversions.ByteArrayConversion;
import com.ixveza.cloudcontrol.utilities.modifiers.StringModifiers;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;
import com.ixveza.cloudcontrol.utilities.networking.TCPRequest;
import com.ixveza.cloudcontrol.utilities.networking.UnsafeHTTPSRequest;
import com.ixveza.cloudcontrol.utilities.parsers.XMLParser;
import com.ixveza.cloudcontrol.utilities.security.BasicBase64Credentials;
import com.ixveza.cloudcontrol.utilities.validation.JSONValidation;
import com.ixveza.cloudcontrol.utilities.validation.StringValidation;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The helpers under utilities/: conversions, modifiers, validation and parsers on plain input, and
 * the networking helpers against small servers on 127.0.0.1 and the barco_clickshare stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void conversionsAndModifiers() throws Exception {
        // The signed byte 0xFF is -1 in Java; reading it as unsigned must give 255, and two such
        // bytes give 65535.
        assertEquals(255, ByteArrayConversion.bytesToUint(new byte[]{(byte) 0xFF}));
        assertEquals(65535, ByteArrayConversion.bytesToUint(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        assertEquals("123", StringModifiers.removeLeadingCharacters("000123", '0'));
    }

    @Test
    public void validation() {
        assertTrue(StringValidation.stringIsNumeric("-1.5"));
        assertFalse(StringValidation.stringIsNumeric("  "));
        assertFalse(StringValidation.charIsNumeric('!'));

        // A missing closing brace is added; a trailing comma is dropped; a key with no value gets
        // null.
        assertEquals("{\"a\":1,\"b\":2}", JSONValidation.fixLastElementInJSONString("{\"a\":1,\"b\":2"));
        assertEquals("{\"a\":\"x\"}", JSONValidation.fixLastElementInJSONString("{\"a\":\"x\","));
        assertEquals("{\"a\":1,\"b\":null}", JSONValidation.fixLastElementInJSONString("{\"a\":1,\"b\""));
    }

    @Test
    public void repeatedTagsKeepEveryValue() {
        StringBuilder xml = new StringBuilder("<a><b>first</b>");
        for (int i = 0; i < 12; i++) {
            // The sibling tag cd starts with c, so the parser must not take cd for a repeat of c.
            xml.append("<c>").append(i).append("</c><cd>sibling</cd>");
        }
        Map<String, String> values = XMLParser.getMultipleXMLTagValues(xml.append("</a>").toString(),
                new HashSet<>(Arrays.asList("b", "c", "cd")));
        // The first c has the plain path a/c; each later one adds its index, so the value i sits
        // at a/c followed by i.
        assertEquals("0", values.get("a/c"));
        assertEquals("5", values.get("a/c5"));
        assertEquals("11", values.get("a/c11"));
        // One b, twelve c and twelve cd values.
        assertEquals(1 + 12 + 12, values.size());
    }

    @Test
    public void httpRequestWithNoContent() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status 204 with length -1 sends no body; the helper must return an empty string
            // rather than fail.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("", HTTPRequest.httpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", "PUT", "x"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tcpRequestFlushesAndTakesEverySegment() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    // The peer only answers once the full four-byte PING arrives, so an unflushed
                    // BufferedOutputStream would leave the client waiting until the 3 s timeout.
                    if (peer.getInputStream().read(new byte[4]) == 4) {
                        peer.getOutputStream().write("PONG".getBytes(StandardCharsets.US_ASCII));
                    }
                    // The peer then waits without closing, so the client cannot rely on end of
                    // stream and must stop after the expected four bytes.
                    peer.getInputStream().read();
                } catch (Exception ignored) {
                    // The test fails on its own side.
                }
            }).start();
            try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
                socket.setSoTimeout(3000);
                byte[] reply = TCPRequest.makeTCPRequest(socket.getInputStream(),
                        new BufferedOutputStream(socket.getOutputStream()), 4, "PING".getBytes(StandardCharsets.US_ASCII));
                assertEquals("PONG", new String(reply, StandardCharsets.US_ASCII));
            }
        }

        // A reply that arrived in two segments, read two bytes at a time.
        InputStream segments = new ByteArrayInputStream("PONG".getBytes(StandardCharsets.US_ASCII)) {
            @Override
            public synchronized int read(byte[] bytes, int offset, int length) {
                // Each read returns at most two bytes, so makeTCPRequest has to keep reading until
                // all four bytes are in.
                return super.read(bytes, offset, Math.min(length, 2));
            }
        };
        byte[] reply = TCPRequest.makeTCPRequest(segments, new ByteArrayOutputStream(), 4, new byte[]{1});
        assertEquals("PONG", new String(reply, StandardCharsets.US_ASCII));
    }

    @Test
    public void unsafeHttpsRequestLeavesOtherConnectionsChecked() throws Exception {
        HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
        String credentials = BasicBase64Credentials.usernamePasswordBase64Encoder("admin", "secret");
        String reply = UnsafeHTTPSRequest.unSafeHTTPSRequest("https://127.0.0.11:4001/v1.0/Software/FirmwareVersion", "GET", null,
                Collections.singletonMap("Authorization", "Basic " + credentials), "application/json");
        assertTrue(new JSONObject(reply).getJSONObject("data").has("value"));
        // The same verifier object before and after shows the request did not replace the JVM-wide
        // default hostname verifier.
        assertSame(before, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}

package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The timers an identity starts: status every 10 s when it changed, device information every
 * 10 minutes, and the server URL to the connect apps, first after 30 s.
 */
public class TimersTest extends ConnectedApp {

    private static int urlsReceived() throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("stubs/run/device-127.0.0.3/logcat")), StandardCharsets.UTF_8);
        return log.split("server url", -1).length - 1;
    }

    @Test
    public void oneIdentityStartsOneSetOfTimers() throws Exception {
        int urlsBefore = urlsReceived();
        host.run(35000);

        assertEquals(1, server.all(about("status", 1)).size());
        assertEquals(1, server.all(about("information", 1)).size());
        assertEquals(1, server.all(about("information", 3)).size());
        assertTrue(urlsReceived() > urlsBefore);
    }
}

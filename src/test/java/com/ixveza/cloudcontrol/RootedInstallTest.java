package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * install_app on a rooted display, where the app installs through su rather than ADB. A class of
 * its own: the app checks for root once per process.
 */
public class RootedInstallTest extends ConnectedApp {

    @Test
    public void installAppInstallsThroughTheRootShell() throws Exception {
        Path rooted = Paths.get("stubs/run/device/rooted");
        Path packages = Paths.get("stubs/run/device/packages");
        Files.deleteIfExists(packages);
        Files.createFile(rooted);
        try {
            server.send("device_1", message("install_app", "device_id", 1, "correlation_id", "i2",
                    "package_id", "com.ixveza.manage", "file_path", "app.apk", "is_downgrade", false));
            JSONObject answer = await(correlated("i2"));
            assertTrue(answer.getBoolean("status"));
            assertTrue(new String(Files.readAllBytes(packages), StandardCharsets.UTF_8).contains("com.ixveza.manage"));
        } finally {
            Files.delete(rooted);
        }
    }
}

package com.ixveza.cloudcontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The management server stand-in (stubs/manage/manage_server.py), run once for all tests: what
 * it prints, the messages the app sent, is collected, and what is sent goes to its standard input.
 */
final class ManageServer {
    private static ManageServer instance;

    private final Process process;
    private final List<JSONObject> received = new ArrayList<>();

    private ManageServer() throws IOException {
        process = new ProcessBuilder("/usr/bin/python3", "stubs/manage/manage_server.py")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Kills the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        // Lines that are not JSON objects are skipped.
                        JSONObject message = new JSONObject(line);
                        // The reader thread adds here while test threads search, so every access
                        // to the list takes this lock.
                        synchronized (received) {
                            received.add(message);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the JVM running after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    static synchronized ManageServer get() throws IOException {
        if (instance == null) {
            instance = new ManageServer();
        }
        // Clearing on every get gives each test only the messages sent after it asked for the
        // server.
        instance.clear();
        return instance;
    }

    void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    /**
     * @return The first message received since the last clear that matches, or null
     */
    JSONObject find(Predicate<JSONObject> matching) {
        synchronized (received) {
            for (JSONObject message : received) {
                if (matching.test(message)) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can iterate it without holding the lock.
     */
    List<JSONObject> all(Predicate<JSONObject> matching) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (received) {
            for (JSONObject message : received) {
                if (matching.test(message)) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    /**
     * Publishes a message to a queue (device_2) or to broadcast/<routing key>.
     */
    void send(String target, JSONObject message) throws IOException {
        OutputStream in = process.getOutputStream();
        // One line per message: the target, a space, then the JSON, for example "device_2 {...}".
        in.write((target + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }
}

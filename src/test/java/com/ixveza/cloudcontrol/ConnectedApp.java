package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

/**
 * Base of the tests of the server's messages: the app is connected through its connect screen
 * with the good code, and messages go through the management server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedApp {
    AndroidHost host;
    ManageServer server;

    @Before
    public void connect() throws Exception {
        // The device queues are durable: they are dropped with what an earlier run left in them
        // and bound them to; nothing an earlier run sent waits for the management server
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            for (int id = 1; id <= 14; id++) {
                channel.queueDelete("device_" + id);
            }
            channel.queueDeclare("teos_manage", true, false, false, null);
            channel.queuePurge("teos_manage");
        }
        server = ManageServer.get();
        host = new AndroidHost();
        host.open();
        host.connect();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * @return A message of the type with the given keys and values
     */
    static JSONObject message(String type, Object... keysAndValues) throws JSONException {
        JSONObject message = new JSONObject().put("message_type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return message;
    }

    static Predicate<JSONObject> correlated(String correlationId) {
        return m -> m.optString("message_type").equals("correlated_response") && m.optString("correlation_id").equals(correlationId);
    }

    static Predicate<JSONObject> about(String type, int deviceId) {
        return m -> m.optString("message_type").equals(type) && m.optInt("device_id") == deviceId;
    }

    /**
     * Sends the message to the queue and waits for the first message from the app that matches.
     */
    JSONObject send(String queue, JSONObject message, Predicate<JSONObject> answer) throws Exception {
        server.send(queue, message);
        return await(answer);
    }

    JSONObject await(Predicate<JSONObject> answer) throws InterruptedException {
        assertTrue("No answer from the app", host.runUntil(() -> server.find(answer) != null, 30000));
        return server.find(answer);
    }

    /**
     * @return The state of the Android device stand-in in the folder stubs/run/{folder}
     */
    static JSONObject deviceState(String folder) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/run", folder, "state.json")), StandardCharsets.UTF_8));
    }
}

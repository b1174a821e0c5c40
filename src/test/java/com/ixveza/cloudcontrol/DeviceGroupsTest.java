/*
 * Checks that a device's queue gets broadcasts for its device group and that a later identity
 * without the device drops it. It first sends one group action and waits for the answer. It then
 * builds an identity from stubs/manage/devices.json without the low-numbered delegated devices and
 * replies with it on the queue the app named. Finally it publishes straight to RabbitMQ and counts
 * what reaches device 2's queue.
 */
package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Device group broadcasts: a device's queue gets its groups' broadcasts until a new identity
 * drops the device.
 */
public class DeviceGroupsTest extends ConnectedApp {

    @Test
    public void aDroppedDeviceNoLongerGetsItsGroupsBroadcasts() throws Exception {
        JSONObject action = new JSONObject().put("device_id", 2).put("device_group_id", 0).put("action_type", "set_volume")
                .put("action_parameters", new JSONObject().put("volume", "30"));
        send("broadcast/device_group.20", message("action", "correlation_id", "g1", "action", action), correlated("g1"));

        // A new identity without devices 2 and 3, the members of group 20
        JSONObject devices = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/manage/devices.json")), StandardCharsets.UTF_8));
        JSONArray delegated = new JSONArray();
        for (int i = 0; i < devices.getJSONArray("delegated_devices").length(); i++) {
            JSONObject device = devices.getJSONArray("delegated_devices").getJSONObject(i);
            // Keeps only delegated devices with an id above 3.
            if (device.getInt("id") > 3) {
                delegated.put(device);
            }
        }
        JSONObject identity = message("identity", "api_version", devices.getString("api_version"), "device", devices.getJSONObject("default"),
                "delegated_devices", delegated, "server", devices.getJSONObject("server"));
        // The identity request the app sent while connecting is still collected, since it was not
        // cleared after ManageServer.get.
        JSONObject request = server.find(m -> m.optString("message_type").equals("identity_request"));
        assertNotNull(request);
        // Clears before replying, so the next wait sees only answers sent after the new identity.
        server.clear();
        server.send(request.getString("reply_queue"), identity);
        // Handled after the identity, as deliveries are handled in turn
        send("device_1", message("information_request", "device_id", 1), about("information", 1));

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Empties the queue so the count below counts only the broadcast that follows.
            channel.queuePurge("device_2");
            channel.basicPublish("broadcast", "device_group.20", null, message("information_request", "device_id", 2).toString().getBytes(StandardCharsets.UTF_8));
            // Gives the broker half a second to route the publish before counting.
            Thread.sleep(500);
            // queueDeclarePassive reads the count without creating or changing the queue.
            assertEquals(0, channel.queueDeclarePassive("device_2").getMessageCount());
        }
    }
}

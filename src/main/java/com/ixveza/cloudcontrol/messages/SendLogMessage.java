/*
 * Collects this device's system log and posts it to the sender. When the device id matches, it
 * opens an ADB connection to the local host and runs a logcat dump over a shell stream. It reads
 * the whole stream into a string and sends it in a "log" message together with the device id. An
 * interruption, I/O error or JSON error is printed, and the request ends without a reply.
 */
package com.ixveza.cloudcontrol.messages;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.utilities.AdbUtil;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendLogMessage implements IncomingMessage {
    private static final String TAG = "SendLogMessage";

    @JsonProperty("device_id")
    public int deviceId;

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) {
        final Device ownDevice = devicesProvider.getOwnDevice();
        if (ownDevice == null || ownDevice.getId() != deviceId) {
            return;
        }

        try (AdbConnection connection = AdbUtil.createConnection("127.0.0.1", context)) {
            // The -d flag makes logcat print the current buffer and exit, so the stream ends and
            // readAll can finish.
            AdbStream adbStream = connection.open("shell:logcat -d");
            Thread.sleep(50);
            String log = new String(AdbUtil.readAll(adbStream));
            Log.v(TAG, "Finished reading ADB log");

            JSONObject message = BrokerMessaging.messageTemplate("log");
            message.put("device_id", deviceId);
            message.put("log", log);
            messageSender.sendToTeos(message);
        } catch (InterruptedException | IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}

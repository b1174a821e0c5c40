package com.ixveza.cloudcontrol.deviceservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.customprotocol.CustomProtocol;
import com.ixveza.cloudcontrol.customprotocol.CustomProtocolAction;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Device services and custom protocol actions as the app creates them, against the stand-ins.
 */
public class DeviceServicesTest {

    private static CustomProtocolAction action(JSONObject action) throws Exception {
        // Fixed fields: a reboot action with no response parsing, a string result and an active
        // flag.
        action.put("type", "reboot").put("response_parse_method", "none").put("result_type", "string")
                .put("parse_expression", "").put("parse_boolean_true_value", "").put("parse_boolean_false_value", "")
                .put("active", true);
        return new CustomProtocol(new JSONObject().put("id", 1).put("actions", new JSONArray().put(action)))
                .getAction(CustomProtocolAction.Type.REBOOT);
    }

    @Test
    public void lgServicesKeepTheirOwnDisplay() throws Exception {
        // Two LG services are open at once; the first must still report its own address, not the
        // one created after it.
        try (DeviceService first = new Device(6, "First", "127.0.0.6", "lg", new HashMap<>()).getService();
             DeviceService second = new Device(16, "Second", "127.0.0.16", "lg", new HashMap<>()).getService()) {
            assertEquals("127.0.0.6", first.getDeviceInformation(null).toMessage(6).getString("ip_address"));
        }
    }

    @Test
    public void httpActionSendsItsHeadersWithoutParameters() throws Exception {
        AtomicReference<String> header = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which the action's URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            header.set(exchange.getRequestHeaders().getFirst("X-Room"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // The empty parameter map shows headers are sent even with no parameters to
            // substitute.
            action(new JSONObject().put("protocol", "http").put("method", "GET").put("body", "")
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .put("request_content_type", "text/plain").put("headers", new JSONObject().put("X-Room", "12")))
                    .execute(new HashMap<>());
        } finally {
            server.stop(0);
        }
        assertEquals("12", header.get());
    }

    @Test
    public void tcpActionSkipsNullParametersAndClosesItsSocket() throws Exception {
        // The [host] placeholder in the host field is filled from the parameter map at execution
        // time.
        CustomProtocolAction reboot = action(new JSONObject().put("protocol", "tcp").put("host", "[host]")
                .put("port", "7000").put("body_is_text", true).put("text_body", "REBOOT\r\n")
                .put("response_is_text", true).put("response_data_type", "string"));
        Map<String, String> parameters = new HashMap<>();
        parameters.put("host", "127.0.0.12");
        // A null parameter value must be skipped rather than break substitution.
        parameters.put("unset", null);
        // Counting open file descriptors under /proc/self/fd only works on Linux.
        int descriptors = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertTrue(((String) reboot.execute(parameters)).startsWith("OK REBOOT"));
        }
        // Twenty unclosed sockets would add about twenty descriptors, so growth under 10 shows
        // each call closes its socket.
        assertTrue(new File("/proc/self/fd").list().length - descriptors < 10);
    }
}

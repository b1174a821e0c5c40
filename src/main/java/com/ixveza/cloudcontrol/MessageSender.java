package com.ixveza.cloudcontrol;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outgoing side of broker messaging. sendToTeos declares no checked exception, so callers receive
 * no checked error from it.
 */
public interface MessageSender {
    /**
     * Send a message to TEOS that an action has been performed successfully
     * @param action The action that has been performed
     */
    void sendActionSuccess(JSONObject action) throws JSONException;

    /**
     * Send a generic JSON message to TEOS via the broker
     * @param message The JSON that should be sent to TEOS
     */
    void sendToTeos(JSONObject message);

    /**
     * Reports a change in active exchanges and queues managed by this peer to the broker
     * @param namespace The exchange namespace for which the active exchanges
     *                  and queues are reported
     * @param exchangesToQueues A map of exchanges to queues
     *                          for which the active exchanges and queues are reported
     */
    void updateActiveQueues(String namespace, HashMap<String, Set<Integer>> exchangesToQueues) throws IOException;
}

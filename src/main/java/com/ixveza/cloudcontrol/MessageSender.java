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
     * Consumes the queues of the map that are not consumed yet, bound to their device groups, and
     * stops consuming the queues no longer in it
     * @param ownQueue The queue of the own device
     * @param activeQueueDeviceGroups A map of queue names to the ids of the device groups
     *                                bound to each queue
     */
    void updateActiveQueues(String ownQueue, HashMap<String, Set<Integer>> activeQueueDeviceGroups) throws IOException;
}

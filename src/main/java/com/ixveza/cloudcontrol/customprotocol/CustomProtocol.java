/*
 * Builds a device-control protocol from JSON as an id plus a list of actions kept in array order.
 * Entries whose "protocol" is "http" become HttpAction, "tcp" entries become TcpAction, and others
 * are skipped. getAction then looks up an action by type.
 */
package com.ixveza.cloudcontrol.customprotocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomProtocol
{
    private int id;
    private List<CustomProtocolAction> actions;

    public CustomProtocol(JSONObject customProtocol) throws JSONException
    {
        id = customProtocol.getInt("id");
        actions = new ArrayList<>();
        JSONArray jsonActions = customProtocol.getJSONArray("actions");
        for (int j = 0; j < jsonActions.length(); j++)
        {
            JSONObject action = jsonActions.getJSONObject(j);
            String protocol = action.getString("protocol");
            if (protocol.equals("http"))
            {
                addAction(new HttpAction(action));
            } else if (protocol.equals("tcp"))
            {
                addAction(new TcpAction(action));
            }
        }
    }

    public int getId()
    {
        return id;
    }

    private void addAction(CustomProtocolAction action)
    {
        actions.add(action);
    }

    /**
     * Returns the first active action of the type, so with duplicates the earlier array entry
     * wins; returns null when none is active or present.
     */
    public CustomProtocolAction getAction(CustomProtocolAction.Type type)
    {
        for (CustomProtocolAction action : actions)
        {
            if (action.getType() == type && action.active)
            {
                return action;
            }
        }
        return null;
    }
}

package com.ixveza.cloudcontrol.utilities.conversions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions of org.json objects to plain Java types.
 */
public final class JSONConversion {

    private JSONConversion() { }

    /**
     * @param object The JSON object to convert
     * @return Each key of the object with its value as a string
     */
    public static Map<String, String> JSONObjectToStringMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}

package com.alex.utilities.general;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the JSON helpers of a utility library that no registry serves: converts between
 * org.json values and plain Java collections.
 */
public class JSON {
    /** The array's items as text, in order. */
    public static List<String> getList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optString(i));
        return list;
    }

    /** An object holding each entry of the map. */
    public static JSONObject getJSONObject(Map<String, String> map) {
        return new JSONObject(map);
    }
}

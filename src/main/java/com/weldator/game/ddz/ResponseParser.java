package com.weldator.game.ddz;

import com.weldator.game.net.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns the update check's JSON array into plain Java values: a HashMap whose "fakelist" is an
 * ArrayList with one entry per array element. Objects become HashMaps, arrays ArrayLists, JSON
 * null null; booleans, strings and numbers keep their org.json types. An empty array, or text
 * that is not one JSON array, gives an empty HashMap.
 */
public class ResponseParser {

    public ResponseParser() {
    }

    public HashMap<String, Object> parse(String text) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (text == null) {
            return result;
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            // nothing but white space may follow the array
            if (!(value instanceof JSONArray) || tokener.nextClean() != 0) {
                AppUtil.debugLog();
                return result;
            }
            ArrayList<Object> fakelist = toList((JSONArray) value);
            if (fakelist.size() > 0) {
                result.put("fakelist", fakelist);
            }
        } catch (JSONException e) {
            AppUtil.logWarning();
            e.printStackTrace();
        }
        return result;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static ArrayList<Object> toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.get(i)));
        }
        return list;
    }
}

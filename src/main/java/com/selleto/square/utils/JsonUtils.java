package com.selleto.square.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Merge ricorsivo tra due JSONObject
     * 
     * @param source   JSONObject base
     * @param override JSONObject che sovrascrive
     * @return il JSONObject risultante dal merge
     */
    public static JSONObject deepMerge(JSONObject source, JSONObject override) {
        // This mutates and returns source. Values from override are inserted by reference, not
        // copied. A null override throws.
        for (String key : override.keySet()) {
            Object value = override.get(key);

            if (source.has(key)) {
                Object existing = source.get(key);
                // Two objects merge recursively and two arrays concatenate. Any other pair,
                // including a type mismatch, is replaced by the override value.
                if (existing instanceof JSONObject && value instanceof JSONObject) {
                    // merge ricorsivo
                    source.put(key, deepMerge((JSONObject) existing, (JSONObject) value));
                } else if (existing instanceof JSONArray && value instanceof JSONArray) {
                    // merge array
                    source.put(key, mergeArrays((JSONArray) existing, (JSONArray) value));
                } else {
                    // sovrascrivo
                    source.put(key, value);
                }
            } else {
                // key non esistente → copia diretta
                source.put(key, value);
            }
        }
        return source;
    }

    /**
     * Duplicates are kept: [1,2] merged with [2,3] gives [1,2,2,3]. A new array is built, and
     * neither input is changed.
     */
    private static JSONArray mergeArrays(JSONArray source, JSONArray override) {
        // semplice concatenazione
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            result.put(source.get(i));
        }
        for (int i = 0; i < override.length(); i++) {
            result.put(override.get(i));
        }
        return result;
    }
}

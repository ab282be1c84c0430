package com.zallara.firstgate.bukkit.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * JSON through Gson. Objects read as maps in field order, arrays as lists, whole numbers as Long
 * and other numbers as Double.
 */
public final class JsonUtil {

    /**
     * Without LONG_OR_DOUBLE every number would read as Double, so 7 would come back as 7.0.
     * serializeNulls keeps "a":null keys, and disableHtmlEscaping writes < and > as themselves.
     */
    private static final Gson GSON = new GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .serializeNulls()
        .disableHtmlEscaping()
        .create();

    private JsonUtil() {
    }

    /**
     * Throws IllegalArgumentException when the text is not valid JSON or not an object.
     */
    public static Map<String, Object> parseObject(String json) {
        Map<String, Object> map;
        try {
            map = GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
        } catch (JsonParseException exception) {
            throw new IllegalArgumentException("Invalid JSON: " + exception.getMessage(), exception);
        }
        // Empty input reaches here as null instead of throwing; arrays and bare strings already
        // threw above.
        if (map == null) {
            throw new IllegalArgumentException("Expected a JSON object.");
        }
        return map;
    }

    public static String stringify(Object value) {
        return GSON.toJson(value);
    }
}

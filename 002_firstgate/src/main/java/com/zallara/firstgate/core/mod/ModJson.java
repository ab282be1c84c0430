package com.zallara.firstgate.core.mod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON for the web panel through Gson. Parsed values are plain maps, lists, strings, numbers,
 * booleans and null, so they can go straight into the YAML config.
 */
public final class ModJson {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private ModJson() {
    }

    /**
     * A blank body gives an empty map; malformed JSON or a top level that is not an object throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        // A blank body reads as no fields at all, so a POST without a body still reaches the
        // handler.
        if (text == null || text.isBlank()) return new LinkedHashMap<>();
        JsonElement element;
        try {
            element = JsonParser.parseString(text);
        } catch (JsonParseException exception) {
            // The parser's own message is not passed on; the caller sees only this fixed text.
            throw new IllegalArgumentException("Invalid JSON body.");
        }
        if (!element.isJsonObject()) throw new IllegalArgumentException("JSON body must be an object.");
        return (Map<String, Object>) plain(element);
    }

    /**
     * Maps, collections and arrays are written as JSON objects and arrays; numbers that are not
     * finite become null; any other object is written as its String.valueOf text.
     */
    public static String stringify(Object value) {
        return GSON.toJson(tree(value));
    }

    private static Object plain(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), plain(entry.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(item -> list.add(plain(item)));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        // Whole numbers come back as Long, others as Double: 5 and 5.0 give 5L, 5.5 gives 5.5D,
        // and a whole number beyond the long range gives a Double.
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            return number.longValueExact();
        } catch (ArithmeticException exception) {
            return number.doubleValue();
        }
    }

    private static JsonElement tree(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            // Keys go through String.valueOf, so a null key becomes "null" and keys with the same
            // text keep the last value.
            map.forEach((key, item) -> object.add(String.valueOf(key), tree(item)));
            return object;
        }
        // Only object arrays count here; a primitive array such as int[] falls through to
        // String.valueOf.
        if (value instanceof Collection<?> || value instanceof Object[]) {
            JsonArray array = new JsonArray();
            (value instanceof Object[] items ? Arrays.asList(items) : (Collection<?>) value).forEach(item -> array.add(tree(item)));
            return array;
        }
        if (value instanceof Boolean bool) return new JsonPrimitive(bool);
        // Gson refuses NaN and infinities by default, so they are written as null.
        if (value instanceof Number number) return Double.isFinite(number.doubleValue()) ? new JsonPrimitive(number) : JsonNull.INSTANCE;
        return new JsonPrimitive(String.valueOf(value));
    }
}

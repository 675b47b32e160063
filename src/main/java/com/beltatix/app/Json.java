package com.beltatix.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON values as plain Java: objects are ordered maps, arrays are lists, integral numbers stay
 * Integer or Long, JSON null is null. Parsing leans on the platform's org.json.
 */
final class Json {

    private Json() { }

    /** Parses one JSON value; malformed text, or anything after the value but whitespace, throws. */
    static Object parse(String text) {
        try {
            JSONTokener t = new JSONTokener(text);
            Object v = t.nextValue();
            if (t.nextClean() != 0) throw new JSONException("trailing characters after the JSON value");
            return plain(v);
        } catch (JSONException e) {
            throw new IllegalArgumentException("malformed JSON: " + e.getMessage());
        }
    }

    private static Object plain(Object v) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            // org.json keeps the keys in the order they were read.
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(plain(a.get(i)));
            return l;
        }
        return v;
    }

    /** The value as an object; throws when it is anything else. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        throw new IllegalArgumentException("expected a JSON object");
    }

    /** The value as an array; throws when it is anything else. */
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object v) {
        if (v instanceof List) return (List<Object>) v;
        throw new IllegalArgumentException("expected a JSON array");
    }

    /** A string member; def when missing or null, other values as their text. */
    static String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        if (v == null) return def;
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    /** A numeric member as an int; def when missing or not a number. */
    static int num(Map<String, Object> m, String key, int def) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    /** A numeric member as a double; def when missing or not a number. */
    static double numd(Map<String, Object> m, String key, double def) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** A JSON string literal, quotes included; null gives null. */
    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Other control characters, and the line separators JavaScript rejects.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}

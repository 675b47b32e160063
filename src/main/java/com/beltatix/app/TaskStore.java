/*
 * Checks task records that arrive as parsed JSON trees of maps, lists, numbers, strings and
 * booleans, and writes such trees back out as JSON. validate tests the fields in a fixed order and
 * returns the message for the first rule that fails, or null when every rule passes. summary
 * copies a fixed set of fields without checking them. canonical writes compact JSON with sorted
 * keys, and toJson writes indented JSON in the map's own order. Both writers render numbers
 * through numStr, and the class holds no state between calls.
 */
package com.beltatix.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class TaskStore
{
    public static final String SCHEMA = "beltatix.task";
    public static final int SCHEMA_VERSION = 1;
    /**
     * This is 262144 bytes; validate compares it with the size the caller passes in and does not
     * measure the record itself.
     */
    public static final int MAX_BYTES = 256 * 1024;

    private static final List<String> KINDS = Arrays.asList("agent-run", "plan", "note");
    private static final List<String> STATUSES = Arrays.asList(
        "draft", "running", "waiting-approval", "stopped", "done", "failed");

    /**
     * This allows 1 to 80 characters with a letter or digit first, but it also allows runs of
     * dots, which isTaskId rejects separately.
     */
    private static final Pattern ID_RE =
        Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{0,79}$");
    /**
     * Only the shape is checked, so out-of-range fields such as month 99 still match; the zone may
     * be Z, ±hh:mm or ±hhmm, or it may be left out.
     */
    private static final Pattern TS_RE =
        Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?" +
            "(Z|[+-]\\d{2}:?\\d{2})?$");

    private TaskStore() {}

    // safe single-segment id
    public static boolean isTaskId(String id)
    {
        if (id == null || !ID_RE.matcher(id).matches()) return false;
        // A name such as "a..b" passes the pattern and is refused here, which keeps any ".."
        // segment out of an id.
        if (id.contains("..")) return false;
        return true;
    }

    // null when the strict validator accepts the record, else the reason
    public static String validate(Object recObj, int size)
    {
        // The size cap is tested before the type, so an oversized record is refused even when its
        // contents are valid.
        if (size > MAX_BYTES) return "task record too large (limit " + MAX_BYTES + " bytes)";
        if (!(recObj instanceof Map)) return "task record must be a JSON object";
        Map<String, Object> r = (Map<String, Object>) recObj;
        // Calling equals on the constant makes a missing or non-string schema fail without a null
        // check.
        if (!SCHEMA.equals(r.get("schema"))) return "not a BeltaTix task record";

        Object sv = r.get("schemaVersion");
        // isInt also accepts a double such as 1.0, so a version written as 1.0 reads as 1.
        if (!isInt(sv)) return "task record has no readable schema version";
        long ver = intVal(sv);
        if (ver > SCHEMA_VERSION)
            return "task record was written by a newer BeltaTix (task schema version " + ver +
                "); this build reads version " + SCHEMA_VERSION;
        // With SCHEMA_VERSION at 1, the only version that gets past both checks is 1.
        if (ver < 1) return "task record schema version " + ver + " is older than any this build can read";

        if (!isTaskId(strVal(r, "id"))) return "bad task id";
        // contains compares the raw value, so a non-string kind never matches a listed name.
        if (!KINDS.contains(r.get("kind"))) return "task record kind must be one of " +
            "agent-run, plan, note";
        String title = strVal(r, "title");
        // chars counts code points, so a title made of one emoji counts as 1 character, not 2
        // UTF-16 units.
        if (title == null || chars(title) < 1 || chars(title) > 200)
            return "task record title must be a string of 1 to 200 characters";
        String goal = strVal(r, "goal");
        // Unlike title, goal may be an empty string.
        if (goal == null || chars(goal) > 20000)
            return "task record goal must be a string of at most 20000 characters";
        String workspace = strVal(r, "workspace");
        if (workspace == null || chars(workspace) > 1000)
            return "task record workspace must be a string of at most 1000 characters";
        Object createdBy = r.get("createdBy");
        if (!"desktop".equals(createdBy) && !"android".equals(createdBy))
            return "task record createdBy must be desktop or android";
        if (!STATUSES.contains(r.get("status"))) return "task record status must be one of " +
            "draft, running, waiting-approval, stopped, done, failed";

        Object budget = r.get("budget");
        // A missing or non-object budget gets the same message as a bad stepCap, so the caller
        // sees one reason for both cases.
        if (!(budget instanceof Map)) return "task record budget.stepCap must be an integer " +
            "from 0 to 100000";
        Object cap = ((Map<String, Object>) budget).get("stepCap");
        if (!isInt(cap) || intVal(cap) < 0 || intVal(cap) > 100000)
            return "task record budget.stepCap must be an integer from 0 to 100000";

        Object approvals = r.get("approvals");
        boolean appOk = approvals instanceof Map;
        if (appOk)
        {
            Map<String, Object> ap = (Map<String, Object>) approvals;
            for (String k : new String[]{"asked", "allowed", "denied"})
            {
                Object v = ap.get(k);
                // The loop stops at the first missing, fractional or negative count, and appOk
                // carries the failure to the single message below.
                if (!isInt(v) || intVal(v) < 0) { appOk = false; break; }
            }
        }
        if (!appOk) return "task record approvals must be an object with " +
            "asked, allowed and denied counts at or above 0";

        Object steps = r.get("steps");
        boolean stepOk = steps instanceof Map;
        if (stepOk)
        {
            Map<String, Object> st = (Map<String, Object>) steps;
            Object c = st.get("count");
            Object ll = st.get("lastLabel");
            // lastLabel must be present and must be a string, though it may be empty.
            stepOk = isInt(c) && intVal(c) >= 0 && ll instanceof String &&
                chars((String) ll) <= 300;
        }
        if (!stepOk) return "task record steps must be an object with a count at or " +
            "above 0 and a lastLabel string of at most 300 characters";

        for (String key : new String[]{"checkpoint", "planPath"})
        {
            Object v = r.get(key);
            // A missing key and an explicit null both pass, because get returns null in both
            // cases.
            if (v != null && (!(v instanceof String) || chars((String) v) > 1000))
                return "task record " + key + " must be a string of at most 1000 characters " +
                    "or null";
        }
        for (String key : new String[]{"createdAt", "updatedAt"})
        {
            String ts = strVal(r, key);
            // Each timestamp is checked only on its own, and nothing compares createdAt with
            // updatedAt.
            if (ts == null || !TS_RE.matcher(ts).matches())
                return "task record " + key + " must be an ISO 8601 timestamp string";
        }
        // containsKey is used so that a provenance key holding null is refused, since null is not
        // a Map.
        if (r.containsKey("provenance") && !(r.get("provenance") instanceof Map))
            return "task record provenance must be an object";
        if (r.containsKey("payload") && !(r.get("payload") instanceof Map))
            return "task record payload must be an object";
        return null;
    }

    // fixed-shape summary of a record
    public static Map<String, Object> summary(Map<String, Object> r)
    {
        // LinkedHashMap keeps the insertion order, so toJson prints these keys in the order they
        // are put here.
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", r.get("id"));
        s.put("kind", r.get("kind"));
        s.put("title", r.get("title"));
        s.put("status", r.get("status"));
        s.put("createdBy", r.get("createdBy"));
        s.put("createdAt", r.get("createdAt"));
        s.put("updatedAt", r.get("updatedAt"));
        // steps falls back to 0 when the object or its count is missing or not an integer, while
        // absent top-level fields come out as null.
        long steps = 0;
        Object st = r.get("steps");
        if (st instanceof Map && isInt(((Map<String, Object>) st).get("count")))
            steps = intVal(((Map<String, Object>) st).get("count"));
        s.put("steps", steps);
        return s;
    }

    // compact JSON with keys sorted everywhere
    public static String canonical(Object value)
    {
        StringBuilder sb = new StringBuilder();
        canonicalInto(value, sb);
        return sb.toString();
    }

    /**
     * Writes each value by recursion, with no spaces, so two equal trees produce the same string
     * whatever order their maps were built in.
     */
    private static void canonicalInto(Object value, StringBuilder sb)
    {
        if (value == null) { sb.append("null"); return; }
        if (value instanceof Boolean) { sb.append(value.toString()); return; }
        if (value instanceof Number) { sb.append(numStr((Number) value)); return; }
        if (value instanceof String) { sb.append(Json.quote((String) value)); return; }
        if (value instanceof List)
        {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) value)
            {
                if (!first) sb.append(',');
                canonicalInto(v, sb);
                first = false;
            }
            sb.append(']');
            return;
        }
        if (value instanceof Map)
        {
            Map<Object, Object> m = (Map<Object, Object>) value;
            List<String> keys = new ArrayList<>();
            for (Object k : m.keySet()) keys.add(String.valueOf(k));
            // Keys are turned into strings first and then sorted with String.compareTo, which
            // orders them by UTF-16 code unit.
            Collections.sort(keys);
            sb.append('{');
            boolean first = true;
            for (String k : keys)
            {
                if (!first) sb.append(',');
                sb.append(Json.quote(k)).append(':');
                canonicalInto(m.get(k), sb);
                first = false;
            }
            sb.append('}');
            return;
        }
        // Any other type, such as a bare array, is written as null.
        sb.append("null");
    }

    private static String numStr(Number n)
    {
        double d = n.doubleValue();
        // 3.0 becomes "3" and 2.5 becomes "2.5", while a whole number whose magnitude is 1e15 or
        // more falls through to Double.toString, for example "1.0E15".
        if (d == Math.floor(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return Double.toString(d);
    }

    // pretty JSON in insertion order, one space of indent per nesting level
    public static String toJson(Object value)
    {
        StringBuilder sb = new StringBuilder();
        prettyInto(value, sb, 0);
        return sb.toString();
    }

    private static void indent(StringBuilder sb, int level)
    {
        for (int i = 0; i < level; i++) sb.append(' ');
    }

    private static void prettyInto(Object value, StringBuilder sb, int level)
    {
        if (value == null) { sb.append("null"); return; }
        if (value instanceof Boolean) { sb.append(value.toString()); return; }
        if (value instanceof Number) { sb.append(numStr((Number) value)); return; }
        if (value instanceof String) { sb.append(Json.quote((String) value)); return; }
        if (value instanceof List)
        {
            List<Object> a = (List<Object>) value;
            // Empty lists and maps are written inline so that no blank indented line appears.
            if (a.isEmpty()) { sb.append("[]"); return; }
            sb.append("[\n");
            for (int i = 0; i < a.size(); i++)
            {
                indent(sb, level + 1);
                prettyInto(a.get(i), sb, level + 1);
                // Every element but the last gets a comma before its newline.
                if (i + 1 < a.size()) sb.append(',');
                sb.append('\n');
            }
            indent(sb, level);
            sb.append(']');
            return;
        }
        if (value instanceof Map)
        {
            Map<String, Object> m = (Map<String, Object>) value;
            if (m.isEmpty()) { sb.append("{}"); return; }
            sb.append("{\n");
            // i counts the entries already written so the comma is left off after the last one,
            // because a map has no index to compare.
            int i = 0;
            for (Map.Entry<String, Object> e : m.entrySet())
            {
                indent(sb, level + 1);
                // This writer puts a space after the colon, where the canonical writer puts none.
                sb.append(Json.quote(String.valueOf(e.getKey()))).append(": ");
                prettyInto(e.getValue(), sb, level + 1);
                i++;
                if (i < m.size()) sb.append(',');
                sb.append('\n');
            }
            indent(sb, level);
            sb.append('}');
            return;
        }
        sb.append("null");
    }

    private static boolean isInt(Object v)
    {
        // For example 2.0 passes and 2.5 fails; NaN fails the floor comparison and infinities fail
        // the 9e15 bound.
        return v instanceof Number && ((Number) v).doubleValue() == Math.floor(((Number) v).doubleValue())
            && Math.abs(((Number) v).doubleValue()) < 9e15;
    }

    /**
     * longValue truncates, so callers test with isInt first.
     */
    private static long intVal(Object v) { return ((Number) v).longValue(); }

    private static int chars(String s) { return s.codePointCount(0, s.length()); }

    private static String strVal(Map<String, Object> r, String key)
    {
        Object v = r.get(key);
        // A value that is present but not a string is treated the same as a missing one.
        return v instanceof String ? (String) v : null;
    }
}

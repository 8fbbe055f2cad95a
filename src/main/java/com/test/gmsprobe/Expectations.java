package com.test.gmsprobe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expected per-key values parsed from a JSON payload.
 *
 * Schema:
 * <pre>
 * {
 *   "schema": 1, "profileId": N, ..., "pkVersionCode": N,
 *   "keys": { "<key>": {"mode":"...", "values":[...],
 *                       "rule":"...", "native":true|false}, ... },
 *   "derived": { "<key>": "<value>", ... }
 * }
 * </pre>
 */
final class Expectations {

    /** One key's expected values, mode, rule and native flag. */
    static final class Entry {
        final String mode;
        final List<String> values;
        final String rule;
        final boolean nativeSurface;

        Entry(String mode, List<String> values, String rule, boolean nativeSurface) {
            this.mode = mode; this.values = values; this.rule = rule;
            this.nativeSurface = nativeSurface;
        }

        /** Keys ending in "_mac" compare case-insensitively, everything
         *  else exactly. A null value never matches. */
        boolean accepts(String key, String v) {
            if (v == null) return false;
            boolean mac = key.endsWith("_mac");
            for (String x : values) {
                if (mac ? x.equalsIgnoreCase(v) : x.equals(v)) return true;
            }
            return false;
        }
    }

    final String appId;
    final long profileId;
    final String profileName, profileMode;
    final int pkVersionCode, realSdkInt;
    final String hostSoc;
    final long generatedAt;

    final Map<String, Entry> keys = new HashMap<>();
    /** Derived key -> single expected value. */
    final Map<String, String> derived = new HashMap<>();

    /**
     * Absent fields fall back to defaults instead of failing: empty strings, 0, and -1 for
     * profileId.
     */
    private Expectations(JSONObject o) {
        appId = o.optString("appId", "");
        profileId = o.optLong("profileId", -1);
        profileName = o.optString("profileName", "");
        profileMode = o.optString("profileMode", "");
        pkVersionCode = o.optInt("pkVersionCode", 0);
        realSdkInt = o.optInt("realSdkInt", 0);
        hostSoc = o.optString("hostSoc", "");
        generatedAt = o.optLong("generatedAt", 0);

        JSONObject k = o.optJSONObject("keys");
        if (k != null) for (Iterator<String> it = k.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject e = k.optJSONObject(key);
            // A key whose value is not a JSON object is skipped, so get() returns null for it.
            if (e == null) continue;
            List<String> vals = new ArrayList<>();
            JSONArray a = e.optJSONArray("values");
            if (a != null) for (int i = 0; i < a.length(); i++) vals.add(a.optString(i));
            // Defaults when a field is missing: mode "REAL", rule "" and native false. A missing
            // "values" array gives an empty list, which accepts nothing.
            keys.put(key, new Entry(e.optString("mode", "REAL"), vals,
                    e.optString("rule", ""), e.optBoolean("native", false)));
        }
        JSONObject d = o.optJSONObject("derived");
        if (d != null) for (Iterator<String> it = d.keys(); it.hasNext(); ) {
            String key = it.next();
            derived.put(key, d.optString(key));
        }
        // Derived values also become single-value entries.
        for (Map.Entry<String, String> e : derived.entrySet()) {
            List<String> one = new ArrayList<>();
            one.add(e.getValue());
            keys.put(e.getKey(), new Entry("VALUES", one, "DERIVED", true));
        }
    }

    /** Parse the payload; null if it is empty, invalid, below schema 1 or
     *  has no "keys". */
    static Expectations parse(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            // The schema is checked before any field is read. Anything thrown while parsing or
            // building, including malformed JSON, ends as null, never as an exception.
            if (o.optInt("schema", 0) < 1 || !o.has("keys")) return null;
            return new Expectations(o);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Entry for the key, or null if the key is unknown. */
    Entry get(String key) {
        // Derived keys are found here too, as single-value "VALUES" entries.
        return keys.get(key);
    }
}

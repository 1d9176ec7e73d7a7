// Stand-in for Capacitor (not a library Maven can use): one call from the page, with its data and
// what the plugin resolved or rejected.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    private final JSObject data;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public JSArray getArray(String name) {
        Object v = data.opt(name);
        try {
            return v instanceof JSONArray ? new JSArray(v.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve(JSObject result) {
        // Only stored here; Capacitor's resolve sends the result to the page.
        resolved = result;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        rejected = message == null ? "" : message;
    }

    /** What the plugin resolved, or null. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The message the plugin rejected with, or null. */
    public String getRejected() {
        return rejected;
    }
}

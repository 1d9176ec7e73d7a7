// Stand-in for Capacitor (not a library Maven can use): a JSON object passed to and from the page.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }
}

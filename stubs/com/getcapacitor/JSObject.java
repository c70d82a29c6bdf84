// Stand-in für Capacitors Android-Brücke (com.getcapacitor), aus ihren Aufrufern geschrieben.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** JSONObject, dessen put keine geprüfte Ausnahme wirft */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String name, boolean wert) { return setze(name, wert); }

    @Override
    public JSObject put(String name, int wert) { return setze(name, wert); }

    @Override
    public JSObject put(String name, long wert) { return setze(name, wert); }

    public JSObject put(String name, String wert) { return setze(name, wert); }

    private JSObject setze(String name, Object wert) {
        try {
            super.put(name, wert);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}

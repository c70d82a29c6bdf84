// Stand-in für Capacitors Android-Brücke (com.getcapacitor), aus ihren Aufrufern geschrieben.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Grundlage eines Plugins; die Brücke setzt bridge beim Start */
public class Plugin {

    protected Bridge bridge;

    /** Zuhörer des Web-Teils je Ereignis */
    final Map<String, List<Consumer<JSObject>>> hoerer = new ConcurrentHashMap<>();

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String ereignis, JSObject daten) {
        for (Consumer<JSObject> h : hoerer.getOrDefault(ereignis, List.of())) h.accept(daten);
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }
}

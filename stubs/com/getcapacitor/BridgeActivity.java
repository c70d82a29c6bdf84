// Stand-in für Capacitors Android-Brücke (com.getcapacitor), aus ihren Aufrufern geschrieben.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Aktivität, die den Web-Teil über die Brücke zeigt */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> angemeldet = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        angemeldet.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, angemeldet);
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Plugin p : bridge.plugins) p.handleOnPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Capacitor also reports the app state change here; this stub only notifies the plugins.
        for (Plugin p : bridge.plugins) p.handleOnResume();
    }

    public Bridge getBridge() {
        return bridge;
    }
}

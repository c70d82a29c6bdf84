/*
 * Main activity that registers Aktualisierer before super.onCreate, where the bridge is set up. It
 * paints the window and WebView surroundings dark on create and resume.
 */
package de.evnelor.trainster;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Hintergrundfarbe hinter dem Web-Teil */
    private static final int GRUND = Color.parseColor("#0F1319");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(Aktualisierer.class);
        super.onCreate(savedInstanceState);
        faerbeSystemleisten();
    }

    @Override
    public void onResume() {
        super.onResume();
        faerbeSystemleisten();
    }

    private void faerbeSystemleisten() {
        View decor = getWindow().getDecorView();
        decor.setBackgroundColor(GRUND);
        // Set again in a posted task, after work already queued on the decor view has run.
        decor.post(() -> decor.setBackgroundColor(GRUND));
        // Guarded because the bridge, its WebView or a View parent may be absent.
        if (getBridge() != null && getBridge().getWebView() != null
                && getBridge().getWebView().getParent() instanceof View) {
            ((View) getBridge().getWebView().getParent()).setBackgroundColor(GRUND);
        }
    }
}

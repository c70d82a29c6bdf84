/*
 * Runs the app once under Robolectric as a manual tool and prints what the web part would see: the
 * start URL and info, then, if -Dordner is given, a full lade, wechsle and bereit against that
 * folder served over HTTPS. Progress events are printed as they arrive.
 */
package de.evnelor.trainster;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Startet die App unter Robolectric und tut, was der Web-Teil tut:
 * mvn -q test -Dtest=Start [-Dordner=ORDNER -Dbau=BAU]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        System.out.println("Web-Teil: " + bridge.getWebView().getUrl());
        System.out.println("info: " + Webteil.rufe(bridge, "info", new JSObject()));
        String ordner = System.getProperty("ordner");
        // Without -Dordner only the start state is printed.
        if (ordner == null) return;
        // Closing the Webseite at the end of the try block stops the server.
        try (Webseite seite = new Webseite(new File(ordner))) {
            bridge.horche("Aktualisierer", "fortschritt", d -> System.out.println("fortschritt: " + d));
            // Without -Dbau an empty bau is sent.
            String bau = System.getProperty("bau", "");
            JSObject geladen = Webteil.rufe(bridge, "lade",
                    new JSObject().put("basis", seite.basis()).put("bau", bau));
            System.out.println("lade: " + geladen);
            // optString turns a missing pfad into "", so after a failed lade wechsle is still
            // called and its refusal is printed.
            JSObject wechsel = new JSObject().put("pfad", geladen.optString("pfad")).put("bau", bau);
            System.out.println("wechsle: " + Webteil.rufe(bridge, "wechsle", wechsel));
            System.out.println("Web-Teil: " + bridge.getWebView().getUrl());
            System.out.println("bereit: " + Webteil.rufe(bridge, "bereit", new JSObject()));
            System.out.println("info: " + Webteil.rufe(bridge, "info", new JSObject()));
        }
    }
}

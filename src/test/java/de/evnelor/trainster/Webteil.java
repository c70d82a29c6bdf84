package de.evnelor.trainster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Die Seite des Web-Teils: ruft den Aktualisierer über die Brücke und wartet auf die Antwort */
final class Webteil {

    private Webteil() {}

    /** Das Ergebnis, oder bei Ablehnung {fehler: Text} */
    static JSObject rufe(Bridge bridge, String methode, JSObject daten) throws Exception {
        CompletableFuture<JSObject> antwort = new CompletableFuture<>();
        Thread[] antwortete = new Thread[1];
        bridge.rufe("Aktualisierer", methode, new PluginCall(daten, (ergebnis, fehler) -> {
            antwortete[0] = Thread.currentThread();
            antwort.complete(fehler == null ? ergebnis : new JSObject().put("fehler", fehler));
        }));
        shadowOf(Looper.getMainLooper()).idle();
        JSObject r = antwort.get(60, TimeUnit.SECONDS);
        // „lade" gibt sich erst nach der Antwort wieder frei: auf seinen Faden warten
        if (antwortete[0] != Thread.currentThread()) antwortete[0].join();
        return r;
    }
}

// Stand-in für Capacitors Android-Brücke (com.getcapacitor), aus ihren Aufrufern geschrieben.
package com.getcapacitor;

/** Ein Aufruf des Web-Teils: seine Angaben und der Weg zurück zum Rufer */
public class PluginCall {

    /** Bekommt entweder das Ergebnis oder den Fehlertext */
    public interface Antwort {
        void antwort(JSObject ergebnis, String fehler);
    }

    private final JSObject daten;
    private final Antwort antwort;

    public PluginCall(JSObject daten, Antwort antwort) {
        this.daten = daten;
        this.antwort = antwort;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String vorgabe) {
        Object wert = daten.opt(name);
        return wert instanceof String ? (String) wert : vorgabe;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject ergebnis) {
        antwort.antwort(ergebnis, null);
    }

    public void reject(String fehler) {
        antwort.antwort(null, fehler);
    }
}

/*
 * Downloads a build of the web interface from an https address into app storage, checks each file
 * by SHA-256 against a file list, and switches the WebView to it on trial. lade runs on a
 * background thread: it reads dateien.json, requires matching bau and huelle, copies files already
 * present locally with the right checksum, downloads the rest into a ".teil" folder, then renames
 * that folder into place. wechsle records the trial and the previous base path, arms a 60 s timer
 * and switches; bereit makes the switch permanent, otherwise zurueck restores the previous path
 * and records the build as broken. The laedt flag keeps downloading and cleanup apart.
 */
package de.evnelor.trainster;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lädt Fassungen der Oberfläche von der übergebenen Adresse nach,
 * prüft sie nach und probiert sie aus – ohne App-Update.
 *
 * Der Ablauf „lade" → „wechsle" → „bereit" ist ein Vertrag mit dem Web-Teil:
 * Meldet die neue Fassung nicht rechtzeitig „bereit", kehrt die App auf die
 * vorige zurück und merkt sich die Fassung als kaputt.
 *
 * Passt die Hülle der Dateiliste nicht zur App, hilft nur ein App-Update.
 */
@CapacitorPlugin(name = "Aktualisierer")
public class Aktualisierer extends Plugin {

    /**
     * Preference file for the plugin's own keys probe, probeBau, vorher and kaputt.
     */
    private static final String EIGENE = "TrainsterAktualisierer";
    /**
     * Trial window: without bereit within 60 s of wechsle or of a resume, zurueck reverts.
     */
    private static final long PROBE_MS = 60_000L;

    /** Dateien der Laufzeitschicht, die aus den Assets der App übernommen werden */
    private static final String[] HUELLEN_DATEIEN = { "cordova.js", "cordova_plugins.js" };

    /**
     * Its message reaches the caller unchanged through reject; the retry loop rethrows it, so it
     * is never retried.
     */
    private static class Meldung extends IOException {
        Meldung(String text) { super(text); }
    }

    /**
     * wechsle, bereit and the trial timer all run on the main looper through this handler.
     */
    private final Handler haupt = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever timer is pending.
     */
    private final Runnable wache = this::zurueck;
    /**
     * Set under the lock in lade and cleared by the download thread; aufraeumen checks it under
     * the same lock.
     */
    private volatile boolean laedt = false;
    /**
     * Time of the last progress event, used by melde to throttle events to one per 200 ms.
     */
    private long letzteMeldung = 0;

    private File fassungen() {
        return new File(getContext().getFilesDir(), "fassungen");
    }

    private SharedPreferences eigene() {
        return getContext().getSharedPreferences(EIGENE, Context.MODE_PRIVATE);
    }

    private SharedPreferences capacitor() {
        return getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    /**
     * Returns the manifest meta-data value trainsterHuelle, or "" when it is absent or the lookup
     * throws.
     */
    private String huelle() {
        try {
            ApplicationInfo ai = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            Object wert = ai.metaData != null ? ai.metaData.get("trainsterHuelle") : null;
            return wert != null ? wert.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject r = new JSObject();
        r.put("huelle", huelle());
        r.put("kaputt", eigene().getString("kaputt", ""));
        call.resolve(r);
    }

    @PluginMethod
    public void lade(PluginCall call) {
        String basis = call.getString("basis");
        String bau = call.getString("bau");
        if (basis == null || !basis.startsWith("https://") || !basis.endsWith("/")
                || bau == null || !bau.matches("[A-Za-z0-9._-]+")) {
            call.reject("Angaben fehlen");
            return;
        }
        // The check and the set happen under one lock, so a second concurrent call is rejected
        // rather than starting a second download.
        synchronized (this) {
            if (laedt) {
                call.reject("Das Update lädt schon");
                return;
            }
            laedt = true;
        }
        // Each failure kind becomes a user message: Meldung text as is, a JSON error for a bad
        // list, network errors as no connection, anything else as an abort.
        new Thread(() -> {
            try {
                call.resolve(ladeFassung(basis, bau));
            } catch (Meldung e) {
                call.reject(e.getMessage());
            } catch (JSONException e) {
                call.reject("Auf der Webseite fehlt die Dateiliste – bitte später noch einmal");
            } catch (UnknownHostException | ConnectException | NoRouteToHostException
                         | SocketTimeoutException e) {
                call.reject("Keine Verbindung zur Webseite");
            } catch (Exception e) {
                Log.w("Aktualisierer", "Update abgebrochen", e);
                call.reject("Verbindung abgebrochen – bitte noch einmal");
            } finally {
                // Cleared in finally, so a failed download does not block later calls.
                laedt = false;
            }
        }, "Aktualisierer").start();
    }

    /**
     * Returns pfad and geladen, the bytes actually downloaded, which is 0 when the build folder
     * already has index.html.
     */
    private JSObject ladeFassung(String basis, String bau) throws Exception {
        JSONObject liste = new JSONObject(new String(hole(basis + "dateien.json"), "UTF-8"));
        // Rejects the request when the server's list now describes another build than the one
        // requested.
        if (!bau.equals(liste.optString("bau"))) {
            throw new Meldung("Auf der Webseite liegt inzwischen eine andere Version – bitte noch einmal");
        }
        // The list's huelle must equal the app's manifest value; otherwise only a newer app can
        // run these files.
        if (!huelle().equals(liste.optString("huelle"))) {
            throw new Meldung("Diese Version braucht eine neue App");
        }
        JSONArray dateien = liste.getJSONArray("dateien");

        File ziel = new File(fassungen(), bau);
        JSObject r = new JSObject();
        r.put("pfad", ziel.getAbsolutePath());

        // Schon da? Dann nichts laden.
        if (new File(ziel, "index.html").exists()) {
            r.put("geladen", 0);
            return r;
        }

        // Files are built in a sibling ".teil" folder, cleared of any aborted attempt, so the
        // final folder appears only through the rename.
        File teil = new File(fassungen(), bau + ".teil");
        loesche(teil);
        if (!teil.mkdirs()) throw new Meldung("Kein Platz für das Update");

        // Either the absolute folder of the active downloaded build or an asset path; oeffne
        // handles both forms.
        String quelle = bridge.getServerBasePath();

        // Vorarbeit: Welche Dateien liegen mit passender Prüfsumme schon auf
        // dem Gerät? Die werden kopiert statt aus dem Netz geladen.
        int n = dateien.length();
        boolean[] vorhanden = new boolean[n];
        long gesamt = 0;
        for (int i = 0; i < n; i++) {
            JSONObject d = dateien.getJSONObject(i);
            String p = pruefePfad(d.getString("p"));
            boolean treffer = false;
            try (InputStream in = oeffne(quelle, p)) {
                if (in != null && pruefsumme(in, null, null).equals(d.getString("h"))) {
                    treffer = true;
                }
            } catch (IOException e) {
                treffer = false;
            }
            vorhanden[i] = treffer;
            // gesamt sums the list sizes "b" of files that must be downloaded only. A missing "b"
            // counts as 0, and a read error counts as a miss.
            if (!treffer) gesamt += d.optLong("b", 0);
        }
        long geladen = 0;
        // Sent regardless of throttling, so the page learns the total before the first byte.
        melde(0, gesamt, true);

        for (int i = 0; i < n; i++) {
            JSONObject d = dateien.getJSONObject(i);
            String p = pruefePfad(d.getString("p"));
            File f = new File(teil, p);
            File ordner = f.getParentFile();
            // Creates parent folders for nested list paths such as "js/app.js".
            if (ordner != null) ordner.mkdirs();

            // The hash was already confirmed in the first pass, so a plain copy suffices here.
            if (vorhanden[i]) {
                try (InputStream in = oeffne(quelle, p);
                     OutputStream aus = new FileOutputStream(f)) {
                    kopiere(in, aus);
                }
                continue;
            }

            // Prüfsumme im Strom: kein zweiter Durchlauf über die fertige Datei.
            // Bis zu drei Versuche je Datei.
            long bisher = geladen;
            String hash = null;
            // The null hash forces a first attempt. An IOException on attempts 1 or 2 sets hash to
            // null and loops, and on attempt 3 it is rethrown. A wrong hash on attempts 1 or 2
            // overwrites f on the next pass, and on attempt 3 it raises a Meldung.
            for (int versuch = 1; hash == null || !hash.equals(d.getString("h")); versuch++) {
                HttpURLConnection verbindung = null;
                try {
                    verbindung = verbinde(basis + p);
                    try (InputStream in = verbindung.getInputStream();
                         OutputStream aus = new FileOutputStream(f)) {
                        // The lambda needs effectively final values. bisher is the byte count of
                        // earlier files, so progress reads earlier files plus this stream and
                        // restarts from bisher on a retry.
                        final long gesamtKopie = gesamt;
                        hash = pruefsumme(in, aus,
                                zahl -> melde(bisher + zahl, gesamtKopie, false));
                    }
                } catch (Meldung e) {
                    // A Meldung, such as a non-200 status from verbinde, aborts at once without
                    // further attempts.
                    throw e;
                } catch (IOException e) {
                    if (versuch >= 3) throw e;
                    hash = null; // nochmal von vorn
                } finally {
                    if (verbindung != null) verbindung.disconnect();
                }
                if (hash != null && !hash.equals(d.getString("h")) && versuch >= 3) {
                    throw new Meldung("Datei beschädigt: " + p + " – bitte noch einmal");
                }
            }
            // Counts the bytes actually written, not the list's "b" value.
            geladen += f.length();
        }

        // Die Laufzeitschicht kommt aus den Assets der App, nicht aus dem Netz
        for (String name : HUELLEN_DATEIEN) {
            // Writes the app's own copy over any file of the same name taken from the list.
            try (InputStream in = getContext().getAssets().open("public/" + name);
                 OutputStream aus = new FileOutputStream(new File(teil, name))) {
                kopiere(in, aus);
            } catch (IOException e) {
                // nicht im Asset-Bestand – dann ohne diese Datei
            }
        }

        // wechsle accepts only folders holding index.html, so a list without it is refused here.
        if (!new File(teil, "index.html").exists()) {
            throw new Meldung("Die Dateiliste ist unvollständig");
        }
        // Clears any earlier target folder so the rename finds nothing in its way.
        loesche(ziel);
        if (!teil.renameTo(ziel)) {
            throw new Meldung("Das Update ließ sich nicht ablegen");
        }

        // Final event reports gesamt of gesamt, even when files were only copied.
        melde(gesamt, gesamt, true);
        r.put("geladen", geladen);
        return r;
    }

    @PluginMethod
    public void wechsle(PluginCall call) {
        String pfad = call.getString("pfad");
        String bau = call.getString("bau", "");
        File verzeichnis = pfad == null ? null : new File(pfad);
        // Only a direct child of the fassungen folder that contains index.html can be activated,
        // in practice a folder completed by lade.
        if (verzeichnis == null
                || !fassungen().getAbsolutePath().equals(verzeichnis.getParent())
                || !new File(verzeichnis, "index.html").exists()) {
            call.reject("Keine geladene Fassung");
            return;
        }
        // Trial data is saved before the switch so zurueck and bereit can find it. The call is
        // resolved before setServerBasePath, so the answer goes to the page that asked.
        haupt.post(() -> {
            eigene().edit()
                    .putString("probe", pfad)
                    .putString("probeBau", bau)
                    .putString("vorher", bridge.getServerBasePath())
                    .apply();
            // Replaces a timer left from an earlier wechsle with a fresh 60 s window.
            haupt.removeCallbacks(wache);
            haupt.postDelayed(wache, PROBE_MS);
            call.resolve();
            bridge.setServerBasePath(pfad);
        });
    }

    @PluginMethod
    public void bereit(PluginCall call) {
        haupt.post(() -> {
            SharedPreferences einstellungen = eigene();
            String probe = einstellungen.getString("probe", "");
            String jetzt = bridge.getServerBasePath();
            JSObject r = new JSObject();
            r.put("neu", false);
            if (!probe.isEmpty()) {
                // Confirms only if the trial path is still the active one. It cancels the timer,
                // stores the path as serverBasePath in Capacitor's preferences and clears kaputt.
                if (probe.equals(jetzt)) {
                    haupt.removeCallbacks(wache);
                    capacitor().edit().putString("serverBasePath", probe).apply();
                    einstellungen.edit()
                            .remove("probe")
                            .remove("kaputt")
                            .apply();
                    r.put("neu", true);
                } else {
                    // The trial path is no longer active, for example after zurueck has reverted,
                    // so only the leftover marker is dropped.
                    einstellungen.edit().remove("probe").apply();
                }
            }
            r.put("kaputt", einstellungen.getString("kaputt", ""));
            call.resolve(r);
            // A lade starting after this check is caught by aufraeumen's own check under the lock.
            if (!laedt) {
                new Thread(() -> aufraeumen(jetzt), "Aufraeumen").start();
            }
        });
    }

    @Override
    protected void handleOnPause() {
        // Stops the clock while paused, so time spent in the background does not count against the
        // trial.
        haupt.removeCallbacks(wache);
    }

    @Override
    protected void handleOnResume() {
        // Restarts a full 60 s window if a trial is still open.
        if (!eigene().getString("probe", "").isEmpty()) {
            haupt.removeCallbacks(wache);
            haupt.postDelayed(wache, PROBE_MS);
        }
    }

    private void zurueck() {
        SharedPreferences einst = eigene();
        String probe = einst.getString("probe", "");
        // Does nothing if bereit has already ended the trial or the active path has changed since.
        if (probe.isEmpty() || !probe.equals(bridge.getServerBasePath())) return;
        String vorher = einst.getString("vorher", "");
        einst.edit()
                .remove("probe")
                .putString("kaputt", einst.getString("probeBau", ""))
                .apply();
        // Returns to the previous downloaded build only if its folder still has index.html.
        // Otherwise it falls back to an asset path, "public" when vorher is empty or a folder
        // path: a deleted "/…/fassungen/x" yields "public".
        if (vorher.startsWith("/") && new File(vorher, "index.html").exists()) {
            bridge.setServerBasePath(vorher);
        } else {
            bridge.setServerAssetPath(vorher.isEmpty() || vorher.startsWith("/")
                    ? "public" : vorher);
        }
    }

    /**
     * Deletes every entry in fassungen, leftover ".teil" folders included, except the active, the
     * stored and the trial path. Holding the lock makes a lade call that arrives meanwhile wait at
     * its synchronized block.
     */
    private synchronized void aufraeumen(String jetzt) {
        if (laedt) return; // „lade" hat inzwischen begonnen
        File[] eintraege = fassungen().listFiles();
        if (eintraege == null) return;
        String gespeichert = capacitor().getString("serverBasePath", "");
        String probe = eigene().getString("probe", "");
        for (File f : eintraege) {
            String p = f.getAbsolutePath();
            if (p.equals(jetzt) || p.equals(gespeichert) || p.equals(probe)) continue;
            loesche(f);
        }
    }

    private void melde(long geladen, long gesamt, boolean immer) {
        long zeit = System.currentTimeMillis();
        // With immer false, events at 0, 150 and 260 ms send only the first and the third.
        if (!immer && zeit - letzteMeldung < 200) return;
        letzteMeldung = zeit;
        JSObject daten = new JSObject();
        daten.put("geladen", geladen);
        daten.put("gesamt", gesamt);
        notifyListeners("fortschritt", daten);
    }

    private static String pruefePfad(String p) throws IOException {
        // Rejects empty, absolute, backslash and ".." paths, so every list path resolves inside
        // the ".teil" folder; "../x" throws.
        if (p.isEmpty() || p.startsWith("/") || p.indexOf('\\') >= 0 || p.contains("..")) {
            throw new Meldung("Ungültiger Pfad in der Dateiliste");
        }
        return p;
    }

    private InputStream oeffne(String quelle, String p) throws IOException {
        // A folder source returns null for a missing file. A missing asset throws an IOException
        // instead, which the first pass also treats as a miss.
        if (quelle != null && quelle.startsWith("/")) {
            File f = new File(quelle, p);
            return f.isFile() ? new FileInputStream(f) : null;
        }
        return getContext().getAssets().open(
                (quelle == null || quelle.isEmpty() ? "public" : quelle) + "/" + p);
    }

    private static HttpURLConnection verbinde(String adresse) throws IOException {
        HttpURLConnection v = (HttpURLConnection) new URL(adresse).openConnection();
        // Connect timeout 15 s and read timeout 30 s. Any status other than 200 becomes a Meldung
        // carrying the code, which is not retried.
        v.setConnectTimeout(15000);
        v.setReadTimeout(30000);
        v.setUseCaches(false);
        v.setInstanceFollowRedirects(true);
        int status = v.getResponseCode();
        if (status != 200) {
            v.disconnect();
            throw new Meldung("Die Webseite antwortet " + status);
        }
        return v;
    }

    private static byte[] hole(String adresse) throws IOException {
        // Reads the whole response into memory; it is used only for the small dateien.json.
        HttpURLConnection v = verbinde(adresse);
        try (InputStream in = v.getInputStream()) {
            ByteArrayOutputStream aus = new ByteArrayOutputStream();
            kopiere(in, aus);
            return aus.toByteArray();
        } finally {
            v.disconnect();
        }
    }

    private static void kopiere(InputStream in, OutputStream aus) throws IOException {
        byte[] puffer = new byte[65536];
        int n;
        while ((n = in.read(puffer)) > 0) aus.write(puffer, 0, n);
    }

    /**
     * Receives the running byte total of the current stream after each chunk.
     */
    private interface Zaehler { void zahl(long summe); }

    /** Liest den Strom, kopiert ihn auf Wunsch und gibt seine SHA-256-Prüfsumme zurück */
    private static String pruefsumme(InputStream in, OutputStream aus, Zaehler zaehler)
            throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] puffer = new byte[65536];
        int n;
        long summe = 0;
        // Each chunk is hashed, optionally written and counted in one pass, so a download needs no
        // second read.
        while ((n = in.read(puffer)) > 0) {
            md.update(puffer, 0, n);
            if (aus != null) aus.write(puffer, 0, n);
            summe += n;
            if (zaehler != null) zaehler.zahl(summe);
        }
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte, so 64 characters; compared verbatim with the list's
        // "h".
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void loesche(File f) {
        // Depth-first: children are deleted before their folder. A plain file has null children,
        // and failed deletes are ignored.
        File[] kinder = f.listFiles();
        if (kinder != null) for (File k : kinder) loesche(k);
        f.delete();
    }
}

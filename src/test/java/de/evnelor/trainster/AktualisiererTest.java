/*
 * Robolectric tests that drive the Aktualisierer plugin through the stubbed Capacitor bridge, the
 * way the web part would. Each test starts a fresh MainActivity and a local HTTPS Webseite that
 * serves the temporary folder. The fassung helper writes version folders with a dateien.json
 * manifest into that folder. Tests then call lade, wechsle and bereit in that order through
 * Webteil.rufe: lade downloads into files/fassungen/<bau>, wechsle points the WebView there, and
 * bereit keeps it. Without bereit in time, the plugin reverts to the built-in assets.
 */
package de.evnelor.trainster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AktualisiererTest {

    /**
     * Holds every version folder that fassung creates; the Webseite serves its root, so a folder
     * name becomes the first URL segment.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Webseite seite;
    private ActivityController<MainActivity> app;
    private Bridge bridge;

    /**
     * The Webseite is created before the activity, and its constructor installs the default HTTPS
     * socket factory that trusts its certificate, which the downloads in lade need.
     */
    @Before
    public void starte() throws Exception {
        seite = new Webseite(tmp.getRoot());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.get().getBridge();
    }

    @After
    public void beende() {
        seite.close();
    }

    /** Legt unter ordner/ eine Fassung samt dateien.json an: Paare aus Pfad und Inhalt */
    private File fassung(String ordner, String bau, String huelle, String... dateien) throws Exception {
        // newFolder throws if the folder already exists, so each folder name can be used only once
        // per test.
        File wurzel = tmp.newFolder(ordner);
        JSONArray liste = new JSONArray();
        // The dateien arguments alternate path and content, so an odd count fails at dateien[i +
        // 1].
        for (int i = 0; i < dateien.length; i += 2) {
            byte[] inhalt = dateien[i + 1].getBytes(StandardCharsets.UTF_8);
            Files.write(new File(wurzel, dateien[i]).toPath(), inhalt);
            // Each manifest entry has p for the path, b for the byte length and h for the
            // lowercase hex SHA-256 of the bytes; "neu();" gives b 6.
            liste.put(new JSONObject().put("p", dateien[i]).put("b", inhalt.length)
                    .put("h", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(inhalt))));
        }
        // bau and huelle are written exactly as given, so a test can make the manifest disagree
        // with the requested bau or the shell version.
        JSONObject json = new JSONObject().put("bau", bau).put("huelle", huelle).put("dateien", liste);
        Files.writeString(new File(wurzel, "dateien.json").toPath(), json.toString());
        return wurzel;
    }

    private JSObject lade(String ordner, String bau) throws Exception {
        return Webteil.rufe(bridge, "lade",
                new JSObject().put("basis", seite.basis() + ordner + "/").put("bau", bau));
    }

    private JSObject wechsle(JSObject geladen, String bau) throws Exception {
        // Passes back the pfad from a lade result, which is the folder wechsle accepts.
        return Webteil.rufe(bridge, "wechsle",
                new JSObject().put("pfad", geladen.getString("pfad")).put("bau", bau));
    }

    @Test
    public void ladeKopiertGleichesUndLaedtNeues() throws Exception {
        // The served index.html is byte-identical to the bundled one, so lade is expected to copy
        // it rather than fetch it.
        String eingebaut = Files.readString(new File("src/main/assets/public/index.html").toPath());
        fassung("b1", "b1", "1", "index.html", eingebaut, "app.js", "neu();");
        List<JSObject> fortschritt = new ArrayList<>();
        bridge.horche("Aktualisierer", "fortschritt", fortschritt::add);

        JSObject r = lade("b1", "b1");

        File pfad = new File(app.get().getFilesDir(), "fassungen/b1");
        assertEquals(pfad.getAbsolutePath(), r.getString("pfad"));
        // geladen counts only downloaded bytes: the 6 bytes of app.js, not index.html.
        assertEquals(6, r.getLong("geladen"));
        assertEquals(2, seite.server.getRequestCount()); // dateien.json und app.js
        assertEquals(eingebaut, Files.readString(new File(pfad, "index.html").toPath()));
        assertEquals("neu();", Files.readString(new File(pfad, "app.js").toPath()));
        // Progress starts at 0 of the manifest total and ends with geladen equal to gesamt.
        assertEquals("{\"geladen\":0,\"gesamt\":6}", fortschritt.get(0).toString());
        assertEquals("{\"geladen\":6,\"gesamt\":6}", fortschritt.get(fortschritt.size() - 1).toString());

        // A repeated lade of the same bau finds everything in place and downloads nothing.
        assertEquals(0, lade("b1", "b1").getLong("geladen"));
    }

    @Test
    public void ladeLehntAb() throws Exception {
        fassung("b1", "b1", "1", "index.html", "<html>");
        assertEquals("Angaben fehlen",
                Webteil.rufe(bridge, "lade", new JSObject().put("bau", "b1")).getString("fehler"));
        assertEquals("Auf der Webseite liegt inzwischen eine andere Version – bitte noch einmal",
                lade("b1", "b2").getString("fehler"));
        fassung("huelle", "b1", "2", "index.html", "<html>");
        assertEquals("Diese Version braucht eine neue App", lade("huelle", "b1").getString("fehler"));
        // A manifest path containing ".." is refused.
        fassung("pfad", "b1", "1", "../pfad/index.html", "<html>");
        assertEquals("Ungültiger Pfad in der Dateiliste", lade("pfad", "b1").getString("fehler"));
        // The file is deleted after the manifest was written, so the manifest lists a file the
        // server answers with 404.
        assertTrue(new File(fassung("fehlt", "b1", "1", "index.html", "<html>"), "index.html").delete());
        assertEquals("Die Webseite antwortet 404", lade("fehlt", "b1").getString("fehler"));

        File kaputt = fassung("kaputt", "b1", "1", "index.html", "<html>");
        // The content changes after its hash went into the manifest, so every download fails the
        // check.
        Files.writeString(new File(kaputt, "index.html").toPath(), "<html>falsch");
        int vorher = seite.server.getRequestCount();
        assertEquals("Datei beschädigt: index.html – bitte noch einmal",
                lade("kaputt", "b1").getString("fehler"));
        // One request for the manifest, then three download attempts for the damaged file before
        // lade gives up.
        assertEquals(1 + 3, seite.server.getRequestCount() - vorher); // Liste und drei Versuche

        fassung("ohne", "b1", "1", "app.js", "neu();");
        // A manifest without index.html is refused.
        assertEquals("Die Dateiliste ist unvollständig", lade("ohne", "b1").getString("fehler"));
    }

    @Test
    public void wechsleUndBereitMachenDieFassungDauerhaft() throws Exception {
        fassung("b0", "b0", "1", "index.html", "<html>0");
        fassung("b1", "b1", "1", "index.html", "<html>1");
        File alt = new File(lade("b0", "b0").getString("pfad"));
        JSObject geladen = lade("b1", "b1");
        String pfad = geladen.getString("pfad");
        assertEquals("Keine geladene Fassung", Webteil.rufe(bridge, "wechsle",
                new JSObject().put("pfad", tmp.getRoot() + "/b1")).getString("fehler"));

        wechsle(geladen, "b1");
        assertEquals("file://" + pfad + "/index.html", bridge.getWebView().getUrl());
        JSObject bereit = Webteil.rufe(bridge, "bereit", new JSObject());
        assertTrue(bereit.getBoolean("neu"));
        // After bereit the new folder is stored as serverBasePath, which the Bridge reads on
        // start, so a fresh activity opens it directly.
        assertEquals(pfad, app.get().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", ""));
        assertEquals("file://" + pfad + "/index.html", Robolectric.buildActivity(MainActivity.class)
                .setup().get().getBridge().getWebView().getUrl());
        // The old version is removed in the background: poll for up to 100 × 50 ms, 5 seconds.
        for (int i = 0; i < 100 && alt.exists(); i++) Thread.sleep(50);
        assertFalse(alt.exists());
        assertTrue(new File(pfad).exists());
    }

    @Test
    public void ohneBereitGehtEsZurueck() throws Exception {
        fassung("b1", "b1", "1", "index.html", "<html>1");
        wechsle(lade("b1", "b1"), "b1");
        // While paused, 61 seconds pass without bereit and the switched page stays.
        app.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(bridge.getWebView().getUrl().endsWith("/fassungen/b1/index.html"));

        app.resume();
        // Once resumed, the same 61 seconds without bereit send the WebView back to the bundled
        // assets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("file:///android_asset/public/index.html", bridge.getWebView().getUrl());
        JSObject bereit = Webteil.rufe(bridge, "bereit", new JSObject());
        assertFalse(bereit.getBoolean("neu"));
        // bereit then reports that no new version took hold and names b1 as the failed bau.
        assertEquals("b1", bereit.getString("kaputt"));
    }
}

// Stand-in für Capacitors Android-Brücke (com.getcapacitor), aus ihren Aufrufern geschrieben.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Die WebView mit dem Web-Teil und die Plugins, die er ruft */
public class Bridge {

    private final Activity aktivitaet;
    private final WebView webView;
    final List<Plugin> plugins = new ArrayList<>();
    /** Ordner der Fassung, oder der Asset-Pfad, solange die Assets dienen */
    private volatile String basis;

    Bridge(Activity aktivitaet, List<Class<? extends Plugin>> klassen) {
        this.aktivitaet = aktivitaet;
        webView = new WebView(aktivitaet);
        FrameLayout rahmen = new FrameLayout(aktivitaet);
        rahmen.addView(webView);
        aktivitaet.setContentView(rahmen);
        for (Class<? extends Plugin> klasse : klassen) {
            try {
                // Only the bridge field is set on each new plugin; Capacitor also calls the
                // plugin's load() when it registers it.
                Plugin plugin = klasse.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        String gespeichert = aktivitaet.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", "");
        if (!gespeichert.isEmpty() && new File(gespeichert, "index.html").isFile()) {
            setServerBasePath(gespeichert);
        } else {
            setServerAssetPath("public");
        }
    }

    public Context getContext() {
        return aktivitaet;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getServerBasePath() {
        return basis;
    }

    public void setServerBasePath(String pfad) {
        basis = pfad;
        // This loads the file URL directly; Capacitor instead hosts the folder on its local server
        // and reloads the WebView at the app's own URL.
        webView.loadUrl(Uri.fromFile(new File(pfad, "index.html")).toString());
    }

    public void setServerAssetPath(String pfad) {
        basis = pfad;
        // As in setServerBasePath, the asset URL is loaded directly rather than through the local
        // server's app URL.
        webView.loadUrl("file:///android_asset/" + pfad + "/index.html");
    }

    /** Seite des Web-Teils: ruft eine Methode des Plugins mit diesem Namen */
    public void rufe(String plugin, String methode, PluginCall call) {
        Plugin p = finde(plugin);
        try {
            Method m = p.getClass().getMethod(methode, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methode);
            m.invoke(p, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(plugin + "." + methode, e);
        }
    }

    /** Seite des Web-Teils: hört auf ein Ereignis des Plugins mit diesem Namen */
    public void horche(String plugin, String ereignis, Consumer<JSObject> zuhoerer) {
        finde(plugin).hoerer.computeIfAbsent(ereignis, e -> new CopyOnWriteArrayList<>()).add(zuhoerer);
    }

    private Plugin finde(String name) {
        for (Plugin p : plugins) {
            if (p.getClass().getAnnotation(CapacitorPlugin.class).name().equals(name)) return p;
        }
        throw new IllegalArgumentException("Kein Plugin " + name);
    }
}

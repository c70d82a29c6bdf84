/*
 * Checks a fresh start: the window and the WebView's parent frame get the dark background colour,
 * the bundled web part loads, and info reports the shell version with no failed bau. The test also
 * checks that a pause and resume paint the frame colour again after it was changed.
 */
package de.evnelor.trainster;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static int farbe(View v) {
        // Fails with a ClassCastException if the background is not a plain colour.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void startZeigtEingebautenWebTeil() throws Exception {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = start.get();
        View decor = app.getWindow().getDecorView();
        View rahmen = (View) app.getBridge().getWebView().getParent();
        int grund = Color.parseColor("#0F1319");
        assertEquals(grund, farbe(decor));
        assertEquals(grund, farbe(rahmen));
        assertEquals("file:///android_asset/public/index.html", app.getBridge().getWebView().getUrl());

        JSObject info = Webteil.rufe(app.getBridge(), "info", new JSObject());
        assertEquals("1", info.getString("huelle"));
        // On a fresh install there is no failed bau, so kaputt is the empty string.
        assertEquals("", info.getString("kaputt"));

        // The frame is painted white before pause and resume, so the final check shows the colour
        // is set again on resume.
        rahmen.setBackgroundColor(Color.WHITE);
        start.pause().resume();
        assertEquals(grund, farbe(rahmen));
    }
}

package com.telrofen.estadisticas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.telrofen.DispositivoPrueba;
import com.telrofen.ui.racknd.RackND;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rack's start reports its screen and event to Google Analytics (both trackers) and starts
 * Comscore, which then gets the next ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static boolean hay(List<Map<String, String>> hits, String... pares) {
        for (Map<String, String> hit : hits) {
            boolean todos = true;
            for (int i = 0; i < pares.length; i += 2) {
                todos &= pares[i + 1].equals(hit.get(pares[i]));
            }
            if (todos) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void elRackReportaAGoogleYAComscore() throws Exception {
        // The saved parameters switch both services on.
        DispositivoPrueba.preparar();

        ActivityController<RackND> rack = Robolectric.buildActivity(RackND.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        List<Map<String, String>> hits = GoogleAnalytics.getHitsEnviados();
        assertTrue(hay(hits, "tid", "UA-0000000-1", "t", "screenview", "cd", "Home Screen", "sc", "start"));
        assertTrue(hay(hits, "tid", "UA-000000-1", "t", "screenview", "cd", "Home Screen"));
        assertTrue(hay(hits, "tid", "UA-000000-1", "t", "event", "ec", "aplicacion", "ea", "inicio"));
        assertTrue(com.comscore.Analytics.isInitialized());

        rack.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        List<Map<String, String>> eventos = com.comscore.Analytics.getEventos();
        // An event is no page view: it goes as a hidden event, the screen as a view.
        assertTrue(hay(eventos, "ns_type", "hidden", "categoria", "aplicacion", "evento", "inicio", "tag", ""));
        assertTrue(hay(eventos, "ns_type", "view", "ns_category", "Home Screen"));
        rack.pause().stop().destroy();
        DispositivoPrueba.esperarTareas();
    }
}

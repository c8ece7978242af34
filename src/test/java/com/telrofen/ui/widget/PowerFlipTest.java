/*
 * Robolectric tests run in landscape phone qualifiers (one set of tests in tablet qualifiers) that
 * open the reader on a cajón through lectorEnCajon, take the activity the reader started, check
 * its target class and fragment extra, then open it with abrir and inspect the result. The effects
 * covered are calendar, gallery, map, phone and tablet RSS, YouTube, effect video and website.
 * Several tests end with girarAVertical and expect the effect's screen to finish. Tests that
 * change the default TimeZone restore it, and tests that edit database rows do so before opening
 * the screen that reads them.
 */
package com.telrofen.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.telrofen.GeocoderDispositivo;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.ActividadDeFragmentoPF;
import com.telrofen.utils.Almacenamiento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: the reader turned to landscape opens the cajón's effect in its own screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class PowerFlipTest extends PruebaWidgets {

    /**
     * Gives the root of the activity's own content, which buscar searches from.
     */
    private static View contenido(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * "+port" adds portrait to the current qualifiers, and configurationChange delivers the new
     * configuration to the running activity.
     */
    private static void girarAVertical(ActivityController<?> c) {
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
    }

    /**
     * Cajón "1" resolves to the calendar fragment hosted by ActividadDeFragmentoPF. Its two
     * entries come back ordered by date.
     */
    @Test public void calendarioListaLasFechasEnOrdenYAbreLaQueTieneEnlace() throws Exception {
        Intent intent = lectorEnCajon("1");
        assertEquals(ActividadDeFragmentoPF.class.getName(), intent.getComponent().getClassName());
        assertEquals(FragmentoCalendario.class, intent.getSerializableExtra("ActividadDeFragmentoPF.CLASS"));
        ActivityController<FragmentActivity> c = abrir(intent);
        ListView lista = buscar(contenido(c.get()), ListView.class);
        assertEquals(2, lista.getCount());
        assertEquals("31 de enero: cierre de edición", lista.getItemAtPosition(0));
        assertEquals("1 de febrero: presentación del número", lista.getItemAtPosition(1));
        // The first entry has no link: tapping it opens nothing.
        lista.performItemClick(null, 0, 0);
        esperar(0);
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("website"));
        // Tapping the second entry, which has a link, adds the fragment tagged "website".
        lista.performItemClick(null, 1, 1);
        esperar(0);
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("website"));
        // Turning to portrait makes the calendar screen finish.
        girarAVertical(c);
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    /**
     * esperar(1500) lets the image download finish. The first image is also written to efecto_2_1
     * under the edition's folder.
     */
    @Test public void galeriaMuestraLasImagenesDelEfectoConSuTexto() throws Exception {
        Intent intent = lectorEnCajon("2");
        assertEquals(FragmentoGaleria.class, intent.getSerializableExtra("ActividadDeFragmentoPF.CLASS"));
        ActivityController<FragmentActivity> c = abrir(intent);
        esperar(1500);
        Activity a = c.get();
        assertEquals("1 de 2", texto(a, R.id.dialog_galeria_paginas));
        assertEquals("Foto 3", texto(a, R.id.dialog_galeria_caption));
        ViewPager pager = buscar(contenido(a), ViewPager.class);
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        assertTrue(new File(Almacenamiento.pathDocumento(EDICION), "efecto_2_1").length() > 0);
        // Changing the page updates both the counter and the caption at once, with no looper pass
        // in between.
        pager.setCurrentItem(1);
        assertEquals("2 de 2", texto(a, R.id.dialog_galeria_paginas));
        assertEquals("Foto 4", texto(a, R.id.dialog_galeria_caption));
        // The exit button finishes the activity.
        a.findViewById(R.id.dialog_galeria_salir).performClick();
        assertTrue(a.isFinishing());
        c.destroy();
    }

    /**
     * Cajón "8" has no data, so the counter reads "0 de 0" and the pager adapter is empty.
     */
    @Test public void galeriaDeUnEfectoSinDatosQuedaVacia() throws Exception {
        ActivityController<FragmentActivity> c = abrir(lectorEnCajon("8"));
        assertEquals("0 de 0", texto(c.get(), R.id.dialog_galeria_paginas));
        assertEquals(0, buscar(contenido(c.get()), ViewPager.class).getAdapter().getCount());
        c.destroy();
    }

    /**
     * With no geocoder, the address from the intent still fills the action bar subtitle, but no
     * marker is placed on the map.
     */
    @Test public void mapaSinGeocodificadorMuestraLaDireccionSinMarcador() throws Exception {
        // A device without a geocoding service: the screen checks for one before geocoding.
        GeocoderDispositivo.ausente();
        Intent intent = lectorEnCajon("3");
        assertEquals("Puerta del Sol, Madrid", intent.getStringExtra(ActividadMapa.DIRECCION));
        ActivityController<ActividadMapa> c = abrir(intent);
        assertEquals("Dirección", c.get().getActionBar().getTitle());
        assertEquals("Puerta del Sol, Madrid", c.get().getActionBar().getSubtitle());
        GoogleMap mapa = ((MapFragment) c.get().getFragmentManager().findFragmentById(R.id.mapa)).getMap();
        assertTrue(mapa.getMarcadores().isEmpty());
        c.destroy();
    }

    /**
     * Element 203 is given coordinates and saved before the map opens. The map then places one
     * marker titled with the address, centres the camera on the stored longitude and uses zoom 15.
     */
    @Test public void mapaDeUnPuntoConCoordenadasGuardadasLasMarca() throws Exception {
        Elemento punto = DatabaseHelper.get(Elemento.class).queryForId(203L);
        punto.latitud = 40.4155;
        punto.longitud = -3.7074;
        punto.update();
        // As the map hotspot of the page starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadMapa.class)
                .putExtra(ActividadMapa.DIRECCION, punto.maps).putExtra(ActividadMapa.ELEMENTO, punto.idElemento);
        ActivityController<ActividadMapa> c = abrir(intent);
        GoogleMap mapa = ((MapFragment) c.get().getFragmentManager().findFragmentById(R.id.mapa)).getMap();
        assertEquals(1, mapa.getMarcadores().size());
        assertEquals("Plaza Mayor, Madrid", mapa.getMarcadores().get(0).getTitle());
        assertEquals(-3.7074, mapa.getObjetivo().longitude, 1e-9);
        assertEquals(15f, mapa.getZoom(), 0f);
        c.destroy();
    }

    /**
     * In phone qualifiers the RSS fragment runs in ActividadDeFragmento, not in the PF host.
     */
    @Test public void rssEnTelefonoListaLasNoticiasYAbreSuEnlace() throws Exception {
        Intent intent = lectorEnCajon("4");
        assertEquals(ActividadDeFragmento.class.getName(), intent.getComponent().getClassName());
        assertEquals(FragmentoRSS_SP.class, intent.getSerializableExtra("ActividadDeFragmento.CLASS"));
        ActivityController<FragmentActivity> c = abrir(intent);
        esperar(1500);
        ListView lista = (ListView) c.get().findViewById(R.id.rss_listview);
        assertEquals(2, lista.getCount());
        // The date text is formatted when the row is built, so UTC is set only around getView and
        // the previous zone is put back right after.
        TimeZone zona = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        View fila = lista.getAdapter().getView(0, null, lista);
        TimeZone.setDefault(zona);
        // Noon +0100 on a 24-hour clock.
        assertEquals("Mar 01 11:30", ((TextView) fila.findViewById(R.id.rss_fecha_item)).getText().toString());
        assertEquals("Abre la nueva biblioteca", ((TextView) fila.findViewById(R.id.rss_titulo_item)).getText().toString());
        assertEquals("Ana Pérez", ((TextView) fila.findViewById(R.id.rss_creator_item)).getText().toString());
        assertEquals("La biblioteca del barrio abre sus puertas con 20.000 libros.",
                ((TextView) fila.findViewById(R.id.rss_descripcion_item)).getText().toString());
        assertEquals("Noticias", c.get().getActionBar().getSubtitle());
        // Tapping the second row starts another ActividadDeFragmento with FragmentoWeb and that
        // item's link.
        lista.performItemClick(fila, 1, 1);
        Intent web = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(FragmentoWeb.class, web.getSerializableExtra("ActividadDeFragmento.CLASS"));
        assertEquals("https://www.services.example/noticias/2.html", web.getStringExtra(FragmentoWeb.EXTRA_URL));
        c.destroy();
    }

    /**
     * The feed URL is pointed at a file that does not exist. After the wait the list has no
     * adapter, and the latest dialog, the loading one, is closed.
     */
    @Test public void rssConElFeedAusenteQuedaSinNoticias() throws Exception {
        EfectoDato dato = DatabaseHelper.get(EfectoDato.class).queryForEq("url", "https://services.revistas.example/xmlpaginas/rss.xml").get(0);
        dato.url = "https://services.revistas.example/xmlpaginas/no_existe.xml";
        dato.update();
        ActivityController<FragmentActivity> c = abrir(lectorEnCajon("4"));
        esperar(1000);
        assertNull(((ListView) c.get().findViewById(R.id.rss_listview)).getAdapter());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        c.destroy();
    }

    /** An RSS effect without a url opens with no feed: first while the pages name its section, then while only the sections table does. */
    private static void rssSinUrl() throws Exception {
        EfectoDato dato = DatabaseHelper.get(EfectoDato.class).queryForEq("url", "https://services.revistas.example/xmlpaginas/rss.xml").get(0);
        dato.url = "";
        dato.update();
        // The first pass runs with page 100204's section URL as stored. The update at the end of
        // that pass clears it, so the second pass reads only the sections table. In both passes
        // the fragment still gets a view and the action bar subtitle stays null.
        for (int i = 0; i < 2; i++) {
            ActivityController<FragmentActivity> c = abrir(lectorEnCajon("4"));
            assertNotNull(c.get().getSupportFragmentManager().getFragments().get(0).getView());
            assertNull(c.get().getActionBar().getSubtitle());
            c.destroy();
            Pagina pagina = DatabaseHelper.get(Pagina.class).queryForId(100204L);
            pagina.pagSeccionUrl = "";
            pagina.update();
        }
    }

    /**
     * Runs with the class's phone qualifiers.
     */
    @Test public void rssSinUrlEnTelefono() throws Exception {
        rssSinUrl();
    }

    @Test @Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
    public void rssSinUrlEnTableta() throws Exception {
        rssSinUrl();
    }

    /**
     * UTC stays set for the whole test, and finally restores the zone even if an assert fails.
     */
    @Test @Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
    public void rssEnTabletaMuestraLasTarjetasAunqueSeanMenosDeCinco() throws Exception {
        TimeZone zona = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Intent intent = lectorEnCajon("4");
            assertEquals(FragmentoRSS_TB.class, intent.getSerializableExtra("ActividadDeFragmentoPF.CLASS"));
            ActivityController<FragmentActivity> c = abrir(intent);
            esperar(1500);
            // The two feed items fit on one pager page of two cards. The second card's date is
            // rendered in UTC by the zone set above.
            ViewPager pager = buscar(contenido(c.get()), ViewPager.class);
            assertEquals(1, pager.getAdapter().getCount());
            ViewGroup tarjetas = (ViewGroup) pager.getChildAt(0);
            assertEquals(2, tarjetas.getChildCount());
            assertEquals("Mar 01 11:30", ((TextView) tarjetas.getChildAt(0).findViewById(R.id.rss_fecha_item_tablet)).getText().toString());
            View segunda = tarjetas.getChildAt(1);
            assertEquals("El tren llega al valle", ((TextView) segunda.findViewById(R.id.rss_titulo_item_tablet)).getText().toString());
            // 18:00 +0100 on a 24-hour clock.
            assertEquals("Feb 29 17:00", ((TextView) segunda.findViewById(R.id.rss_fecha_item_tablet)).getText().toString());
            // Turning to portrait makes the tablet RSS screen finish as well.
            girarAVertical(c);
            assertTrue(c.get().isFinishing());
            c.destroy();
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    /**
     * The video fragment starts ActividadYoutube with the video id and then finishes itself.
     * Opening that intent loads the embed URL with autoplay=1 in a WebView.
     */
    @Test public void videoDeYoutubeSeAbreEnSuPagina() throws Exception {
        Intent intent = lectorEnCajon("5");
        assertEquals(FragmentoVideo.class, intent.getSerializableExtra("ActividadDeFragmentoPF.CLASS"));
        ActivityController<FragmentActivity> c = abrir(intent);
        Intent youtube = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("M7lc1UVf-VE", youtube.getStringExtra("VIDEO_ID"));
        assertTrue(c.get().isFinishing());
        c.destroy();
        ActivityController<ActividadYoutube> y = abrir(youtube);
        WebView web = buscar(contenido(y.get()), WebView.class);
        assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE?autoplay=1", shadowOf(web).getLastLoadedUrl());
        y.destroy();
    }

    /**
     * Playback starts from the remote URL at once, while the same file downloads to efecto_7 in
     * the background. Turning to portrait then finishes the screen.
     */
    @Test public void videoDelEfectoSeReproduceMientrasSeDescargaYSeCierraAlVolverAVertical() throws Exception {
        ActivityController<FragmentActivity> c = abrir(lectorEnCajon("7"));
        VideoView video = buscar(contenido(c.get()), VideoView.class);
        assertEquals("https://services.revistas.example/xmlpaginas/media/video_2.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        esperar(1500);
        assertTrue(new File(Almacenamiento.pathDocumento(EDICION), "efecto_7").length() > 0);
        girarAVertical(c);
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    /**
     * Cajón "6" shows a waiting dialog. Taking the activity through pause, stop and destroy closes
     * that dialog.
     */
    @Test public void sitioWebCerradoDuranteSuEsperaCierraElDialogo() throws Exception {
        ActivityController<FragmentActivity> c = abrir(lectorEnCajon("6"));
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(espera.isShowing());
        c.pause().stop().destroy();
        assertFalse(espera.isShowing());
    }

    @Test public void sitioWebSinEsquemaSeAbreConHttp() throws Exception {
        Intent intent = lectorEnCajon("6");
        assertEquals("www.services.example/", intent.getStringExtra(FragmentoWeb.EXTRA_URL));
        ActivityController<FragmentActivity> c = abrir(intent);
        WebView web = buscar(contenido(c.get()), WebView.class);
        assertEquals("http://www.services.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://www.services.example/", c.get().getActionBar().getSubtitle());
        assertFalse(c.get().isFinishing());
        c.destroy();
    }
}

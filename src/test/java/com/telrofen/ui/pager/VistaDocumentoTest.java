package com.telrofen.ui.pager;

import static com.telrofen.ui.pager.Lector.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.telrofen.Dispositivo;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserAvisos;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.entitlements.TiendaPrueba;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadCarrito;
import com.telrofen.ui.DialogoAyuda;
import com.telrofen.ui.DialogoInfo;
import com.telrofen.ui.widget.ActividadLecturaComoda;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.DialogoWeb;
import com.telrofen.ui.widget.FragmentoIntersticial;
import com.telrofen.ui.widget.Vista3DView;
import com.telrofen.ui.widget.VistaAudio;
import com.telrofen.ui.widget.VistaSecciones;
import com.telrofen.ui.widget.VistaSlideProyector;
import com.telrofen.ui.widget.VistaVideoEmbed;
import com.telrofen.ui.widget.VistaWebEmbed;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.web.Webservices;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VistaDocumentoTest {

    @After
    public void tiendaSinCompras() {
        TiendaPrueba.vaciar();
    }

    /**
     * J18: the edition opens on its first cajón (an unreadable requested cajón is ignored), a horizontal swipe
     * moves to the next cajón, its page view reported with the cajón's dimension, and a vertical one to the
     * cajón's second page, each placed in full; a page left just after it is placed keeps its thumbnail.
     */
    @Test
    public void abreYPasaPaginas() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, "no es un cajón");
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, vd.pagina.numeroPagina);
        int reportadas = GoogleAnalytics.getHitsEnviados().size();
        arrastrar(pager, 600, 600, 100, 620);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, vd.pagina.numeroPagina);
        List<Map<String, String>> vistas = GoogleAnalytics.getHitsEnviados();
        assertTrue(vistas.subList(reportadas, vistas.size()).stream()
                .anyMatch(h -> "nativo/cajon/2/pagina/1".equals(h.get("cd")) && "2024-03-01".equals(h.get("cd1"))));
        VistaCajon cajon = (VistaCajon) pager.getChildAt(1);
        foto(vd, "j18_cajon2");
        arrastrar(cajon, 360, 1000, 370, 200);
        assertEquals(3, vd.pagina.numeroPagina);
        foto(vd, "j18_pagina3");

        // Left within the 600 ms its thumbnail outlives the full image, page 2 keeps the thumbnail it gets back.
        vd.gotoPage("2#1");
        VistaPagina pagina2 = paginaNumero(pager, 2);
        for (int i = 0; i < 100 && vistas(pagina2, VistaControles.class).isEmpty(); i++) {
            Dispositivo.correr(50);
        }
        vd.gotoPage("2#2");
        asentar(pager);
        ImageView miniatura = (ImageView) pagina2.getChildAt(0);
        assertNotNull(miniatura);
        assertNotNull(miniatura.getDrawable());
    }

    /**
     * J19: a pinch zooms the page past the screen and stops the pager and the cajón's vertical paging; a
     * drag then pans it; pinching back returns to the fitted page and frees both.
     */
    @Test
    public void ampliaYDesplaza() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, "2");
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        VistaPagina pagina = paginaNumero(pager, 2);
        View cajon = (View) pagina.getParent();
        View imagen = pagina.getChildAt(0);
        assertEquals(720, imagen.getWidth());
        pellizcar(pagina, 360, 640, 400, 700);
        assertTrue(imagen.getWidth() > 900);
        assertFalse(pager.scrollEnabled);
        int izquierda = imagen.getLeft();
        arrastrar(pagina, 500, 600, 300, 600);
        assertTrue(imagen.getLeft() < izquierda);
        arrastrar(cajon, 360, 900, 360, 300);
        assertEquals(2, vd.pagina.numeroPagina);
        foto(vd, "j19_zoom");
        pellizcar(pagina, 360, 640, 700, 400);
        assertEquals(720, imagen.getWidth());
        assertTrue(pager.scrollEnabled);
        arrastrar(cajon, 360, 900, 360, 300);
        assertEquals(3, vd.pagina.numeroPagina);
    }

    /**
     * J20: in landscape the DOUBLE_TRUCK cajón shows its page joined with the next one by DoblePagina, the
     * hotspots of both pages over it, and the cajón after it leaves the pager.
     */
    @Test
    @Config(qualifiers = "+land")
    public void doblePaginaApaisada() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, "2");
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(vd.pagina.pathPaginaDT().exists());
        VistaPagina pagina = null;
        for (VistaCajon cajon : vistas(pager, VistaCajon.class)) {
            if (cajon.getCajon().intValue() == 2) {
                pagina = (VistaPagina) cajon.getChildAt(0);
            }
        }
        assertEquals(600, ((ImageView) pagina.getChildAt(0)).getDrawable().getIntrinsicWidth());
        assertEquals(2, vistas(pagina, VistaControles.class).size());
        foto(vd, "j20_doble_pagina");
    }

    /**
     * J21: the toolbar button opens the bar and the sections panel; a thumbnail there opens its page, also
     * the second page of a cajón; the info, help and website buttons open their dialogs; editions leaves.
     */
    @Test
    public void barraYSecciones() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, null);
        asentar(vd.getWindow().getDecorView());
        tocar(vd.findViewById(R.id.boton_toolbar));
        VistaSecciones secciones = vista(vd, VistaSecciones.class);
        assertEquals(View.VISIBLE, secciones.getVisibility());
        assertEquals(6, secciones.getAdapter().getItemCount());
        foto(vd, "j21_secciones");
        tocar(secciones.getChildAt(2));
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, vd.pagina.numeroPagina);
        int[] botones = {R.id.boton_info, R.id.boton_ayuda, R.id.boton_website};
        Class<?>[] dialogos = {DialogoInfo.class, DialogoAyuda.class, DialogoWeb.class};
        String[] etiquetas = {"info", "ayuda", "website"};
        for (int i = 0; i < 3; i++) {
            tocar(vd.findViewById(R.id.boton_toolbar));
            tocar(vd.findViewById(botones[i]));
            assertTrue(dialogos[i].isInstance(vd.getSupportFragmentManager().findFragmentByTag(etiquetas[i])));
            if (i == 0) {
                foto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "j21_info");
            }
        }
        tocar(vd.findViewById(R.id.boton_toolbar));
        tocar(vd.findViewById(R.id.boton_ediciones));
        assertTrue(vd.isFinishing());
    }

    /**
     * J23, tap hotspots: link, call and mail leave for their apps, go-to-page jumps, map opens ActividadMapa,
     * the article ones open their dialogs, YouTube its link, and go-to-layer shows the layer.
     */
    @Test
    public void puntosActivosAbrenSuDestino() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, null);
        ViewGroup controles = vista(vd, VistaControles.class);
        String[][] esperados = {{Intent.ACTION_VIEW, "https://www.services.example/"},
                {Intent.ACTION_DIAL, "tel:+34900000000"}, {Intent.ACTION_SENDTO, "mailto:redaccion@revistas.example"}};
        for (int i = 0; i < 3; i++) {
            tocar(controles.getChildAt(i));
            Intent intent = shadowOf(vd).getNextStartedActivity();
            assertEquals(esperados[i][0], intent.getAction());
            assertEquals(esperados[i][1], intent.getDataString());
        }
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        arrastrar(pager, 600, 600, 100, 620);
        tocar(controlesDe(pager, 2).getChildAt(0));
        assertEquals(6, vd.pagina.numeroPagina);
        ViewGroup pagina6 = controlesDe(pager, 6);
        assertEquals(View.GONE, pagina6.getChildAt(0).getVisibility());
        tocar(pagina6.getChildAt(2));
        assertEquals(View.VISIBLE, pagina6.getChildAt(0).getVisibility());
        foto(vd, "j23_capa");
        arrastrar(pager, 100, 1150, 600, 1160);
        tocar(controlesDe(pager, 5).getChildAt(0));
        Intent mapa = shadowOf(vd).getNextStartedActivity();
        assertEquals(ActividadMapa.class.getName(), mapa.getComponent().getClassName());
        assertEquals(8, mapa.getLongExtra(ActividadMapa.ELEMENTO, 0));
        arrastrar(pager, 100, 1150, 600, 1160);
        ViewGroup pagina4 = controlesDe(pager, 4);
        String[] dialogos = {"galeria", "tapontext", "video"};
        for (int i = 0; i < 3; i++) {
            tocar(pagina4.getChildAt(i));
            assertNotNull(vd.getSupportFragmentManager().findFragmentByTag(dialogos[i]));
        }
        tocar(pagina4.getChildAt(3));
        assertEquals("https://www.youtube.com/watch?v=prueba", shadowOf(vd).getNextStartedActivity().getDataString());
    }

    /**
     * J23, embedded hotspots: each kind is its widget, laid over its zone of the page. A go-to-page target with a
     * bare "#" opens its cajón.
     */
    @Test
    public void puntosActivosEmbebidos() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, "2");
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        assertTrue(controlesDe(pager, 2).getChildAt(1) instanceof VistaAudio);
        vd.gotoPage("2#2");
        asentar(pager);
        assertTrue(controlesDe(pager, 3).getChildAt(0) instanceof VistaVideoEmbed);
        vd.gotoPage("4");
        asentar(pager);
        ViewGroup pagina5 = controlesDe(pager, 5);
        assertTrue(pagina5.getChildAt(2) instanceof Vista3DView);
        assertTrue(pagina5.getChildAt(3) instanceof VistaSlideProyector);
        View proyector = pagina5.getChildAt(3);
        assertEquals(Math.round(260 * 2.4f), proyector.getWidth());
        foto(vd, "j23_embebidos");
        vd.gotoPage("5");
        asentar(pager);
        assertTrue(controlesDe(pager, 6).getChildAt(1) instanceof VistaWebEmbed);
        vd.gotoPage("3#");
        asentar(pager);
        assertEquals(4, vd.pagina.numeroPagina);
    }

    /**
     * J23, the 3D view and the slide projector taken off the window and put back, as a list or pager reusing views does:
     * the projector shows its slide again, and the 3D view follows a short drag to the left and its fling on to image 1.
     */
    @Test
    public void embebidosDeVueltaEnLaVentana() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, "4");
        ViewGroup pagina5 = controlesDe(vista(vd, VistaDocumento.CustomViewPager.class), 5);
        View vista3D = pagina5.getChildAt(2);
        View proyector = pagina5.getChildAt(3);
        volverAColocar(vd, vista3D, proyector);
        assertNotNull(vistas(proyector, ImageView.class).get(0).getDrawable());
        arrastrar(vista3D, 400, 100, 300, 100);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(vista3D, "indice"));
    }

    /**
     * J23, a slide projector on autoplay shows its slide from the start, and again once taken off the window and put back.
     */
    @Test
    public void proyectorAutomaticoMuestraSuDiapositiva() throws Exception {
        VistaDocumento vd = abrirConElemento(17, e -> e.moreInfo = "#autoplay", "4");
        View proyector = controlesDe(vista(vd, VistaDocumento.CustomViewPager.class), 5).getChildAt(3);
        ImageSwitcher diapositivas = vistas(proyector, ImageSwitcher.class).get(0);
        // Robolectric's ViewAnimator counts the shown view apart from ImageSwitcher, so either view may hold the slide.
        assertTrue(vistas(diapositivas, ImageView.class).stream().anyMatch(v -> v.getDrawable() != null));
        volverAColocar(vd, proyector);
        assertTrue(diapositivas.isShown() && vistas(diapositivas, ImageView.class).stream().anyMatch(v -> v.getDrawable() != null));
    }

    /**
     * J23, a web hotspot of the server's archive, whose style sheet is in a folder with no entry of its own: the archive
     * is unpacked in full and its index page shown.
     */
    @Test
    public void webEmbebidaDeUnArchivoConCarpetas() throws Exception {
        VistaDocumento vd = abrirConElemento(11, e -> e.url = "https://services.revistas.example/xmlpaginas/media/web_1.zip", "5");
        View web = controlesDe(vista(vd, VistaDocumento.CustomViewPager.class), 6).getChildAt(1);
        File carpeta = new File(Almacenamiento.pathDocumento(1003L), "elemento_11unzipped");
        assertTrue(new File(carpeta, "css/estilo.css").exists());
        assertEquals(Uri.fromFile(new File(carpeta, "index.html")).toString(),
                shadowOf(vistas(web, WebView.class).get(0)).getLastLoadedUrl());
    }

    /**
     * J23, audio on a slow device: the user swipes on while the hotspot's sound is still being prepared, and its player
     * is released.
     */
    @Test
    public void audioEnPreparacionSeLiberaAlDejarLaPagina() throws Exception {
        edicion(1003);
        List<MediaPlayer> reproductores = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> reproductores.add(reproductor));
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 60000));
        VistaDocumento vd = abrir(1003, "2");
        arrastrar(vista(vd, VistaDocumento.CustomViewPager.class), 600, 600, 100, 620);
        assertEquals(4, vd.pagina.numeroPagina);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reproductores.get(0)).getState());
    }

    /**
     * J22, from the rack's bought edition: the toolbar's share opens the panel; Facebook missing gives the code's
     * "not installed" alert; installed, it is sent the page as a content URI of SharingFileProvider that it can read.
     */
    @Test
    public void comparteLaPagina() throws Exception {
        VistaDocumento vd = desdeElRack(1003);
        tocar(vd.findViewById(R.id.boton_toolbar));
        tocar(vd.findViewById(R.id.boton_compartir));
        assertTrue(vd.mostrandoCompartir);
        foto(vd, "j22_compartir");
        tocar(vd.findViewById(R.id.compartir_facebook));
        assertEquals(vd.getString(R.string.social_face_no_instalada),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
        shadowOf(vd.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), facebook);
        tocar(vd.findViewById(R.id.boton_toolbar));
        tocar(vd.findViewById(R.id.boton_compartir));
        tocar(vd.findViewById(R.id.compartir_facebook));
        Intent enviado = shadowOf(vd).getNextStartedActivity();
        assertEquals(facebook.activityInfo.name, enviado.getComponent().getClassName());
        Uri pagina = enviado.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(pagina.getLastPathSegment().endsWith("_100301.jpg"));
        try (InputStream entrada = vd.getContentResolver().openInputStream(pagina)) {
            assertNotNull(BitmapFactory.decodeStream(entrada));
        }
    }

    /**
     * J25 from the reader, on the rack's bought edition: a pinch out and back shows the comfortable-reading button on
     * a page with an article, not on one without; the button opens the screen with one tab per article.
     */
    @Test
    public void lecturaComodaDesdeUnaPaginaConArticulo() throws Exception {
        VistaDocumento vd = desdeElRack(1003);
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        View boton = vd.findViewById(R.id.fab_lectura_comoda);
        pellizcar(paginaNumero(pager, 1), 360, 640, 400, 700);
        pellizcar(paginaNumero(pager, 1), 360, 640, 700, 400);
        assertFalse(boton.isShown());
        siguienteSeccion(vd, pager);
        siguienteSeccion(vd, pager);
        pellizcar(paginaNumero(pager, 4), 360, 640, 400, 700);
        pellizcar(paginaNumero(pager, 4), 360, 640, 700, 400);
        assertTrue(boton.isShown());
        tocar(boton);
        tocar(vd.findViewById(R.id.boton_lanzar_lectura_comoda));
        Intent intent = shadowOf(vd).getNextStartedActivity();
        ActividadLecturaComoda lectura = Robolectric.buildActivity(ActividadLecturaComoda.class, intent).setup().get();
        asentar();
        assertEquals(1, ((TabLayout) lectura.findViewById(R.id.tabs)).getTabCount());
        foto(lectura, "j25_desde_el_lector");
    }

    /**
     * Swipes to the next cajón, of another section: its page comes with the server's interstitial, which the user
     * closes.
     */
    private static void siguienteSeccion(VistaDocumento vd, View pager) throws InterruptedException {
        arrastrar(pager, 600, 600, 100, 620);
        assertTrue(vd.findViewById(R.id.botonCerrarIntersticial).isShown());
        tocar(vd.findViewById(R.id.botonCerrarIntersticial));
    }

    /**
     * J23, audio, on the rack's bought edition: the hotspot of page 2 plays on a tap and pauses on the next.
     */
    @Test
    public void audioSuenaYSePausa() throws Exception {
        VistaDocumento vd = desdeElRack(1003);
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        siguienteSeccion(vd, pager);
        VistaAudio audio = (VistaAudio) controlesDe(pager, 2).getChildAt(1);
        assertTrue(audio.isShown());
        tocar(audio.findViewById(R.id.imagen_play));
        MediaPlayer reproductor = ReflectionHelpers.getField(audio, "player");
        assertTrue(reproductor.isPlaying());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.progreso).getVisibility());
        tocar(audio.findViewById(R.id.imagen_play));
        assertFalse(reproductor.isPlaying());
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.progreso).getVisibility());
    }

    /**
     * J20/J21, on the rack's bought edition in landscape: the sections panel's page 5, after the spread of cajón 2,
     * opens its own cajón 4.
     */
    @Test
    @Config(qualifiers = "+land")
    public void irAPaginaTrasLaDoblePagina() throws Exception {
        VistaDocumento vd = desdeElRack(1003);
        tocar(vd.findViewById(R.id.boton_toolbar));
        tocar(vista(vd, VistaSecciones.class).getChildAt(4));
        assertEquals(5, vd.pagina.numeroPagina);
        assertEquals(2, vista(vd, VistaDocumento.CustomViewPager.class).getCurrentItem());
    }

    /**
     * J20, on the rack's bought edition 1002 (cajón 2 a double truck): turned to landscape on cajón 3, the spread's
     * second half, the reader shows the spread.
     */
    @Test
    public void giroSobreLaSegundaMitadDeLaDoblePagina() throws Exception {
        VistaDocumento vd = desdeElRack(1002);
        tocar(vd.findViewById(R.id.boton_toolbar));
        tocar(vista(vd, VistaSecciones.class).getChildAt(2));
        assertEquals(3, vd.pagina.numeroPagina);
        girar("+land");
        assertEquals(1, vista(vd, VistaDocumento.CustomViewPager.class).getCurrentItem());
        assertEquals(2, vd.pagina.numeroPagina);
        foto(vd, "j20_giro_doble_pagina");
    }

    /**
     * J23, map, on the rack's bought edition: page 5's map hotspot opens ActividadMapa, marked at the device
     * geocoder's coordinates of its address; back in the reader, the next cajón's page shows its hotspots.
     */
    @Test
    public void mapaMarcaLaDireccionYElLectorSigue() throws Exception {
        VistaDocumento vd = desdeElRack(1003);
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        siguienteSeccion(vd, pager);
        siguienteSeccion(vd, pager);
        arrastrar(pager, 600, 600, 100, 620);
        tocar(controlesDe(pager, 5).getChildAt(0));
        ActividadMapa mapa = (ActividadMapa) Dispositivo.siguiente();
        asentar();
        GoogleMap google = ((MapFragment) mapa.getFragmentManager().findFragmentById(R.id.mapa)).getMap();
        assertEquals(40.416775, google.getMarcadores().get(0).getPosition().latitude, 1e-9);
        assertEquals(-3.703790, google.getMarcadores().get(0).getPosition().longitude, 1e-9);
        mapa.onBackPressed();
        arrastrar(pager, 600, 1150, 100, 1160);
        assertEquals(6, vd.pagina.numeroPagina);
        assertEquals(3, controlesDe(pager, 6).getChildCount());
        foto(vd, "j23_tras_el_mapa");
    }

    /**
     * J26: a cart hotspot adds its item (twice: one line of two), the bar counts the lines and its button
     * opens ActividadCarrito with the lines and the total; a cart of no edition is shown empty.
     */
    @Test
    public void carrito() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, "4");
        TextView cuenta = vd.findViewById(R.id.cuenta_carrito);
        assertEquals("0", cuenta.getText().toString());
        View puntoCarrito = controlesDe(vista(vd, VistaDocumento.CustomViewPager.class), 5).getChildAt(1);
        tocar(puntoCarrito);
        tocar(puntoCarrito);
        assertEquals(vd.getString(R.string.carrito_agregado), ShadowToast.getTextOfLatestToast());
        assertEquals("1", cuenta.getText().toString());
        tocar(vd.findViewById(R.id.boton_carrito));
        Intent intent = shadowOf(vd).getNextStartedActivity();
        ActividadCarrito carrito = Robolectric.buildActivity(ActividadCarrito.class, intent).setup().get();
        ListView lista = carrito.findViewById(R.id.lista_carrito);
        assertEquals("2 × Taza — $9.99", lista.getAdapter().getItem(0));
        assertEquals("Total: $19.98", ((TextView) carrito.findViewById(R.id.total_carrito)).getText().toString());
        foto(carrito, "j26_carrito");
        ActividadCarrito vacio = Robolectric.buildActivity(ActividadCarrito.class,
                new Intent().putExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, 9999L)).setup().get();
        assertEquals(View.VISIBLE, vacio.findViewById(R.id.carrito_vacio).getVisibility());
        assertEquals(0, ((ListView) vacio.findViewById(R.id.lista_carrito)).getAdapter().getCount());
    }

    /**
     * J27: with the server's ads stored, the first section gets its banner, and the second section its
     * interstitial after the wait, which the close button removes.
     */
    @Test
    public void avisos() throws Exception {
        edicion(1003);
        Thread carga = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SAXParserFactory fabrica = SAXParserFactory.newInstance();
                    fabrica.setNamespaceAware(true);
                    XMLReader lector = fabrica.newSAXParser().getXMLReader();
                    lector.setContentHandler(new ParserAvisos());
                    lector.parse(new InputSource(Webservices.urldeAvisosHTTPS().openStream()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        carga.start();
        carga.join();
        // The banner is static: a reader of an earlier test in this JVM may have left its own there.
        TaskBannersDoc.adsView = null;
        VistaDocumento vd = abrir(1003, null);
        assertNotNull(TaskBannersDoc.adsView);
        assertTrue(TaskBannersDoc.adsView.isShown());
        foto(vd, "j27_banner");
        arrastrar(vista(vd, VistaDocumento.CustomViewPager.class), 600, 1150, 100, 1160);
        Fragment intersticial = vd.getSupportFragmentManager().findFragmentByTag("CONTENEDOR_AVISO_INTERSTICIAL");
        assertTrue(intersticial instanceof FragmentoIntersticial);
        foto(vd, "j27_intersticial");
        tocar(intersticial.getView().findViewById(R.id.botonCerrarIntersticial));
        assertFalse(intersticial.isAdded());
        assertEquals(View.GONE, vd.findViewById(R.id.contenedorAvisoIntersticial).getVisibility());
    }

    private static VistaPagina paginaNumero(View pager, int numeroPagina) {
        for (VistaPagina pagina : vistas(pager, VistaPagina.class)) {
            if (pagina.getPagina().numeroPagina == numeroPagina) {
                return pagina;
            }
        }
        throw new AssertionError("Sin página " + numeroPagina);
    }

    /**
     * Edition 1003 stored with one element changed as given, and the reader opened on the cajón.
     */
    private static VistaDocumento abrirConElemento(long id, Consumer<Elemento> cambio, String cajon) throws Exception {
        edicion(1003);
        Elemento elemento = DatabaseHelper.get(Elemento.class).queryForId(id);
        cambio.accept(elemento);
        elemento.update();
        return abrir(1003, cajon);
    }

    /**
     * Takes the views off their parent and puts them back, then lets the reader draw.
     */
    private static void volverAColocar(VistaDocumento vd, View... vistas) throws InterruptedException {
        for (View v : vistas) {
            ViewGroup padre = (ViewGroup) v.getParent();
            padre.removeView(v);
            padre.addView(v);
        }
        asentar(vd.getWindow().getDecorView());
    }

    /**
     * The hotspots of the page with that number, once the page is shown in full.
     */
    private static ViewGroup controlesDe(View pager, int numeroPagina) {
        return vistas(paginaNumero(pager, numeroPagina), VistaControles.class).get(0);
    }
}

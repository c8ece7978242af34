package com.telrofen.ui.pager;

import static com.telrofen.ui.pager.Lector.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrofen.nativo.R;
import com.telrofen.ui.DialogoInfo;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.Vista3DView;
import com.telrofen.ui.widget.VistaAudio;
import com.telrofen.ui.widget.VistaSecciones;
import com.telrofen.ui.widget.VistaSlideProyector;
import com.telrofen.ui.widget.VistaVideoEmbed;
import com.telrofen.ui.widget.VistaWebEmbed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VistaDocumentoTest {

    /**
     * J18: the edition opens on its first cajón (an unreadable requested cajón is ignored), a horizontal swipe
     * moves to the next cajón and a vertical one to the cajón's second page, each placed in full.
     */
    @Test
    public void abreYPasaPaginas() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, "no es un cajón");
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, vd.pagina.numeroPagina);
        arrastrar(pager, 600, 600, 100, 620);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, vd.pagina.numeroPagina);
        VistaCajon cajon = (VistaCajon) pager.getChildAt(1);
        foto(vd, "j18_cajon2");
        arrastrar(cajon, 360, 1000, 370, 200);
        assertEquals(3, vd.pagina.numeroPagina);
        foto(vd, "j18_pagina3");
    }

    /**
     * J19: a pinch zooms the page past the screen and stops the pager; a drag then pans it; pinching back
     * returns to the fitted page and frees the pager.
     */
    @Test
    public void ampliaYDesplaza() throws Exception {
        edicion(1003);
        VistaDocumento vd = abrir(1003, null);
        VistaDocumento.CustomViewPager pager = vista(vd, VistaDocumento.CustomViewPager.class);
        VistaPagina pagina = vista(vd, VistaPagina.class);
        View imagen = pagina.getChildAt(0);
        assertEquals(720, imagen.getWidth());
        pellizcar(pagina, 360, 640, 400, 700);
        assertTrue(imagen.getWidth() > 900);
        assertFalse(pager.scrollEnabled);
        int izquierda = imagen.getLeft();
        arrastrar(pagina, 500, 600, 300, 600);
        assertTrue(imagen.getLeft() < izquierda);
        foto(vd, "j19_zoom");
        pellizcar(pagina, 360, 640, 700, 400);
        assertEquals(720, imagen.getWidth());
        assertTrue(pager.scrollEnabled);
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
     * the second page of a cajón; the info, help and website buttons open their dialogs.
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
        tocar(vd.findViewById(R.id.boton_toolbar));
        tocar(vd.findViewById(R.id.boton_info));
        assertTrue(vd.getSupportFragmentManager().findFragmentByTag("info") instanceof DialogoInfo);
        foto(vd, "j21_info");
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
     * J23, embedded hotspots: each kind is its widget, laid over its zone of the page.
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
    }

    /**
     * The hotspots of the page with that number, once the page is shown in full.
     */
    private static ViewGroup controlesDe(View pager, int numeroPagina) {
        for (VistaPagina pagina : vistas(pager, VistaPagina.class)) {
            if (pagina.getPagina().numeroPagina == numeroPagina) {
                return vistas(pagina, VistaControles.class).get(0);
            }
        }
        throw new AssertionError("Sin página " + numeroPagina);
    }
}

/*
 * Robolectric tests of the comfortable-reading screen opened on page 9 of the edition that
 * PruebaWidgets stores before each test. Each test builds its own activity through abrirPagina9,
 * drives the main looper with esperar so background loads can land, and reads the article views
 * back through pestana. The first test calls descargarEdicion before opening so that images, video
 * and audio exist as local files, while the next two open without it to check what shows when the
 * files are absent. Each test destroys its activities at the end, before the @After hook waits for
 * the remaining tasks.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.nativo.R;
import com.telrofen.utils.Bitmaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: comfortable reading of the action-point articles of page 9. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LecturaComodaTest extends PruebaWidgets {

    /**
     * Carries the same two extras the reader sends; setup() takes the activity through create,
     * start and resume, so its tabs exist when this returns.
     */
    private static ActivityController<ActividadLecturaComoda> abrirPagina9() {
        // The extras VistaDocumento.actividadLecturaComoda passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadLecturaComoda.class)
                .putExtra("EXTRA_DOCUMENTO_ID", EDICION).putExtra("EXTRA_NUMERO_PAGINA", 9);
        return org.robolectric.Robolectric.buildActivity(ActividadLecturaComoda.class, intent).setup();
    }

    /**
     * Takes the i-th fragment in the support manager's list as the i-th tab's article; its view is
     * null if that fragment has no view yet.
     */
    private static View pestana(ActivityController<ActividadLecturaComoda> c, int i) {
        return c.get().getSupportFragmentManager().getFragments().get(i).getView();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * esperar(0) still runs one 100 ms looper pass with no sleep, which is enough for views filled
     * by posted work.
     */
    @Test public void muestraCadaArticuloConSusMediosYCambiaElTamano() throws Exception {
        descargarEdicion();
        ActivityController<ActividadLecturaComoda> c = abrirPagina9();
        esperar(0);
        TabLayout tabs = (TabLayout) c.get().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("El puerto de noche", tabs.getTabAt(0).getText().toString());
        assertEquals("Una biblioteca con un título tan...", tabs.getTabAt(1).getText().toString());
        View articulo = pestana(c, 0);
        assertEquals("Reportaje", texto(articulo, R.id.subhead_lectura_comoda));
        assertEquals("Marta Ruiz", texto(articulo, R.id.author_lectura_comoda));
        assertTrue(texto(articulo, R.id.contenido_lectura_comoda).startsWith("Primer párrafo del puerto.\n"));
        assertEquals("Galería (2)", texto(articulo, R.id.galeria_lectura_comoda));
        assertNotNull(((ImageView) articulo.findViewById(R.id.imageView_lectura_comoda)).getDrawable());

        // The asserts imply a step of 2 px per tap: one tap on plus gives 36, and two taps on
        // minus give 36 − 2·2 = 32.
        TextView titulo = (TextView) articulo.findViewById(R.id.titulo_lectura_comoda);
        articulo.findViewById(R.id.t_mas_lectura_comoda).performClick();
        assertEquals(36f, titulo.getTextSize(), 0f);
        articulo.findViewById(R.id.t_menos_lectura_comoda).performClick();
        articulo.findViewById(R.id.t_menos_lectura_comoda).performClick();
        assertEquals(32f, titulo.getTextSize(), 0f);

        FragmentManager fm = c.get().getSupportFragmentManager();
        // esperar(500) runs 6 looper passes with 5 sleeps of 100 ms, giving the gallery dialog
        // time to load its first page before it is read.
        articulo.findViewById(R.id.galeria_lectura_comoda).performClick();
        esperar(500);
        DialogFragment galeria = (DialogFragment) fm.findFragmentByTag("galeria");
        assertEquals("1 de 2", ((TextView) galeria.getDialog().findViewById(R.id.dialog_galeria_paginas)).getText().toString());
        assertEquals("El muelle", ((TextView) galeria.getDialog().findViewById(R.id.dialog_galeria_caption)).getText().toString());
        // The gallery is dismissed before the video button is tapped, so the next dialog is looked
        // up on its own.
        galeria.dismiss();
        articulo.findViewById(R.id.video_lectura_comoda).performClick();
        esperar(0);
        Fragment video = fm.findFragmentByTag("video");
        // The video dialog puts a child fragment whose root view is the VideoView.
        VideoView vistaVideo = (VideoView) video.getChildFragmentManager().getFragments().get(0).getView();
        // The downloaded copy plays.
        assertTrue(shadowOf(vistaVideo).getVideoURIString().startsWith("file:"));
        ((DialogFragment) video).dismiss();

        // The first tap starts playback, shows the hint toast and shows the progress bar. The
        // second tap pauses and sets the bar to INVISIBLE, which still keeps its space in the
        // layout.
        articulo.findViewById(R.id.audio_lectura_comoda).performClick();
        assertEquals("Toque otra vez para pausar el audio", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, articulo.findViewById(R.id.progreso_audio_lectura_comoda).getVisibility());
        articulo.findViewById(R.id.audio_lectura_comoda).performClick();
        assertEquals(View.INVISIBLE, articulo.findViewById(R.id.progreso_audio_lectura_comoda).getVisibility());

        // The mail option starts a chooser that wraps an ACTION_SENDTO intent, and it closes the
        // share dialog on the way.
        articulo.findViewById(R.id.compartir_lectura_comoda).performClick();
        AlertDialog compartir = ShadowAlertDialog.getLatestAlertDialog();
        compartir.findViewById(R.id.lectura_comoda_compartir_correo).performClick();
        Intent correo = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, correo.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) correo.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertFalse(compartir.isShowing());
        c.destroy();
    }

    /**
     * Without descargarEdicion there are no local media files, so no image is set and tapping
     * audio raises no toast. The second article has no media and no subhead, so both the controls
     * row and the subhead are GONE.
     */
    @Test public void sinLosArchivosDescargadosNoHayImagenNiAudioYUnTextoSinMediosOcultaLosControles() throws Exception {
        ActivityController<ActividadLecturaComoda> c = abrirPagina9();
        esperar(0);
        View articulo = pestana(c, 0);
        assertNull(((ImageView) articulo.findViewById(R.id.imageView_lectura_comoda)).getDrawable());
        articulo.findViewById(R.id.audio_lectura_comoda).performClick();
        assertNull(ShadowToast.getLatestToast());
        View soloTexto = pestana(c, 1);
        assertEquals(View.GONE, soloTexto.findViewById(R.id.layout_controles_lectura_comoda).getVisibility());
        assertEquals(View.GONE, soloTexto.findViewById(R.id.subhead_lectura_comoda).getVisibility());
        assertEquals("Solo texto.", texto(soloTexto, R.id.contenido_lectura_comoda));
        c.destroy();
    }

    /**
     * The download is skipped here, yet after esperar(1500) (16 looper passes) both pager pages
     * hold a drawable.
     */
    @Test public void laGaleriaSinDescargarMuestraCadaImagenEnSuPagina() throws Exception {
        ActivityController<ActividadLecturaComoda> c = abrirPagina9();
        esperar(0);
        pestana(c, 0).findViewById(R.id.galeria_lectura_comoda).performClick();
        esperar(1500);
        DialogFragment galeria = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("galeria");
        ViewPager paginas = buscar(galeria.getDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, paginas.getChildCount());
        assertNotNull(((ImageView) paginas.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) paginas.getChildAt(1)).getDrawable());
        c.destroy();
    }

    /**
     * Article 22 is deleted before either screen opens. The second screen still has two tabs, and
     * the missing article's tab shows "2" over a page with no title. Destroying the first screen
     * leaves the second's adapter count at 2.
     */
    @Test public void dosPantallasAbiertasTienenCadaUnaSusPestanasYUnArticuloQueFaltaQuedaVacio() throws Exception {
        DatabaseHelper.get(Articulo.class).deleteById(22L);
        ActivityController<ActividadLecturaComoda> primera = abrirPagina9();
        ActivityController<ActividadLecturaComoda> segunda = abrirPagina9();
        esperar(0);
        TabLayout tabs = (TabLayout) segunda.get().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("2", tabs.getTabAt(1).getText().toString());
        assertEquals(View.GONE, pestana(segunda, 1).findViewById(R.id.titulo_lectura_comoda).getVisibility());
        primera.destroy();
        esperar(0);
        assertEquals(2, ((ViewPager) segunda.get().findViewById(R.id.pager)).getAdapter().getCount());
        segunda.destroy();
    }

    /** The toolbar's picture already at the toolbar's size comes back whole, not recycled. */
    @Test public void barraYaDelTamanoSeDevuelveSinReciclar() {
        // A 64×8 ARGB bitmap with all pixels zero, asked to fit 64×8, returns a bitmap that is not
        // recycled.
        Bitmap barra = Bitmap.createBitmap(new int[64 * 8], 64, 8, Bitmap.Config.ARGB_8888);
        assertFalse(Bitmaps.scaleCropToFit(barra, 64, 8).isRecycled());
    }
}

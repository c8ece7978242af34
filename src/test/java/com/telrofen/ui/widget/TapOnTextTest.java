/*
 * Robolectric tests of the article dialog and screen. abrirArticulo opens a VistaDocumento reader,
 * shows DialogoTapOnText over it and returns the dialog's WebView, and the tests match the HTML it
 * loaded for its markup, font sizes and media links. The first test also presses the enlarge
 * button and routes a video: link through the WebView client. The last test hosts
 * FragmentoTapOnText in ActividadDeFragmento and drives its options menu.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.pager.VistaDocumento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23, widget side: the article of an action point read in DialogoTapOnText over the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TapOnTextTest extends PruebaWidgets {

    /**
     * Set by abrirArticulo; each test that calls it destroys this activity at its end.
     */
    private ActivityController<VistaDocumento> lector;

    /** Shows the dialog as the page's action point does, and returns its page's WebView. */
    private WebView abrirArticulo(long idArticulo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaDocumento.class)
                .putExtra("com.telrofen.DOCUMENTO_ID", EDICION).putExtra("com.telrofen.CAJON", "9");
        lector = Robolectric.buildActivity(VistaDocumento.class, intent).setup();
        // DialogFragment.show commits its transaction asynchronously, so the tag lookup below
        // depends on esperar(0) having let it run.
        DialogoTapOnText.newInstance(idArticulo).show(lector.get().getSupportFragmentManager(), "tapontext");
        esperar(0);
        Dialog dialogo = ((DialogoTapOnText) lector.get().getSupportFragmentManager().findFragmentByTag("tapontext")).getDialog();
        return (WebView) dialogo.findViewById(R.id.tapontext_dialog_webview);
    }

    @Test public void muestraElArticuloConSusEnlacesYAgrandaElTexto() throws Exception {
        descargarEdicion();
        WebView web = abrirArticulo(21);
        // The shadow records the last loadDataWithBaseURL call, and data is the HTML string the
        // dialog built.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1 id=\"titulo\" style=\"font-size: 24pt\"><b>El puerto</b> de noche</h1>"));
        // (?s) lets .* run across line breaks; the image must point at a local file named
        // elemento_ plus digits, wrapped in a gallery link.
        assertTrue(html.matches("(?s).*<a href=\"galeria:\"><img src=\"file:/[^\"]*/elemento_\\d+\" alt=\"\"></a>.*"));
        assertTrue(html.contains("<a href=\"galeria:\">Galería (2)</a>"));
        assertTrue(html.contains("<a href=\"video:\">Video</a>"));
        assertTrue(html.contains("<a href=\"audio:\">Audio</a>"));

        ((android.view.View) web.getParent()).getRootView().findViewById(R.id.tapontext_dialog_mas).performClick();
        // One press raises the stored offset from its default of 0 to 1.
        assertEquals(1, Configuracion.getPreferenciaInt(R.string.pref_font_offset, 0));
        // The new size reaches the page already loaded, as JavaScript that sets the author
        // element's font size.
        assertEquals("document.getElementById('autor').style.fontSize = 13 + 'pt';", shadowOf(web).getLastEvaluatedJavascript());

        // The page's video link opens the video over it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "video:"));
        // The true return above means the client handled the video: scheme itself; esperar(0) lets
        // the fragment it shows be committed before the tag lookup.
        esperar(0);
        assertNotNull(lector.get().getSupportFragmentManager().findFragmentByTag("video"));
        lector.destroy();
    }

    @Test public void unArticuloSinMediosNoOfreceSusEnlaces() throws Exception {
        String html = shadowOf(abrirArticulo(22)).getLastLoadDataWithBaseURL().data;
        // The body div carries its font size inline, as the title does in the first test.
        assertTrue(html.contains("<div id=\"contenido\" style=\"font-size: 14pt\">Solo texto.</div>"));
        assertFalse(html.contains("href=\"galeria:\""));
        assertFalse(html.contains("href=\"video:\""));
        assertFalse(html.contains("href=\"audio:\""));
        lector.destroy();
    }

    @Test public void enUnaPantallaPropiaSuMenuAgrandaElTextoYComparteLaPagina() throws Exception {
        // As an action point opens the article below Jelly Bean.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActividadDeFragmento.class)
                .putExtra("ActividadDeFragmento.CLASS", FragmentoTapOnText.class).putExtra("EXTRA_ARTICULO", 21L);
        // setup() takes the activity through create, start, resume and visible, so its options
        // menu exists for the shadow to read.
        ActivityController<ActividadDeFragmento> c = Robolectric.buildActivity(ActividadDeFragmento.class, intent).setup();
        esperar(0);
        assertNotNull(shadowOf(c.get()).getOptionsMenu().findItem(R.id.boton_agrandar));
        shadowOf(c.get()).clickMenuItem(R.id.boton_agrandar);
        assertEquals(1, Configuracion.getPreferenciaInt(R.string.pref_font_offset, 0));
        shadowOf(c.get()).clickMenuItem(R.id.compartir_lectura_comoda);
        AlertDialog compartir = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(compartir.isShowing());
        compartir.findViewById(R.id.lectura_comoda_compartir_correo).performClick();
        // The mail choice starts a chooser intent and dismisses the share dialog.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertFalse(compartir.isShowing());
        c.destroy();
    }
}

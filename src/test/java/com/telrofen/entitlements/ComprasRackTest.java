/*
 * Drives the rack activity through Dispositivo: it taps covers and dialog buttons, advances
 * pending work with Dispositivo.correr, then checks stored Document rows, files, toasts and
 * started intents. Purchases are put into the static IabHelper.comprasDePrueba list with pagar,
 * which takes effect when the app starts or when Entitlements queries the inventory again. After
 * each test, tiendaSinCompras waits for the background tasks and then empties that list, so no
 * purchase leaks into the next test. Opening an edition goes through abrir, which collects the
 * download progress messages in mensajes.
 */
package com.telrofen.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.telrofen.Dispositivo;
import com.telrofen.DispositivoPrueba;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying, downloading, updating, deleting and restoring editions from the rack, against the server stand-in. The store
 * stand-in answers unpaid and the code/subscription checks refuse; the granted branches set the store paid here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComprasRackTest {

    /**
     * Progress messages shown while an edition downloads, collected by abrir; JUnit makes a new
     * instance for each test, so the list starts empty.
     */
    private final List<String> mensajes = new ArrayList<>();

    /**
     * Waits for background tasks first, so no task still running reads the purchase list after it
     * has been cleared.
     */
    @After
    public void tiendaSinCompras() throws InterruptedException {
        DispositivoPrueba.esperarTareas();
        IabHelper.comprasDePrueba.clear();
    }

    /** J09: a cover not owned opens the purchase dialog; the store refuses and nothing is downloaded. */
    @Test
    public void portadaSinCompraYLaTiendaRechaza() throws Exception {
        Activity rack = Dispositivo.abrirApp();
        AlertDialog compra = dialogoDeCompra(rack, 1003);
        Button ejemplar = compra.findViewById(R.id.boton_comprar_ejemplar);
        // The button shows the store's price for the single edition.
        assertEquals("Comprar ejemplar $2.99", ejemplar.getText().toString());
        ejemplar.performClick();
        Dispositivo.correr(1000);
        assertFalse(DatabaseHelper.get(Documento.class).idExists(1003L));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Nothing started a new activity, so the reader was not opened.
        assertNull(shadowOf(rack).getNextStartedActivity());
    }

    /** J10: a bought edition: document XML stored, its resources downloaded with the percentage shown, the reader opened. */
    @Test
    public void edicionCompradaSeDescargaYSeAbre() throws Exception {
        // The purchase is added before the app starts, so the rack already sees it on its first
        // inventory query.
        pagar("inapp", "edicion_1003", System.currentTimeMillis());
        Activity rack = Dispositivo.abrirApp();
        Intent lector = abrir(rack, 1003);
        // The reader intent carries the document id as an extra.
        assertEquals(1003L, lector.getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
        assertTrue(DatabaseHelper.get(Documento.class).queryForId(1003L).recursosCompletos);
        // Shows the collected messages when it fails; at least one must look like "Descargando 42
        // %".
        assertTrue(mensajes.toString(), mensajes.stream().anyMatch(m -> m.matches("Descargando \\d+ %")));
        assertTrue(new File(Almacenamiento.pathDocumento(1003), "pagina_6").exists());
    }

    /** J11: reopening an unchanged edition keeps it; a stored copy older than the server's is updated. */
    @Test
    public void actualizaSoloUnaEdicionCambiada() throws Exception {
        pagar("inapp", "edicion_1003", System.currentTimeMillis());
        Activity rack = Dispositivo.abrirApp();
        abrir(rack, 1003);
        // Overwrites page 1 with a marker text, so a later download would show up as changed
        // content.
        File pagina = new File(Almacenamiento.pathDocumento(1003), "pagina_1");
        FileUtils.write(pagina, "guardada", StandardCharsets.UTF_8);

        // Reopening with unchanged dates shows no update toast and leaves the marker in place.
        abrir(rack, 1003);
        assertFalse(ShadowToast.showedToast("Actualizando edición"));
        assertEquals("guardada", FileUtils.readFileToString(pagina, StandardCharsets.UTF_8));

        // Both the stored document and page 1 are given an earlier modification date, so the
        // stored copy is older than the server's.
        Documento documento = DatabaseHelper.get(Documento.class).queryForId(1003L);
        documento.fechaModificacionStr = "2024-02-01 10:00:00";
        documento.update();
        Pagina primera = DatabaseHelper.get(Pagina.class).queryForId(100301L);
        primera.actualizacionStr = "2024-02-01 10:00:00";
        primera.update();
        abrir(rack, 1003);
        assertTrue(ShadowToast.showedToast("Actualizando edición"));
        // After the update the document row carries the server's date, and page 1 has been
        // downloaded again over the marker.
        assertEquals("2024-03-01 10:00:00", DatabaseHelper.get(Documento.class).queryForId(1003L).fechaModificacionStr);
        assertNotEquals("guardada", FileUtils.readFileToString(pagina, StandardCharsets.UTF_8));
    }

    /**
     * J12: a long press in mis ediciones asks with the size (again after the question is closed with back), then
     * deletes rows and files and refreshes the list.
     */
    @Test
    public void borrarDesdeMisEdiciones() throws Exception {
        pagar("inapp", "edicion_1003", System.currentTimeMillis());
        Activity rack = Dispositivo.abrirApp();
        abrir(rack, 1003);
        // Switches to the mis ediciones list, where only the downloaded edition appears.
        rack.findViewById(R.id.boton_rack_mis).performClick();
        Dispositivo.correr(500);
        assertEquals(1, Dispositivo.portadas(rack).size());

        Dispositivo.portadas(rack).get(0).findViewById(R.id.imagen_portada).performLongClick();
        // Closing the question with back must not delete anything, and a second long press must
        // ask again.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        Dispositivo.correr(100);
        assertTrue(DatabaseHelper.get(Documento.class).idExists(1003L));
        Dispositivo.portadas(rack).get(0).findViewById(R.id.imagen_portada).performLongClick();
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pregunta.isShowing());
        // The question states the edition's size in whole megabytes.
        assertTrue(shadowOf(pregunta).getMessage().toString().matches("¿Borrar esta edición\\? Ocupa \\d+ MB"));
        pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dispositivo.correr(1000);
        assertFalse(DatabaseHelper.get(Documento.class).idExists(1003L));
        assertFalse(new File(Almacenamiento.pathDocumento(1003), "pagina_1").exists());
        // The list is refreshed after the deletion and is now empty.
        assertTrue(Dispositivo.portadas(rack).isEmpty());
    }

    /** J13: a code and an external subscription from the purchase dialog: the checks refuse; empty fields are refused. */
    @Test
    public void codigoYSuscripcionExternaRechazados() throws Exception {
        Activity rack = Dispositivo.abrirApp();
        dialogoDeCompra(rack, 1003).findViewById(R.id.boton_usar_codigo).performClick();
        AlertDialog codigo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) codigo.findViewById(R.id.text_codigo)).setText("ABC123");
        codigo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dispositivo.correr(1500);
        assertEquals("Código no válido", ShadowToast.getTextOfLatestToast());

        // First an empty user and password, then "lector" for both: both are refused with the same
        // toast.
        for (String usuario : new String[] {"", "lector"}) {
            dialogoDeCompra(rack, 1003).findViewById(R.id.boton_tengo_suscripcion).performClick();
            AlertDialog suscripcion = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) suscripcion.findViewById(R.id.text_usuario)).setText(usuario);
            ((EditText) suscripcion.findViewById(R.id.text_contrasena)).setText(usuario);
            suscripcion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Dispositivo.correr(1500);
            assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        }
        // No refused attempt stores the edition.
        assertFalse(DatabaseHelper.get(Documento.class).idExists(1003L));
    }

    /** J14: the store's subscriptions are offered and refused; a monthly one bought in March opens March, not February. */
    @Test
    public void suscripcionDeLaTienda() throws Exception {
        Activity rack = Dispositivo.abrirApp();
        dialogoDeCompra(rack, 1003).findViewById(R.id.boton_comprar_suscripcion).performClick();
        Dispositivo.correr(300);
        // boton matches the exact label and returns null when it is absent, so the assertion shows
        // that the monthly offer is listed.
        Button mensual = boton(ShadowDialog.getLatestDialog(), "Suscripción mensual ($4.99)");
        assertNotNull(mensual);
        mensual.performClick();
        Dispositivo.correr(1000);
        assertFalse(DatabaseHelper.get(Documento.class).idExists(1003L));

        // A monthly subscription dated 2024-03-05, parsed in the default time zone.
        pagar("subs", "suscripcion_mensual", new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-03-05").getTime());
        // Switches tabs away and back and waits, then opens the edition.
        rack.findViewById(R.id.boton_rack_mis).performClick();
        rack.findViewById(R.id.boton_rack_ediciones).performClick();
        Dispositivo.correr(2000);
        // 1003 now opens without a purchase dialog, while 1002 still asks to be bought.
        assertEquals(1003L, abrir(rack, 1003).getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
        assertNotNull(dialogoDeCompra(rack, 1002));
    }

    /** J15: restore purchases from the contact entries: none with the store unpaid; a bought edition is downloaded. */
    @Test
    public void restaurarCompras() throws Exception {
        Activity rack = Dispositivo.abrirApp();
        rack.findViewById(R.id.boton_rack_contacto).performClick();
        Dispositivo.correr(300);
        boton(rack.getWindow().getDecorView(), "Restaurar compras").performClick();
        Dispositivo.correr(500);
        assertEquals("No hay compras pendientes de descargar", ShadowToast.getTextOfLatestToast());

        pagar("inapp", "edicion_1002", System.currentTimeMillis());
        // The app started before this purchase was added, so the inventory query is run again for
        // Entitlements to see it.
        Entitlements.getEntitlements().queryInventory(new ArrayList<String>());
        boton(rack.getWindow().getDecorView(), "Restaurar compras").performClick();
        Dispositivo.correr(4000);
        // The dialog title gives the number of purchases recovered, and edition 1002 is
        // downloaded.
        assertEquals("Compras recuperadas: 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(DatabaseHelper.get(Documento.class).idExists(1002L));
    }

    private static void pagar(String tipo, String sku, long fecha) {
        IabHelper.comprasDePrueba.add(new Purchase(tipo, sku, fecha, 0));
    }

    /**
     * Taps a cover and checks that the latest alert has the buy-edition button, so the returned
     * dialog is the purchase dialog and not some other alert.
     */
    private static AlertDialog dialogoDeCompra(Activity rack, long id) throws Exception {
        Dispositivo.portada(rack, id).findViewById(R.id.imagen_portada).performClick();
        Dispositivo.correr(500);
        AlertDialog compra = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(compra.findViewById(R.id.boton_comprar_ejemplar));
        return compra;
    }

    /**
     * Opens the edition through Dispositivo and adds its progress messages to mensajes.
     */
    private Intent abrir(Activity rack, long id) throws Exception {
        return Dispositivo.abrirEdicion(rack, id, mensajes);
    }

    private static Button boton(Dialog dialogo, String texto) {
        return boton(dialogo.getWindow().getDecorView(), texto);
    }

    /**
     * Collects every Button under the given root view and returns the first whose text equals
     * texto exactly, or null if there is none.
     */
    private static Button boton(android.view.View raiz, String texto) {
        List<Button> botones = new ArrayList<>();
        Dispositivo.buscar(raiz, Button.class, botones);
        for (Button b : botones) {
            if (b.getText().toString().equals(texto)) {
                return b;
            }
        }
        return null;
    }
}

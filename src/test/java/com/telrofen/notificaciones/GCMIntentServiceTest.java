/*
 * Drives push handling end to end under Robolectric. push builds a GCM RECEIVE broadcast from
 * key/value extras, lets the app's receiver start GCMIntentService, runs that service by hand and
 * polls until exactly one notification is posted. destinos then reads the activity intents behind
 * that notification's tap, and the tests open those activities to check what they do. Requests
 * made to the server are checked in the REGISTRO log, which anotado reads only from the offset
 * preparar recorded. TiendaPrueba is emptied after every test.
 */
package com.telrofen.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.telrofen.Configuracion;
import com.telrofen.DispositivoPrueba;
import com.telrofen.datos.Database;
import com.telrofen.entitlements.TiendaPrueba;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.web.TaskClickNotificacion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Pushes delivered as the system does: a RECEIVE broadcast to the app's receiver, which starts
 * GCMIntentService; then the notification it posts, and its tap.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private static final File REGISTRO = new File("target/stub-registro.log");

    private Application app;
    /**
     * Length of REGISTRO before the test, or 0 while the file does not exist. anotado skips these
     * bytes, so a line logged by an earlier test cannot satisfy a later one.
     */
    private long anotadoAntes;

    @Before
    public void preparar() throws Exception {
        app = DispositivoPrueba.preparar();
        anotadoAntes = REGISTRO.length();
    }

    @After
    public void limpiar() {
        // Runs after every test, even a failing one, so the next test starts from an emptied
        // TiendaPrueba whatever this one bought.
        TiendaPrueba.vaciar();
    }

    /** Broadcasts the push, runs the service the receiver started, and waits for its notification. */
    private Notification push(String... extras) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications left by an earlier push in the same test, so the poll below waits
        // for this push's own notification and the final count of 1 is this push alone.
        nm.cancelAll();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app.getPackageName());
        // Extras come as key, value pairs: ("id", "77") becomes extra id=77. An odd count would
        // read extras[i + 1] past the array's end.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(push);
        // Delivers the broadcast: the receiver runs on the main looper, and only after that has it
        // recorded the service start that is read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent alServicio = shadowOf(app).getNextStartedService();
        assertNotNull("el receptor no inicio el servicio", alServicio);
        // Robolectric does not run a started service by itself, so the intent the receiver sent is
        // replayed into a service built here. startCommand(0, 1) passes no flags and start id 1.
        ServiceController<GCMIntentService> servicio = Robolectric.buildService(GCMIntentService.class, alServicio);
        servicio.create().startCommand(0, 1);
        // Polls up to 300 rounds of 50 ms, about 15 s, idling the main looper each round so work
        // the service posts back to it can finish. On a timeout the count check below fails.
        for (int i = 0; i < 300 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        servicio.destroy();
        List<Notification> notificaciones = shadowOf(nm).getAllNotifications();
        assertEquals(1, notificaciones.size());
        return notificaciones.get(0);
    }

    private static List<Intent> destinos(Notification notificacion) {
        // The content intent's saved intents are the stack the tap launches. As the tests read
        // them, index 0 is the screen under the target and index 1 is the target itself.
        ShadowPendingIntent pendiente = shadowOf(notificacion.contentIntent);
        return java.util.Arrays.asList(pendiente.getSavedIntents());
    }

    @Test
    public void unaEdicionNuevaPermitidaSeDescargaYSuToqueSeCuenta() throws Exception {
        // With edition 1003 bought, the push for cover 1003 must store and download the document,
        // not just notify.
        TiendaPrueba.comprar("edicion_1003");

        Notification notificacion = push("id", "77", "message", "Nueva edición", "idportada", "1003");

        assertNotNull(Database.documentoConId(1003));
        assertTrue(Database.documentoConId(1003).listaDeRecursos().get(0).getDestino().exists());
        List<Intent> destinos = destinos(notificacion);
        assertEquals(VistaSplash.class.getName(), destinos.get(0).getComponent().getClassName());
        Intent click = destinos.get(1);
        // The tap goes through TaskClickNotificacion carrying the push's id. The test then
        // requires the activity to finish and the server to have logged a click with that id.
        assertEquals("77", click.getStringExtra(TaskClickNotificacion.ID_NOTIFICACION));

        TaskClickNotificacion actividad = Robolectric.buildActivity(TaskClickNotificacion.class, click).setup().get();
        assertTrue(actividad.isFinishing());
        assertTrue("el servidor no anoto el clic", anotado("clicks_notificacion.php edicion=175&id=77&tipo=android"));
    }

    @Test
    public void registraElDispositivoEnElServidor() throws Exception {
        // Fixed device identifiers, so the registration request logged by the server can be
        // matched by its android_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aparato-gcm-1");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);

        GCMObtenerRegID.obtenerGuardarRegID();

        // A second register call with the same project number is expected to give the same regid,
        // which the logged request must end with.
        String regid = GoogleCloudMessaging.getInstance(app).register(Configuracion.gcm_project_number());
        File registro = new File("target/stub-registro.log");
        boolean anotado = false;
        for (int i = 0; i < 100 && !anotado; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Reads the whole log, not from anotadoAntes. (?s) lets .* cross lines, and the
            // pattern wants android_id first and the regid right before a line end. It tries up to
            // 100 rounds of 50 ms.
            anotado = registro.exists() && new String(Files.readAllBytes(registro.toPath()), StandardCharsets.UTF_8)
                    .matches("(?s).*registro_dispositivo.php android_id=aparato-gcm-1&.*&regid=" + regid + "\\n.*");
        }
        assertTrue("el servidor no anoto el registro", anotado);
    }

    @Test
    public void sinCompraSoloAvisa() throws Exception {
        push("message", "Nueva edición", "idportada", "1002");

        // Without a purchase the push only notifies: push still requires one notification, and no
        // document 1002 is stored.
        assertEquals(null, Database.documentoConId(1002));
    }

    @Test
    public void irABandejaAbreLaEdicionSobreElRack() throws Exception {
        // tipo 1 with documento and cajon: the tap must open the document over the rack.
        Notification notificacion = push("tipo", "1", "message", "Mira", "documento", "1001", "cajon", "2");

        List<Intent> destinos = destinos(notificacion);
        assertEquals(RackND.class.getName(), destinos.get(0).getComponent().getClassName());
        Intent documento = destinos.get(1);
        assertEquals(VistaDocumento.class.getName(), documento.getComponent().getClassName());
        // The document id travels as a long extra and the drawer as a string.
        assertEquals(1001L, documento.getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
        assertEquals("2", documento.getStringExtra("com.telrofen.CAJON"));
        VistaDocumento abierta = Robolectric.buildActivity(VistaDocumento.class, documento).setup().get();
        assertEquals(1001L, abierta.getDocumento().idDocumento);
        DispositivoPrueba.esperarTareas();
    }

    /** A link push after a go-to-tray one: its tap opens its own link and reports its own id. */
    @Test
    public void enlaceAbreLaDireccion() throws Exception {
        // Sent first so the link push follows one with a different id. If the second tap reported
        // 81, the first notification's intent extras would have been reused.
        push("id", "81", "tipo", "1", "message", "Mira", "documento", "1001", "cajon", "2");
        Notification notificacion = push("id", "82", "tipo", "2", "message", "Visita", "link", "https://www.services.example/");

        List<Intent> destinos = destinos(notificacion);
        // tipo 2: the parent intent is a plain ACTION_VIEW of the link, and index 1 is still the
        // click reporter.
        assertEquals(Intent.ACTION_VIEW, destinos.get(0).getAction());
        assertEquals("https://www.services.example/", destinos.get(0).getDataString());
        Robolectric.buildActivity(TaskClickNotificacion.class, destinos.get(1)).setup();
        assertTrue("el servidor no anoto el clic", anotado("clicks_notificacion.php edicion=175&id=82&tipo=android"));
    }

    /** Waits up to 5 s for the server stand-in to log, during this test, a request that contains the text. */
    private boolean anotado(String texto) throws Exception {
        for (int i = 0; i < 100; i++) {
            byte[] registro = REGISTRO.exists() ? Files.readAllBytes(REGISTRO.toPath()) : new byte[0];
            // Decodes only the bytes after anotadoAntes. The 100 rounds of 50 ms give the 5 s
            // wait.
            if (new String(registro, (int) anotadoAntes, registro.length - (int) anotadoAntes, StandardCharsets.UTF_8).contains(texto)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}

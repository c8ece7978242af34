/*
 * Drives the app's start and rack under Robolectric through the Dispositivo helpers, against
 * ServidorPrueba or with the network cut. Each test first sets the state a start reads (saved
 * parameters, free space, connectivity, the server's IP list). It then opens the app or builds
 * VistaSplash or VistaRack, and checks the dialogs, toasts, started intents and cover views that
 * result. Loops that call Dispositivo.correr in steps poll for results that arrive later, each
 * with a fixed cap on steps. The private helpers at the end read the first cover's id, a ribbon
 * pixel and buttons by their text.
 */
package com.telrofen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.telrofen.Configuracion;
import com.telrofen.Dispositivo;
import com.telrofen.DispositivoPrueba;
import com.telrofen.Parametros;
import com.telrofen.ServidorPrueba;
import com.telrofen.datos.Database;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.FragmentoTestMode;
import com.telrofen.ui.rack.VistaMultirack;
import com.telrofen.ui.rack.VistaPortada;
import com.telrofen.ui.rack.VistaRack;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.NotifyDataChange;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.Webservices;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorEditorial;

/** The start and the rack, as a user reaches them from the launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RackTest {

    /**
     * Runs after every test, so each test ends with DispositivoPrueba.esperarTareas whatever its
     * outcome.
     */
    @After
    public void tareasTerminadas() throws InterruptedException {
        DispositivoPrueba.esperarTareas();
    }

    /** J01: parameters loaded and cached, the rack with the magazine's covers; off line the next start uses the cache. */
    @Test
    public void arranqueHastaElRackYSinRedConLosParametrosGuardados() throws Exception {
        // The first start, with the network on, must reach RackND with cover 1003 first.
        Activity rack = Dispositivo.abrirApp();
        assertTrue(rack instanceof RackND);
        assertEquals(1003, Dispositivo.portadas(rack).get(0).getPortada().idPortada);

        Dispositivo.encender();
        Dispositivo.sinRed();
        // Second start with the network off: edition id 7001 and cover 1003 can only come from
        // what the first start stored.
        rack = Dispositivo.hastaElRack(Robolectric.buildActivity(VistaSplash.class).setup().get());
        assertTrue(rack instanceof RackND);
        assertEquals(7001, Parametros.get().getId_edicion());
        assertEquals(1003, Dispositivo.portadas(rack).get(0).getPortada().idPortada);
    }

    /** J02: cached parameters asking for version 5 lock the app; Play Store opens the store and closes the app. */
    @Test
    public void bloqueoPorVersionNueva() throws Exception {
        ServidorPrueba.iniciar();
        // The locked parameters are written before any splash runs, and sinRed keeps the start
        // from fetching fresh ones, so only the saved lock applies.
        guardarParametrosConBloqueo(Dispositivo.encender());
        Dispositivo.sinRed();

        Activity splash = Robolectric.buildActivity(VistaSplash.class).setup().get();
        Dispositivo.correr(500);
        AlertDialog bloqueo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nueva versión 5.0", shadowOf(bloqueo).getTitle().toString());
        assertEquals("Continuar", bloqueo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button, not Continuar, sends the user to the store. It must start the
        // market URI for the app's package and finish the splash.
        bloqueo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Dispositivo.correr(100);
        assertEquals("market://details?id=com.telrofen.nativo", shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    /** J02: once the server lifts its lock, the next start reaches the rack, though it applies the saved locked answer first. */
    @Test
    public void bloqueoLevantadoPorElServidor() throws Exception {
        ServidorPrueba.iniciar();
        guardarParametrosConBloqueo(Dispositivo.encender());
        // Network on: the server's own parameters carry app_bloquear "0", so after applying the
        // saved lock the fresh answer must still let the start reach the rack.
        assertTrue(Dispositivo.hastaElRack(Robolectric.buildActivity(VistaSplash.class).setup().get()) instanceof RackND);
    }

    /** The server's parameters (version 5 announced) with its lock on, as an earlier start saved them. */
    private static void guardarParametrosConBloqueo(Application app) throws Exception {
        Configuracion.cargarConfiguracion(app);
        // Fetched straight from the server, so the saved file matches a real answer except for the
        // lock. The replace needs the exact text "app_bloquear":"0"; if that text is absent, the
        // file is saved unchanged, with no lock.
        String parametros = IOUtils.toString(Webservices.urlParametrosAppHTTPS(), StandardCharsets.UTF_8)
                .replace("\"app_bloquear\":\"0\"", "\"app_bloquear\":\"1\"");
        // Written in Almacenamiento.pathParametros under the file name from
        // R.string.archivo_parametros, where the test expects a start to find its saved
        // parameters.
        FileUtils.write(new File(Almacenamiento.pathParametros(), app.getString(R.string.archivo_parametros)), parametros, StandardCharsets.UTF_8);
    }

    /** J03: less than the minimum free space shows the alert; Continuar goes on to the rack. */
    @Test
    public void pocoEspacioAvisaYContinuaAlRack() throws Exception {
        ServidorPrueba.iniciar();
        Dispositivo.encender();
        // Registers the data directory with 1 << 20 blocks and 1 << 14 free and available blocks.
        // The splash must judge that below the minimum its alert names as 200 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 14, 1 << 14);

        Activity splash = Robolectric.buildActivity(VistaSplash.class).setup().get();
        Dispositivo.correr(1000);
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alerta).getMessage().toString().contains("200 MB"));
        // Continuar is the positive button, and the start must go on from the same splash.
        alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Dispositivo.hastaElRack(splash) instanceof RackND);
    }

    /** J04: the server's splash unit is shown; opening and closing it goes straight to the login, then the rack. */
    @Test
    public void avisoDeSplashYSuCierreLlevanAlRack() throws Exception {
        ServidorPrueba.iniciar();
        Dispositivo.encender();
        Activity splash = Robolectric.buildActivity(VistaSplash.class).setup().get();
        List<PublisherAdView> avisos = new ArrayList<>();
        // Up to 50 steps of correr(100), each drawing the decor view and collecting
        // PublisherAdView instances, until one is found.
        for (int paso = 0; paso < 50 && avisos.isEmpty(); paso++) {
            Dispositivo.correr(100);
            Dispositivo.dibujar(splash.getWindow().getDecorView());
            Dispositivo.buscar(splash.getWindow().getDecorView(), PublisherAdView.class, avisos);
        }
        // The ad unit id is read by reflection from the view's adUnitId field.
        assertEquals("/6499/example/splash", ReflectionHelpers.getField(avisos.get(0), "adUnitId"));
        avisos.get(0).performClick();
        Dispositivo.correr(200);
        // After the ad is opened and closed, iniciarSesion must succeed at once, with no other
        // screen first.
        assertTrue(Dispositivo.iniciarSesion(Dispositivo.USUARIO, Dispositivo.CLAVE));
        assertTrue(Dispositivo.hastaElRack(splash) instanceof RackND);
    }

    /** J05: on a Wi-Fi address the server's IP check marks, the non-personalised ads notice shows before the rack. */
    @Test
    public void avisoDePublicidadSinPersonalizarPorIp() throws Exception {
        ServidorPrueba.iniciar();
        Application app = Dispositivo.encender();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo conexion = app.getSystemService(WifiManager.class).getConnectionInfo();
        shadowOf(conexion).setInetAddress(InetAddress.getByName("10.0.2.15"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(conexion);

        Activity splash = Robolectric.buildActivity(VistaSplash.class).setup().get();
        Dispositivo.correr(1000);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Esta aplicación despliega publicidad sin personalización", shadowOf(aviso).getMessage().toString());
        // The notice is dismissed with its neutral button before the start continues.
        aviso.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Dispositivo.hastaElRack(splash) instanceof RackND);
    }

    /** J06: the login dialog refuses a wrong and an empty password with a toast and lets the right one into the rack. */
    @Test
    public void loginAntesDelRack() throws Exception {
        ServidorPrueba.iniciar();
        Dispositivo.encender();
        Activity splash = Robolectric.buildActivity(VistaSplash.class).setup().get();
        for (String clave : new String[] {"mala", "", Dispositivo.CLAVE}) {
            // Each password retries iniciarSesion for up to 150 steps of 100 ms until it returns
            // true. The test then waits 1.5 s for the server's answer before trying the next
            // password.
            for (int paso = 0; paso < 150 && !Dispositivo.iniciarSesion(Dispositivo.USUARIO, clave); paso++) {
                Dispositivo.correr(100);
            }
            Dispositivo.correr(1500);
        }
        // Two toasts in all: "mala" and the empty password are both refused. The third,
        // Dispositivo.CLAVE, adds no toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(Dispositivo.hastaElRack(splash) instanceof RackND);
    }

    /** J06: a logged-in reader's start off line, the server out of reach, keeps the saved session and reaches the rack. */
    @Test
    public void sesionGuardadaSinRedNiServidor() throws Exception {
        // A full first start logs the reader in. The network and the server are then both gone for
        // the second start.
        Dispositivo.abrirApp();
        Dispositivo.encender();
        Dispositivo.sinRed();
        ServidorPrueba.detener();
        assertTrue(Dispositivo.hastaElRack(Robolectric.buildActivity(VistaSplash.class).setup().get()) instanceof RackND);
    }

    /** J05: on mobile data the IP check sends the device's IPv4 address; once the server lists it, the notice shows. */
    @Test
    public void avisoPorIpEnDatosMoviles() throws Exception {
        ServidorPrueba.iniciar();
        File registro = new File(ServidorEditorial.REGISTRO);
        // Log length before this test, so the search below sees only the IP check this start
        // sends.
        long anotado = registro.length();
        Dispositivo.encender();
        Robolectric.buildActivity(VistaSplash.class).setup();
        Dispositivo.correr(1000);
        // \S+ takes the ip parameter up to the next whitespace, and the value must parse as an
        // IPv4 address.
        Matcher consulta = Pattern.compile("api_get_valida_ip.php ip=(\\S+)")
                .matcher(FileUtils.readFileToString(registro, StandardCharsets.UTF_8).substring((int) anotado));
        assertTrue(consulta.find());
        assertTrue(InetAddress.getByName(consulta.group(1)) instanceof Inet4Address);

        File listadas = new File(ServidorEditorial.CATALOGO, "ips_aviso.txt");
        String lista = FileUtils.readFileToString(listadas, StandardCharsets.UTF_8);
        try {
            // Appends the address the device sent to the server's list of IPs that get the notice,
            // then starts again.
            FileUtils.write(listadas, lista + consulta.group(1) + "\n", StandardCharsets.UTF_8);
            Dispositivo.encender();
            Robolectric.buildActivity(VistaSplash.class).setup();
            Dispositivo.correr(1000);
            assertEquals("Esta aplicación despliega publicidad sin personalización",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // Restores the list even when an assertion fails, so later tests see the server's
            // original list.
            FileUtils.write(listadas, lista, StandardCharsets.UTF_8);
        }
    }

    /** J07: covers with titles and buy ribbons; mis ediciones empty; contact entries by the parameters; back twice leaves. */
    @Test
    public void rackConPortadasMisEdicionesYContacto() throws Exception {
        Activity rack = Dispositivo.abrirApp();
        List<VistaPortada> portadas = Dispositivo.portadas(rack);
        assertEquals(3, portadas.size());
        assertEquals("Marzo 2024", ((android.widget.TextView) portadas.get(0).findViewById(R.id.text_titulo)).getText().toString());
        // The second cover's buy ribbon is identified by one ARGB pixel; see colorDelListon.
        assertEquals(0xFFFFC107, colorDelListon(portadas.get(1)));

        rack.findViewById(R.id.boton_rack_mis).performClick();
        Dispositivo.correr(300);
        assertTrue(Dispositivo.portadas(rack).isEmpty());
        // RackND.fragmento_ediciones is a static flag: false while mis ediciones is shown, true
        // once back on the editions list.
        assertFalse(RackND.fragmento_ediciones);

        rack.findViewById(R.id.boton_rack_contacto).performClick();
        Dispositivo.correr(300);
        List<String> entradas = new ArrayList<>();
        for (Button b : botones(rack)) {
            entradas.add(b.getText().toString());
        }
        assertTrue(entradas.containsAll(java.util.Arrays.asList("Ayuda", "Preguntas frecuentes", "Políticas de privacidad",
                "Escríbenos", "Restaurar compras", "Modo test")));
        boton(rack, "Preguntas frecuentes").performClick();
        // Preguntas frecuentes must open the FAQ address as a view intent.
        assertEquals("https://www.services.example/faq.html", shadowOf(rack).getNextStartedActivity().getDataString());

        // The first two backs leave contact and mis ediciones for the editions list. The third
        // only warns with a toast, and the fourth finishes the rack.
        rack.onBackPressed();
        rack.onBackPressed();
        Dispositivo.correr(300);
        assertTrue(RackND.fragmento_ediciones);
        rack.onBackPressed();
        assertEquals("Pulsa atrás otra vez para salir", ShadowToast.getTextOfLatestToast());
        assertFalse(rack.isFinishing());
        rack.onBackPressed();
        assertTrue(rack.isFinishing());
    }

    /**
     * J08: the multirack strip lists both magazines; tapping the second shows its covers alone, even with the first's
     * arriving just after the tap, and stops the loading spinner.
     */
    @Test
    public void multirackCambiaDeRevista() throws Exception {
        Activity rack = Dispositivo.abrirApp();
        List<VistaMultirack> franjas = new ArrayList<>();
        Dispositivo.buscar(rack.getWindow().getDecorView(), VistaMultirack.class, franjas);
        List<ImageView> revistas = new ArrayList<>();
        Dispositivo.buscar(franjas.get(0), ImageView.class, revistas);
        assertEquals(2, revistas.size());

        revistas.get(1).performClick();
        // The first magazine's covers, still downloading when the second is tapped, are stored under the second.
        ExecutorService descarga = Executors.newSingleThreadExecutor();
        // Runs the first magazine's cover parsing on another thread and waits for it, so its
        // covers are stored after the tap.
        descarga.submit(() -> Database.portadasDeXML(Webservices.xmlDePortadasHTTPS(7001), false)).get();
        descarga.shutdown();
        // Waits up to 50 steps of 100 ms for cover 2002 to head the rack. principal gives 0 while
        // no cover is shown.
        for (int paso = 0; paso < 50 && principal(rack) != 2002; paso++) {
            Dispositivo.correr(100);
        }
        assertEquals(2002, principal(rack));
        assertEquals(2, Dispositivo.portadas(rack).size());
        // Two more seconds must neither bring back the first magazine's covers nor add any.
        Dispositivo.correr(2000);
        assertEquals(2002, principal(rack));
        assertEquals(2, Dispositivo.portadas(rack).size());
        List<android.widget.ProgressBar> cargando = new ArrayList<>();
        Dispositivo.buscar(franjas.get(0), android.widget.ProgressBar.class, cargando);
        // No ProgressBar may remain inside the strip once the second magazine's covers are shown.
        assertTrue(cargando.isEmpty());
    }

    /** J08: an observer of the magazine change that is removed hears no more changes. */
    @Test
    public void observadorQuitadoNoRecibeMasCambios() {
        // AtomicInteger gives the lambda a mutable counter. Only the post made before
        // removeObserver counts, so the total is 1.
        final AtomicInteger avisos = new AtomicInteger();
        Observer observador = (o, arg) -> avisos.incrementAndGet();
        NotifyDataChange.addObserver(NotifyDataChange.CAMBIO_MULTIRACK, observador);
        NotifyDataChange.postNotification(NotifyDataChange.CAMBIO_MULTIRACK, 2002);
        NotifyDataChange.removeObserver(NotifyDataChange.CAMBIO_MULTIRACK, observador);
        NotifyDataChange.postNotification(NotifyDataChange.CAMBIO_MULTIRACK, 7001);
        assertEquals(1, avisos.get());
    }

    /**
     * J16: test mode from the contact entries; left before the server answers, nothing changes; a wrong password is
     * refused, the right one shows the test covers.
     */
    @Test
    public void modoTestDesdeContacto() throws Exception {
        Activity rack = Dispositivo.abrirApp();
        rack.findViewById(R.id.boton_rack_contacto).performClick();
        Dispositivo.correr(300);
        boton(rack, "Modo test").performClick();
        // peekNextStartedActivity reads the intent without taking it off the queue of started
        // activities.
        Intent intent = shadowOf(rack).peekNextStartedActivity();
        // The intent names the fragment class to host under the extra
        // "ActividadDeFragmento.CLASS".
        assertEquals(FragmentoTestMode.class, intent.getSerializableExtra("ActividadDeFragmento.CLASS"));
        ActivityController<ActividadDeFragmento> dejada = Robolectric.buildActivity(ActividadDeFragmento.class, intent).setup();
        ((CheckBox) dejada.get().findViewById(R.id.modo_test)).setChecked(true);
        ((EditText) dejada.get().findViewById(R.id.text_usuario)).setText("editor");
        ((EditText) dejada.get().findViewById(R.id.text_contrasena)).setText("prueba123");
        dejada.get().findViewById(R.id.boton_aceptar).performClick();
        // The first test-mode screen is accepted and then destroyed at once, before the server
        // answers. 1.5 s later, pref_modo_test must still be false.
        dejada.pause().stop().destroy();
        Dispositivo.correr(1500);
        assertFalse(Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
        // A second test-mode screen, the one Dispositivo.siguiente returns, is used for the
        // password attempts.
        Activity modoTest = Dispositivo.siguiente();
        ((CheckBox) modoTest.findViewById(R.id.modo_test)).setChecked(true);
        ((EditText) modoTest.findViewById(R.id.text_usuario)).setText("editor");
        // The wrong password first, then the right one. Each click gets 1.5 s for the server's
        // answer.
        for (String clave : new String[] {"mala", "prueba123"}) {
            ((EditText) modoTest.findViewById(R.id.text_contrasena)).setText(clave);
            modoTest.findViewById(R.id.boton_aceptar).performClick();
            Dispositivo.correr(1500);
        }
        assertTrue(ShadowToast.showedToast("Usuario o contraseña de modo test incorrectos"));
        assertEquals("Modo test activado", ShadowToast.getTextOfLatestToast());
        assertTrue(modoTest.isFinishing());

        // Back on the rack, the editions tab is reopened and polled for up to 50 steps until a
        // cover shows, then given 1 s more.
        Dispositivo.volver(rack);
        rack.findViewById(R.id.boton_rack_ediciones).performClick();
        for (int paso = 0; paso < 50 && principal(rack) == 0; paso++) {
            Dispositivo.correr(100);
        }
        Dispositivo.correr(1000);
        // With test mode on, the first cover's ribbon pixel must be 0xFFD500F9, a different color
        // from the 0xFFFFC107 the normal rack shows on its second cover.
        assertEquals(0xFFD500F9, colorDelListon(Dispositivo.portadas(rack).get(0)));
    }

    /** J17: the legacy rack, started as the splash does below API 14: covers, tabs, contact entries without help, back. */
    @Test
    public void rackAntiguo() throws Exception {
        ServidorPrueba.iniciar();
        Configuracion.cargarConfiguracion(Dispositivo.encender());
        // Parameters are fetched directly with TaskObtenerParametros and given 1.5 s before
        // VistaRack is opened, as the splash does for this rack.
        new TaskObtenerParametros().execute();
        Dispositivo.correr(1500);
        Activity rack = Robolectric.buildActivity(VistaRack.class).setup().get();
        // Up to 100 steps of 100 ms for the first covers, then 1 s more for the rest before
        // counting three.
        for (int paso = 0; paso < 100 && Dispositivo.portadas(rack).isEmpty(); paso++) {
            Dispositivo.correr(100);
        }
        Dispositivo.correr(1000);
        assertEquals(3, Dispositivo.portadas(rack).size());
        rack.findViewById(R.id.boton_rack_contacto).performClick();
        // VistaRack keeps its current tab in static flags such as tab_contacto and tab_ediciones.
        assertTrue(VistaRack.tab_contacto);
        assertTrue(boton(rack, "Restaurar compras").isShown());
        // boton returns null when no button has the text, so this checks that the legacy contact
        // tab has no Ayuda entry.
        assertEquals(null, boton(rack, "Ayuda"));
        // Two backs return to the editions tab, and two more finish the activity.
        rack.onBackPressed();
        rack.onBackPressed();
        assertTrue(VistaRack.tab_ediciones);
        rack.onBackPressed();
        rack.onBackPressed();
        assertTrue(rack.isFinishing());
    }

    /**
     * Gives the first cover's idPortada, or 0 when no cover is shown. The polling loops use 0 to
     * mean not loaded yet.
     */
    private static long principal(Activity rack) {
        List<VistaPortada> portadas = Dispositivo.portadas(rack);
        return portadas.isEmpty() ? 0 : portadas.get(0).getPortada().idPortada;
    }

    private static int colorDelListon(VistaPortada portada) {
        // The ribbon is the private field liston of the cover image view, read by reflection. It
        // must be a BitmapDrawable for the cast below.
        Object liston = ReflectionHelpers.getField(portada.findViewById(R.id.imagen_portada), "liston");
        assertNotNull(liston);
        // Samples the pixel at x 20, y 12 as an ARGB int, which the tests compare with the
        // expected ribbon colors.
        return ((BitmapDrawable) liston).getBitmap().getPixel(20, 12);
    }

    private static List<Button> botones(Activity a) {
        List<Button> botones = new ArrayList<>();
        // Collects every Button anywhere under the activity's decor view through
        // Dispositivo.buscar.
        Dispositivo.buscar(a.getWindow().getDecorView(), Button.class, botones);
        return botones;
    }

    /**
     * Returns the first button whose text equals texto exactly, or null if there is none.
     */
    private static Button boton(Activity a, String texto) {
        for (Button b : botones(a)) {
            if (b.getText().toString().equals(texto)) {
                return b;
            }
        }
        return null;
    }
}

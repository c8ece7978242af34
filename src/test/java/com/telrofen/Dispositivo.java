package com.telrofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telrofen.entitlements.Entitlements;
import com.telrofen.nativo.R;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.rack.VistaPortada;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.NotifyDataChange;
import com.telrofen.web.Descargas;

import java.io.File;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The device's part of a start under Robolectric, shared by the start (Arranque) and the tests. */
public class Dispositivo {

    /** The sign-in stand-in's login user (stubs/server/catalogo/usuarios.txt), with whom the tests log in. */
    public static final String USUARIO = "lector@revistas.example";
    public static final String CLAVE = "clave123";

    private static final Map<Activity, ActivityController<? extends Activity>> controladores = new HashMap<>();
    private static AlertDialog loginRespondido;

    /**
     * Before the first activity: the external storage with the public Pictures folder under it, as a device has it
     * (Robolectric keeps Pictures outside), the manifest's content providers, as the device creates them, the type
     * names a device's networks carry (Robolectric's NetworkInfo has none), 2 GB free of 4 GB on its storage
     * (Robolectric's is empty) and the media framework's part: every file the app plays lasts a minute (Robolectric's
     * player prepares nothing it is not told the duration of).
     */
    public static Application encender() throws Exception {
        procesoNuevo();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ProviderInfo[] proveedores = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (proveedores != null) {
            for (ProviderInfo p : proveedores) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            }
        }
        for (NetworkInfo red : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(red, "mTypeName", red.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        for (File almacen : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(almacen, 1 << 20, 1 << 19, 1 << 19);
        }
        return app;
    }

    /**
     * A cold start runs in a new process: the app's static state starts empty, and so does the support library's
     * cache of FileProvider paths (Robolectric keeps the classes loaded from one test to the next).
     */
    private static void procesoNuevo() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(Parametros.class, "parametros", null);
        ReflectionHelpers.setStaticField(Configuracion.class, "idRevistaMultirack", 0L);
        ReflectionHelpers.setStaticField(Configuracion.class, "edicionTest", 0L);
        ReflectionHelpers.setStaticField(Entitlements.class, "entitlements", null);
        ReflectionHelpers.setStaticField(Entitlements.class, "inventario", null);
        ReflectionHelpers.setStaticField(NotifyDataChange.class, "observables", new HashMap<>());
        Descargas.cancelarPorEspacio = false;
        controladores.clear();
        loginRespondido = null;
    }

    /**
     * From the launcher to the rack: the server stand-in, a cold start, VistaSplash and what it starts.
     */
    public static Activity abrirApp() throws Exception {
        ServidorPrueba.iniciar();
        encender();
        return hastaElRack(Robolectric.buildActivity(VistaSplash.class).setup().get());
    }

    /**
     * Runs the looper, tasks and frames of the started activities, logging in with the test user when the splash
     * asks, until a RackND shows covers and has stopped repainting them (its second paint, after the covers'
     * download, replaces the tiles), or 30 s.
     */
    public static Activity hastaElRack(Activity actual) throws Exception {
        Object principal = null;
        for (int paso = 0, quietos = 0; paso < 300 && quietos < 10; paso++) {
            correr(100);
            iniciarSesion(USUARIO, CLAVE);
            if (paso % 5 == 0) {
                dibujar(actual.getWindow().getDecorView());
            }
            Activity siguiente = siguiente();
            actual = siguiente != null ? siguiente : actual;
            List<VistaPortada> portadas = actual instanceof RackND ? portadas(actual) : new ArrayList<VistaPortada>();
            quietos = !portadas.isEmpty() && portadas.get(0) == principal ? quietos + 1 : 0;
            principal = portadas.isEmpty() ? null : portadas.get(0);
        }
        return actual;
    }

    /**
     * Answers the login dialog the splash shows, each one once, as a user does: types the user and the password and
     * presses Enter on the password. False when no login dialog waits for an answer.
     */
    public static boolean iniciarSesion(String usuario, String clave) {
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        if (login == null || login == loginRespondido || !login.isShowing() || login.findViewById(R.id.text_login_password) == null) {
            return false;
        }
        loginRespondido = login;
        ((EditText) login.findViewById(R.id.text_login_e_mail)).setText(usuario);
        EditText contrasena = login.findViewById(R.id.text_login_password);
        contrasena.setText(clave);
        contrasena.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return true;
    }

    /** The cover tile of an edition shown in the rack. */
    public static VistaPortada portada(Activity rack, long id) {
        for (VistaPortada p : portadas(rack)) {
            if (p.getPortada().idPortada == id) {
                return p;
            }
        }
        throw new AssertionError("Sin portada " + id);
    }

    /** Taps the cover of an edition the user owns and waits for the reader's intent; the progress texts shown meanwhile go to mensajes. */
    public static Intent abrirEdicion(Activity rack, long id, List<String> mensajes) throws Exception {
        portada(rack, id).findViewById(R.id.imagen_portada).performClick();
        for (int paso = 0; paso < 600; paso++) {
            correr(100);
            Dialog dialogo = ShadowDialog.getLatestDialog();
            if (dialogo instanceof ProgressDialog && dialogo.isShowing()) {
                mensajes.add(String.valueOf(shadowOf((AlertDialog) dialogo).getMessage()));
            }
            Intent intent = shadowOf(rack).getNextStartedActivity();
            if (intent != null && VistaDocumento.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("No se abrió la edición " + id + " " + mensajes);
    }

    /** The cover tiles shown, main one first. */
    public static List<VistaPortada> portadas(Activity rack) {
        List<VistaPortada> portadas = new ArrayList<>();
        buscar(rack.getWindow().getDecorView(), VistaPortada.class, portadas);
        return portadas;
    }

    public static <T> void buscar(View vista, Class<T> clase, List<T> encontradas) {
        if (clase.isInstance(vista) && vista.isShown()) {
            encontradas.add(clase.cast(vista));
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                buscar(((ViewGroup) vista).getChildAt(i), clase, encontradas);
            }
        }
    }

    /** Takes the device off line (no active network, every network disconnected). */
    public static void sinRed() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (NetworkInfo red : cm.getAllNetworkInfo()) {
            shadowOf(red).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Lets the main looper's clock and the real background threads run for about ms milliseconds. */
    public static void correr(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Draws a frame of the screen, as the device does on every vsync (animations start and move on a drawn frame). */
    public static Bitmap dibujar(View pantalla) {
        Bitmap imagen = Bitmap.createBitmap(Math.max(1, pantalla.getWidth()), Math.max(1, pantalla.getHeight()), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        return imagen;
    }

    /** The activity the app asked to start last, created and shown as the system would; null if none. */
    public static Activity siguiente() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controlador = Robolectric.buildActivity(clase, intent).setup();
        controladores.put(controlador.get(), controlador);
        return controlador.get();
    }

    /** Back to an activity another one covered: stopped while covered, then restarted as the system does. */
    public static void volver(Activity activity) {
        controladores.get(activity).pause().stop().restart().start().resume();
    }
}

/*
 * Process-wide static helpers that the rest of the app calls for resources, preferences, debug
 * logging, device and memory facts, date formats and run-time state. cargarConfiguracion stores
 * the application context in appContext. Methods that read resources, preferences, the package
 * manager or system services go through that field, so they need that call first. Flags and values
 * coming from the server read the Parametros singleton on every call, and some of them fall back
 * to a resource value when the server string is empty.
 */
package com.telrofen;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.telrofen.datos.Database;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's configuration: the application context, resources, preferences keyed by resource id,
 * logging, device facts and the flags of the server parameters. cargarConfiguracion is called by
 * every entry point before anything else. The flags that a server parameter carries read
 * Parametros.get(), so they hold what TaskObtenerParametros.cargarParametros() loaded in this
 * process.
 */
public class Configuracion {

    private static final String TAG = "Nativo";

    public static Context appContext;

    private static List<Sticker> stickers = new ArrayList<Sticker>();
    private static long idRevistaMultirack;
    private static long edicionTest;
    private static boolean ejemplarLeido;
    private static boolean pantallaBajaResolucion;

    public static void cargarConfiguracion(Context context) {
        // Keeps the application context, not the caller's, so an Activity passed in is not held
        // alive by this static field after it finishes.
        appContext = context.getApplicationContext();
    }

    // Resources

    public static String getString(int resId) {
        return appContext.getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return appContext.getString(resId, formatArgs);
    }

    public static int getInt(int resId) {
        return appContext.getResources().getInteger(resId);
    }

    public static boolean getBoolean(int resId) {
        return appContext.getResources().getBoolean(resId);
    }

    // Preferences, keyed by the resource's entry name (R.string.x and R.bool.x both give "x").

    private static SharedPreferences preferencias() {
        // Every call fetches the same private file from the context. The setters use apply(),
        // which makes the new value visible to the next get at once and writes it to disk in the
        // background.
        return appContext.getSharedPreferences(Configuracion.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * An id that names no resource throws Resources.NotFoundException. Keys are shared across
     * types, so reading a key as String after storing it as boolean throws ClassCastException.
     */
    private static String clave(int resId) {
        return appContext.getResources().getResourceEntryName(resId);
    }

    public static boolean getPreferenciaBoolean(int resId, boolean def) {
        return preferencias().getBoolean(clave(resId), def);
    }

    public static void setPreferenciaBoolean(int resId, boolean value) {
        preferencias().edit().putBoolean(clave(resId), value).apply();
    }

    public static String getPreferenciaString(int resId, String def) {
        return preferencias().getString(clave(resId), def);
    }

    public static void setPreferenciaString(int resId, String value) {
        preferencias().edit().putString(clave(resId), value).apply();
    }

    public static int getPreferenciaInt(int resId, int def) {
        return preferencias().getInt(clave(resId), def);
    }

    public static void setPreferenciaInt(int resId, int value) {
        preferencias().edit().putInt(clave(resId), value).apply();
    }

    // Logging, only in debuggable builds. Messages take MessageFormat's {0}, {1}... placeholders; a
    // Throwable given last also goes to the log with its stack trace.

    public static void v(String msg, Object... args) {
        if (isDebuggable()) Log.v(TAG, formatear(msg, args), error(args));
    }

    public static void d(String msg, Object... args) {
        if (isDebuggable()) Log.d(TAG, formatear(msg, args), error(args));
    }

    public static void i(String msg, Object... args) {
        if (isDebuggable()) Log.i(TAG, formatear(msg, args), error(args));
    }

    public static void e(String msg, Object... args) {
        if (isDebuggable()) Log.e(TAG, formatear(msg, args), error(args));
    }

    /**
     * With no args the text is returned untouched. With args, MessageFormat treats a single quote
     * as an escape: "it's {0}" formats as "its {0}", leaving the placeholder unfilled.
     */
    private static String formatear(String msg, Object... args) {
        if (msg == null) return "null";
        return args.length > 0 ? MessageFormat.format(msg, args) : msg;
    }

    /**
     * Only the last argument is checked. A trailing Throwable is still a format argument as well,
     * so e("fallo {0}", ex) prints "fallo " plus ex.toString() and then the stack trace; with
     * null, Log prints no trace.
     */
    private static Throwable error(Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    public static boolean isDebuggable() {
        // Tests the FLAG_DEBUGGABLE bit of the installed app. A null appContext gives false, so
        // log calls made before cargarConfiguracion produce nothing.
        return appContext != null && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean debugEnEmulador() {
        // Treats a build fingerprint starting with "generic" or a product name containing "sdk" as
        // an emulator, and only in debuggable builds.
        return isDebuggable() && (Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk"));
    }

    // App and device

    public static int getIdRevista() {
        return getInt(R.integer.id_revista);
    }

    public static String app_name() {
        // Parametros strings start as "", so until a non-empty name is set this returns the
        // resource name.
        String nombre = Parametros.get().getApp_name();
        return nombre.length() > 0 ? nombre : getString(R.string.app_name);
    }

    public static String packageName() {
        return appContext.getPackageName();
    }

    private static PackageInfo paquete() {
        try {
            return appContext.getPackageManager().getPackageInfo(packageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static int versionCode() {
        return paquete().versionCode;
    }

    public static String versionName() {
        String nombre = paquete().versionName;
        return nombre != null ? nombre : "";
    }

    public static String versionAndroid() {
        return Build.VERSION.RELEASE;
    }

    public static String AndroidID() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String gcm_project_number() {
        return getString(R.string.gcm_project_number);
    }

    public static String getPublicKey() {
        return getString(R.string.clave_publica_iab);
    }

    public static String textoVersionSplash() {
        return "v" + versionName();
    }

    public static String agenteDescargas() {
        // Example: package pkg, version 2.3.1, release 9 gives "pkg/2.3.1 (Android 9)".
        return packageName() + "/" + versionName() + " (Android " + versionAndroid() + ")";
    }

    public static boolean isPermisoDeAlmacenamiento() {
        // Runtime check of the granted state only; it never asks the user for the permission.
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static Locale locale() {
        // Locale of the app's resource configuration, which can differ from the JVM default that
        // defaultLocale() returns.
        return appContext.getResources().getConfiguration().locale;
    }

    public static Locale defaultLocale() {
        return Locale.getDefault();
    }

    public static boolean esIdiomaEspañol() {
        // Compares only the language code, so es-ES and es-MX both count.
        return "es".equals(locale().getLanguage());
    }

    // Screen and memory

    /** "smartphone" (small and normal screens), "large" or "xlarge". */
    public static String tamanoScreen() {
        // Keeps only the size bits of screenLayout; SMALL, NORMAL and UNDEFINED all end in
        // "smartphone".
        int tamano = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (tamano == Configuration.SCREENLAYOUT_SIZE_XLARGE) return "xlarge";
        if (tamano == Configuration.SCREENLAYOUT_SIZE_LARGE) return "large";
        return "smartphone";
    }

    public static Point tamanoPantalla(Activity activity) {
        Point tamano = new Point();
        // getSize fills the point with the display's usable width and height in pixels, in the
        // current orientation.
        activity.getWindowManager().getDefaultDisplay().getSize(tamano);
        return tamano;
    }

    public static int dipApx(int dip) {
        // Example: 48 dip at density 2.625 gives 126 px, and at density 1.5 gives 72; Math.round
        // handles fractions such as 10 × 1.33 = 13.3 → 13.
        return Math.round(dip * appContext.getResources().getDisplayMetrics().density);
    }

    public static void setPantallaBajaResolucion(boolean baja) {
        pantallaBajaResolucion = baja;
    }

    public static boolean getPantallaBajaResolucion() {
        return pantallaBajaResolucion;
    }

    public static float getAltoBarraNavegacion() {
        Resources recursos = appContext.getResources();
        // Looks up the platform dimen by name. When the device defines none, getIdentifier returns
        // 0 and the result is 0; otherwise it is the resource size in pixels, whether or not a bar
        // is showing.
        int id = recursos.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? recursos.getDimension(id) : 0;
    }

    /** Element coordinates come in pixels of the page image. */
    public static float factorCoordenada() {
        return 1f;
    }

    /** Layer images have the resolution of the page image. */
    public static float factorLayer() {
        return 1f;
    }

    /** The VM's maximum heap, in MB. */
    public static long memoriaMaxima() {
        // Integer division truncates: a heap of 268435456 bytes gives 256, and one of 200.7 MB
        // gives 200.
        return Runtime.getRuntime().maxMemory() / FileUtils.ONE_MB;
    }

    /** Heap in use, in MB. */
    public static long memoriaDispositivo() {
        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the heap reserved so far and freeMemory its unused part, so the
        // difference counts live objects plus garbage not yet collected.
        return (runtime.totalMemory() - runtime.freeMemory()) / FileUtils.ONE_MB;
    }

    /** The device's total RAM, in MB. */
    public static long getTotalRAM() {
        ActivityManager.MemoryInfo memoria = new ActivityManager.MemoryInfo();
        ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoria);
        return memoria.totalMem / FileUtils.ONE_MB;
    }

    public static boolean tieneMinRam() {
        // Compares the truncated MB total, so a device reporting 767.9 MB counts as 767 and fails.
        return getTotalRAM() >= 768;
    }

    public static String alertaMensajeMemoriaDisponible() {
        // Fills the message resource with Almacenamiento.minimo() as its first argument.
        return getString(R.string.alerta_memoria_disponible, Almacenamiento.minimo());
    }

    // Dates and texts

    public static DateFormat formatoFechaBD() {
        // Locale.US keeps ASCII digits whatever the device locale, so stored and parsed dates
        // match. A new instance is made per call because SimpleDateFormat keeps mutable state.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static DateFormat formatoFechaHoraBD() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public static DateFormat formatoFechaRack() {
        String formato = Parametros.get().getRack_formato_fecha();
        // An empty server pattern falls back to full month name and year, in the resource locale.
        // An invalid server pattern makes the constructor throw IllegalArgumentException.
        return new SimpleDateFormat(formato.length() > 0 ? formato : "MMMM yyyy", locale());
    }

    public static DateFormat formatoFechaRackNuevo() {
        String formato = Parametros.get().getRack_formato_fecha_new();
        // Falls back to formatoFechaRack, so with both patterns empty the result is "MMMM yyyy".
        return formato.length() > 0 ? new SimpleDateFormat(formato, locale()) : formatoFechaRack();
    }

    public static Date fechaLocalBanner() {
        return new Date();
    }

    public static String quitarExtension(String archivo) {
        return FilenameUtils.removeExtension(archivo);
    }

    /** Drops accents and everything but ASCII letters, digits and spaces. */
    public static String caracteresEspeciales(String texto) {
        // NFD splits letters such as ñ into a base letter plus a combining mark, and \p{M} removes
        // the marks. Trace: "Año ¡Único!" becomes "Ano ¡Unico!", then the ASCII filter gives "Ano
        // Unico".
        String sinAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return sinAcentos.replaceAll("[^A-Za-z0-9 ]", "");
    }

    public static String mensajeCompartir() {
        // The message resource takes the displayed app name and the package name, in that order.
        return getString(R.string.mensaje_compartir, app_name(), packageName());
    }

    public static PublisherAdRequest crearAdRequest() {
        // A new request with no custom targeting on each call.
        return new PublisherAdRequest.Builder().build();
    }

    // Flags and values of the server parameters

    public static boolean tienePublicidad() {
        // Each flag below reads the shared Parametros instance when called. Before any setter
        // runs, it returns false, 0 or "", and later changes show on the next call.
        return Parametros.get().isUsa_publicidad();
    }

    public static boolean white_theme() {
        return Parametros.get().isRack_theme_white();
    }

    public static boolean esFree() {
        return Parametros.get().isUsa_modelo_free();
    }

    public static boolean esFreemium() {
        return Parametros.get().isUsa_modelo_freemium();
    }

    public static boolean usaCodigos() {
        return Parametros.get().isUsa_codigos();
    }

    public static boolean usaSuscripcionExterna() {
        return Parametros.get().isUsa_suscripcion_externa();
    }

    public static boolean usa_acceso_sin_producto() {
        return Parametros.get().isUsa_acceso_sin_producto();
    }

    public static boolean usa_solo_orientacion_vertical() {
        return Parametros.get().isUsa_solo_orientacion_vertical();
    }

    public static boolean usa_autodescargas() {
        return Parametros.get().isRack_usa_autodescargas();
    }

    public static int limite_portadas() {
        return Parametros.get().getRack_portadas_limite();
    }

    public static boolean tiene_fecha_limite_portadas() {
        return Parametros.get().isRack_portadas_tiene_fecha_limite();
    }

    public static String fecha_limite_portadas() {
        return Parametros.get().getRack_portadas_fecha_limite();
    }

    public static boolean mostrar_boton_toolbar_website() {
        return Parametros.get().isToolbar_con_website();
    }

    public static boolean mostrar_boton_toolbar_info() {
        return Parametros.get().isToolbar_con_info();
    }

    public static boolean mostrar_boton_toolbar_ayuda() {
        return Parametros.get().isToolbar_con_ayuda();
    }

    public static boolean mostrar_boton_toolbar_ediciones() {
        return Parametros.get().isToolbar_con_ediciones();
    }

    public static boolean mostrar_boton_toolbar_secciones() {
        return Parametros.get().isToolbar_con_secciones();
    }

    public static boolean mostrar_boton_toolbar_compartir() {
        return Parametros.get().isToolbar_con_compartir();
    }

    public static boolean boton_toolbar_a_la_izquierda() {
        return Parametros.get().isToolbar_boton_a_la_izquierda();
    }

    public static boolean aceleracion_por_sw() {
        return Parametros.get().isAceleracion_por_software();
    }

    public static boolean usa_google_analytics() {
        return Parametros.get().isUsa_google_analytics();
    }

    public static String ga_tracking_id_UA() {
        return Parametros.get().getGoogle_analytics_ua();
    }

    public static String ga_package_name() {
        return Parametros.get().getGoogle_analytics_package_name();
    }

    public static boolean usaComscore() {
        return Parametros.get().isUsaComscore();
    }

    public static String getComscoreClientC2() {
        return Parametros.get().getComscoreCustomerC2();
    }

    public static String getComscorePublisherSecret() {
        return Parametros.get().getComscorePublisherSecret();
    }

    public static String getURLBaseImagenes() {
        return Parametros.get().getUrl_imagenes();
    }

    public static String urlContactoWebsite() {
        return Parametros.get().getUrl_website();
    }

    // Flags of this build (res/values/bools.xml)

    public static boolean usa_usa_p88_login_rack() {
        // These values come from compiled resources, so they are fixed per build, unlike the
        // server flags above.
        return getBoolean(R.bool.usa_usa_p88_login_rack);
    }

    public static boolean conNavegacionHorizontal() {
        return getBoolean(R.bool.con_navegacion_horizontal);
    }

    public static boolean muestraLogoPublishDocumento() {
        return getBoolean(R.bool.muestra_logo_publish_documento);
    }

    public static boolean botonToolbarHaceBack() {
        return getBoolean(R.bool.boton_toolbar_hace_back);
    }

    // State of this run

    public static List<Sticker> getStickers() {
        // Returns the held list itself, so a caller that modifies it changes what every other
        // caller sees.
        return stickers;
    }

    public static void setStickers(List<Sticker> lista) {
        // Replaces the reference as given; a null stays null for later getStickers calls.
        stickers = lista;
    }

    /** The magazine picked in the multirack; this app's own until one is picked. */
    public static long getIdRevistaMultirack() {
        // Any value of 0 or less, including the initial 0, falls back to R.integer.id_revista, so
        // setIdRevistaMultirack(0) resets it.
        return idRevistaMultirack > 0 ? idRevistaMultirack : getIdRevista();
    }

    public static void setIdRevistaMultirack(long idRevista) {
        idRevistaMultirack = idRevista;
    }

    public static void setEdicionTest(long edicion) {
        edicionTest = edicion;
    }

    public static void setEjemplarLeido(boolean leido) {
        ejemplarLeido = leido;
    }

    /** The newest stored cover of this magazine, or 0 when none is stored. */
    public static long getPrimerPortada() {
        try {
            List<Portada> portadas = Database.portadasDescendientes(getIdRevista());
            // Takes the first element of the list Database.portadasDescendientes returns for this
            // app's magazine.
            return portadas.isEmpty() ? 0 : portadas.get(0).idPortada;
        } catch (SQLException e) {
            // The exception is the last argument, so debuggable builds log its stack trace. The
            // caller gets 0, the same as when nothing is stored.
            v("No se pudo leer la primera portada {0}", e);
            return 0;
        }
    }
}

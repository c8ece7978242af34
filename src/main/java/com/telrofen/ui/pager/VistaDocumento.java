/*
 * Displays one Documento as a horizontally paged list of cajones, each page a VistaCajon that
 * Adaptador builds for the cajon's resolved Efecto. onCreate loads the document, its cajon ids and
 * its effects. The ids are kept twice: cajones is the live list and copiaCajones stays untouched.
 * mostrarDocumento then assembles the layout stack of progress bar, pager, toolbar, share panel
 * and reading-mode button. When paging settles, CambiaPaginaListener refreshes the current page,
 * analytics, banners and power-flip screens; in landscape DOUBLE_TRUCK cajones absorb the cajon
 * after them and portrait restores the full list. efectoDeCajon resolves and caches each cajon's
 * effect, and the public statics cajonD, seccionD and periodoD carry the current position for
 * banners and analytics.
 */
package com.telrofen.ui.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.j256.ormlite.dao.ForeignCollection;
import com.telrofen.Configuracion;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Efecto.TipoEfecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.social.Correo;
import com.telrofen.social.Facebook;
import com.telrofen.social.Twitter;
import com.telrofen.social.Whatsapp;
import com.telrofen.social.instagram;
import com.telrofen.ui.ActividadCarrito;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.ActividadDeFragmentoPF;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.ui.widget.ActividadLecturaComoda;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.FragmentoCalendario;
import com.telrofen.ui.widget.FragmentoGaleria;
import com.telrofen.ui.widget.FragmentoIntersticial;
import com.telrofen.ui.widget.FragmentoRSS_SP;
import com.telrofen.ui.widget.FragmentoRSS_TB;
import com.telrofen.ui.widget.FragmentoVideo;
import com.telrofen.ui.widget.FragmentoWeb;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.ui.widget.VistaToolbar;
import com.telrofen.utils.Animacion;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.ConstantesRevistas;
import com.telrofen.utils.DoblePagina;
import com.telrofen.web.RespuestaExterna;
import com.telrofen.web.ServicioSuscripcion;
import com.telrofen.web.TaskObtenerStickers;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VistaDocumento extends AppCompatActivity {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the key strings must
     * match on both sides of a save and restore.
     */
    private static final String TRASLACION_INICIAL = "TRASLACION_INICIAL";
    private static final String NUMERO_PAGINA = "NUMERO_PAGINAL";
    private static final String PAGINA_ANTERIOR = "PAGINA_ANTERIOR";
    private static final String CAJON_ANTERIOR = "CAJON_ANTERIOR";
    /**
     * Intent extras read in onCreate: the Documento id, where 0 or a missing value leaves no
     * document loaded, and an optional cajon given as text and parsed with new BigDecimal; text
     * that fails to parse is logged and the restored or default cajon stays.
     */
    public final static String EXTRA_DOCUMENTO_ID = "com.telrofen.DOCUMENTO_ID";
    public final static String EXTRA_CAJON = "com.telrofen.CAJON";
    private Button botonLecturaComoda;
    private View layoutBotonLectura;
    /**
     * Target y positions for the reading-mode button layout, recomputed on every orientation
     * change; fabLCPosicionAjustada uses the adjusted one and fabLCPosicionOriginal the original
     * one, which is also applied one second after the layout is built.
     */
    private float trasladarPosicionAjustada;
    private float trasladarPosicionOriginal;
    /**
     * True when the first page of the first cajon has orientation "H"; such editions are locked to
     * landscape, skip power-flip screens on settle and on rotation, and decide whether
     * OPPOSITE_TRAY may free rotation.
     */
    private boolean edicionEnHorizontal = false;
    /**
     * Static, so the value is shared by every instance of this activity and survives its
     * recreation within the process.
     */
    private static boolean colocarBannerInt;
    /**
     * One interstitial object per ad unit id, created on first request by getIntersticial and
     * reused afterwards.
     */
    private Map<String, PublisherInterstitialAd> intersticiales = new HashMap<>();
    /**
     * Sections whose interstitial has already been shown; an absent key counts as not shown.
     */
    private Map<Long, Boolean> seccionesIntersticialMostrado = new HashMap<>();
    private Context context;
    private RelativeLayout layoutDoc;
    private ImageView logo88;
    /**
     * Main-looper handler used only for delayed interstitials, so mostrarIntersticial can drop
     * every pending one with removeCallbacksAndMessages(null) without touching other posted work.
     */
    private Handler handlerIntersticial = new Handler(Looper.getMainLooper());
    private FloatingActionButton fabLecturaComoda;

    /**
     * Sticker fetch started from onCreate only when Configuracion has no stickers yet; a null
     * result keeps the current list, any other result replaces it.
     */
    private static class ObtenerStickers extends TaskObtenerStickers {
        ObtenerStickers(long idRevista, boolean forzar) {
            super(idRevista, forzar);
        }

        @Override
        protected void onPostExecute(List<Sticker> stickers) {
            super.onPostExecute(stickers);
            if (stickers != null)
                Configuracion.setStickers(stickers);
        }
    }

    /**
     * ViewPager whose finger swiping works only when horizontal navigation is configured and
     * scrollEnabled is true; otherwise both touch methods return false, so gestures never move
     * pages, while setCurrentItem calls from code still do.
     */
    public class CustomViewPager extends ViewPager {
        boolean scrollEnabled = true;
        /**
         * Read once when the pager is built, so later configuration changes do not affect this
         * pager.
         */
        boolean navHorizontal = Configuracion.conNavegacionHorizontal();

        public CustomViewPager(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            if (navHorizontal) {
                if (this.scrollEnabled) {
                    return super.onTouchEvent(event);
                }
            }
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (navHorizontal) {
                if (this.scrollEnabled) {
                    return super.onInterceptTouchEvent(event);
                }
            }
            return false;
        }

        public void setScrollEnabled(boolean scrollEnabled) {
            this.scrollEnabled = scrollEnabled;
        }
    }

    private CustomViewPager pager;

    /**
     * Holds the per-page work; most of it runs once a swipe or programmatic move has come to rest,
     * not on every frame of the scroll.
     */
    public class CambiaPaginaListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

            switch (state) {
                // Settled on a page: the progress indicator shows again and position state and
                // analytics are refreshed. The effect then decides between a power-flip screen in
                // landscape and a banner reload in portrait.
                case ViewPager.SCROLL_STATE_IDLE:
                    mostrarProgreso();
                    // The position is recorded before efectoActual and cajonActual read the pager,
                    // so the saved index, the effect and cajonAnterior all refer to the same page.
                    paginaAnterior = pager.getCurrentItem();
                    setPaginaActual(false);
                    Efecto efecto = efectoActual();
                    cajonAnterior = cajonActual();
                    Configuracion.v("Efecto Actual: " + efecto.toString());
                    // With no pending target page destinoPaginaVertical is -1, so analytics report
                    // page 1; a pending target of 3 reports 5.
                    analyticsEventosPager(destinoPaginaVertical + 2);
                    // On devices below 768 per Configuracion.getTotalRAM, a portrait DOUBLE_TRUCK
                    // page whose pathPaginaDT file is absent is passed to DoblePagina together
                    // with the page numbered one higher; nothing runs if that next page is not in
                    // the database.
                    if (null != pagina && !pagina.pathPaginaDT().exists() && Configuracion.getTotalRAM() < 768) {
                        if (efecto.tipo() == TipoEfecto.DOUBLE_TRUCK) {
                            if (orientacion == Configuration.ORIENTATION_PORTRAIT) {
                                Pagina pp = Database.paginaDocumento(documento.idDocumento, pagina.numeroPagina + 1);
                                if (pp != null) {
                                    new DoblePagina(pagina, pp).execute();
                                }
                            }
                        }
                    }
                    // In landscape, STOP, DOUBLE_TRUCK and OPPOSITE_TRAY only log an analytics
                    // event, while any other effect opens its power-flip screen unless the edition
                    // itself is horizontal.
                    if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
                        switch (efecto.tipo()) {
                            case STOP:
                                Analytics.evento("Power-Flip", "stop", packageGA, 0);
                                break;
                            case DOUBLE_TRUCK:
                                Analytics.evento("Power-Flip", "double-truck", packageGA, 0);
                                break;
                            case OPPOSITE_TRAY:
                                Analytics.evento("Power-Flip", "opposite-tray", packageGA, 0);
                                break;
                            default:
                                if (!edicionEnHorizontal) {
                                    mostrarPowerFlip();
                                }
                                break;
                        }
                    } else {
                        // Portrait settles reload the banners; this cancels any banner task still
                        // running and uses the section set by analyticsEventosPager just above.
                        taskBanners();
                    }
                    // These run after the effect handling. mostrarOcultar applies and clears
                    // destinoPaginaVertical, verificarVMHVista may restart the whole process when
                    // memory is high, and verificarGirosPantalla relocks or frees rotation for the
                    // new effect.
                    mostrarOcultar();
                    verificarVMHVista();
                    verificarGirosPantalla();
                    break;
                // Progress bar and logo are hidden as soon as dragging starts and return at the
                // next settle.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    cancelarProgreso();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // vistaParaPosicion only holds pages the adapter has instantiated, so a position
            // without a view sets numeroPagina to 0 and leaves pagina unchanged.
            VistaCajon vc = vistaParaPosicion.get(position);
            if (null != vc) {
                List<Pagina> pp = Database.paginasDeCajonEnDocumento(documento.idDocumento, vc.getCajon());
                // The first Pagina of the cajon becomes the current page, which the share buttons
                // and reading mode read; numeroPagina stores its page number, not the pager
                // position.
                pagina = pp.get(0);
                if (pagina != null) {
                    numeroPagina = pagina.numeroPagina;
                } else {
                    numeroPagina = 0;
                }
                cajonAnterior = cajonActual();
            } else {
                numeroPagina = 0;
            }
            // Any reading-mode button left from the previous page is hidden, and an open launch
            // button closes without starting the reading activity.
            ocultarBotonLecturaComoda();
            if (null != botonLecturaComoda &&
                    botonLecturaComoda.getVisibility() == View.VISIBLE) {
                ocultarLanzarLecturaComoda(false);
            }
        }
    }

    /**
     * Current page, set on selection and by setPaginaCajon; the share handlers and
     * actividadLecturaComoda read it at click time.
     */
    public Pagina pagina;
    private Documento documento;
    /**
     * cajones is what the adapter pages through, and it shrinks in landscape when DOUBLE_TRUCK
     * cajones absorb their neighbours. copiaCajones keeps the full portrait order and is used to
     * restore it and to map cajon ids in gotoPage and ajustarPaginas.
     */
    private List<BigDecimal> cajones = new ArrayList<>();
    private List<BigDecimal> copiaCajones = new ArrayList<>();
    private List<Efecto> efectos = new ArrayList<>();
    /**
     * Resolved effect per cajon, filled by efectoDeCajon; entries are never cleared, so an effect
     * created there on first lookup is reused for the rest of the activity's life.
     */
    private Map<BigDecimal, Efecto> efectoDeCajonCache = new HashMap<>();
    /**
     * Pager position to the VistaCajon built for it, added in instantiateItem and removed in
     * destroyItem.
     */
    private SparseArray<VistaCajon> vistaParaPosicion = new SparseArray<>();
    /**
     * Zero-based page inside a cajon to open next, or -1 for none; gotoPage sets it, and
     * mostrarOcultar applies and resets it.
     */
    private Integer destinoPaginaVertical = -1;
    /**
     * Pager index to restore or remap; saved as PAGINA_ANTERIOR and used by cajonActual when
     * neither the pager nor numeroPagina gives a position.
     */
    private int paginaAnterior = -1;
    /**
     * Cajon id used to find the same cajon again after cajones is rebuilt or shortened on
     * rotation; it is saved across recreation as text.
     */
    private BigDecimal cajonAnterior;
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    private long seccionInicial;
    private String packageGA;
    /**
     * Public statics holding the current period, cajon and section; analyticsEventosPager sets all
     * three in portrait and mostrarPowerFlip sets period and cajon.
     */
    public static String periodoD;
    public static int cajonD;
    public static long seccionD;
    private TaskBannersDoc taskBanners;
    /**
     * Page number of the current Pagina, not a pager index; cajonActual uses numeroPagina - 1 as
     * an index only before the pager exists.
     */
    private int numeroPagina = 0;
    private int orientacion;
    /**
     * mostrandoCompartir is true while the share panel is open and moviendoCompartir while either
     * slide animation runs; every share toggle returns early while moviendoCompartir is true.
     */
    public boolean mostrandoCompartir;
    public boolean moviendoCompartir;
    /**
     * True until the first onResume chooses the entry transition; saved in state so a recreated
     * activity uses the return transition.
     */
    private boolean traslacionInicial;
    private ProgressBar bar;
    private View vistaCompartir;
    private VistaToolbar vistaToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before any view is created, so the pager and inflated layouts use the
        // no-action-bar Holo or Material theme for the API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        else setTheme(android.R.style.Theme_Material_NoActionBar);
        Configuracion.cargarConfiguracion(getApplicationContext());
        // Screens whose width from tamanoPantalla is 540 or less are flagged as low resolution;
        // 540 counts and 541 does not.
        Configuracion.setPantallaBajaResolucion(Configuracion.tamanoPantalla(this).x <= 540);
        context = Configuracion.appContext;
        traslacionInicial = true;
        mostrandoCompartir = false;
        moviendoCompartir = false;
        // Stickers are fetched in the background only when none are loaded, with forzar false.
        if (Configuracion.getStickers().isEmpty())
            new ObtenerStickers(Configuracion.getIdRevista(), false).execute();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The orientation is read after any portrait lock request, and every later portrait or
        // landscape branch in this class uses the stored orientacion.
        if (Configuracion.usa_solo_orientacion_vertical()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        orientacion = getResources().getConfiguration().orientation;
        paginaAnterior = 0;
        numeroPagina = 0;
        // The external subscription is rechecked only for freemium builds with internet when the
        // stored flag says it was valid; the check rewrites that flag with the server's answer.
        boolean suscripcion_vigente_ok = Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
        // se disparan los procesos para verificacion de suscripcion en la web
        if (Configuracion.esFreemium() && Conectividad.tieneInternet() && suscripcion_vigente_ok) {
            verificarSuscripcionExterna();
        }
        // Saved state overrides the defaults set above; CAJON_ANTERIOR falls back to "0" when
        // missing.
        if (null != savedInstanceState) {
            traslacionInicial = savedInstanceState.getBoolean(TRASLACION_INICIAL, traslacionInicial);
            numeroPagina = savedInstanceState.getInt(NUMERO_PAGINA, 0);
            paginaAnterior = savedInstanceState.getInt(PAGINA_ANTERIOR, 0);
            cajonAnterior = new BigDecimal(savedInstanceState.getString(CAJON_ANTERIOR, "0"));
        }
        // Extras are read after saved state, so a cajon passed in the intent replaces the restored
        // cajonAnterior.
        Bundle extras = getIntent().getExtras();
        long docid = 0;
        if (extras != null) {
            docid = extras.getLong(EXTRA_DOCUMENTO_ID);
            String idCajon = extras.getString(EXTRA_CAJON);
            if (idCajon != null) {
                try {
                    cajonAnterior = new BigDecimal(idCajon);
                } catch (Exception e) {
                    Configuracion.v("No se puede procesar el cajon de notificacion " + idCajon);
                }
            }
        }
        if (docid > 0) {
            try {
                // The document, its ordered cajones, its effects and the first page of the current
                // cajon are loaded here; SQL errors and a cajon without pages are only logged.
                documento = DatabaseHelper.get(Documento.class).queryForId(docid);
                cajones = Database.cajonesDeDocumento(documento.idDocumento);
                copiaCajones.addAll(cajones);
                // indexOf compares with BigDecimal.equals, which also compares scale, so a saved
                // 3.0 does not find cajon 3 and paginaAnterior keeps its value. Example: cajones
                // [1, 2, 3] with cajonAnterior 3 gives paginaAnterior 2.
                int cajonIndice = cajones.indexOf(cajonAnterior);
                if (-1 != cajonIndice) {
                    paginaAnterior = cajonIndice;
                }
                // The document's effect collection is copied into a plain list that efectoDeCajon
                // scans in order.
                efectos = new ArrayList<>(documento.efectos);
                pagina = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajonActual()).get(0);
            } catch (IndexOutOfBoundsException | SQLException e) {
                Configuracion.v("Error obteniendo ejemplar para mostrar", e);
            }
        }
        // Order matters. paginasCajonesIniciales sets edicionEnHorizontal and cajonAnterior before
        // mostrarDocumento builds the pager, and mostrarDocumento creates the layoutDoc, pager and
        // vistaToolbar that the steps below add to or read.
        paginasCajonesIniciales();

        mostrarDocumento();

        analyticsEventosPager(destinoPaginaVertical + 2);

        // Opening in landscape on a cajon with a screen effect goes straight to its power-flip
        // activity.
        if (tieneEfecto() && orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            mostrarPowerFlip();
        }

        // Full-size container for interstitial fragments, added last so it sits above the other
        // children; it stays empty until mostrarIntersticial fills it.
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        frame.setId(R.id.contenedorAvisoIntersticial);
        layoutDoc.addView(frame);

        // The section last set by analyticsEventosPager during setup is kept as the starting
        // section.
        seccionInicial = seccionD;

        taskBanners();

        mostrarBarraCarrito();
    }

    /**
     * Adds the cart bar only when some element of the document is of type CARRITO. The bar shows
     * the page counter, refreshed on every settle, and the cart count, also refreshed in onResume.
     */
    private void mostrarBarraCarrito() {
        ForeignCollection<Partida> partidas = documento.partidas;
        Configuracion.v("Partidas {0} {1}", partidas.size(), partidas.toArray());

        boolean tieneCarrito = false;
        List<Elemento> elementos = Database.elementosDeDocumento(documento.idDocumento);
        for (Elemento e : elementos) {
            if (e.tipo() == Elemento.TipoElemento.CARRITO) {
                tieneCarrito = true;
                break;
            }
        }
        if (!tieneCarrito)
            return;

        // Inflating with attachToRoot true adds the bar to layoutDoc and returns layoutDoc, so the
        // button lookup below searches the whole layout.
        View barra_carrito = getLayoutInflater().inflate(R.layout.barra_carrito, layoutDoc, true);

        actualizarContadorPaginas();
        actualizarCuentaCarrito();

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    actualizarContadorPaginas();
                }
            }
        });
        ImageButton botonCarrito = (ImageButton) barra_carrito.findViewById(R.id.boton_carrito);
        botonCarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarCarrito();
            }
        });
    }

    /**
     * Shows the one-based position over the adapter count, for example item 0 of 12 shows "1 /
     * 12"; in landscape the count is that of the shortened list.
     */
    private void actualizarContadorPaginas() {
        TextView cuentaPaginas = (TextView) findViewById(R.id.contador_paginas);
        String s = String.format(Locale.US, "%d / %d", pager.getCurrentItem() + 1, pager.getAdapter().getCount());
        cuentaPaginas.setText(s);
    }

    private void mostrarCarrito() {
        Intent i = new Intent(getApplicationContext(), ActividadCarrito.class);
        i.putExtra(EXTRA_DOCUMENTO_ID, documento.idDocumento);
        startActivity(i);
    }

    /**
     * Looks the counter up in layoutDoc and does nothing when no cart bar was added, so onResume
     * can call it for every document.
     */
    public void actualizarCuentaCarrito() {
        TextView cuentaCarrito = (TextView) layoutDoc.findViewById(R.id.cuenta_carrito);
        if (cuentaCarrito != null) {
            long cuenta = Database.contarPartidasDeDocumento(documento.idDocumento);
            String s = String.format(Locale.US, "%d", cuenta);
            cuentaCarrito.setText(s);
        }
    }

    /**
     * From the first page the toolbar's back leaves the activity through onBackPressed; from any
     * other page it animates back to the first page.
     */
    public void toolbarBack() {
        int i = pager.getCurrentItem();
        if (i == 0) {
            onBackPressed();
        } else {
            pager.setCurrentItem(0, true);
        }
    }

    /**
     * Shows a progress dialog, which the callback dismisses in both outcomes; the toasts are
     * posted to the main looper so they appear whatever thread the callback runs on.
     */
    private void verificarSuscripcionExterna(){
        final ProgressDialog dialogo = new ProgressDialog(this);
        dialogo.setMessage(Configuracion.getString(R.string.verficando_suscripcion));
        dialogo.show();
        // en caso de no estar habilitada la suscripcion se procede a saltear este paso
        if (Configuracion.getPreferenciaBoolean( R.bool.suscripcion_vigente_ok,false)) {
            // Verificamos la suscripcion segun los datos cargados
            String usuario = Configuracion.getPreferenciaString(R.string.usuario_suscripcion_ext, "");
            String contrasena = Configuracion.getPreferenciaString(R.string.contrasena_suscripcion_ext, "");
            ServicioSuscripcion.verificarSuscripcion(usuario, contrasena, new Callback<RespuestaExterna>() {
                @Override
                public void callback(RespuestaExterna respuesta) {
                    if (respuesta != null && respuesta.aceptado) {
                        dialogo.dismiss();
                        Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok,true);
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, getResources().getString(R.string.suscripcion_activa), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{
                        dialogo.dismiss();
                        Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok,false);
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, getResources().getString(R.string.suscripcion_expirada), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reads the orientation of the first page of the first cajon, builds the analytics path, and
     * picks cajonAnterior from paginaAnterior when none was restored or passed in.
     */
    private void paginasCajonesIniciales() {
        try {
            Pagina pagina = Database.paginasDeCajonEnDocumento(documento.idDocumento,
                    cajones.get(0)).get(0);
            edicionEnHorizontal = pagina.orientacion.equalsIgnoreCase("H");
            if (edicionEnHorizontal) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Analytics label of the form package/period/cajon/N, where N is the static cajonD as it
        // stands when this runs.
        packageGA = Configuracion.ga_package_name().concat("/").concat(documento.periodoStr).concat("/cajon/")
                .concat(String.valueOf(cajonD));


        try {
            // An index past the end leaves cajonAnterior null, for example paginaAnterior 5 with
            // five cajones.
            if (null == cajonAnterior && cajones.size() > paginaAnterior) {
                cajonAnterior = cajones.get(paginaAnterior);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only in landscape for an effect outside DOUBLE_TRUCK, OPPOSITE_TRAY and STOP.
     */
    private boolean tieneEfecto() {
        Efecto efecto = efectoActual();
        return orientacion == Configuration.ORIENTATION_LANDSCAPE && null != efecto &&
                EnumSet.complementOf(EnumSet.of(TipoEfecto.DOUBLE_TRUCK, TipoEfecto.OPPOSITE_TRAY, TipoEfecto.STOP))
                        .contains(efecto.tipo());
    }

    /**
     * Builds the view stack in child order, so later children draw above earlier ones: progress
     * bar and optional logo, pager, toolbar, share panel and reading-mode button. The content view
     * is set only once all are added.
     */
    private void mostrarDocumento() {
        layoutDoc = new RelativeLayout(context);
        if (Configuracion.white_theme()) {
            layoutDoc.setBackgroundColor(Color.WHITE);
        } else {
            layoutDoc.setBackgroundResource(R.color.black);
        }
        // Muestra el logo de 88
        if (Configuracion.muestraLogoPublishDocumento()) {
            agregarLogoPublish();
        }
        bar = new ProgressBar(context);
        //noinspection ResourceType
        RelativeLayout.LayoutParams paramsP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsP.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.setLayoutParams(paramsP);
        layoutDoc.addView(bar);
        pager = new CustomViewPager(context);
        pager.setAdapter(new Adaptador());
        // The starting index comes from saved state, from the intent cajon or is 0; in landscape
        // verificarDoubleTruck below may replace it.
        pager.setCurrentItem(paginaAnterior, true);
        pager.addOnPageChangeListener(new CambiaPaginaListener());
        // Three pages on each side stay instantiated, so vistaParaPosicion normally holds up to
        // seven views around the current one.
        pager.setOffscreenPageLimit(3);
        // For ConstantesRevistas.SEVEN_DAYS with ads and internet the portrait pager is shifted up
        // by dipApx(33); onConfigurationChanged resets it in landscape and reapplies it in
        // portrait.
        if (Configuracion.tienePublicidad()) {
            if (Conectividad.tieneInternet()) {
                if (Configuracion.getIdRevista() == ConstantesRevistas.SEVEN_DAYS) {
                    if (orientacion == Configuration.ORIENTATION_PORTRAIT)
                        pager.setTranslationY(Configuracion.dipApx(-33));
                }
            }
        }
        layoutDoc.addView(pager);
        vistaToolbar = new VistaToolbar(this);
        //noinspection ResourceType
        vistaToolbar.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        vistaToolbar.setDocumento(documento);
        vistaToolbar.bringToFront();
        layoutDoc.addView(vistaToolbar);

        vistaCompartir = getLayoutInflater().inflate(R.layout.layout_dialog_compartir, layoutDoc, false);
        //noinspection ResourceType
        RelativeLayout.LayoutParams paramsC = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsC.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paramsC.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        vistaCompartir.setLayoutParams(paramsC);

        // The panel starts invisible, and getHeight is still 0 before layout, so the initial
        // translation is 0; mostrarCompartir later slides it up from its measured height.
        vistaCompartir.setVisibility(View.INVISIBLE);
        vistaCompartir.setTranslationY(vistaCompartir.getHeight());
        accionesBotones(vistaCompartir);
        layoutDoc.addView(vistaCompartir);

        // Landscape keys the button's y positions to the screen width, portrait to its height.
        // Example: a portrait height of 1920 gives an adjusted y of 960 and an original y of 1920
        // minus dipApx(136).
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            trasladarPosicionAjustada = Configuracion.dipApx(72);
            trasladarPosicionOriginal = (float) Configuracion.tamanoPantalla(this).x - Configuracion.dipApx(136);
        } else {
            trasladarPosicionAjustada = Configuracion.tamanoPantalla(this).y / 2;
            trasladarPosicionOriginal = (float) Configuracion.tamanoPantalla(this).y - Configuracion.dipApx(136);
        }

        layoutBotonLectura = getLayoutInflater().inflate(R.layout.layout_lectura_comoda_boton, layoutDoc, false);
        RelativeLayout.LayoutParams paramsLC = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLC.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paramsLC.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The 500 px bottom margin set next replaces the 0 bottom margin given by setMargins.
        paramsLC.setMargins(0, 100, 16, 0);
        paramsLC.bottomMargin = 500;
        layoutBotonLectura.setLayoutParams(paramsLC);

        fabLecturaComoda = (FloatingActionButton) layoutBotonLectura.findViewById(R.id.fab_lectura_comoda);
        // The reading-mode FAB starts hidden; mostrarBotonLecturaComoda shows it and every page
        // selection hides it again.
        fabLecturaComoda.hide();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fabLecturaComoda.setElevation(24);
        }

        botonLecturaComoda = (Button) layoutBotonLectura.findViewById(R.id.boton_lanzar_lectura_comoda);
        botonLecturaComoda.setVisibility(View.INVISIBLE);
        botonLecturaComoda.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        botonLecturaComoda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocultarLanzarLecturaComoda(true);
            }

        });

        fabLecturaComoda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (botonLecturaComoda.getVisibility() == View.VISIBLE) {
                    ocultarLanzarLecturaComoda(false);
                } else {
                    mostrarLanzarLecturaComoda();
                }
            }
        });

        layoutDoc.addView(layoutBotonLectura);

        // new Handler() binds to the main looper because onCreate runs on it; after one second the
        // button layout is animated to its resting y for the current orientation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                fabLCPosicionOriginal();
            }
        }, 1000);
        setContentView(layoutDoc);
        Configuracion.setEjemplarLeido(true);
        // In landscape the double-truck collapse runs at once, now that the pager and its adapter
        // exist.
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            verificarDoubleTruck();
        }
    }

    /**
     * Adds the logo centred and shifted down by dipApx(50), scaled to a fixed 300 by 150 pixel
     * bitmap; mostrarProgreso and cancelarProgreso show and hide it together with the progress
     * bar.
     */
    private void agregarLogoPublish() {
        logo88 = new ImageViewRecicladora(context);
        //noinspection ResourceType
        final RelativeLayout.LayoutParams paramsL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsL.addRule(RelativeLayout.CENTER_IN_PARENT);
        logo88.setLayoutParams(paramsL);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.desktop_logo);
        Bitmap bmpr = Bitmap.createScaledBitmap(bmp, 300, 150, true);
        logo88.setImageBitmap(bmpr);
        logo88.setTranslationY(Configuracion.dipApx(50));
        layoutDoc.addView(logo88);
    }

    /**
     * Opens the full-screen activity for the current cajon's effect: calendar, gallery, map, RSS,
     * video or website, each given the effect id or the value it needs. Any other type opens
     * nothing.
     */
    private void mostrarPowerFlip() {
        Efecto efecto = efectoActual();
        // The screens report the cajon and period, which analyticsEventosPager sets only in portrait.
        cajonD = cajonActual().intValue();
        periodoD = String.valueOf(documento.periodoStr);
        TipoEfecto tipo = TipoEfecto.deTipo(efecto.tipo);
        switch (tipo) {
            case CALENDAR:
                Analytics.evento("Power-Flip", "calendario", packageGA, 0);
                Intent intent = new Intent(context, ActividadDeFragmentoPF.class)
                        .putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoCalendario.class)
                        .putExtra(FragmentoCalendario.EXTRA_EFECTO, efecto.idEfecto);
                startActivity(intent);
                break;
            case GALLERY:
                Analytics.evento("Power-Flip", "galeria", packageGA, 0);
                intent = new Intent(context, ActividadDeFragmentoPF.class)
                        .putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoGaleria.class)
                        .putExtra(FragmentoGaleria.EXTRA_EFECTO, efecto.idEfecto);
                startActivity(intent);
                break;
            case MAPS:
                Analytics.evento("Power-Flip", "mapa", packageGA, 0);
                // The effect is refreshed from the database before its datos are read, and only
                // the first EfectoDato's url is used; an effect without data gives an empty
                // address.
                efecto.refresh();
                String direccion = "";
                //noinspection LoopStatementThatDoesntLoop
                for (EfectoDato e : efecto.datos) {
                    direccion = e.url;
                    break;
                }
                intent = new Intent(context, ActividadMapa.class)
                        .putExtra(ActividadMapa.DIRECCION, direccion)
                        .putExtra(ActividadMapa.EFECTO, efecto.idEfecto);
                startActivity(intent);
                break;
            case RSS:

                // Phones get the phone RSS fragment inside ActividadDeFragmento; other screen
                // sizes get the tablet fragment inside ActividadDeFragmentoPF.
                if (Configuracion.tamanoScreen().equals("smartphone")) {
                    intent = new Intent(context, ActividadDeFragmento.class)
                            .putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoRSS_SP.class)
                            .putExtra(FragmentoRSS_SP.EXTRA_EFECTO, efecto.idEfecto);
                    startActivity(intent);
                } else {
                    intent = new Intent(context, ActividadDeFragmentoPF.class)
                            .putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoRSS_TB.class)
                            .putExtra(FragmentoRSS_TB.EXTRA_EFECTO, efecto.idEfecto);
                    startActivity(intent);
                }
                break;
            case VIDEO:
                intent = new Intent(context, ActividadDeFragmentoPF.class)
                        .putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoVideo.class)
                        .putExtra(FragmentoVideo.EXTRA_EFECTO, efecto.idEfecto);
                startActivity(intent);
                break;
            case WEBSITE:
                // The configured site URL is the fallback when the effect has no data, and the
                // analytics label includes the URL actually opened.
                String url = Configuracion.getString(R.string.url_website);
                efecto.refresh();
                //noinspection LoopStatementThatDoesntLoop
                for (EfectoDato e : efecto.datos) {
                    url = e.url;
                    break;
                }
                intent = new Intent(context, ActividadDeFragmentoPF.class)
                        .putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoWeb.class)
                        .putExtra(FragmentoWeb.EXTRA_URL, url);
                startActivity(intent);
                Analytics.evento("Power-Flip", "website", packageGA.concat("/url/").concat(url), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Landscape collapse: each DOUBLE_TRUCK cajon removes the one after it from cajones and the
     * adapter rebuilds. The pager then returns to cajonAnterior or, if that cajon is gone, to the
     * index ajustarPaginas computes.
     */
    private void verificarDoubleTruck() {
        int size = cajones.size();
        Efecto p;

        // Removals shorten the list while size stays fixed, so the last indexes throw and are
        // absorbed by the catch. Example: [1 DT, 2, 3 DT, 4, 5] drops 2, then 4, leaving [1, 3,
        // 5].
        for (int i = 0; i < size; i++) {
            try {
                p = efectoDeCajon(cajones.get(i));
                if (p.tipo() == TipoEfecto.DOUBLE_TRUCK && i + 1 < cajones.size()) {
                    // Eliminar la pagina siguiente de paginas
                    cajones.remove(i + 1);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // Notificar cambio de cantida de paginas
        pager.getAdapter().notifyDataSetChanged();

        // A null cajonAnterior throws on each comparison and is absorbed, which leaves pagmoved
        // false and falls back to ajustarPaginas.
        boolean pagmoved = false;
        for (int i = 0; i < cajones.size(); i++) {
            try {
                if (cajonAnterior.equals(cajones.get(i)) && !pagmoved) {
                    pager.setCurrentItem(i, false);
                    pagmoved = true;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        if (!pagmoved) {
            ajustarPaginas();
        }
    }

    /**
     * Maps a portrait index to its landscape index. Each DOUBLE_TRUCK cajon that comes before the
     * index in copiaCajones dropped the cajon after it, so one is subtracted per DOUBLE_TRUCK
     * cajon, clamped at zero. Example: paginaAnterior 5 with three DOUBLE_TRUCK cajones before it
     * gives 5 - 3 = 2. It only acts in landscape once the pager exists.
     */
    private void ajustarPaginas() {
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE && null != pager) {
            double npag = paginaAnterior;
            double tot = 0;
            Efecto p;
            for (int i = 0; i < copiaCajones.size(); i++) {
                try {
                    p = efectoDeCajon(copiaCajones.get(i));
                    if (i != npag) {
                        if (p.tipo() == TipoEfecto.DOUBLE_TRUCK) {
                            tot++;
                        }
                    } else break;
                } catch (IndexOutOfBoundsException e) {
                    e.getMessage();
                }
            }
            if (tot > 0) {
                npag = npag - tot;
                if (npag > 0) {
                    paginaAnterior = (int) npag;
                } else
                    paginaAnterior = 0;
            }
            pager.setCurrentItem(paginaAnterior, false);
        }
    }

    public Documento getDocumento() {
        return documento;
    }

    /**
     * Shows the VistaCajon at the current position and hides every other Ocultable child; it runs
     * after each adapter update through finishUpdate and after each settle.
     */
    private void mostrarOcultar() {
        int cp = pager.getCurrentItem();
        VistaCajon vc = vistaParaPosicion.get(cp);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (v instanceof Ocultable) {
                Ocultable o = (Ocultable) v;
                if (o == vc) {
                    o.mostrar();
                    if (destinoPaginaVertical > -1) {
                        ((VistaCajon) o).gotoPage(destinoPaginaVertical);
                    }
                } else {
                    o.ocultar();
                }
            }
        }
        destinoPaginaVertical = -1;
    }

    /**
     * These rotation rules apply only to horizontal editions. On an OPPOSITE_TRAY cajon rotation
     * is freed unless the app is portrait-only, and on any other cajon landscape is locked again;
     * other editions keep whatever was requested earlier.
     */
    private void verificarGirosPantalla() {
        boolean oposite = efectoActual().tipo() == TipoEfecto.OPPOSITE_TRAY;
        boolean solo_vertical = Configuracion.usa_solo_orientacion_vertical();
        if (oposite && !solo_vertical && edicionEnHorizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (edicionEnHorizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Navigates to a reference of the form cajon[#page] found anywhere in the string: "12#4" opens
     * cajon 12 on its fourth page, "12.5" opens cajon 12.5 on the page it shows. Cajones are
     * matched with compareTo, so 12 and 12.0 are the same cajon.
     */
    public void gotoPage(String nump) {
        Pattern p = Pattern.compile("(\\d+(\\.\\d*)?)(#\\d*)?");
        Matcher m = p.matcher(nump);
        if (m.find()) {
            String ident = m.group(1);
            String page = m.group(3);
            BigDecimal bd = new BigDecimal(ident);
            // With no matching cajon the current item is kept, and the page part still applies to
            // the cajon there.
            int v = pager.getCurrentItem();
            int d = 0;
            for (int c = 0; c < copiaCajones.size(); c++) {
                // Portrait uses the index in copiaCajones directly, while landscape subtracts the
                // DOUBLE_TRUCK cajones passed before the match. Example: copiaCajones [1 DT, 2, 3]
                // and target 3 in landscape gives 2 - 1 = 1.
                if (orientacion == Configuration.ORIENTATION_PORTRAIT
                        && copiaCajones.get(c).compareTo(bd) == 0) {
                    v = c;
                    break;
                } else if (orientacion != Configuration.ORIENTATION_LANDSCAPE) {
                    continue;
                } else if (copiaCajones.get(c).compareTo(bd) == 0) {
                    // En horizontal se descuentan las paginas unidas por double truck
                    if (d > 0) {
                        // Each DOUBLE_TRUCK cajon before the match dropped the cajon after it.
                        v = c - d;
                        break;
                    } else {
                        v = c;
                        break;
                    }
                } else {
                    if (efectoDeCajon(copiaCajones.get(c)).tipo() == TipoEfecto.DOUBLE_TRUCK) d++;
                }
            }
            // Group 3, when present, always starts with '#'. A bare "#" names no page, so the
            // cajon opens on the page it shows.
            if (null != page && page.length() > 1) {
                if (page.contains("#")) {
                    // "#4" leaves "4", which becomes destinoPaginaVertical 3, a zero-based page
                    // index.
                    destinoPaginaVertical = Integer.valueOf(page.replace("#", ""));
                    destinoPaginaVertical -= 1;
                } else {
                    destinoPaginaVertical = Integer.valueOf(page);
                }
            }
            pager.setCurrentItem(v, true);
            // mostrarOcultar applies destinoPaginaVertical to the VistaCajon now at the current
            // position, also when it was already there, and then resets it to -1.
            mostrarOcultar();
            vistaToolbar.ocultarVista();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each resume refreshes the cart count, picks the entry transition the first time and the
     * return transition afterwards, restarts the freemium entitlements helper with this activity
     * and resumes the shared banner view.
     */
    @Override
    public void onResume() {
        actualizarCuentaCarrito();
        if (traslacionInicial) {
            overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
            traslacionInicial = false;
        } else {
            overridePendingTransition(R.anim.transicion_mover_izquierda, R.anim.transicion_empujar_derecha);
        }
        if (Configuracion.esFreemium()) {
            Entitlements.getEntitlements().stopHelper();
            Entitlements.getEntitlements().startHelper(this);
        }
        if (TaskBannersDoc.adsView != null) {
            TaskBannersDoc.adsView.resume();
        }
        super.onResume();
    }

    /**
     * The banner view is a static of TaskBannersDoc, so it is paused and later destroyed through
     * that class rather than through a field of this instance.
     */
    @Override
    public void onPause() {
        if (TaskBannersDoc.adsView != null) {
            TaskBannersDoc.adsView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (TaskBannersDoc.adsView != null) {
            TaskBannersDoc.adsView.destroy();
        }
        if (Configuracion.esFreemium()) {
            Entitlements.getEntitlements().stopHelper();
        }
        if (null != layoutDoc) {
            // Removing all views drops every child of layoutDoc, including the pager and its
            // pages.
            layoutDoc.removeAllViews();
        }
        super.onDestroy();
    }

    /**
     * The result goes to Entitlements first; when that returns false or the build is not freemium,
     * only a log line follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Entitlements.getEntitlements().handleActivityResult(requestCode, resultCode, data)
                && Configuracion.esFreemium()) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Configuracion.v("Sin respuesta de Compras Freemium");
        }
    }

    /**
     * The pager's live index is preferred over paginaAnterior; cajonAnterior is stored as text
     * because Bundle has no BigDecimal type, and onCreate parses it back.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (null != pager)
            outState.putInt(PAGINA_ANTERIOR, pager.getCurrentItem());
        else
            outState.putInt(PAGINA_ANTERIOR, paginaAnterior);
        outState.putInt(NUMERO_PAGINA, numeroPagina);
        outState.putBoolean(TRASLACION_INICIAL, traslacionInicial);
        // Se guarda el ultimo cajon
        outState.putString(CAJON_ANTERIOR, String.valueOf(cajonAnterior));
        super.onSaveInstanceState(outState);
    }

    /**
     * The position comes from the pager when it exists, else from numeroPagina - 1, else from
     * paginaAnterior. An index beyond the list size gives null, and an index equal to the size or
     * negative throws inside the try and gives BigDecimal zero.
     */
    private BigDecimal cajonActual() {
        int pos;
        if (null != pager)
            pos = pager.getCurrentItem();
        else if (numeroPagina - 1 >= 0)
            pos = numeroPagina - 1;
        else
            pos = paginaAnterior;
        BigDecimal cp;
        try {
            if (cajones.size() >= pos) {
                cp = cajones.get(pos);
            } else
                cp = null;
            return cp;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return new BigDecimal("0");
    }

    private Efecto efectoActual() {
        return efectoDeCajon(cajonActual());
    }

    /**
     * Resolves a cajon's effect from the cache or from the first effect in efectos whose cajon
     * compares equal. A PLAY effect becomes a new RSS effect when the cajon's first page has a
     * section URL; it is saved to the database with one EfectoDato holding that URL. Otherwise a
     * PLAY effect takes the resolved effect of the preceding effect's cajon, and a missing or PLAY
     * result becomes an unsaved STOP.
     */
    private Efecto efectoDeCajon(BigDecimal cajon) {
        Efecto e = efectoDeCajonCache.get(cajon);
        if (null != e) {
            return e;
        }
        // Cajon of the last effect checked before the match, that is the effect just before it in
        // list order unless that one had a null cajon.
        BigDecimal cEnEfec = null;
        for (Efecto eff : efectos) {
            try {
                if (eff.cajon.compareTo(cajon) == 0) {
                    e = eff;
                    break;
                } else {
                    cEnEfec = eff.cajon;
                }
            } catch (NullPointerException ex) {
                ex.getMessage();
            }
        }
        List<Pagina> list = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajon);
        if (e != null) {
            if (e.tipo() == TipoEfecto.PLAY && list.size() > 0) {
                Pagina pag = list.get(0);
                if (null != pag && !TextUtils.isEmpty(pag.pagSeccionUrl)) {
                    // Una pagina con URL de seccion se muestra como RSS
                    try {
                        e = new Efecto();
                        e.cajon = cajon;
                        e.tipo = TipoEfecto.RSS.tipo;
                        e.documento = documento;
                        e.createOrUpdate();
                        e.getDao().assignEmptyForeignCollection(e, "datos");
                        EfectoDato p = new EfectoDato();
                        p.url = pag.pagSeccionUrl;
                        p.documento = documento.idDocumento;
                        p.efecto = e;
                        p.create();
                    } catch (SQLException err) {
                        err.printStackTrace();
                    }
                } else {
                    // The recursion also resolves and caches the earlier cajon; if that one is
                    // PLAY too the chain continues backwards, and the object found is shared by
                    // both cache entries.
                    if (null != cEnEfec) {
                        e = efectoDeCajon(cEnEfec);
                    }
                }
            }
        }
        // The STOP placeholder has no cajon or document and is never saved.
        if (null == e || e.tipo() == TipoEfecto.PLAY) {
            e = new Efecto();
            e.tipo = TipoEfecto.STOP.tipo;
        }
        // Keyed by the argument with equals, so a cajon asked for as 3 and as 3.0 gets separate
        // entries.
        efectoDeCajonCache.put(cajon, e);
        return e;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes the share panel first if it is open; otherwise the activity detaches the banner,
     * hides the reading-mode buttons and finishes.
     */
    @Override
    public void onBackPressed() {
        if (mostrandoCompartir) {
            ocultarCompartir();
            return;
        }
        // With ads, the shared banner view is taken out of layoutDoc and its static reference
        // cleared before the activity finishes.
        if (Configuracion.tienePublicidad()) {
            if (TaskBannersDoc.adsView != null) {
                layoutDoc.removeView(TaskBannersDoc.adsView);
                TaskBannersDoc.adsView = null;
            }
        }
        ocultarBotonLecturaComoda();
        if (botonLecturaComoda != null && botonLecturaComoda.getVisibility() == View.VISIBLE) {
            ocultarLanzarLecturaComoda(false);
        }

        // limpiarActividad may start RackND before finish and super.onBackPressed run.
        limpiarActividad();
        finish();
        System.gc();
        super.onBackPressed();
    }

    /**
     * The threshold is 75 % of memoriaMaxima: with 256 it is 256 - 64 = 192, and a
     * memoriaDispositivo above it starts RackND with NEW_TASK and CLEAR_TOP.
     */
    public void limpiarActividad() {
        setPaginaActual(true);
        long heapSize = Configuracion.memoriaMaxima();
        double vmh = heapSize * 0.25; // Max -25% para liberar la memoria
        if (heapSize - (long) vmh < Configuracion.memoriaDispositivo()) {
            Intent i = new Intent(getApplicationContext(), RackND.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Same test at 90 %: with 256, vmh 25.6 is cast to 25 and the limit is 231; above it the
     * activity's own intent is started again and the current process is killed.
     */
    public void verificarVMHVista() {
        long vmmax = Configuracion.memoriaMaxima();
        double vmh = vmmax * 0.1; // Max -10% para liberar la memoria
        if (vmmax - (long) vmh < Configuracion.memoriaDispositivo()) {
            Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Portrait only. Records the current cajon, the section of its first page and the period in
     * the static fields, then sends the dimension name/cajon/XX/pagina/N with the period as value.
     * Database errors, missing pages and null values are only logged.
     */
    public void analyticsEventosPager(int pagina) {
        if (orientacion == Configuration.ORIENTATION_PORTRAIT) {
            try {
                int co = pager.getCurrentItem();
                BigDecimal cajon = cajones.get(co);
                Pagina pag = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajon).get(0);
                cajonD = cajon.intValue();
                seccionD = pag.pagSeccionId;
                periodoD = String.valueOf(documento.periodoStr);
                // When the page has no section name or its section id is 0, Seccion rows with the
                // page's section id are queried, and the first result's id fills seccionD only
                // while it is still 0.
                if (null == pag.pagSeccionNombre || seccionD == 0) {
                    // se obtiene la seccion de su id
                    List<Seccion> se = DatabaseHelper.get(Seccion.class).queryBuilder().where()
                            .in("idSeccion", pag.seccion.idSeccion).query();

                    for (Seccion sc : se) {
                        if (seccionD == 0) {
                            seccionD = sc.idSeccion;
                        }
                    }
                }
                // ultimo segmento del nombre de paquete
                String[] url = Configuracion.ga_package_name().split("\\.");
                String nombre = url[url.length - 1];
                // ultimos dos digitos del cajon
                String s_cajon = String.valueOf(cajonD);
                // Example: 123 gives "23"; a one-digit cajon is taken whole.
                String ultimos_dos_digitos = s_cajon.substring(Math.max(0, s_cajon.length() - 2));
                Analytics.dimension(nombre.concat("/cajon/")
                        .concat(ultimos_dos_digitos)
                        .concat("/pagina/").concat(String.valueOf(pagina)), periodoD);

            } catch (SQLException er) {
                er.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();
            }
        }
    }

    private final static String CONTENEDOR_AVISO_INTERSTICIAL = "CONTENEDOR_AVISO_INTERSTICIAL";

    /**
     * Runs only with ads and internet; a running banner task is cancelled before a new one starts
     * for the current seccionD.
     */
    public void taskBanners() {
        if (Configuracion.tienePublicidad() && Conectividad.tieneInternet()) {
            if (taskBanners != null)
                taskBanners.cancel(true);
            taskBanners = new TaskBannersDoc(this, layoutDoc, seccionD, vistaToolbar);
            taskBanners.execute();
        }
    }

    public PublisherInterstitialAd getIntersticial(String id) {
        PublisherInterstitialAd intersticial = intersticiales.get(id);
        if (intersticial == null) {
            intersticial = new PublisherInterstitialAd(this);
            intersticial.setAdUnitId(id);
            intersticiales.put(id, intersticial);
        }
        return intersticial;
    }

    public long getSeccionInicial() {
        return seccionInicial;
    }

    public void setSeccionInicial(long seccionInicial) {
        this.seccionInicial = seccionInicial;
    }

    public long getSeccionActual() {
        return seccionD;
    }

    /**
     * The flag is static, so the static setter and this instance getter read and write the same
     * shared value.
     */
    public boolean isColocarBannerInt() {
        return colocarBannerInt;
    }

    public static void setColocarBannerInt(boolean colocarBannerInt) {
        VistaDocumento.colocarBannerInt = colocarBannerInt;
    }


    /**
     * Only VISIBLE becomes GONE here and only GONE becomes VISIBLE in mostrarProgreso, so a view
     * set INVISIBLE elsewhere is left alone by both.
     */
    public void cancelarProgreso() {
        if (bar.getVisibility() == View.VISIBLE) {
            bar.setVisibility(View.GONE);
        }
        if (null != logo88 && logo88.getVisibility() == View.VISIBLE) {
            logo88.setVisibility(View.GONE);
        }
    }

    public void mostrarProgreso() {
        if (bar.getVisibility() == View.GONE) {
            bar.setVisibility(View.VISIBLE);
        }
        if (null != logo88 && logo88.getVisibility() == View.GONE) {
            logo88.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opening the panel also needs TaskPermisos.EjecutarActionPoint to allow the current page's
     * privacy flag; closing does not. Calls during an animation are ignored.
     */
    public void mostrarOcultarCompartir() {
        if (moviendoCompartir) return;
        if (mostrandoCompartir) {
            ocultarCompartir();
        } else {
            if (TaskPermisos.EjecutarActionPoint(documento.getId(), pagina.privado)) {
                mostrarCompartir();
            }
        }
    }

    private void mostrarCompartir() {
        if (moviendoCompartir) return;
        if (!mostrandoCompartir) {

            // Slides from the measured height to 0. Visibility and bringToFront happen when the
            // animation starts, and mostrandoCompartir turns true only at the end, so a back press
            // mid-slide takes the normal back path.
            final ValueAnimator animator = ValueAnimator.ofFloat(vistaCompartir.getHeight(), 0f);
            animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator vala) {
                    float val = (float) vala.getAnimatedValue();
                    vistaCompartir.setTranslationY(val);
                    moviendoCompartir = true;
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    vistaCompartir.setVisibility(View.VISIBLE);
                    moviendoCompartir = true;
                    vistaCompartir.bringToFront();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    moviendoCompartir = false;
                    mostrandoCompartir = true;
                }
            });
            animator.start();
        }
    }

    public void ocultarCompartir() {
        if (moviendoCompartir) return;
        if (mostrandoCompartir) {
            // Slides out to twice the height and then sets the panel GONE; mostrarCompartir makes
            // it visible again when its next slide starts.
            final ValueAnimator mValueAnimator = ValueAnimator.ofFloat(0f, vistaCompartir.getHeight() * 2);
            mValueAnimator.setDuration(Configuracion.getInt(R.integer.duracion_media));
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    moviendoCompartir = true;
                    vistaCompartir.setTranslationY((float) animation.getAnimatedValue());
                }
            });
            mValueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    moviendoCompartir = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    moviendoCompartir = false;
                    mostrandoCompartir = false;
                    vistaCompartir.setVisibility(View.GONE);
                }
            });
            mValueAnimator.start();

        }
    }

    /**
     * The buttons are wired only when a page exists while the layout is built. Each handler reads
     * pagina when clicked, so it shares the page current at that moment, then closes the panel.
     */
    private void accionesBotones(View view) {
        if (pagina != null) {
            final VistaDocumento vistaDocumento = this;
            // FACEBOOK
            LinearLayout compartir_facebook = (LinearLayout) view.findViewById(R.id.compartir_facebook);
            compartir_facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filePath = pagina.pathPagina().getAbsolutePath();
                    long paginaId = pagina.idPagina;
                    Facebook facebook = new Facebook(vistaDocumento,
                                                     filePath, paginaId);
                    facebook.Share();
                    ocultarCompartir();
                }
            });
            // TWITTER
            LinearLayout compartir_twitter = (LinearLayout) view.findViewById(R.id.compartir_twitter);
            compartir_twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filePath = pagina.pathPagina().getAbsolutePath();
                    long paginaId = pagina.idPagina;
                    Twitter twitter = new Twitter(vistaDocumento,
                                                  filePath, paginaId);
                    twitter.Share();
                    ocultarCompartir();
                }
            });
            // WHATSAPP
            LinearLayout compartir_whatsapp = (LinearLayout) view.findViewById(R.id.compartir_whatsapp);
            compartir_whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filePath = pagina.pathPagina().getAbsolutePath();
                    long paginaId = pagina.idPagina;
                    Whatsapp whatsapp = new Whatsapp(vistaDocumento,
                                                     filePath, paginaId);
                    whatsapp.Share();
                    ocultarCompartir();
                }
            });
            //CORREO
            LinearLayout compartir_correo = (LinearLayout) view.findViewById(R.id.compartir_correo);
            compartir_correo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filePath = pagina.pathPagina().getAbsolutePath();
                    long paginaId = pagina.idPagina;
                    Correo correo = new Correo(vistaDocumento,
                                               filePath, paginaId);
                    correo.Share();
                    ocultarCompartir();
                }
            });
            //INSTAGRAM
            LinearLayout compartir_insta = (LinearLayout) view.findViewById(R.id.compartir_insta);
            compartir_insta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String filePath = pagina.pathPagina().getAbsolutePath();
                    long paginaId = pagina.idPagina;
                    instagram insta = new instagram(vistaDocumento,
                                                    filePath, paginaId);
                    insta.Share();
                    ocultarCompartir();
                }
            });

        }
    }

    /**
     * Lets other code set the current page that sharing and reading mode use.
     */
    public void setPaginaCajon(Pagina p) {
        this.pagina = p;
    }

    private void setPaginaActual(boolean borrar) {
        if (numeroPagina - 1 >= 0) {
            int n = numeroPagina;
        } else {
            int n = paginaAnterior;
        }
    }

    /**
     * Rotating to landscape opens the power-flip screen when the cajon has one and the edition is
     * not horizontal; otherwise it collapses double trucks and hides the banner. Rotating to
     * portrait restores the full list if it was shortened and shows the banner; the button
     * positions are recomputed in every case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // orientacion is updated first because tieneEfecto, verificarDoubleTruck and
        // ajustarPaginas all branch on it.
        orientacion = newConfig.orientation;
        mostrarProgreso();
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE && tieneEfecto() && !isEdicionEnHorizontal()) {
            mostrarPowerFlip();
        } else if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            verificarDoubleTruck();
            if (Configuracion.tienePublicidad())
                if (Configuracion.getIdRevista() == ConstantesRevistas.SEVEN_DAYS) {
                    pager.setTranslationY(Configuracion.dipApx(0));
                }
            TaskBannersDoc.ocultarBanner();
        } else {
            // Unequal sizes show that a landscape collapse removed cajones; after the rebuild the
            // pager returns to cajonAnterior in the full list.
            if (cajones.size() != copiaCajones.size()) {
                cajones.clear();
                cajones.addAll(copiaCajones);
                pager.getAdapter().notifyDataSetChanged();
                for (int i = 0; i < cajones.size(); i++) {
                    try {
                        if (cajonAnterior.equals(cajones.get(i))) {
                            pager.setCurrentItem(i, false);
                            break;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
            if (Configuracion.tienePublicidad()) {
                if (Configuracion.getIdRevista() == ConstantesRevistas.SEVEN_DAYS) {
                    if (Conectividad.tieneInternet())
                        pager.setTranslationY(Configuracion.dipApx(-33));
                }
            }
            TaskBannersDoc.mostrarBanner();
        }
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            trasladarPosicionAjustada = Configuracion.dipApx(72);
            trasladarPosicionOriginal = (float) Configuracion.tamanoPantalla(this).x - Configuracion.dipApx(136);
        } else {
            trasladarPosicionAjustada = Configuracion.tamanoPantalla(this).y / 2;
            trasladarPosicionOriginal = (float) Configuracion.tamanoPantalla(this).y - Configuracion.dipApx(136);
        }
    }

    /**
     * Public entry that opens the power-flip screen only when tieneEfecto allows it.
     */
    public void mostrarPowerTab() {
        if (tieneEfecto())
            mostrarPowerFlip();
    }

    /**
     * Show and hide act only when the FAB's shown state differs, so repeated calls do nothing.
     */
    public void mostrarBotonLecturaComoda() {
        if (null != fabLecturaComoda) {
            if (!fabLecturaComoda.isShown())
                fabLecturaComoda.show();
        }
    }

    public void ocultarBotonLecturaComoda() {
        if (null != fabLecturaComoda) {
            if (fabLecturaComoda.isShown())
                fabLecturaComoda.hide();
        }
    }

    /**
     * The toolbar is hidden before the launch button animates in.
     */
    private void mostrarLanzarLecturaComoda() {
        if (null != botonLecturaComoda) {
            vistaToolbar.ocultarVista();
            Animacion.mostrarLanzarLecturaComoda(botonLecturaComoda);
        }
    }

    /**
     * Also closes the share panel. The hide animation runs only when the launch button is not
     * already INVISIBLE, and lanzaActividad is passed on to Animacion together with this activity.
     */
    public void ocultarLanzarLecturaComoda(boolean lanzaActividad) {
        if (null != botonLecturaComoda) {
            ocultarCompartir();

            if (botonLecturaComoda.getVisibility() != View.INVISIBLE) {
                Animacion.ocultarLanzarLecturaComoda(botonLecturaComoda, lanzaActividad, this);
            }
        }
    }

    /**
     * Both move the button layout to an absolute y with an animation, using the values computed
     * for the current orientation.
     */
    public void fabLCPosicionAjustada() {
        if (layoutBotonLectura != null) {
            layoutBotonLectura.animate().y(trasladarPosicionAjustada);
        }
    }

    public void fabLCPosicionOriginal() {
        if (layoutBotonLectura != null) {
            layoutBotonLectura.animate().y(trasladarPosicionOriginal);
        }
    }

    /**
     * Hides the launch button and, when asked, opens reading mode on the current document at the
     * page number of pagina.
     */
    public void actividadLecturaComoda(boolean launchIntent) {
        if (botonLecturaComoda != null)
            botonLecturaComoda.setVisibility(View.INVISIBLE);
        if (launchIntent) {
            Intent i = new Intent(context, ActividadLecturaComoda.class);
            i.putExtra(ActividadLecturaComoda.EXTRA_DOCUMENTO_ID, documento.idDocumento);
            i.putExtra(ActividadLecturaComoda.EXTRA_NUMERO_PAGINA, pagina.numeroPagina);
            startActivity(i);
        }
    }

    public boolean isEdicionEnHorizontal() {
        return edicionEnHorizontal;
    }

    public void setIntersticialMostrado(long idSeccion) {
        seccionesIntersticialMostrado.put(idSeccion, true);
    }

    /**
     * containsKey is checked first so a missing section never unboxes a null Boolean.
     */
    public boolean isIntersticialMostrado(long idSeccion) {
        return seccionesIntersticialMostrado.containsKey(idSeccion) &&
                seccionesIntersticialMostrado.get(idSeccion);
    }

    /**
     * Shows an ad interstitial in its container after the espera_intersticial delay, at most once
     * per section. A newer call removes the one shown and cancels any still waiting, so only the
     * latest request can appear.
     */
    public void mostrarIntersticial(final String id) {
        // Remover un intersticial previo
        removerIntersticial();
        handlerIntersticial.removeCallbacksAndMessages(null);
        // The section is captured now, so the interstitial is recorded against the section current
        // at the call even if paging changes seccionD during the delay.
        final long idSeccion = seccionD;
        // Si se muestra el intersticial solo una vez por seccion, verificar si ya se mostro
        if (isIntersticialMostrado(idSeccion)) {
            return;
        }
        int esperaIntersticial = Configuracion.getInt(R.integer.espera_intersticial);
        handlerIntersticial.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A finishing activity gets no fragment. Any exception while showing is
                    // discarded, and then the section is not marked as shown.
                    if (isFinishing())
                        return;
                    FrameLayout frame = (FrameLayout) layoutDoc.findViewById(R.id.contenedorAvisoIntersticial);
                    frame.setVisibility(View.VISIBLE);
                    frame.bringToFront();
                    FragmentoIntersticial fragmento = new FragmentoIntersticial();
                    Bundle args = new Bundle();
                    args.putString(FragmentoIntersticial.ARG_ADUNIT_ID, id);
                    fragmento.setArguments(args);
                    fragmento.setCerradoListener(new FragmentoIntersticial.FragentoIntersticialListener() {
                        @Override
                        public void cerrar() {
                            removerIntersticial();
                        }
                    });
                    // Agregar el intersticial a la vista
                    getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.contenedorAvisoIntersticial, fragmento, CONTENEDOR_AVISO_INTERSTICIAL)
                            .commit();
                    // The section is marked only after the commit, so a section whose interstitial
                    // failed can show one on a later call.
                    setIntersticialMostrado(idSeccion);
                } catch (Exception e) {
                }
            }
        }, esperaIntersticial);
    }

    /**
     * Hides the container and removes the fragment found by its tag; with no such fragment only
     * the container is hidden.
     */
    public void removerIntersticial() {
        layoutDoc.findViewById(R.id.contenedorAvisoIntersticial).setVisibility(View.GONE);
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragmento = manager.findFragmentByTag(CONTENEDOR_AVISO_INTERSTICIAL);
        if (fragmento != null) {
            manager.beginTransaction().remove(fragmento).commit();
        }
    }

    /**
     * Subscriber-flagged notices always show. Other notices show only when
     * TaskPermisos.EjecutarActionPoint returns false for the document with the private flag, and
     * an exception reading the notice falls through to that check.
     */
    public boolean mostrarAvisoParaSuscriptor(Aviso aviso) {
        try {
            if (aviso.mostrarASuscriptor)
                return true;
        } catch (Exception e) {
        }
        return !TaskPermisos.EjecutarActionPoint(documento.idDocumento, true);
    }

    /**
     * Returns the root layout so other code can inflate into it and add views.
     */
    public ViewGroup getViewParaInflate() {
        return layoutDoc;
    }

    /**
     * Pages through cajones, whose size it reports, so the count shrinks after a landscape
     * collapse; each position becomes a new VistaCajon for that cajon and its resolved effect.
     */
    class Adaptador extends PagerAdapter {
        boolean primeraActualizacion = true;

        @Override
        public int getCount() {
            return cajones.size();
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(position);
        }

        /**
         * Each instantiation builds a fresh VistaCajon and registers it in vistaParaPosicion,
         * replacing any earlier view at that position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BigDecimal cajon = cajones.get(position);
            Efecto efecto = efectoDeCajon(cajon);
            VistaCajon vistaCajon = new VistaCajon(VistaDocumento.this, documento, cajon, efecto);
            container.addView(vistaCajon);
            vistaParaPosicion.put(position, vistaCajon);
            return vistaCajon;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final VistaCajon vc = vistaParaPosicion.get(position);
            // Children of the removed page are cleared on a later pass of the current thread's
            // looper, after the pager finishes this update; the page itself is removed from the
            // container at once.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (null != vc) vc.removeAllViews();
                }
            });
            container.removeView((View) object);
            vistaParaPosicion.remove(position);
        }

        /**
         * The first update sets cajonAnterior to the page the pager opened on; every update then
         * reapplies mostrarOcultar.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (primeraActualizacion) {
                primeraActualizacion = false;
                cajonAnterior = cajonActual();
            }
            mostrarOcultar();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which lets
         * removing or restoring cajones on rotation change the pages shown.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

    }
}

/*
 * Places a section-specific ad banner at the bottom of a document layout, and may also trigger an
 * interstitial. The task runs the notice lookup off the UI thread in doInBackground; onPostExecute
 * then slides out any previous banner, places a new one after a delay, and tries the interstitial.
 * The banner view, its wrapper layout and the orientation are static, so they are shared across
 * task instances and with the static show, hide and shift methods. A failed load with error code 3
 * triggers one retry that repeats the lookup for the small banner type and places it again.
 */
package com.telrofen.avisos;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.widget.VistaToolbar;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskBannersDoc extends AsyncTask<String, Void, String> {

    private VistaDocumento context;
    private RelativeLayout layoutDoc;
    /**
     * Static and shared by every task instance: a later task's removal animation acts on the view
     * an earlier task created, and a null value means no banner is placed, which is what
     * colocarBanner waits for.
     */
    public static PublisherAdView adsView;
    private static RelativeLayout layoutBanner;
    /**
     * Overwritten by each new task's constructor, so the static methods use the orientation seen
     * by the most recently built task.
     */
    private static int orientacion;
    private long idSeccion;
    private String adUnitId = null;
    private String adUnitIdInt = null;
    private Aviso avisoBanner;
    private Aviso avisoInt = null;
    /**
     * Stays 0 unless one of the screen classes checked in the constructor matches, or until the
     * retry path switches it to the small size.
     */
    private int anchoBanner = 0;
    private int altoBanner = 0;
    /**
     * Set only by a size failure in onAdFailedToLoad and cleared in onAdLoaded; while true, the
     * lookup searches the small banner type and placement uses AdSize.BANNER.
     */
    private boolean errorTamaño = false;
    /**
     * Per instance, so each task allows at most one size retry.
     */
    private int contadorIntentosError = 0;
    /**
     * The notice type the banner lookup matches; the retry path replaces it with the small banner
     * type.
     */
    private int tipoDFPBase = TiposAviso.DFP_BASE.tipo;
    private int tipoBannerInt = TiposAviso.DFP_INTERSTITIAL.tipo;
    private long seccionInicial;

    private VistaToolbar vistaToolbar;

    // Test ID
    private static String testBanner = "/6499/example/banner";
    private static String testInterstitial = "/6499/example/interstitial";
    private static String testCustomRendering = "/6499/example/native";
    private static String testCustomRenderingVideo = "/6499/example/native-video";
    private static String testRewardedVideo = "/6499/example/rewarded-video";
    // Fin de test ID

    public TaskBannersDoc(VistaDocumento context, RelativeLayout layoutDoc, Long id, VistaToolbar vistaToolbar) {
        this.context = context;
        this.layoutDoc = layoutDoc;
        // id is unboxed here, so a null id throws a NullPointerException.
        idSeccion = id;
        this.vistaToolbar = vistaToolbar;
        this.seccionInicial = this.context.getSeccionInicial();
        orientacion = context.getResources().getConfiguration().orientation;

        // Tamaño del banner segun la pantalla
        if (Configuracion.tamanoScreen().equals("xlarge")) {
            anchoBanner = Configuracion.getInt(R.integer.ancho_banner_xlarge);
            altoBanner = Configuracion.getInt(R.integer.alto_banner_xlarge);
        }

        if (Configuracion.tamanoScreen().equals("large")) {
            anchoBanner = Configuracion.getInt(R.integer.ancho_banner_large);
            altoBanner = Configuracion.getInt(R.integer.alto_banner_large);
        }

        if (Configuracion.tamanoScreen().equals("smartphone")) {
            anchoBanner = Configuracion.getInt(R.integer.ancho_banner_small_normal);
            altoBanner = Configuracion.getInt(R.integer.alto_banner_small_normal);
        }

    }

    @Override
    protected String doInBackground(String... params) {
        // Runs on a worker thread, so the database query inside the lookup stays off the UI
        // thread; the unit id it returns is not used by onPostExecute, which reads the fields
        // instead.
        return obtenerAdUnitId();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Removal starts first; its end listener sets adsView to null, and colocarBanner only
        // builds a new banner when adsView is null.
        removerBanner();

        // Placement waits 750 ms. If the removal animation has not ended by then, adsView is still
        // set and no new banner is placed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                colocarBanner();
            }
        }, 750);
        // Runs right away rather than after the delay, using the interstitial id found by the
        // lookup.
        customBannerInterstitial();
    }

    // Obtener AD UNIT ID
    private String obtenerAdUnitId() {

        try {
            // Leer valores de la base de datos para asignar AdUnitId
            SimpleDateFormat sdfhora = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());

            // Se le asigna la fecha a date
            Date date = Configuracion.fechaLocalBanner();

            // Tras un error de tamaño se usa el banner pequeño
            if (errorTamaño) {
                // The lookup fills only null ids, so the first pass's unit id is dropped for the
                // small banner's one.
                adUnitId = null;
                // Switches the banner lookup from the base type to the plain DFP type, whose size
                // matches the small dimensions set below.
                tipoDFPBase = TiposAviso.DFP.tipo;
                anchoBanner = Configuracion
                        .getInt(R.integer.ancho_banner_small_normal);
                altoBanner = Configuracion
                        .getInt(R.integer.alto_banner_small_normal);
            }

            // Realiza la consulta para asignar el adUnitId
            adUnitIdSeccionSplit(
                    DatabaseHelper.get(Aviso.class).queryBuilder().query(), date, sdfhora);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The retry path is reached from the ad listener rather than through onPostExecute, so it
        // schedules placement itself with the same 750 ms delay.
        if (errorTamaño) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    colocarBanner();
                }
            }, 750);
        }

        // May be null when no notice matches, and colocarBanner then places nothing.
        return adUnitId;
    }


    // Metodo para saber si se encuentra en un dispositivo Android
    // requiere constantes del modelo
    private boolean esTipoDispositivoActual(int dispositivo) {
        // Accepts notices aimed at Android or at every device type.
        return dispositivo == TiposDispositivo.ANDROID.tipo || dispositivo == TiposDispositivo.ALL.tipo;
    }

    private void adUnitIdSeccionSplit(List<Aviso> lista,
                                      Date date, DateFormat sdfhora) {

        // Se itera sobre la lista de avisos
        for (Aviso nota : lista) {

            int tipo = nota.tipo;
            int tipoDispositivo = nota.dispositivo;
            String seccionesStr = nota.seccionesStr;

            // Notices with no section text are skipped; the parser fills this field only when the
            // section list contains a comma.
            if (seccionesStr == null) {
                continue;
            }

            try {
                // A null or badly formatted end date makes parse throw; the catch below logs it
                // and moves on to the next notice.
                Date fechafin = sdfhora.parse(nota.fechaFinStr);

                // The word boundaries keep ids from matching inside longer numbers: for idSeccion
                // 12, "3,12,40" matches, but "3,120" does not, because "12" is followed by the
                // digit "0".
                boolean seccion = seccionesStr.matches(".*\\b" + idSeccion + "\\b.*");
                // The end date is parsed as midnight at the start of that day, and after() is
                // strict, so a notice whose end is exactly equal to date is excluded.
                boolean fecha = fechafin.after(date);
                boolean dispositivo = esTipoDispositivoActual(tipoDispositivo);

                if (seccion && fecha && dispositivo) {

                    // Only an unset id is filled, so the first matching notice in list order wins
                    // for each of the two types.
                    if (adUnitId == null && tipo == tipoDFPBase) {
                        adUnitId = nota.url;
                        avisoBanner = nota;
                    }

                    if (adUnitIdInt == null && tipo == tipoBannerInt) {

                        adUnitIdInt = nota.url;

                        avisoInt = nota;
                    }
                }
            } catch (Exception e) {
                // Any failure for one notice is logged and does not stop the loop.
                Configuracion.e("{0}", e.getMessage());
            }

        }
        if (adUnitId == null)
            Configuracion.v("Sin AdUnitID por Split");

    }

    // Removiendo el PublisherAdView antes de colocar otro.
    private void removerBanner() {
        // Para portrait solamente, recicla la ventana de banner.
        if (orientacion == Configuration.ORIENTATION_PORTRAIT) {

            // Removal happens only when the section differs from the one recorded when the last
            // banner was placed; staying in the same section keeps the existing banner.
            if (seccionInicial != idSeccion) {

                // Slides the banner down by twice its height, moving it out of view before it is
                // removed.
                ValueAnimator animator = ValueAnimator.ofFloat(0f,
                        altoBanner * 2);

                animator.setDuration(Configuracion
                        .getInt(R.integer.duracion_media));

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        if (adsView != null) {
                            float tY = (Float) animation.getAnimatedValue();
                            adsView.setTranslationY(tY);

                        }

                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Removing the wrapper and clearing the static reference lets the delayed
                        // colocarBanner build a fresh banner.
                        layoutDoc.removeView(layoutBanner);
                        adsView = null;
                    }

                });

                // With no banner on screen there is nothing to slide out.
                if (adsView != null) {
                    animator.start();
                } else {
                    animator.cancel();
                }
            }
        }
    }

    // Colocando el banner
    private void colocarBanner() {

        // Both a matched banner notice and the subscriber check are required before anything is
        // built.
        if (avisoBanner != null && context.mostrarAvisoParaSuscriptor(avisoBanner)) {
            // Para portrait solamente
            if (orientacion == Configuration.ORIENTATION_PORTRAIT) {

                // A banner still present, for example one whose removal has not finished, blocks
                // placement, as does a missing unit id.
                if (adsView == null && adUnitId != null) {
                    // Records this section so the next task's removerBanner can tell whether the
                    // section changed.
                    context.setSeccionInicial(idSeccion);
                    Configuracion.v("AdUniID " + adUnitId);

                    adsView = new PublisherAdView(context);
                    adsView.setAdUnitId(adUnitId);
                    // Uses the screen-class size on the first attempt and the standard banner size
                    // after a size failure.
                    if (!errorTamaño) {
                        adsView.setAdSizes(new AdSize(anchoBanner, altoBanner));
                    } else {
                        adsView.setAdSizes(AdSize.BANNER);
                    }
                    layoutBanner = new RelativeLayout(context);
                    layoutBanner.setBackgroundColor(Color.TRANSPARENT);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (Configuracion.tamanoScreen().equals("large")
                            || Configuracion.tamanoScreen().equals("xlarge")) {
                        // On tablets the banner is centred and kept at the bottom.
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    }
                    // Applied on every screen class, so the banner always sits at the bottom of
                    // the document layout.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    layoutBanner.setLayoutParams(params);

                    adsView.loadAd(Configuracion.crearAdRequest());
                    // Kept invisible while loading; the onAdLoaded animation makes it visible when
                    // it starts.
                    adsView.setVisibility(View.INVISIBLE);

                    layoutBanner.addView(adsView);
                    layoutDoc.addView(layoutBanner);

                    adsView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Se asegura de que el siguiente banner se muestre bien
                            errorTamaño = false;

                            // Slides the banner up from one banner height below its place to its
                            // resting position.
                            ValueAnimator animator = ValueAnimator.ofFloat(altoBanner, 0f);

                            animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    if (adsView != null && adUnitId != null) {
                                        float tY = (Float) animator.getAnimatedValue();
                                        adsView.setTranslationY(tY);
                                    }
                                }
                            });

                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    // Brings the toolbar back to the front, so the banner added
                                    // later in the layout does not cover it.
                                    vistaToolbar.bringToFront();
                                    adsView.setVisibility(View.VISIBLE);
                                }

                            });

                            // The view or unit id may have been cleared before the load finished,
                            // for example by a removal from a newer task.
                            if (adsView != null && adUnitId != null) {
                                animator.start();
                            } else {
                                animator.cancel();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);

                            // Only error code 3 on the first failure retries; any other code, or a
                            // second failure, leaves no banner.
                            if (errorCode == 3 && contadorIntentosError == 0) {
                                contadorIntentosError++;
                                errorTamaño = true;

                                layoutDoc.removeView(layoutBanner);
                                adsView = null;

                                // Runs the lookup again with errorTamaño set, which selects the
                                // small type and schedules its own placement.
                                obtenerAdUnitId();

                            }
                        }
                    });
                }
            }
        }
    }

    // Metodo para mostrar el aviso como publicidad
    public static void mostrarBanner() {
        // Only a banner that is currently invisible is shown; a visible or null banner is left as
        // it is.
        if (Configuracion.tienePublicidad() && adsView != null
                && adsView.getVisibility() == View.INVISIBLE) {
            adsView.setVisibility(View.VISIBLE);
        }
    }

    // Metodo para ocultar el aviso
    public static void ocultarBanner() {
        if (Configuracion.tienePublicidad() && adsView != null
                && adsView.getVisibility() == View.VISIBLE) {
            adsView.setVisibility(View.INVISIBLE);
        }
    }


    // Desplaza el banner: lo sube si no se esta colocando, lo regresa si se coloca
    public static void trasladarBanner(boolean colocando) {
        // Only in portrait, and only when a banner exists.
        if (Configuracion.tienePublicidad() && adsView != null
                && orientacion == Configuration.ORIENTATION_PORTRAIT) {

            ValueAnimator animator;

            if (!colocando) {
                // false slides the banner up by 50 dp; true brings it back from there to 0.
                animator = ValueAnimator.ofFloat(0f, Configuracion.dipApx(-50));
            } else {
                animator = ValueAnimator.ofFloat(Configuracion.dipApx(-50), 0f);
            }

            animator.setDuration(Configuracion.getInt(R.integer.duracion_media));

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (adsView != null) {
                        float value = (Float) animator.getAnimatedValue();

                        // Moves the wrapper layout rather than adsView, so this shift adds to any
                        // slide already applied to the ad view.
                        layoutBanner.setTranslationY(value);
                    }
                }
            });

            animator.start();
        }
    }

    // Metodo para mostrar el banner intersticial
    private void customBannerInterstitial() {
        // At most one interstitial per section, as tracked by the document view.
        if (context.isIntersticialMostrado(idSeccion))
            return;

        // Requires that the section this task was built for is still the current one, since the
        // user may have moved on while the lookup ran.
        if (adUnitIdInt != null && orientacion == Configuration.ORIENTATION_PORTRAIT && estaEnSeccionCreada()) {
            Configuracion.v("AdUnitIDInt: " + adUnitIdInt);
            boolean mostrarAviso = context.mostrarAvisoParaSuscriptor(avisoInt);

            if (mostrarAviso) context.mostrarIntersticial(adUnitIdInt);

        }
    }

    // Metodo para saber si se encuentra en la seccion creada
    private boolean estaEnSeccionCreada() {
        // Compares the section this task was built for with the one the document view currently
        // shows.
        return idSeccion == context.getSeccionActual();
    }

}

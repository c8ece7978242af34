/*
 * Runs the app's launch screen. It shows a full-screen image, loads remote parameters, checks for
 * a forced-update block and for free storage, and then either plays up to two banner ads or
 * downloads covers, multirack data and stickers before opening the rack screen, with a login
 * dialog first when the rack needs one. Control moves forward through chained callbacks: AsyncTask
 * onPostExecute methods, ad listener events, java.util.Timer tasks and delayed Handler posts.
 * verificarLogin is the common exit that each path eventually schedules or calls. Fields such as
 * AdUnitId1, AdUnitId2, errorBannerUno and the timer pairs are shared state that these callbacks
 * read and overwrite, so the order in which the callbacks fire decides which branch runs. At
 * start, an IP-based lookup runs in the background and sets ocuntasegunip, which decides whether a
 * notice about non-personalised ads is shown before content loads.
 */
package com.telrofen.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.avisos.TiposAviso;
import com.telrofen.avisos.TiposDispositivo;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserAvisos;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.nativo.R;
import com.telrofen.servicios.AutoDescargasReceiver;
import com.telrofen.ui.rack.VistaRack;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.web.TaskObtenerMultirack;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.TaskObtenerStickers;
import com.telrofen.web.TaskVerificarLogin;
import com.telrofen.web.Webservices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VistaSplash extends Activity {

    /**
     * IPv4 address of the active connection. NetwordIpDetect fills it before RetrieveFeed appends
     * it to its request. It stays null when neither Wi-Fi nor mobile data is connected.
     */
    public String IPADDRESS;

    /**
     * Root view of the activity. The splash image, version label, progress bar, status text and
     * banners are all added to it, so any method that adds views assumes colocarSplash has already
     * run.
     */
    private RelativeLayout layoutsplash;

    /**
     * The ad views are kept as fields so the lifecycle methods can pause, resume and destroy them.
     * Each stays null until its banner is built.
     */
    private PublisherAdView adView1;
    private PublisherAdView adView2;

    /**
     * Ad unit ids chosen by TasksBannersSplash from the stored notices. Null means there is no
     * usable unit. The ad listeners reset an id to null when its load fails, and the branches in
     * cerrarSplash read that state.
     */
    private String AdUnitId1 = null;
    private String AdUnitId2 = null;

    /**
     * Banner size in the units AdSize takes. cargarPrecontenido sets it from the screen class
     * before any banner is built. It stays 0 when tamanoScreen returns none of the three handled
     * values.
     */
    private int anchoBanner;
    private int altoBanner;

    private RelativeLayout layoutBanner;
    private RelativeLayout layoutBanner2;

    private TaskObtenerParametros taskParams;

    private ObtenerPortadasTask obtenerPortadas;
    private TaskObtenerMultirack obtenermultirack;
    private TaskObtenerStickers taskStickers;

    /**
     * Each Timer runs its task on its own background thread, so the tasks only call methods that
     * hop back to the UI thread. A cancelled Timer cannot be scheduled again, so every scheduling
     * site creates a fresh Timer and TimerTask pair.
     */
    private TimerTask timerTaskRack;
    private Timer timerRack;

    private TimerTask timerTaskBanner2;
    private Timer timerBanner2;

    private RetrieveFeed obtenrvalidacion;
    private TasksBannersSplash taskAvisos;

    private RelativeLayout layoutTextoProgreso;
    private TextView textoProgreso;
    private ProgressBar progreso;

    /**
     * Set only when the sticker task finishes in the chained-download path. cerrarSplash(0) needs
     * it to be true before it starts the final progress steps and the hand-off timer.
     */
    private boolean tareasCompletadas = false;

    /**
     * Bound to the main looper, so runnables posted from Timer threads (second banner, banner
     * removal) touch views on the UI thread.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * True once the first banner has failed to load. prepararSegundoBanner uses it to skip its
     * wait, and the second banner's failure handler uses it to end the splash when both ads have
     * failed.
     */
    private boolean errorBannerUno = false;

    /**
     * RetrieveFeed writes this on a background thread and mostraravisoip reads it on the main
     * thread, hence volatile. True skips the advertising notice dialog. onCreate presets it to
     * true, so the dialog appears only if the lookup has already written false by the time
     * mostraravisoip runs.
     */
    private volatile boolean ocuntasegunip=false;

    /**
     * Set when the user opens the first banner. It stops prepararSegundoBanner from adding its
     * delay.
     */
    private boolean bannerUnoMostrado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Configuration is loaded first because nearly every later call reads values, strings or
        // preferences through Configuracion.
        Configuracion.cargarConfiguracion(getApplicationContext());
        Configuracion.d(" onCreate");
        // The address must be known before RetrieveFeed starts, because the task builds its
        // request from IPADDRESS.
        NetwordIpDetect();
        ocuntasegunip=true;
        // The IP lookup only runs when a Wi-Fi or mobile network is connected. Otherwise
        // ocuntasegunip keeps the true set just above, and the notice dialog is skipped.
        if( networdDetect()) {
            ArrayList<String> head = new ArrayList<String>();
            obtenrvalidacion = new RetrieveFeed();
            obtenrvalidacion.execute();
            head = obtenrvalidacion.heads();
            new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, head);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // setTheme has to run before setContentView below for the theme to take effect. Holo is
        // used below Lollipop and Material from Lollipop on.
        if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        } else {
            //noinspection deprecation
            setTheme(android.R.style.Theme_Material_NoActionBar);
        }

        AutoDescargasReceiver.iniciarServicioAutodescargas(getApplicationContext());
        // colocarSplash creates layoutsplash and colocarTextoVersion adds to it, so both must run
        // before setContentView attaches the layout. cargarParametros starts the actual launch
        // chain last.
        colocarSplash();

        colocarTextoVersion();
        setContentView(layoutsplash);
        cargarParametros();
    }

    /**
     * Online, fresh parameters are fetched and verificarBloqueo runs from onPostExecute on the UI
     * thread once the fetch ends. Offline, TaskObtenerParametros.cargarParametros is called
     * directly and the check runs at once. Either way, Parametros is filled before the block
     * decision.
     */
    private void cargarParametros() {
        Configuracion.d(" cargarParametros");
        if (Conectividad.tieneInternet()) {
            taskParams = new TaskObtenerParametros() {
                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    verificarBloqueo();
                }
            };
            taskParams.execute();
        } else {
            TaskObtenerParametros.cargarParametros();
            verificarBloqueo();
        }
    }

    /**
     * An app that is not blocked goes straight to the storage check. A blocked one gets the update
     * dialog, which may lead back to the same storage check.
     */
    private void verificarBloqueo() {
        Configuracion.d(" verificarBloqueo");
        if(!tieneBloqueo()) {
// SIN BLOQUEO
            iniciarAplicacion();
        } else {
// BLOQUEADO APLICACION
            mostrarAlertaPorBloqueo();
        }
    }

    /**
     * Blocking needs all three conditions: a positive edition id, the block flag, and a new
     * version code greater than the installed one. Example: id 5, flag set, new code 42 against
     * installed 40 blocks. The same values with installed 42 do not block, since 42 > 42 is false.
     */
    private boolean tieneBloqueo() {
        Configuracion.d(" tieneBloqueo");
        return Parametros.get().getId_edicion() > 0 && Parametros.get().isApp_bloquear() && Parametros.get().getApp_bloqueo_version_code_nuevo() > Configuracion.versionCode();
    }

    /**
     * The notice dialog is built every time but shown only when ocuntasegunip is false. Pressing
     * OK continues to cargarPrecontenido, the same step the true branch takes directly.
     */
    private void mostraravisoip() {
        AlertDialog msg = new AlertDialog.Builder(this).create();
        msg.setTitle("Aviso");
        msg.setMessage("Esta aplicación despliega publicidad sin personalización");
        msg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cargarPrecontenido();
            }
        });

        if (ocuntasegunip) {
            cargarPrecontenido();
        }else {
            msg.show();
        }
    }

    /**
     * Only the first storage kind found is compared with the minimum, in the order SD card,
     * external, internal. Example: an SD card with less than minimo free shows the memory alert
     * even if internal storage has room, because the internal branch is never reached.
     */
    private void iniciarAplicacion() {
        Configuracion.d(" iniciarAplicacion");
        if(Almacenamiento.tieneMemoriaSDCard()) {
            if(Almacenamiento.sdCardDisponible() > Almacenamiento.minimo()) {
                mostraravisoip();
            } else {
                mostrarAlertaMemoria();
            }
        } else if(Almacenamiento.tieneMemoriaExterna()) {
            if(Almacenamiento.externoDisponible() > Almacenamiento.minimo()) {
                mostraravisoip();
            } else {
                mostrarAlertaMemoria();
            }
        } else if(Almacenamiento.internoDisponible() > Almacenamiento.minimo()) {
            mostraravisoip();
        } else {
            mostrarAlertaMemoria();
        }
    }

    /**
     * The three cases below are checked separately, and each calls tieneInternet again. Offline:
     * cerrarSplash(3) schedules the hand-off after three long durations, and the bar fills itself
     * over 3 seconds.
     */
    private void cargarPrecontenido() {

        Configuracion.d(" cargarPrecontenido");
        if(!Conectividad.tieneInternet()) {
            cerrarSplash(3);
            colocarProgressBar(true,3);
        }

        // Online without ads, the chained downloads start after two long durations. The bar is
        // created immediately, so the tasks' onPreExecute methods find progreso and textoProgreso
        // already in place.
        if(Conectividad.tieneInternet() && !Configuracion.tienePublicidad()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cierreSplashDinamico();
                }
            }, Configuracion.getInt(R.integer.duracion_larga)*2);
            colocarProgressBar(false,0);
        }

        // Online with ads, the banner size is chosen for the screen class, and TasksBannersSplash
        // decides which ad units to show and how the splash proceeds.
        if (Conectividad.tieneInternet() && Configuracion.tienePublicidad()) {
            if(Configuracion.tamanoScreen().equals("smartphone")) {
                anchoBanner = Configuracion.getInt(R.integer.ancho_banner_splash_small_normal);
                altoBanner = Configuracion.getInt(R.integer.alto_banner_splash_small_normal);
            } else if(Configuracion.tamanoScreen().equals("large")) {
                anchoBanner = Configuracion.getInt(R.integer.ancho_banner_splash_large);
                altoBanner = Configuracion.getInt(R.integer.alto_banner_splash_large);
            } else if(Configuracion.tamanoScreen().equals("xlarge")) {
                anchoBanner = Configuracion.getInt(R.integer.ancho_banner_splash_xlarge);
                altoBanner = Configuracion.getInt(R.integer.alto_banner_splash_xlarge);
            }

            // The task is static and reaches the activity only through this weak reference, so a
            // finished activity can be garbage-collected while the download runs.
            WeakReference<VistaSplash> weakRef = new WeakReference<>(this);

            taskAvisos = new TasksBannersSplash(weakRef);
            taskAvisos.execute();
        }

    }

    /**
     * First of three chained downloads in the no-ads path: covers, then multirack data, then
     * stickers. Each one starts from the previous one's onPostExecute, so they run one after
     * another, and their onPreExecute methods move the bar to 45, 60 and 75. These callbacks run
     * on the UI thread and need progreso and textoProgreso, so colocarProgressBar must already
     * have run.
     */
    private void cierreSplashDinamico() {
        Configuracion.d(" cierreSplashDinamico");
        obtenerPortadas = new ObtenerPortadasTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgreso(45);
                textoProgreso.setText(Configuracion.getString(R.string.splash_obteniendo_portadas));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Configuracion.d(" cierreSplashDinamico TaskObtenerMultirack");
                obtenerMultirack();
            }
        };
        obtenerPortadas.execute();
    }

    private void obtenerMultirack() {
        obtenermultirack = new TaskObtenerMultirack() {
            @Override
            protected void onPreExecute() {
                Configuracion.d(" cierreSplashDinamico TaskObtenerMultirack onPreExecute");
                super.onPreExecute();
                setProgreso(60);
                textoProgreso.setText(Configuracion.getString(R.string.splash_obteniendo_graficos));
            }

            @Override
            protected void onPostExecute(List<EdicionMultirack> ediciones) {
                super.onPostExecute(ediciones);
                Configuracion.d(" cierreSplashDinamico TaskObtenerMultirack onPostExecute");
                // The sticker task starts only after the multirack callback, which keeps the three
                // downloads strictly in order.
                taskStickers = new TaskObtenerStickers(Configuracion.getIdRevista(), true) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        setProgreso(75);
                    }

                    @Override
                    protected void onPostExecute(List<Sticker> result) {
                        // Stickers are stored only when the task returned a list. A null result
                        // still marks the tasks as done, so cerrarSplash(0) can finish the splash.
                        super.onPostExecute(result);
                        if(result != null) {
                            Configuracion.setStickers(result);
                        }
                        tareasCompletadas = true;
                        cerrarSplash(0);
                    }
                };
                taskStickers.execute();
            }
        };
        obtenermultirack.execute();
    }

    /**
     * i scales the delay to i long durations, so 0 fires at once and 7 waits seven. Up to four
     * independent branches may each schedule verificarLogin: offline; the end of the download path
     * (i == 0 with tasks done); ads with at least one unit id; and a failed first banner with no
     * unit ids left. Example: after both banners fail, cerrarSplash(6) finds errorBannerUno true
     * and both ids null, so the last branch calls verificarLogin after six long durations.
     */
    private void cerrarSplash(int i) {

        if(!Conectividad.tieneInternet()) {
            timerTaskRack = new TimerTask() {
                @Override
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga)*i);
        }

        // Progress jumps to 90 and is moved to 100 after one long duration. The rack hand-off is
        // scheduled at twice that delay.
        if (tareasCompletadas && i == 0) {
            setProgreso(90);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgreso(100);
                }
            }, Configuracion.getInt(R.integer.duracion_larga));
            textoProgreso.setText(Configuracion.getString(R.string.splash_cargando_rack));
            timerTaskRack = new TimerTask() {
                @Override
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga)*2);
        }
// PUBLICIDAD
        if(Configuracion.tienePublicidad() && (AdUnitId1 != null || AdUnitId2 != null)) {
            timerTaskRack = new TimerTask() {
                @Override
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga)*i);
        }

        if (errorBannerUno && AdUnitId1 == null && AdUnitId2 == null) {
            timerTaskRack = new TimerTask() {
                @Override
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga)*i);
        }
    }

    /**
     * Used in the ads path. It starts the cover, multirack and sticker downloads with no progress
     * updates or completion callbacks, so they work in the background while banners are shown.
     * tareasCompletadas stays false in this path.
     */
    private void ejecutartTareasBasicas() {
        Configuracion.d(" ejecutartTareasBasicas");
        obtenerPortadas = new ObtenerPortadasTask();
        obtenerPortadas.execute();

        obtenermultirack = new TaskObtenerMultirack();
        obtenermultirack.execute();

        taskStickers = new TaskObtenerStickers(Configuracion.getIdRevista(), true);
        taskStickers.execute();
    }

    /**
     * Called from Timer threads, ad listeners and task callbacks, so it switches to the UI thread
     * before showing dialogs or starting activities. When the rack login is required, an existing
     * session is revalidated with the stored email and password, and a missing session gets the
     * login dialog. Otherwise the rack opens directly.
     */
    private void verificarLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(Configuracion.usa_usa_p88_login_rack()) {
                    if(UsuarioSesion.get().isLogged()) {
                        int id_setting_email = R.string.email_p88_login;
                        int id_setting_password = R.string.password_p88_login;
                        String email = Configuracion.getPreferenciaString(id_setting_email,"");
                        String password = Configuracion.getPreferenciaString(id_setting_password,"");
                        Configuracion.d(" verificarLogin call validarDatosLogin");
                        validarDatosLogin(email,password);
                    } else {
                        Configuracion.d(" verificarLogin call mostrarLogin");
                        mostrarLogin();
                    }
                } else {
                    Configuracion.d(" verificarLogin call mostrarRack");
                    mostrarRack();
                }
            }
        });
    }

    /**
     * Below Ice Cream Sandwich the VistaRack screen is launched, otherwise RackND.
     */
    private void mostrarRack() {
        Intent intent;

        if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Configuracion.d("VistaRack Filanilza splash y arranca rack");
            intent = new Intent(getApplicationContext(), VistaRack.class);
        } else {
            Configuracion.d("RackND Filanilza splash y arranca rack");
            intent = new Intent(getApplicationContext(), RackND.class);
        }

        // The rack activity is kept out of recents, and finish removes the splash from the back
        // stack, so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    /**
     * The banner is added hidden, and only onAdLoaded fades it in. It fills the parent, centred
     * and aligned to the bottom, using the size set in cargarPrecontenido.
     */
    private void mostrarPrimerBanner() {
        adView1 = new PublisherAdView(this);
        adView1.setAdUnitId(AdUnitId1);
        adView1.setAdSizes(new AdSize(anchoBanner,altoBanner));

        layoutBanner = new RelativeLayout(this);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutBanner.setLayoutParams(bannerParams);
        adView1.setLayoutParams(bannerParams);
        adView1.loadAd(Configuracion.crearAdRequest());
        layoutBanner.addView(adView1);
        layoutBanner.setVisibility(View.GONE);
        layoutsplash.addView(layoutBanner);
        adView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                alphaEntradaBanner(layoutBanner);
            }

            // A failed first banner is removed and its id cleared. Any pending second-banner timer
            // is cancelled so prepararSegundoBanner can reschedule it with no delay, since
            // AdUnitId1 is now null.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                layoutsplash.removeView(layoutBanner);
                AdUnitId1 = null;
                errorBannerUno = true;
                if(timerBanner2 != null && timerTaskBanner2 != null) {
                    timerBanner2.purge();
                    timerBanner2.cancel();
                    timerTaskBanner2.cancel();
                }
                if (AdUnitId2 != null) {
                    prepararSegundoBanner();
                }
            }

            // While the user is in the opened ad, the pending hand-off and second-banner timers
            // are cancelled so the splash does not move on underneath it. onAdClosed then resumes
            // with verificarLogin.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                bannerUnoMostrado = true;
                if(timerRack != null && timerTaskRack != null) {
                    timerRack.purge();
                    timerRack.cancel();
                    timerTaskRack.cancel();
                }
                if(timerBanner2 != null && timerTaskBanner2 != null) {
                    timerBanner2.purge();
                    timerBanner2.cancel();
                    timerTaskBanner2.cancel();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                verificarLogin();
            }
        });
    }

    /**
     * The second banner waits seven long durations only while the first is still live, meaning its
     * id is set, it has not failed and it has not been opened. Otherwise it is shown at once.
     * Example: with the first banner loaded and showing, the delay is 7 × duracion_larga. After
     * the first fails, AdUnitId1 is null and the delay is 0.
     */
    private void prepararSegundoBanner() {
        int i = 0;

        if(AdUnitId1 != null && !errorBannerUno && !bannerUnoMostrado) {
            i = 7;
        }

        timerTaskBanner2 = new TimerTask() {
            @Override
            public void run() {
                mostrarSegundoBanner();
            }
        };

        timerBanner2 = new Timer("TIMER_SEGUNDO_BANNER");
        timerBanner2.schedule(timerTaskBanner2, Configuracion.getInt(R.integer.duracion_larga)*i);
    }

    /**
     * Runs on the Timer thread, so both view changes go through uiThreadHandler. The first banner
     * fades out, and after a medium duration the second is built.
     */
    private void mostrarSegundoBanner() {
        removerPrimerAviso();
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                colocarSegundoBanner();
            }
        }, Configuracion.getInt(R.integer.duracion_media));
    }

    private void colocarSegundoBanner() {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The second banner sits on a full-size black layout centred in the parent, so
                // once faded in it covers the whole splash.
                adView2 = new PublisherAdView(getBaseContext());
                adView2.setAdUnitId(AdUnitId2);
                adView2.setAdSizes(new AdSize(anchoBanner,altoBanner));

                layoutBanner2 = new RelativeLayout(getBaseContext());
                layoutBanner2.setBackgroundColor(Color.BLACK);
                RelativeLayout.LayoutParams bannerParams2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                bannerParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                layoutBanner2.setLayoutParams(bannerParams2);
                adView2.setLayoutParams(bannerParams2);
                adView2.loadAd(Configuracion.crearAdRequest());
                layoutBanner2.addView(adView2);
                layoutBanner2.setVisibility(View.GONE);
                layoutsplash.addView(layoutBanner2);
                adView2.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        alphaEntradaBanner(layoutBanner2);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // If the first banner had also failed, nothing is left to show: pending
                        // timers are cancelled, and the splash closes after six long durations
                        // with a self-filling bar. If the first banner did not fail, this handler
                        // schedules nothing more.
                        super.onAdFailedToLoad(errorCode);
                        layoutsplash.removeView(layoutBanner2);
                        AdUnitId2 = null;
                        if (errorBannerUno) {
                            if(timerRack != null && timerTaskRack != null) {
                                timerRack.purge();
                                timerRack.cancel();
                                timerTaskRack.cancel();
                            }
                            if(timerBanner2 != null && timerTaskBanner2 != null) {
                                timerBanner2.purge();
                                timerBanner2.cancel();
                                timerTaskBanner2.cancel();
                            }
                            cerrarSplash(6);
                            colocarProgressBar(true,6);
                        }
                    }

                    // Unlike the first banner, opening this one cancels only the hand-off timer.
                    // Closing it calls verificarLogin.
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        if(timerRack != null && timerTaskRack != null) {
                            timerRack.purge();
                            timerRack.cancel();
                            timerTaskRack.cancel();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        verificarLogin();
                    }
                });
            }
        });
    }

    /**
     * Each removal is skipped when its ad view was never created. Otherwise the layout fades out
     * on the UI thread and is detached when the animation ends.
     */
    private void removerPrimerAviso() {
        if (adView1 != null) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    alphaSalidaBanner(layoutBanner);
                }
            });
        }
    }

    private void removerSegundoAviso() {
        if (adView2 != null) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    alphaSalidaBanner(layoutBanner2);
                }
            });
        }
    }

    /**
     * Ad views are resumed, paused and destroyed along with the activity, as the Google Mobile Ads
     * views expect. The entitlements helper is started on every resume.
     */
    @Override
    public void onResume() {
        Entitlements.getEntitlements().startHelper(this);
        if (adView1 != null) {
            adView1.resume();
        }
        if (adView2 != null) {
            adView2.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView1 != null) {
            adView1.pause();
        }
        if (adView2 != null) {
            adView2.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView1 != null) {
            adView1.destroy();
        }
        if (adView2 != null) {
            adView2.destroy();
        }
        super.onDestroy();
    }

    /**
     * Results are offered to the entitlements handler first. A result it does not handle is only
     * logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Entitlements.getEntitlements().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Configuracion.v("Sin respuesta de Compras");
        }
    }

    /**
     * Builds the black root layout with the splash image cropped to fill it, then installs the
     * HTTP response cache.
     */
    private void colocarSplash() {
        layoutsplash = new RelativeLayout(this);
        layoutsplash.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParamsSplash = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsSplash.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ImageViewRecicladora splash = new ImageViewRecicladora(this);
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setLayoutParams(layoutParamsSplash);
        layoutsplash.addView(splash);
        crearHTTPCache();
    }

    /**
     * Adds the version label at the bottom left with a fade-in. A NullPointerException while
     * building it is printed, and the splash continues without the label.
     */
    private void colocarTextoVersion() {

        try {
            RelativeLayout plantilla = new RelativeLayout(this);
            plantilla.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams plantillaRevistaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            plantillaRevistaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            TextView versionApp = new TextView(this);
            versionApp.setText(Configuracion.textoVersionSplash());
            versionApp.setTextColor(Color.DKGRAY);

            plantilla.setLayoutParams(plantillaRevistaParams);
            plantilla.setPadding(1, 0, 0, 1);

            if(Configuracion.tamanoScreen().equals("smartphone")) {
                versionApp.setTextSize(8);
            } else {
                versionApp.setTextSize(10);
            }

            plantilla.addView(versionApp);
            alphaEntradaObjeto(plantilla);
            layoutsplash.addView(plantilla);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * With auto true, the bar fills itself over the given seconds, and segundos is read only in
     * that mode, which is why callers pass 0 together with false. With auto false, the bar starts
     * at 5 and moves to 20 after a medium duration, leaving later steps to the task callbacks.
     * This method also creates textoProgreso, so it must run before any code that sets that text.
     */
    private void colocarProgressBar(boolean auto, int segundos) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Configuracion.dipApx(85), Configuracion.dipApx(5));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        progreso = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progreso.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        progreso.setLayoutParams(params);
        progreso.bringToFront();
        if (!auto) {
            progreso.setMax(100);
            progreso.setProgress(5);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgreso(20);
                }
            },Configuracion.getInt(R.integer.duracion_media));
        } else {
            autoAnimarProgreso(segundos);
        }

        alphaEntradaObjeto(progreso);
        layoutsplash.addView(progreso);
        colocarTextoProgreso();
    }

    /**
     * Animates from the current value to the target over a medium duration with deceleration. Each
     * call starts from whatever value the bar holds at that moment.
     */
    private void setProgreso(int progresoActual) {
        ObjectAnimator animation = ObjectAnimator.ofInt(progreso, "progress", progreso.getProgress(), progresoActual);
        animation.setDuration(Configuracion.getInt(R.integer.duracion_media));
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Adds 100 / segundos on each tick, using integer division, then forces 100 at the end.
     * Example: 7 seconds gives 14 per tick, about 98 after seven ticks, and onFinish fills the
     * rest; 13 seconds gives 7 per tick. Callers pass 3, 6, 7 or 13, and segundos must not be 0.
     */
    private void autoAnimarProgreso(int segundos) {
        final int cuenta = 100/segundos;
        new CountDownTimer(segundos*1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished){
                setProgreso(progreso.getProgress() + cuenta);
            }

            @Override
            public void onFinish() {
                setProgreso(100);
            }
        }.start();
    }

    /**
     * The status text sits just above the bar at the bottom right, with the same 85 dp width so
     * the two line up.
     */
    private void colocarTextoProgreso() {
        layoutTextoProgreso = new RelativeLayout(this);
        layoutTextoProgreso.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams plantillaRevistaParams = new RelativeLayout.LayoutParams(Configuracion.dipApx(85),RelativeLayout.LayoutParams.WRAP_CONTENT);
        plantillaRevistaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        plantillaRevistaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutTextoProgreso.setLayoutParams(plantillaRevistaParams);
        layoutTextoProgreso.setPadding(0, 0, 1, 8);
        textoProgreso = new TextView(this);
        textoProgreso.setText(Configuracion.getString(R.string.splash_iniciando));
        textoProgreso.setGravity(Gravity.CENTER_HORIZONTAL);
        textoProgreso.setTextColor(Color.DKGRAY);
        textoProgreso.setTextSize(9);

        alphaEntradaObjeto(layoutTextoProgreso);
        layoutTextoProgreso.addView(textoProgreso);
        layoutsplash.addView(layoutTextoProgreso);
    }

    /**
     * Back and Home both tear the splash down through killSplash instead of the default handling,
     * and the key is reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            killSplash();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            killSplash();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancels the parameter, multirack, cover and notices tasks and both timer pairs, sends the
     * user to the home screen, finishes the activity, and then ends the whole process with
     * System.exit(0).
     */
    public void killSplash() {
        if (taskParams != null) {
            taskParams.cancel(true);
        }

        if (obtenermultirack != null) {
            obtenermultirack.cancel(true);
        }

        if (obtenerPortadas != null) {
            obtenerPortadas.cancel(true);
        }

        if(taskAvisos != null) {
            taskAvisos.cancel(true);
        }

        if(timerRack != null &&  timerTaskRack != null) {
            timerRack.purge();
            timerRack.cancel();
            timerTaskRack.cancel();
        }

        if(timerBanner2 != null &&  timerTaskBanner2 != null) {
            timerBanner2.purge();
            timerBanner2.cancel();
            timerTaskBanner2.cancel();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
        System.exit(0);
    }

    /**
     * The banner is made visible only when the fade starts, and the status text and bar are
     * brought back in front so they stay readable over it. Both must already exist;
     * TasksBannersSplash creates the bar before it builds any banner.
     */
    private void alphaEntradaBanner(final RelativeLayout layoutEntrada) {
        Animation myFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        myFadeInAnimation.setDuration(Configuracion.getInt(R.integer.duracion_larga));

        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layoutEntrada.setVisibility(View.VISIBLE);
                layoutTextoProgreso.bringToFront();
                progreso.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layoutEntrada.startAnimation(myFadeInAnimation);

    }

    /**
     * The view is detached from layoutsplash once the fade-out ends, so a removed banner no longer
     * takes space or receives touches.
     */
    private void alphaSalidaBanner(final RelativeLayout layoutSalida) {
        Animation myFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        myFadeOutAnimation.setDuration(Configuracion.getInt(R.integer.duracion_media));

        myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutsplash.removeView(layoutSalida);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layoutSalida.startAnimation(myFadeOutAnimation);
    }

    /**
     * Property animation on alpha, used for the static elements. Banners use view animations
     * instead, so their listeners can change visibility and remove them.
     */
    private void alphaEntradaObjeto(View view) {
        ObjectAnimator animadorAlpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animadorAlpha.setDuration(Configuracion.getInt(R.integer.duracion_media));
        animadorAlpha.start();
    }

    /**
     * The dialog cannot be cancelled. Continue goes straight to cargarPrecontenido, skipping the
     * advertising notice step, and the exit button finishes the activity.
     */
    private void mostrarAlertaMemoria() {
        AlertDialog.Builder constructor = new AlertDialog.Builder(this);

        constructor.setIcon(android.R.drawable.ic_dialog_alert);
        constructor.setTitle(Configuracion.getString(R.string.alerta));
        constructor.setMessage(Configuracion.alertaMensajeMemoriaDisponible());
        constructor.setCancelable(false);
        constructor.setPositiveButton(Configuracion.getString(R.string.continuar), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cargarPrecontenido();
            }
        });

        constructor.setNegativeButton(Configuracion.getString(R.string.salir), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alerta = constructor.create();
        alerta.show();
    }

    /**
     * Any banners are faded out first so the dialog is not shown over an ad. The fields are
     * prefilled from the saved preferences. The dialog has no buttons: pressing Enter in the
     * password field submits, and cancelling the dialog finishes the activity.
     */
    @SuppressLint("InflateParams")
    private void mostrarLogin() {
        removerPrimerAviso();
        removerSegundoAviso();

        LayoutInflater inflayEmail = LayoutInflater.from(this);
        View vistaEmail = inflayEmail.inflate(R.layout.dialogo_login, null);
        final EditText textEmail = (EditText) vistaEmail.findViewById(R.id.text_login_e_mail);
        final EditText textContrasena = (EditText) vistaEmail.findViewById(R.id.text_login_password);

        int id_setting_email = R.string.email_p88_login;
        int id_setting_password = R.string.password_p88_login;

        String emailAppRack = Configuracion.getPreferenciaString(id_setting_email, "");
        String passwordAppRack = Configuracion.getPreferenciaString(id_setting_password, "");

        textEmail.setText(emailAppRack);
        textContrasena.setText(passwordAppRack);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(vistaEmail);
        textContrasena.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Spaces in both fields are replaced with "@" before submission.
                    String usuario = textEmail.getText().toString().replace(" ", "@");
                    String contrasena = textContrasena.getText().toString().replace(" ", "@");
                    verificarDatosLogin(usuario,contrasena);
                    return true;
                }
                return false;
            }
        });

        AlertDialog mensajeAlerta = dialog.create();
        mensajeAlerta.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        Window window = mensajeAlerta.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.color_LinealLayout);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        mensajeAlerta.show();
    }

    /**
     * Runs on the UI thread because it is reached from a delayed callback. It shows the
     * wrong-credentials message and reopens the login dialog.
     */
    private void loginIncorrecto() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VistaSplash.this, R.string.suscripcion_user_pass_incorrrecto , Toast.LENGTH_SHORT).show();
                mostrarLogin();
            }
        });

    }

    /**
     * Same pattern as loginIncorrecto, with the no-connection message.
     */
    private void loginNoConexionAInternet() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VistaSplash.this, R.string.modo_test_sin_conexion , Toast.LENGTH_SHORT).show();
                mostrarLogin();
            }
        });

    }

    /**
     * Credentials are saved right away, before any check, so the next dialog or launch shows them
     * again. After a medium delay, the input is checked: no connection and empty fields each
     * reopen the dialog with a message, and anything else goes to the server. new Handler() binds
     * to the calling thread's looper, which is the main thread when the key listener calls this.
     */
    private void verificarDatosLogin(final String usuario, final String contrasena) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!Conectividad.tieneInternet()) {
                    loginNoConexionAInternet();
                } else if (TextUtils.isEmpty(usuario) || TextUtils.isEmpty(contrasena)) {
                    loginIncorrecto();
                }else {
                    validarDatosLogin(usuario,contrasena);
                }
            }
        },Configuracion.getInt(R.integer.duracion_media));
        guardarDatosLogin(usuario,contrasena);
    }

    /**
     * Posts email and password to the login service. For a non-null token, the session is checked
     * after a medium delay: a logged-in user gets the rack, otherwise the dialog returns with an
     * error. The credentials are also saved again.
     */
    private void validarDatosLogin(final String usuario, final String contrasena) {

        Configuracion.d(" validarDatosLogin");
        Map<String, String> params = new HashMap<>();
        params.put("email",usuario);
        params.put("password",contrasena);

        String url = Webservices.urlLogin();

        new TaskVerificarLogin(this,url,params) {
            @Override
            protected void onPostExecute(String token){
                super.onPostExecute(token);

                if(token != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(UsuarioSesion.get().isLogged()) {
                                Configuracion.d(" validarDatosLogin call mostrarRack");
                                mostrarRack();
                            } else {
                                Configuracion.d(" validarDatosLogin call loginIncorrecto");
                                loginIncorrecto();
                            }
                        }
                    },Configuracion.getInt(R.integer.duracion_media));
                    Configuracion.d(usuario);
                    guardarDatosLogin(usuario,contrasena);
                }
            }
        }.execute();
    }

    private void guardarDatosLogin(String usuario, String contrasena) {
        int id_setting_email = R.string.email_p88_login;
        int id_setting_password = R.string.password_p88_login;
        Configuracion.setPreferenciaString(id_setting_email,usuario);
        Configuracion.setPreferenciaString(id_setting_password,contrasena);
    }

    /**
     * The title joins the configured title and the new version name, and the dialog cannot be
     * dismissed. In non-strict mode, Continue re-enters iniciarAplicacion, skipping the block
     * check. In strict mode only the store button remains.
     */
    private void mostrarAlertaPorBloqueo() {
        String titulo = Parametros.get().getApp_bloqueo_titulo();
        String versionNameNuevo = Parametros.get().getApp_bloqueo_version_name_nuevo();
        String mensaje = Parametros.get().getApp_bloqueo_mensaje();

        AlertDialog.Builder constructor = new AlertDialog.Builder(this);

        constructor.setIcon(android.R.drawable.ic_dialog_alert);
        constructor.setTitle(titulo + " " + versionNameNuevo);
        constructor.setMessage(mensaje);
        constructor.setCancelable(false);

        if (!Parametros.get().isApp_bloqueo_estricto()) {
            constructor.setPositiveButton(Configuracion.getString(R.string.continuar), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    iniciarAplicacion();
                }
            });
        }

        constructor.setNegativeButton(Configuracion.getString(R.string.social_play_store), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A configured store URL is used when it is non-empty; otherwise the market URI
                // for this package is used. A missing handler is only printed, and the activity
                // finishes either way.
                Uri uriMercado = Uri.parse("market://details?id=" + getPackageName());
                Uri linkPlayStore = Parametros.get().getApp_bloqueo_url_play_store().length() > 0 ? Uri.parse(Parametros.get().getApp_bloqueo_url_play_store()) : uriMercado;

                Intent intencionMercado = new Intent(Intent.ACTION_VIEW, linkPlayStore);

                try {
                    startActivity(intencionMercado);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        AlertDialog alerta = constructor.create();
        alerta.show();
    }

    /**
     * Reflection installs the platform HTTP response cache, up to 50 MB under the cache directory,
     * with no compile-time dependency on the class. Any failure, including the class being absent,
     * is only logged.
     */
    private void crearHTTPCache() {
        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, 50L*1024*1024); // 50 MB
        } catch (Exception httpResponseCacheNotAvailable) {
            Configuracion.d("HTTP cache no disponible");
        }
    }

    /**
     * Static, so it holds no reference to the activity. It fetches the covers XML for the
     * multirack magazine id and passes it to the database. Network and parse errors are printed
     * and the task still completes, so chained onPostExecute overrides still run.
     */
    private static class ObtenerPortadasTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            Configuracion.d("FLL VistaSplas", "ObtenerPortadasTask doInBackground" );
            try {
                Database.portadasDeXML(Webservices.xmlDePortadasHTTPS(Configuracion.getIdRevistaMultirack()), false);
            } catch (IOException | SAXException e) {
                e.printStackTrace();
            }

            return null;

        }

    }

    /**
     * Works in two phases. doInBackground replaces the stored notices from the notices feed.
     * onPostExecute, on the UI thread, picks up to two distinct ad unit ids and chooses how the
     * splash proceeds.
     */
    private static class TasksBannersSplash extends AsyncTask<String, String, String> {
        private final WeakReference<VistaSplash> vistaSpashRef;

        private TasksBannersSplash(WeakReference<VistaSplash> vistaSpashRef) {
            this.vistaSpashRef = vistaSpashRef;
        }

        @Override
        protected String doInBackground(String [] params) {
            try {
                // All stored Aviso rows are deleted before parsing, so onPostExecute reads only
                // rows present after this run. Any exception is only printed, and onPostExecute
                // still runs.
                DatabaseHelper.get(Aviso.class).deleteBuilder().delete();

                InputStream is = null;
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                URL url = Webservices.urldeAvisosHTTPS();
                if(url != null) {
                    is = url.openStream();
                }
                ParserAvisos myParserAvisos = new ParserAvisos();
                xr.setContentHandler(myParserAvisos);
                xr.parse(new InputSource(is));
                if(is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Returns quietly when the activity has already been garbage-collected.
            final VistaSplash vista = vistaSpashRef.get();

            if (vista == null) {
                return;
            }

            DateFormat formato = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date fechahoy = Configuracion.fechaLocalBanner();
            List<Aviso> avisos;
            try {
                avisos = DatabaseHelper.get(Aviso.class).queryBuilder().query();

                int dispositivo;
                int tipo;
                boolean fechapasada;
                boolean sonUnico;
                boolean compatibleAndroidiPadAll;
                String url;

                // A notice qualifies when its end date is after fechaLocalBanner, its type is
                // DFP_SPLASH and its device is ANDROID, IPAD or ALL. The first qualifying url
                // becomes AdUnitId1. A later one becomes AdUnitId2 only if it differs from the
                // first, and the loop stops once both are set. A notice whose date does not parse,
                // or that has a null field, is skipped.
                for (Aviso aviso : avisos) {
                    dispositivo = aviso.dispositivo;
                    tipo = aviso.tipo;

                    try {
                        Date fechafin = formato.parse(aviso.fechaFinStr);
                        // True only when the end date is strictly after fechaLocalBanner; an equal
                        // date does not qualify.
                        fechapasada = fechafin.after(fechahoy);
                        sonUnico = tipo == TiposAviso.DFP_SPLASH.tipo;
                        compatibleAndroidiPadAll = dispositivo == TiposDispositivo.ANDROID.tipo ||
                                dispositivo == TiposDispositivo.IPAD.tipo ||
                                dispositivo == TiposDispositivo.ALL.tipo;
                        url = aviso.url;

                        if (fechapasada && sonUnico && compatibleAndroidiPadAll) {
                            if (vista.AdUnitId1 == null) {
                                vista.AdUnitId1 = url;
                                Configuracion.v("Banner PreSplash {0} ", vista.AdUnitId1);
                            } else {
                                if (vista.AdUnitId2 == null && !vista.AdUnitId1.equals(url)) {
                                    vista.AdUnitId2 = url;
                                    Configuracion.v("Banner PostSplash {0} ", vista.AdUnitId2);
                                }
                            }
                        }

                        if (vista.AdUnitId1 != null && vista.AdUnitId2 != null) {
                            break;
                        }

                    } catch (ParseException | NullPointerException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (SQLException e3) {
                e3.printStackTrace();
            }

            // Exactly one of the three following branches runs. Two ids give a hand-off fallback
            // of 13 long durations and a 13-second bar. One id gives 7 of each. No ids fall back
            // to the chained downloads after two long durations. In the first two branches, the
            // basic downloads start in the background while ads are shown.
            if (vista.AdUnitId1 != null && vista.AdUnitId2 != null) {
                vista.cerrarSplash(13);
                vista.ejecutartTareasBasicas();
                vista.colocarProgressBar(true,13);
            }

            if (vista.AdUnitId1 != null && vista.AdUnitId2 == null || vista.AdUnitId1 == null && vista.AdUnitId2 != null) {
                vista.cerrarSplash(7);
                vista.ejecutartTareasBasicas();
                vista.colocarProgressBar(true,7);
            }

            if(vista.AdUnitId1 == null && vista.AdUnitId2 == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vista.cierreSplashDinamico();
                    }
                }, Configuracion.getInt(R.integer.duracion_larga)*2);
                vista.colocarProgressBar(false,0);
            }

            // The first banner starts loading now. The second is only scheduled, and
            // prepararSegundoBanner decides how long it waits behind the first.
            if (vista.AdUnitId1 != null) {
                vista.mostrarPrimerBanner();
            }

            if (vista.AdUnitId2 != null) {
                vista.prepararSegundoBanner();
            }
        }
    }

    /**
     * Inner rather than static, so it can read IPADDRESS and write ocuntasegunip on the activity.
     */
    public class RetrieveFeed extends AsyncTask<Object, Object, Object> {
        URL url;
        ArrayList<String> headlines = new ArrayList<String>();
        ArrayList<String> links = new ArrayList<String>();
        /**
         * Opens the URL's connection stream, returning null instead of throwing on an I/O error.
         */
        public InputStream getInputStream(URL url) {
            try {
                return url.openConnection().getInputStream();
            } catch (IOException e) {
                return null;
            }
        }

        public ArrayList<String> heads() {
            return headlines;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                url = new URL("https://www.services.example/xmlpaginas/api_get_valida_ip.php?ip=".concat(IPADDRESS));
                XmlPullParserFactory parser = XmlPullParserFactory.newInstance();
                parser.setNamespaceAware(false);
                XmlPullParser xpp = parser.newPullParser();
                xpp.setInput(url.openConnection().getInputStream(), "UTF-8");
                boolean insideItem = false;
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        System.out.println("Start document");
                    } else if (eventType == XmlPullParser.START_TAG) {
                        System.out.println("Start tag " + xpp.getName());
                    } else if (eventType == XmlPullParser.END_TAG) {
                        System.out.println("End tag " + xpp.getName());
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Whitespace is stripped first, so blank text between tags is ignored, and
                        // the last non-blank text node decides the flag. Example: a text node " 0
                        // " becomes "0" and sets ocuntasegunip to true, which later skips the
                        // notice; "1" sets it to false.
                        String itemText = xpp.getText();
                        itemText = itemText.replaceAll("\\s", "");
                        if (!TextUtils.isEmpty(itemText)) {
                            ocuntasegunip = itemText.startsWith("0");
                        }
                    }
                    eventType = xpp.next();
                }
                int eventType2 = xpp.getEventType();
                while (eventType2 != XmlPullParser.END_DOCUMENT) {
                    if (eventType2 == XmlPullParser.START_TAG) {
                        if (xpp.getName().equalsIgnoreCase("alert")) {
                            insideItem = true;
                        }
                        else if (xpp.getName().equalsIgnoreCase("geoiploc")) {
                            if (insideItem)
                                headlines.add(xpp.nextText());
                        }
                        else if (xpp.getName().equalsIgnoreCase("link")) {
                            if (insideItem)
                                links.add(xpp.nextText());
                        }
                    }
                    else if (eventType2 == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("alert")) {
                        insideItem = false;
                    }
                    eventType2 = xpp.next();
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Errors are only printed, and the list is returned as it stands.
            return headlines;
        }
    }

    // Get the device IPv4 address from network interfaces
    public String GetDeviceipMobileData(){
        // Interfaces and addresses are scanned in enumeration order, and the first IPv4 address
        // that is not loopback wins; IPv6 addresses are skipped. Null is returned when none is
        // found or the enumeration throws.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkinterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkinterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Current IP", e.toString());
        }
        return null;
    }

    // Get the device IP address from Wifi network interfaces
    public String GetDeviceipWiFiData(){
        // Formatter.formatIpAddress turns the int address of the current Wi-Fi connection into
        // dotted form.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        return ip ;
    }

    public boolean networdDetect() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Only networks reported with the Wi-Fi or mobile type constants count. Any other
        // connected type leaves the result false.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;

  /* Check if network is available any through WiFi or Mobile Data */

        for (NetworkInfo ni : netInfo) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                if (ni.isConnected())
                    wifiAvailable = true;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                if (ni.isConnected())
                    mobileAvailable = true;
        }

        if ((wifiAvailable) || (mobileAvailable)) {
            // Network is available either by WiFi or Mobile Data connection
            return true;
        } else {
            // Network is not available either by WiFi or Mobile Data connection
            return  false;
        }
    }

    // Detect IP address associated with the connected network
    private void NetwordIpDetect(){

        // Same scan as networdDetect, but types are matched by their name strings instead of the
        // type constants.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;

  /* Check if network is available any through WiFi or Mobile Data */

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifiAvailable = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    mobileAvailable = true;
        }

        // If both networks are connected, the Wi-Fi address is written first and then replaced by
        // the interface lookup below. With neither connected, IPADDRESS keeps its earlier value.
        if(wifiAvailable){
            IPADDRESS = GetDeviceipWiFiData();
            System.out.println("LA IP ES "+ IPADDRESS );
        }
        if(mobileAvailable){
            // Mobile data takes precedence over WiFi
            IPADDRESS = GetDeviceipMobileData();
        }
        // Only logs; a missing Wi-Fi connection does not stop the mobile lookup above.
        if(!wifiAvailable){
            Configuracion.d("Wifi off");
        }

    }
}

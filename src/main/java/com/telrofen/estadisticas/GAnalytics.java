/*
 * Sends events, screen views and custom-dimension hits to Google Analytics through two trackers.
 * The ga_trackingId_publish88 tracker receives every hit, and the client tracker
 * (ga_tracking_id_UA) receives a copy only while usa_google_analytics() is true. Both trackers are
 * created on first use, named with ga_app_name and reused afterwards. The context, tracking ids
 * and GoogleAnalytics instance are read once, when the class is first loaded, so later changes to
 * them are not seen here.
 */
package com.telrofen.estadisticas;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class GAnalytics {

    private static Context context = Configuracion.appContext;

    private static Tracker gaTrackerPublish88;
    private static String trackerPublish88 = Configuracion.getString(R.string.ga_trackingId_publish88);

    private static Tracker gaTrackerClient;
    private static String trackerCliente = Configuracion.ga_tracking_id_UA();

    private static GoogleAnalytics instanceGA = GoogleAnalytics.getInstance(context);

    /**
     * valor is unboxed for setValue and printed with toString, so it must not be null. A separate
     * hit is built for each tracker.
     */
    public static void Events(String categoria, String accion, String etiqueta, Long valor) {

        gaTrackerPublish88 = trackerPublish();
        gaTrackerPublish88.send(new HitBuilders.EventBuilder().setCategory(categoria).setAction(accion).setLabel(etiqueta).setValue(valor).build());

        if (Configuracion.usa_google_analytics()){
            gaTrackerClient = trackerCliente();
            gaTrackerClient.send(new HitBuilders.EventBuilder().setCategory(categoria).setAction(accion).setLabel(etiqueta).setValue(valor).build());
        }
        Configuracion.v(categoria.concat(" ")
                .concat(accion).concat(" ")
                .concat(etiqueta).concat(" ")
                .concat(valor.toString()));
    }

    /**
     * setScreenName stays set on the tracker, so its later hits carry this screen too; the value
     * is sent as custom dimension 1.
     */
    public static void EventsDimensions(String pantalla, String valor) {

        gaTrackerPublish88 = trackerPublish();
        gaTrackerPublish88.setScreenName(pantalla);
        gaTrackerPublish88.send(new HitBuilders.AppViewBuilder().setCustomDimension(1,valor).build());

        if (Configuracion.usa_google_analytics()){
            gaTrackerClient = trackerCliente();
            gaTrackerClient.setScreenName(pantalla);
            gaTrackerClient.send(new HitBuilders.AppViewBuilder().setCustomDimension(1,valor).build());
        }

        Configuracion.v(pantalla.concat(" PD: ").concat(valor));

    }

    public static void Screens (String pantalla) {

        gaTrackerPublish88 = trackerPublish();
        gaTrackerPublish88.setScreenName(pantalla);
        // Each screen hit starts a new session, with a session timeout of 300 seconds set on the
        // tracker.
        gaTrackerPublish88.setSessionTimeout(300);
        gaTrackerPublish88.send(new HitBuilders.AppViewBuilder().setNewSession().build());

        if (Configuracion.usa_google_analytics()) {
            gaTrackerClient = trackerCliente();
            gaTrackerClient.setScreenName(pantalla);
            gaTrackerClient.setSessionTimeout(300);
            gaTrackerClient.send(new HitBuilders.AppViewBuilder().setNewSession().build());
        }
        Configuracion.v(pantalla);

    }

    private static Tracker trackerPublish(){
        if (gaTrackerPublish88 == null) {
            gaTrackerPublish88 = instanceGA.newTracker(trackerPublish88);
            gaTrackerPublish88.setAppName(Configuracion.getString(R.string.ga_app_name));
        }
        return gaTrackerPublish88;
    }

    private static Tracker trackerCliente() {

        if (gaTrackerClient == null) {
            gaTrackerClient = instanceGA.newTracker(trackerCliente);
            gaTrackerClient.setAppName(Configuracion.getString(R.string.ga_app_name));
        }
        return gaTrackerClient;
    }

    /**
     * Reports the activity's start and stop to the shared GoogleAnalytics instance; Analytics
     * calls these only when Google Analytics is enabled.
     */
    public static void iniciar(Activity activity){
        instanceGA.reportActivityStart(activity);
    }

    public static void parar(Activity activity){
        instanceGA.reportActivityStop(activity);
    }

}

package com.telrofen.notificaciones;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telrofen.Configuracion;
import com.telrofen.ui.rack.VistaRack;
import com.telrofen.utils.Conectividad;

import java.io.IOException;

/**
 * El regID es nuestra forma de identificar los dipositovos y enviarles
 * informacion por ellos.
 *
 */
public class GCMObtenerRegID {

    /**
     * Written both by the caller and by the background task.
     */
    private static String RegID;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static GoogleCloudMessaging GCM;

    /**
     * A cached id that belongs to this app version is resent on every call; otherwise a new one is
     * requested in the background.
     */
    public static void obtenerGuardarRegID() {
        GCM = GoogleCloudMessaging.getInstance(Configuracion.appContext);
        // Obtenemos el regID del cache o un regID blanco.
        RegID = verificarRegID(Configuracion.appContext);
        // Verificamos si ya tenemos un regID en cache.
        if (TextUtils.isEmpty(RegID)) {
            obtenerRegID();
        } else {
            // Si tenemos regID, revisamos si tenemos AndroidID y MacAddress
            if ((Configuracion.AndroidID() != null) && (Conectividad.MacAddress() != null)) {
                RegistroDispositivoPublish.enviarRegID(RegID);
            }
        }
    }

    /**
     * Verifica si ya se ha generado un regID y almacenado en cache.
     *
     * @param Contexto
     *
     * @return regID, o vacio si no existe o la version de la app cambio
     */
    private static String verificarRegID(Context Contexto) {
        // This file name must match the one used in guardarRegIDCache.
        final SharedPreferences cache = Contexto.getSharedPreferences(VistaRack.class.getSimpleName(), Context.MODE_PRIVATE);
        String regID = cache.getString(PROPERTY_REG_ID, "");
        // The MIN_VALUE default never equals a real versionCode, so a missing stored version
        // forces a new registration.
        int versionRegistrada = cache.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int versionActual = Configuracion.versionCode();
        if (versionRegistrada != versionActual) {
            return "";
        }
        return regID;
    }

    /**
     * Genera un nuevo regID en segundo plano.
     */
    private static void obtenerRegID() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GCM == null) {
                        GCM = GoogleCloudMessaging.getInstance(Configuracion.appContext);
                    }
                    // register blocks on the network, hence the background thread.
                    RegID = GCM.register(Configuracion.gcm_project_number());

                    // Persistimos el RegID.
                    guardarRegIDCache(Configuracion.appContext, RegID);
                } catch (IOException | NullPointerException ex) {
                    // On failure nothing is cached, so the next call asks again.
                    Configuracion.v("Error GCM:" + ex.getMessage());
                }

                // Registramos. Solo lo intentamos si tenemos el codigo android y la mac del dispositivo. Ademas de un regID valido.
                if ((Configuracion.AndroidID() != null) && (Conectividad.MacAddress() != null) && !TextUtils.isEmpty(RegID)) {
                    RegistroDispositivoPublish.enviarRegID(RegID);
                }
            }
        });
    }

    /**
     * Guarda el regID en cache para usos futuros.
     *
     * @param Contexto
     * @param RegId
     */
    private static void guardarRegIDCache(Context Contexto, String RegId) {
        final SharedPreferences cache = Contexto.getSharedPreferences(VistaRack.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = cache.edit();
        editor.putString(PROPERTY_REG_ID, RegId);
        editor.putInt(PROPERTY_APP_VERSION, Configuracion.versionCode());
        // apply writes to disk asynchronously.
        editor.apply();
    }
}

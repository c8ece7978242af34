/*
 * Downloads the subscriptions the magazine sells, off the UI thread, and turns each element of the
 * JSON array into a Suscripcion. A null body, an I/O error or a malformed element all end in an
 * empty list.
 */
package com.telrofen.web;

import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.Suscripcion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtiene las suscripciones que vende la revista: [{"sku": "...", "descripcion": "..."}].
 * Nunca da null: sin respuesta la lista queda vacía.
 */
public class TaskObtenerSuscripciones extends AsyncTask<Void, Void, List<Suscripcion>> {

    @Override
    protected List<Suscripcion> doInBackground(Void... params) {
        List<Suscripcion> lista = new ArrayList<>();
        try {
            String texto = Webservices.jsonSuscripcionesHTTPS();
            if (texto != null) {
                JSONArray arreglo = new JSONArray(texto);
                for (int i = 0; i < arreglo.length(); i++) {
                    JSONObject objeto = arreglo.getJSONObject(i);
                    // getString throws JSONException when either key is missing, so one incomplete
                    // element sends the whole call into the catch.
                    lista.add(new Suscripcion(objeto.getString("sku"), objeto.getString("descripcion")));
                }
            }
        } catch (IOException | JSONException e) {
            Configuracion.v("Error obteniendo suscripciones {0}", e);
            // Clearing drops any elements parsed before the failure, so callers get every
            // subscription or none, never a partial list.
            lista.clear();
        }
        return lista;
    }
}

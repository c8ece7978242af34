/*
 * Both entry points build a GET URL whose query values are URL-encoded and start a Verificacion
 * task. The task fetches the text with Descargas.cadenaDeURL, parses it as JSON into a
 * RespuestaExterna and hands the result to the callback in onPostExecute. A failure in encoding,
 * fetching or parsing reaches the callback as null.
 */
package com.telrofen.web;

import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.utils.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifica en el servicio externo una suscripción (usuario y contraseña) o un código. La respuesta
 * llega al callback en el UI Thread; null si no hubo conexión o la respuesta no se pudo leer.
 * El servicio responde {"aceptado": bool, "titulo": "...", "mensaje": "..."}.
 */
public class ServicioSuscripcion {

    public static void verificarSuscripcion(String usuario, String contrasena, Callback<RespuestaExterna> callback) {
        try {
            // Form encoding keeps each value inside its own parameter: a space becomes "+" and "&"
            // becomes "%26".
            String url = Webservices.urlVerificarSuscripcion()
                    + "?edicion=" + Configuracion.getIdRevista()
                    + "&usuario=" + URLEncoder.encode(usuario, "UTF-8")
                    + "&contrasena=" + URLEncoder.encode(contrasena, "UTF-8");
            new Verificacion(url, callback).execute();
        } catch (UnsupportedEncodingException e) {
            // Here the callback runs at once on the caller's thread, not through the task. In
            // practice this is not reached, because every Java platform must support UTF-8.
            callback.callback(null);
        }
    }

    /**
     * @param revalidar true al volver a verificar un código ya guardado, false para uno recién escrito.
     */
    public static void verificarCodigo(String codigo, String producto, boolean revalidar, long idPortada, Callback<RespuestaExterna> callback) {
        try {
            String url = Webservices.urlVerificarCodigo()
                    + "?edicion=" + Configuracion.getIdRevista()
                    + "&codigo=" + URLEncoder.encode(codigo, "UTF-8")
                    + "&producto=" + URLEncoder.encode(producto == null ? "" : producto, "UTF-8")
                    + "&revalidar=" + (revalidar ? 1 : 0)
                    + "&id_portada=" + idPortada;
            new Verificacion(url, callback).execute();
        } catch (UnsupportedEncodingException e) {
            callback.callback(null);
        }
    }

    private static class Verificacion extends AsyncTask<Void, Void, RespuestaExterna> {
        private final String url;
        private final Callback<RespuestaExterna> callback;

        Verificacion(String url, Callback<RespuestaExterna> callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected RespuestaExterna doInBackground(Void... params) {
            try {
                String texto = Descargas.cadenaDeURL(new URL(url));
                // An empty fetch is treated the same as a failed connection and gives the callback
                // null.
                if (texto == null) {
                    return null;
                }
                JSONObject json = new JSONObject(texto);
                RespuestaExterna respuesta = new RespuestaExterna();
                // A missing "aceptado" counts as rejected. A missing "titulo" or "mensaje" is left
                // null, because the fallback passed to optString is null.
                respuesta.aceptado = json.optBoolean("aceptado", false);
                respuesta.titulo = json.optString("titulo", null);
                respuesta.mensaje = json.optString("mensaje", null);
                return respuesta;
            } catch (IOException | JSONException e) {
                Configuracion.v("Error verificando en servicio externo {0}", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(RespuestaExterna respuesta) {
            // This runs on the UI thread, and the value it passes may be null.
            callback.callback(respuesta);
        }
    }
}

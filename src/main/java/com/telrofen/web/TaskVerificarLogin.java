package com.telrofen.web;

import android.content.Context;
import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.UsuarioSesion;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifica el login en el servicio de la url con los parámetros dados (email, password). El servicio
 * responde {"token": "..."} si los acepta o {"error": "..."} si no. Con token inicia la UsuarioSesion
 * y lo devuelve; si los rechaza cierra la sesión y devuelve el texto del error; sin respuesta deja la sesión
 * guardada como está y devuelve una respuesta vacía.
 */
public class TaskVerificarLogin extends AsyncTask<Void, Void, String> {
    private final String url;
    private final Map<String, String> parametros;

    public TaskVerificarLogin(Context context, String url, Map<String, String> parametros) {
        this.url = url;
        this.parametros = parametros;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            StringBuilder consulta = new StringBuilder();
            for (Map.Entry<String, String> parametro : parametros.entrySet()) {
                consulta.append(consulta.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(parametro.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parametro.getValue(), "UTF-8"));
            }
            String texto = Descargas.cadenaDeURL(new URL(url + consulta));
            if (texto == null) {
                return "";
            }
            JSONObject respuesta = new JSONObject(texto);
            String token = respuesta.optString("token", "");
            if (token.isEmpty()) {
                UsuarioSesion.get().setToken(null);
                return respuesta.optString("error", "");
            }
            UsuarioSesion.get().setToken(token);
            return token;
        } catch (IOException | JSONException e) {
            Configuracion.v("Error verificando login {0}", e);
            return "";
        }
    }
}

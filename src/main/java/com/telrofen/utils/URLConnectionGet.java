/*
 * Sends a one-off HTTP GET on a background task and keeps only the status code. The code is logged
 * and returned as the task's result, or null when the request fails at the I/O level.
 */
package com.telrofen.utils;

import android.os.AsyncTask;

import com.telrofen.Configuracion;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Hace un GET a la url y descarta la respuesta: solo avisa al servidor. Los errores solo se registran.
 */
public class URLConnectionGet extends AsyncTask<Void, Void, Integer> {
    private final String url;

    public URLConnectionGet(String url) {
        this.url = url;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(url).openConnection();
            // The connection attempt gives up after 5 seconds and a silent read after 10, so an
            // unresponsive server ends the task instead of holding it.
            conexion.setConnectTimeout(5000);
            conexion.setReadTimeout(10000);
            conexion.setRequestMethod("GET");
            // Asking for the response code sends the request and reads the status line; the
            // response body is never read.
            int respuesta = conexion.getResponseCode();
            Configuracion.v("GET {0}: {1}", url, respuesta);
            return respuesta;
        } catch (IOException e) {
            Configuracion.v("Error en GET {0}: {1}", url, e);
            return null;
        } finally {
            if (conexion != null) {
                // The connection is released whether the request succeeded or failed.
                conexion.disconnect();
            }
        }
    }
}

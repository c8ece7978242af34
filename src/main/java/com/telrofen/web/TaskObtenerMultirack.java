/*
 * Refreshes the multirack editions and their header images. doInBackground saves the remote JSON
 * through ParserMultirack and then reads every EdicionMultirack back from the database, so a
 * failed download still yields the rows already stored. onPostExecute then walks those rows and
 * downloads each image into the multirack storage folder.
 */
package com.telrofen.web;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserMultirack;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

public class TaskObtenerMultirack extends AsyncTask<String, String, List<EdicionMultirack>> {

    @Override
    protected List<EdicionMultirack> doInBackground(String... params) {

        try {
            ParserMultirack.guardarModelo(Webservices.jsonMultirackHTTPS());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // Stays empty when the query fails, so onPostExecute has nothing to go through.
        List<EdicionMultirack> listaMultirack = new ArrayList<>();
        try {
            listaMultirack = DatabaseHelper.get(EdicionMultirack.class).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return listaMultirack;
    }

    @Override
    protected void onPostExecute(List<EdicionMultirack> listaMultirack) {
        super.onPostExecute(listaMultirack);
        for (EdicionMultirack multirack : listaMultirack) {
            final File destino;
            try {
                String imagen_android = multirack.imagen_android;
                // Non-smartphone screens request a tablet image: the result of
                // Configuracion.quitarExtension with _tablet.png appended. An empty value skips
                // this step and then fails the URL check.
                if(imagen_android.length() > 0 && !Configuracion.tamanoScreen().equals("smartphone")) {
                    imagen_android = Configuracion.quitarExtension(imagen_android).concat("_tablet.png");
                }
                if (URLUtil.isValidUrl(imagen_android)) {
                    URL url = new URL(imagen_android);
                    destino = FileUtils.getFile(Almacenamiento.pathMultirack(), url.getFile().substring(url.getPath().lastIndexOf('/')));
                    // When esPorWifi() holds, an existing image is deleted and downloaded again;
                    // otherwise the existing file is kept as it is.
                    if(destino.exists() && Conectividad.esPorWifi()) {
                        FileUtils.deleteQuietly(destino);
                        Descargas.descargar(new URL(imagen_android), destino, new DescargaListener(true) {
                            @Override
                            public void exito(final URL url) {
                                Configuracion.v("Multirack Header Update ".concat(destino.getName()));
                            }
                        });
                    }
                    else if(!destino.exists() && Conectividad.tieneInternet()) {
                        Descargas.descargar(new URL(imagen_android), destino, new DescargaListener(true) {
                            @Override
                            public void exito(final URL url){
                                Configuracion.v("Multirack Header Add ".concat(destino.getName()));
                            }
                        });
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }
}

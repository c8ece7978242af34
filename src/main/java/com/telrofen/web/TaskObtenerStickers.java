package com.telrofen.web;

import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.Sticker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtiene los stickers de la revista y descarga sus imágenes (la normal y la _pt de horizontal) a
 * Sticker.getPath() / getPathPT(). Las que ya existen se descargan de nuevo solo con forzar.
 * El resultado es null si no se pudo obtener la lista; quien la usa la guarda en Configuracion.
 */
public class TaskObtenerStickers extends AsyncTask<Void, Void, List<Sticker>> {
    private final long idRevista;
    private final boolean forzar;

    public TaskObtenerStickers(long idRevista, boolean forzar) {
        this.idRevista = idRevista;
        this.forzar = forzar;
    }

    @Override
    protected List<Sticker> doInBackground(Void... params) {
        List<Sticker> stickers = new ArrayList<>();
        try {
            String texto = Webservices.jsonStickersHTTPS(idRevista);
            if (texto == null) {
                return null;
            }
            JSONArray lista = new JSONArray(texto);
            for (int i = 0; i < lista.length(); i++) {
                JSONObject objeto = lista.getJSONObject(i);
                Sticker sticker = new Sticker();
                sticker.setId(objeto.getLong("id"));
                sticker.setIdEfecto(objeto.getInt("id_efecto"));
                sticker.setUbicacion(objeto.getString("ubicacion"));
                sticker.setUrl(objeto.getString("url"));
                stickers.add(sticker);
            }
        } catch (IOException | JSONException e) {
            Configuracion.v("Error obteniendo stickers {0}", e);
            return null;
        }
        for (Sticker sticker : stickers) {
            try {
                descargar(sticker.getURL(), sticker.getPath());
                descargar(sticker.getURLPT(), sticker.getPathPT());
            } catch (IOException e) {
                Configuracion.v("Error descargando imagen de {0}: {1}", sticker, e);
            }
        }
        return stickers;
    }

    private void descargar(URL url, File destino) throws IOException {
        if (forzar || !destino.exists()) {
            FileUtils.copyURLToFile(url, destino, 5000, 10000);
        }
    }
}

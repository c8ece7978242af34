package com.telrofen.datos;

import com.j256.ormlite.dao.Dao;
import com.telrofen.datos.modelo.EdicionMultirack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lee el JSON del multirack, un arreglo de revistas:
 * [{"edicion": 7001, "imagen_android": "https://..."}, ...]
 * y deja en la base solo esas.
 */
public class ParserMultirack {

    public static void guardarModelo(String json) throws JSONException {
        // cadenaDeURL da null si la respuesta no es 200
        if (json == null) {
            throw new JSONException("Sin respuesta del servidor");
        }
        JSONArray lista = new JSONArray(json);
        final List<EdicionMultirack> ediciones = new ArrayList<>();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject objeto = lista.getJSONObject(i);
            EdicionMultirack edicion = new EdicionMultirack();
            edicion.edicion = objeto.getLong("edicion");
            edicion.imagen_android = objeto.getString("imagen_android");
            ediciones.add(edicion);
        }

        try {
            // Las viejas se borran solo después de leer bien las nuevas.
            final Dao<EdicionMultirack, Long> dao = DatabaseHelper.get(EdicionMultirack.class);
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    dao.deleteBuilder().delete();
                    for (EdicionMultirack edicion : ediciones) {
                        edicion.createOrUpdate();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

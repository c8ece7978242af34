package com.telrofen.web;

import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Downloads the covers XML for the current magazine id and parses it into Portada objects.
 */
public class TaskObtenerPortadas extends AsyncTask<Void, Void, List<Portada>> {
    @Override protected List<Portada> doInBackground(Void... v) {
        try {
            return tarea();
        } catch(Exception e) {
            return null;
        }
    }

    //@WorkerThread es la anotación para que el linter de código normal genere errores con métodos que no se llamen desde AsyncTasks
    @WorkerThread public static List<Portada> tarea() throws IOException, SAXException {
        // The second argument is the test-mode preference, false when unset.
        return Database.portadasDeXML(
                Webservices.xmlDePortadasHTTPS(Configuracion.getIdRevista()),
                Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
    }
}

/*
 * Shows a rack for the selected multirack edition: a main cover plus a row of older covers.
 * actualizar first paints the covers already in the local database, then downloads the covers XML
 * in the background, stores it and repaints. A CAMBIO_MULTIRACK observer registered in the
 * constructor switches the stored edition, clears the rack and refreshes it when a different
 * edition is announced. colocarPortadas keeps only covers whose path starts with the edition id,
 * sends their product ids to the inventory query, and limits the older covers by a configured
 * count and an optional date cutoff.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;
import com.telrofen.utils.NotifyDataChange;
import com.telrofen.web.Webservices;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

public class VistaEdiciones extends FrameLayout
{
    /**
     * Holds the last list placed, after filtering by edition. colocarPortadas compares new lists
     * against it to decide whether to repaint.
     */
    public List<Portada> portadasMostradas = null;
    private Callback<Object> notificacion;
    /**
     * Last edition id seen; the observer compares announced editions against it.
     */
    private long idEdicion;

    public VistaEdiciones(Context context) {
        super(context);

        if (Configuracion.white_theme()){
            LayoutInflater.from(context).inflate(R.layout.rack_ediciones_white_theme, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.rack_ediciones, this);
        }

        idEdicion = Configuracion.getIdRevistaMultirack();

        notificacion = new Callback<Object>() {
            @Override
            public void callback(Object arg) {
                if (arg instanceof EdicionMultirack) {
                    EdicionMultirack edicionMultirack = (EdicionMultirack) arg;

                    // Placing an empty list first clears both containers and resets
                    // portadasMostradas, so the refreshed list differs from it and gets painted.
                    if (edicionMultirack.edicion != idEdicion) {
                        Configuracion.setIdRevistaMultirack(edicionMultirack.edicion);
                        // Para obligar a refrescar la vista
                        colocarPortadas(new ArrayList<Portada>());
                        actualizar();
                    }

                    idEdicion = edicionMultirack.edicion;
                }
            }
        };
        NotifyDataChange.addObserver(NotifyDataChange.CAMBIO_MULTIRACK, notificacion);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        this.notificacion = null;
    }

    /**
     * The database read uses execute, while the download runs on the thread-pool executor. This
     * lets the two run side by side, so stored covers show while new ones arrive.
     */
    public void actualizar() {
        // Mientras bajamos los datos nuevos, pintamos la base de datos actual
        new ObtenerPortadasTask().execute(Configuracion.getIdRevistaMultirack());


        // Ahora descargamos y guardamos xml de portadas
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {

                try {
                    // The test-mode preference is passed to the XML import. On I/O or parse
                    // errors, the stack trace is printed and onPostExecute still repaints from
                    // whatever the database holds.
                    Database.portadasDeXML(
                            Webservices.xmlDePortadasHTTPS(Configuracion.getIdRevistaMultirack()), Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
                } catch (IOException | SAXException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                // Y repintamos las portadas
                new ObtenerPortadasTask().execute(Configuracion.getIdRevistaMultirack());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public class ObtenerPortadasTask extends AsyncTask<Long, Void, List<Portada>> {
        @Override
        protected List<Portada> doInBackground(Long... params) {
            try {
                return Database.portadasDescendientes(params[0]);
            } catch (SQLException e) {
                e.printStackTrace();
                // A failed query yields an empty list, which clears the rack when placed.
                return Collections.emptyList();
            }
        }

        @Override
        protected void onPostExecute(List<Portada> portadas)
        {
            colocarPortadas(portadas);
        }
    }

    /**
     * Coloca las portadas en la vista.
     *
     * @param nuevasPortadas portadas para colocar.
     */
    private void colocarPortadas(List<Portada> nuevasPortadas)
    {
        // Comprobar si alguna de las primeras portadas ha cambiado.
        boolean algunaCambiada = false;
        if (portadasMostradas != null) {
            // Compares paths position by position over at most the first 50 shown covers. With 3
            // shown and 5 new, indices 0 to 2 are checked.
            int portadasMostradasSize = portadasMostradas.size() < 50 ? portadasMostradas.size() : 50;
            int i = 0;
            for (Portada p : nuevasPortadas) {
                if (i >= portadasMostradasSize)
                    break;
                if (!p.ruta.equals(portadasMostradas.get(i).ruta))
                    algunaCambiada = true;

                i++;
            }
        }
        // Si no ha habido cambios, no es necesario repintar nada
        if (!nuevasPortadas.equals(portadasMostradas) || algunaCambiada) {
            portadasMostradas = Collections.unmodifiableList(nuevasPortadas);
            // Nos quedamos sólo con los descendientes de la edición seleccionada.
            List<Portada> descendientes = new ArrayList<>();
            for (Portada portadaActual : portadasMostradas) {
                // Compares the path characters after the first with the edition id. With idEdicion
                // 12, "/12-x" gives substring(1, 3) = "12" and is kept, while "/13-x" is dropped.
                if (portadaActual.ruta.substring(1, String.valueOf(idEdicion).length()+1).equals(String.valueOf(idEdicion))) {
                    descendientes.add(portadaActual);
                }
            }
            portadasMostradas = Collections.unmodifiableList(descendientes);

            // Consulta al billing de los datos de las portadas.
            List<String> skus = new ArrayList<>(portadasMostradas.size());
            for (Portada p : portadasMostradas) {
                // Covers with an empty or null product id are left out of the inventory query.
                if (!TextUtils.isEmpty(p.productoAndroid))
                    skus.add(p.productoAndroid);
            }
            Entitlements.getEntitlements().queryInventory(skus);

            // Portada Principal.
            ViewGroup vistaPortadaPrincipal;
            if (Configuracion.white_theme()){
                vistaPortadaPrincipal = (ViewGroup) findViewById(R.id.vista_portada_principal_white_theme);
            } else {
                vistaPortadaPrincipal = (ViewGroup) findViewById(R.id.vista_portada_principal);
            }

            // Both containers are emptied before refilling, so a repaint does not stack views.
            vistaPortadaPrincipal.removeAllViews();

            // La primera portada se muestra como principal
            if (portadasMostradas.size() > 0) {
                // The main cover, the previous covers, skus and the date count all use the
                // filtered list.
                Portada portadaPrincipal = portadasMostradas.get(0);

                VistaPortada medioPrincipal = new VistaPortada(getContext());
                medioPrincipal.setPortadaPrincipal(portadaPrincipal);
                medioPrincipal.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                vistaPortadaPrincipal.addView(medioPrincipal);
            }

            // Portadas Antiguas.
            LinearLayout vistaPortadasAnteriores;
            if (Configuracion.white_theme()){
                vistaPortadasAnteriores = (LinearLayout) findViewById(R.id.vista_ediciones_anteriores_white_theme);
            } else {
                vistaPortadasAnteriores = (LinearLayout) findViewById(R.id.vista_ediciones_anteriores);
            }
            vistaPortadasAnteriores.removeAllViews();

            int numeroPortadas = portadasMostradas.size();
            // The count includes the main cover at index 0, and the loop below starts at 1, so
            // portadasAMostrar - 1 older covers are added. With 10 covers, no cutoff and a limit
            // of 5, covers 1 to 4 are shown.
            int portadasAMostrar = 1;

            // Comprobar si hay alguna edicion que tenga fecha mayor a la implementada en fecha_limite_portadas.
            if (Configuracion.tiene_fecha_limite_portadas()) {

                //Obtener fecha limite de portadas en formato Date.
                DateFormat formatoFechaLimite = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String fechaLimiteRevistas = String.valueOf(Configuracion.fecha_limite_portadas());

                Date fechaLimite = new Date();
                try {
                    // If the cutoff does not parse as yyyy-MM-dd, fechaLimite stays at the current
                    // time.
                    fechaLimite = formatoFechaLimite.parse(fechaLimiteRevistas);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Numero de portadas en fecha superior a fechaLimite.
                int contPortadas = 0;

                DateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                for(Portada p : portadasMostradas){
                    String periodoPortada = p.periodoStr;
                    Date fecha1 = null;
                    try {
                        // Covers whose period does not parse are not counted.
                        fecha1 = formatoFecha.parse(periodoPortada);
                        if (fecha1.after(fechaLimite)) {
                            contPortadas ++;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Counts above the limit are capped at the limit, and smaller counts are used as
                // they are. For example, 3 covers after the cutoff with a limit of 5 gives 3, so 2
                // older covers are shown.
                if (contPortadas > Configuracion.limite_portadas()) {
                    portadasAMostrar = Math.min(numeroPortadas, Configuracion.limite_portadas());
                } else {
                    portadasAMostrar = Math.min(numeroPortadas, contPortadas);
                }
            } else {
                portadasAMostrar = Math.min(numeroPortadas, Configuracion.limite_portadas());
            }

            int portadasAMostrarAux = 0;
            for (int i = 1; i < portadasAMostrar; i++)
            {
                Portada portada = portadasMostradas.get(i);

                VistaPortada medio = new VistaPortada(getContext());
                medio.setPortada(portada);

                medio.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                vistaPortadasAnteriores.addView(medio);

                portadasAMostrarAux++;
            }

            //Guardar en las SharedPreferences el numero de portadas antiguas a pintar.
            setAjustePortadas(portadasAMostrarAux);
        }
    }

    /**
     * Guarda en las SharedPreferences el número de portadas anteriores mostradas.
     * @param portadasAMostrarAux número de portadas anteriores mostradas.
     */
    private void setAjustePortadas(int portadasAMostrarAux) {
        // Preferences file named after this class, with the key taken from a string resource;
        // apply writes asynchronously.
        SharedPreferences sharedPref = getContext().getSharedPreferences(VistaEdiciones.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Configuracion.getString(R.string.portadas_a_mostrar), portadasAMostrarAux);
        editor.apply();

    }
}

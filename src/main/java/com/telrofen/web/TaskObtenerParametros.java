/*
 * Downloads the app's parameter set over HTTPS on a background thread and caches the raw response
 * in a file. Then, on the UI thread, it loads that file into the shared Parametros instance and
 * copies every loaded value into preferences. onPostExecute always calls cargarParametros and then
 * salvarParametrosCache, in that order, so preferences reflect what was just parsed. Loading reads
 * the file, not the returned string, so a failed download still applies whatever file an earlier
 * run left, and nothing if no file exists. cargarParametros is public and static, so it can also
 * be called without running the task.
 */
package com.telrofen.web;

import android.content.Context;
import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.SavePreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String result is null when there is no URL or any I/O step fails, and onPostExecute does not
 * use it, so the result only matters to callers that read it through get().
 */
public class TaskObtenerParametros extends AsyncTask<Void, Void, String> {
    /**
     * Runs off the main thread. It opens one GET connection, reads the whole body, replaces the
     * cached parameters file with that body and returns the same text; any IOException on the way
     * is printed and turns the result into null.
     */
    protected String doInBackground(Void... avoid) {
        String result = null;
        HttpsURLConnection connection = null;

        URL url;
        try {
            url = Webservices.urlParametrosAppHTTPS();

            // The hostname argument is ignored. The platform's default verifier is asked whether
            // the session's certificate matches the host of the configured URL, so a connection is
            // accepted only for that host.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    return url != null && verifier.verify(url.getHost(), session);
                }
            };

            // With no URL there is nothing to fetch, and returning null here still lets
            // onPostExecute load an existing file.
            if(url==null) return result;

            connection = (HttpsURLConnection) url.openConnection();
            connection.setHostnameVerifier(hostnameVerifier);
            // Both timeouts are 3000 ms, so a stalled connect or read ends in an IOException
            // caught below rather than blocking the background thread indefinitely.
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);

            // getInputStream throws on connection failure, timeout or an HTTP error status. That
            // jumps past the file write, so the previous cached file stays as it was.
            InputStream inputStream = connection.getInputStream();
            // The body is decoded as ISO-8859-1 and written back with the same charset, so the
            // file holds the received bytes except for the line terminators dropped by readLine.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.ISO_8859_1);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so a multi-line body is joined with no separator.
            // For JSON this is harmless, because line breaks only appear as whitespace between
            // tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // The file is the archivo_parametros string resource inside
            // Almacenamiento.pathParametros(). cargarParametros builds the same path, so both
            // places must change together.
            File dir = Almacenamiento.pathParametros();
            File file = FileUtils.getFile(dir, Configuracion.getString(R.string.archivo_parametros));
            // The old file is deleted only when it exists and Conectividad reports internet
            // access. The write below replaces the file's contents either way.
            if(file.exists() && Conectividad.tieneInternet()) FileUtils.forceDelete(file);
            FileUtils.writeStringToFile(file, sb.toString(), Charsets.ISO_8859_1);

            result = sb.toString();
        } catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on both success and failure, and only when a connection object was actually
            // opened.
            if(connection!=null) connection.disconnect();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread after doInBackground, whatever it returned. Loading comes first so
        // that salvarParametrosCache stores the freshly parsed values rather than the previous
        // ones.
        super.onPostExecute(result);
        cargarParametros();
        salvarParametrosCache();
    }

    /**
     * Applies the cached file to the Parametros instance from Parametros.get(). It expects a JSON
     * array of objects and writes each object's fields onto that instance, so with several
     * elements the later ones overwrite the earlier ones. It does nothing when the file is absent.
     */
    public static void cargarParametros() {
        File file = FileUtils.getFile(Almacenamiento.pathParametros(), Configuracion.getString(R.string.archivo_parametros));
        if(file.exists()) {
            String resultado = null;
            try {
                // A read failure leaves resultado null. Both parses below then throw and are
                // caught, so no field changes.
                resultado = FileUtils.readFileToString(file, Charset.defaultCharset());
            } catch (IOException e) {
            }

            try {
                // Handles a single object rather than an array: if its id_edicion is "error" or
                // "empty", loading stops with no field changed. When the text is an array, this
                // constructor throws and the empty catch falls through to the array parse.
                JSONObject jsonObject = new JSONObject(resultado);
                String value = jsonObject.getString(Parametros.tipo.id_edicion.name());
                if(value.equals("error") || value.equals("empty")) return;
            } catch(Exception ex) {

            }

            JSONArray jsonArray = null;
            try {
                // If the text is not a JSON array, jsonArray stays null.
                jsonArray = new JSONArray(resultado);
            } catch(Exception ex) {

            }
            // The bound is 0 for a null array, so the loop body never runs in that case.
            for(int i=0; i<((jsonArray!=null)?jsonArray.length():0); i++) {
                try {
                    // An element that is not an object throws here and is skipped whole by the
                    // catch at the end of the loop body.
                    JSONObject respJSON = jsonArray.getJSONObject(i);
                    Parametros p = Parametros.get();
                    int valInt;
                    try {
                        // Each integer field has its own try, so a missing key or non-numeric text
                        // such as "" or "12a" skips only that field and leaves its previous value.
                        valInt = Integer.parseInt(respJSON.getString(Parametros.tipo.id_edicion.name()));
                        p.setId_edicion(valInt);
                    } catch(Exception e) {

                    }
                    try {
                        valInt = Integer.parseInt(respJSON.getString(Parametros.tipo.dpi_imagen.name()));
                        p.setDpi_imagen(valInt);
                    } catch(Exception e) {

                    }

                    // getString throws on a missing key, and the throw lands in the catch at the
                    // end of this element. Fields after the missing key in this object stay
                    // unchanged, while those already set keep their new values. Example: if
                    // url_faq is absent, app_name through url_website are updated and everything
                    // from url_faq onward is not.
                    String value = respJSON.getString(Parametros.tipo.app_name.name());
                    // String fields change only when the value is non-empty, so "" keeps the
                    // current value.
                    if(value.length()>0) p.setApp_name(value);

                    value = respJSON.getString(Parametros.tipo.url_imagenes.name());
                    if(value.length()>0) p.setUrl_imagenes(value);

                    value = respJSON.getString(Parametros.tipo.url_website.name());
                    if(value.length()>0) p.setUrl_website(value);

                    value = respJSON.getString(Parametros.tipo.url_faq.name());
                    if(value.length()>0) p.setUrl_faq(value);

                    value = respJSON.getString(Parametros.tipo.url_politicas.name());
                    if(value.length()>0) p.setUrl_politicas(value);

                    value = respJSON.getString(Parametros.tipo.mail_contacto.name());
                    if(value.length()>0) p.setMail_contacto(value);


                    value = respJSON.getString(Parametros.tipo.usa_solo_orientacion_vertical.name());
                    // Flags become true only for the text "1". getString turns a JSON number 1
                    // into "1", so that counts too; "0", "true" or any other text sets the flag to
                    // false.
                    p.setUsa_solo_orientacion_vertical(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.usa_modelo_free.name());
                    Parametros.get().setUsa_modelo_free(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.usa_modelo_freemium.name());
                    p.setUsa_modelo_freemium(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.usa_codigos.name());
                    p.setUsa_codigos(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.usa_suscripcion_externa.name());
                    p.setUsa_suscripcion_externa(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.usa_acceso_sin_producto.name());
                    p.setUsa_acceso_sin_producto(value.equals("1"));


                    value = respJSON.getString(Parametros.tipo.rack_tiene_multirack.name());
                    p.setRack_tiene_multirack(value.equals("1"));

                    try {
                        // Same per-field pattern as the integers above: a missing or malformed
                        // limit keeps the earlier limit. salvarParametrosCache later stores
                        // whatever value remains.
                        valInt = Integer.parseInt(respJSON.getString(Parametros.tipo.rack_portadas_limite.name()));
                        p.setRack_portadas_limite(valInt);
                    } catch(Exception e) {

                    }

                    value = respJSON.getString(Parametros.tipo.rack_formato_fecha.name());
                    if(value.length()>0) p.setRack_formato_fecha(value);

                    value = respJSON.getString(Parametros.tipo.racl_formato_fecha_new.name());
                    if(value.length()>0) p.setRack_formato_fecha_new(value);

                    value = respJSON.getString(Parametros.tipo.rack_portadas_tiene_fecha_limite.name());
                    p.setRack_portadas_tiene_fecha_limite(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.rack_portadas_fecha_limite.name());
                    if(value.length()>0) p.setRack_portadas_fecha_limite(value);

                    value = respJSON.getString(Parametros.tipo.rack_mostrar_ayuda.name());
                    p.setRack_mostrar_ayuda(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.rack_mostrar_contacto.name());
                    p.setRack_mostrar_contacto(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.rack_mostrar_faq.name());
                    p.setRack_mostrar_faq(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.rack_mostrar_politicas.name());
                    p.setRack_mostrar_politicas(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.rack_theme_white.name());
                    p.setRack_theme_white(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.rack_usa_autodescargas.name());
                    p.setRack_usa_autodescargas(value.equals("1"));


                    value = respJSON.getString(Parametros.tipo.toolbar_secciones_por_contenido.name());
                    p.setToolbar_secciones_por_contenido(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.toolbar_con_website.name());
                    p.setToolbar_con_website(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.toolbar_con_info.name());
                    p.setToolbar_con_info(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.toolbar_con_ayuda.name());
                    p.setToolbar_con_ayuda(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.toolbar_con_ediciones.name());
                    p.setToolbar_con_ediciones(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.toolbar_con_secciones.name());
                    p.setToolbar_con_secciones(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.toolbar_con_compartir.name());
                    p.setToolbar_con_compartir(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.toolbar_boton_a_la_izquierda.name());
                    p.setToolbar_boton_a_la_izquierda(value.equals("1"));


                    value = respJSON.getString(Parametros.tipo.usa_publicidad.name());
                    p.setUsa_publicidad(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.usa_calificar_aplicacion.name());
                    p.setUsa_calificar_aplicacion(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.calificar_boton_no_mostrar.name());
                    p.setCalificar_boton_no_mostrar(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.calificar_en_cada_actualizacion.name());
                    p.setCalificar_en_cada_actualizacion(value.equals("1"));

                    try {
                        // A bad value for either rating counter skips only that counter, so one
                        // can update while the other keeps its earlier value.
                        valInt = Integer.parseInt(respJSON.getString(Parametros.tipo.calificar_numero_ejecuciones.name()));
                        p.setCalificar_numero_ejecuciones(valInt);
                    } catch(Exception e) {

                    }

                    try {
                        valInt = Integer.parseInt(respJSON.getString(Parametros.tipo.calificar_numero_dias.name()));
                        p.setCalificar_numero_dias(valInt);
                    } catch(Exception e) {

                    }

                    value = respJSON.getString(Parametros.tipo.aceleracion_por_software.name());
                    p.setAceleracion_por_software(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.usa_google_analytics.name());
                    p.setUsa_google_analytics(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.google_analytics_ua.name());
                    if(value.length()>0) p.setGoogle_analytics_ua(value);

                    value = respJSON.getString(Parametros.tipo.google_analytics_app_name.name());
                    if(value.length()>0) p.setGoogle_analytics_app_name(value);

                    value = respJSON.getString(Parametros.tipo.google_analytics_package_name.name());
                    if(value.length()>0) p.setGoogle_analytics_package_name(value);

                    value = respJSON.getString(Parametros.tipo.app_bloquear.name());
                    p.setApp_bloquear(value.equals("1"));

                    value = respJSON.getString(Parametros.tipo.app_bloqueo_estricto.name());
                    p.setApp_bloqueo_estricto(value.equals("1"));

                    try {
                        // Same per-field pattern: a missing or malformed version code keeps the
                        // previous one without stopping the remaining lock fields.
                        valInt = Integer.parseInt(respJSON.getString(Parametros.tipo.app_bloqueo_version_code_nuevo.name()));
                        p.setApp_bloqueo_version_code_nuevo(valInt);
                    } catch(Exception e) {

                    }

                    value = respJSON.getString(Parametros.tipo.app_bloqueo_version_name_nuevo.name());
                    if(value.length()>0) p.setApp_bloqueo_version_name_nuevo(value);

                    value = respJSON.getString(Parametros.tipo.app_bloqueo_titulo.name());
                    if(value.length()>0) p.setApp_bloqueo_titulo(value);

                    value = respJSON.getString(Parametros.tipo.app_bloqueo_mensaje.name());
                    if(value.length()>0) p.setApp_bloqueo_mensaje(value);

                    value = respJSON.getString(Parametros.tipo.app_bloqueo_url_play_store.name());
                    if(value.length()>0) p.setApp_bloqueo_url_play_store(value);

                    // These helpers do not throw on a missing key, and an absent key keeps the
                    // current value.
                    p.setUsaComscore(leerBoolean(respJSON, Parametros.tipo.usa_comscore, p.isUsaComscore()));
                    // The key is looked up by the enum constant's name. For example, the constant
                    // usa_comscore reads the JSON key "usa_comscore".
                    p.setComscoreCustomerC2(leerString(respJSON, Parametros.tipo.comscore_customer_c2, p.getComscoreCustomerC2()));
                    p.setComscorePublisherSecret(leerString(respJSON, Parametros.tipo.comscore_publisher_secret, p.getComscorePublisherSecret()));
                } catch(Exception e) {

                }
            }
        }
    }

    /**
     * Unlike getString, a missing key returns default_value instead of throwing. A present key
     * gives true only for "1". Example: {"usa_comscore":"0"} yields false whatever the default is.
     */
    private static boolean leerBoolean(JSONObject json, Parametros.tipo tipo, boolean default_value) {
        if(!json.has(tipo.name())) {
            return default_value;
        }
        return "1".equals(json.optString(tipo.name()));
    }

    /**
     * optString with a fallback returns default_value when the key is absent, so a missing key
     * keeps the current value. Unlike the length checks above, a present empty string does replace
     * it.
     */
    private static String leerString(JSONObject json, Parametros.tipo tipo, String default_value) {
        return json.optString(tipo.name(), default_value);
    }

    /**
     * Copies the in-memory values into preferences, one entry per Parametros.tipo constant name.
     * It uses the integer, string or boolean saver that matches the getter's type. It depends on
     * cargarParametros having run first, an order onPostExecute keeps.
     */
    private static void salvarParametrosCache() {
        // Reads the static application context held by Configuracion. The SavePreferences calls
        // receive that context, not an Activity, so they do not depend on the task's caller.
        Context c = Configuracion.appContext;

        Parametros p = Parametros.get();

        SavePreferences.guardarInteger(c, Parametros.tipo.id_edicion.name(), p.getId_edicion());
        // This read must happen before the limit is stored further down. That way the check below
        // sees the limit saved by an earlier run, not the one just loaded.
        int limiteGuardado = SavePreferences.getInteger(c, Parametros.tipo.rack_portadas_limite.name());
        // The value is the stored one if above zero, else the in-memory one if above zero, else 0.
        // Example: stored 0 and 12 in memory gives 12.
        int limitePortadas=limiteGuardado>0 ? SavePreferences.getInteger(c, Parametros.tipo.rack_portadas_limite.name()) : (p.getRack_portadas_limite()>0 ? p.getRack_portadas_limite() : 0);
        // tieneParametros is set to true here and never cleared in this method, so when both
        // limits are 0 or less the flag keeps whatever value it already had.
        if(limitePortadas>0) {
            p.setTieneParametros(true);
        }

        SavePreferences.guardarInteger(c, Parametros.tipo.dpi_imagen.name(), p.getDpi_imagen());
        SavePreferences.guardarString(c, Parametros.tipo.app_name.name(), p.getApp_name());
        SavePreferences.guardarString(c, Parametros.tipo.url_imagenes.name(), p.getUrl_imagenes());
        SavePreferences.guardarString(c, Parametros.tipo.url_website.name(), p.getUrl_website());
        SavePreferences.guardarString(c, Parametros.tipo.url_faq.name(), p.getUrl_faq());
        SavePreferences.guardarString(c, Parametros.tipo.url_politicas.name(), p.getUrl_politicas());
        SavePreferences.guardarString(c, Parametros.tipo.mail_contacto.name(), p.getMail_contacto());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_solo_orientacion_vertical.name(), Parametros.get().isUsa_solo_orientacion_vertical());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_modelo_free.name(), Parametros.get().isUsa_modelo_free());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_modelo_freemium.name(), p.isUsa_modelo_freemium());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_codigos.name(), p.isUsa_codigos());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_suscripcion_externa.name(), p.isUsa_suscripcion_externa());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_acceso_sin_producto.name(), p.isUsa_acceso_sin_producto());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_tiene_multirack.name(), p.isRack_tiene_multirack());
        // Overwrites the stored limit with the in-memory one. The in-memory limit still holds its
        // earlier value when the JSON field was missing or not numeric.
        SavePreferences.guardarInteger(c, Parametros.tipo.rack_portadas_limite.name(), p.getRack_portadas_limite());
        SavePreferences.guardarString(c, Parametros.tipo.rack_formato_fecha.name(), p.getRack_formato_fecha());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_portadas_tiene_fecha_limite.name(), p.isRack_portadas_tiene_fecha_limite());
        SavePreferences.guardarString(c, Parametros.tipo.rack_portadas_fecha_limite.name(), p.getRack_portadas_fecha_limite());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_mostrar_ayuda.name(), p.isRack_mostrar_ayuda());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_mostrar_contacto.name(), p.isRack_mostrar_contacto());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_mostrar_faq.name(), p.isRack_mostrar_faq());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_mostrar_politicas.name(), p.isRack_mostrar_politicas());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_theme_white.name(), p.isRack_theme_white());
        SavePreferences.guardarBoolean(c, Parametros.tipo.rack_usa_autodescargas.name(), p.isRack_usa_autodescargas());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_secciones_por_contenido.name(), p.isToolbar_secciones_por_contenido());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_con_website.name(), p.isToolbar_con_website());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_con_info.name(), p.isToolbar_con_info());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_con_ayuda.name(), p.isToolbar_con_ayuda());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_con_ediciones.name(), p.isToolbar_con_ediciones());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_con_secciones.name(), p.isToolbar_con_secciones());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_con_compartir.name(), p.isToolbar_con_compartir());
        SavePreferences.guardarBoolean(c, Parametros.tipo.toolbar_boton_a_la_izquierda.name(), p.isToolbar_boton_a_la_izquierda());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_publicidad.name(), p.isUsa_publicidad());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_calificar_aplicacion.name(), p.isUsa_calificar_aplicacion());
        SavePreferences.guardarBoolean(c, Parametros.tipo.calificar_boton_no_mostrar.name(), p.isCalificar_boton_no_mostrar());
        SavePreferences.guardarBoolean(c, Parametros.tipo.calificar_en_cada_actualizacion.name(), p.isCalificar_en_cada_actualizacion());
        SavePreferences.guardarInteger(c, Parametros.tipo.calificar_numero_ejecuciones.name(), p.getCalificar_numero_ejecuciones());
        SavePreferences.guardarInteger(c, Parametros.tipo.calificar_numero_dias.name(), p.getCalificar_numero_dias());
        SavePreferences.guardarBoolean(c, Parametros.tipo.aceleracion_por_software.name(), p.isAceleracion_por_software());
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_google_analytics.name(), p.isUsa_google_analytics());
        SavePreferences.guardarString(c, Parametros.tipo.google_analytics_ua.name(), p.getGoogle_analytics_ua());
        SavePreferences.guardarString(c, Parametros.tipo.google_analytics_app_name.name(), p.getGoogle_analytics_app_name());
        SavePreferences.guardarString(c, Parametros.tipo.google_analytics_package_name.name(), p.getGoogle_analytics_package_name());
        SavePreferences.guardarBoolean(c, Parametros.tipo.app_bloquear.name(), p.isApp_bloquear());
        SavePreferences.guardarBoolean(c, Parametros.tipo.app_bloqueo_estricto.name(), p.isApp_bloqueo_estricto());
        SavePreferences.guardarInteger(c, Parametros.tipo.app_bloqueo_version_code_nuevo.name(), p.getApp_bloqueo_version_code_nuevo());
        SavePreferences.guardarString(c, Parametros.tipo.app_bloqueo_version_name_nuevo.name(), p.getApp_bloqueo_version_name_nuevo());
        SavePreferences.guardarString(c, Parametros.tipo.app_bloqueo_titulo.name(), p.getApp_bloqueo_titulo());
        SavePreferences.guardarString(c, Parametros.tipo.app_bloqueo_mensaje.name(), p.getApp_bloqueo_mensaje());
        SavePreferences.guardarString(c, Parametros.tipo.app_bloqueo_url_play_store.name(), p.getApp_bloqueo_url_play_store());
        // The ComScore values are saved exactly as the helpers left them, so an absent key writes
        // back the previous in-memory value rather than clearing the preference.
        SavePreferences.guardarBoolean(c, Parametros.tipo.usa_comscore.name(), p.isUsaComscore());
        SavePreferences.guardarString(c, Parametros.tipo.comscore_customer_c2.name(), p.getComscoreCustomerC2());
        SavePreferences.guardarString(c, Parametros.tipo.comscore_publisher_secret.name(), p.getComscorePublisherSecret());
    }
}

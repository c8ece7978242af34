package com.telrofen.web;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Direcciones de los servicios web de la editorial. Los métodos ...HTTPS() que devuelven String descargan
 * el contenido con Descargas.cadenaDeURL, así que deben llamarse fuera del UI Thread.
 */
public class Webservices {
    public static final String BASE = "https://services.revistas.example/xmlpaginas/";

    public static URL urlParametrosAppHTTPS() throws MalformedURLException {
        return new URL(BASE + "get_parametros.php?edicion=" + Configuracion.getIdRevista());
    }

    /**
     * Portadas de la revista. En modo test se envían el usuario y la contraseña del modo test, como hace
     * FragmentoTestMode al verificarlos.
     */
    public static String xmlDePortadasHTTPS(long idRevista) throws IOException {
        String url = BASE + "get_portadas.php?edicion=" + idRevista;
        if (Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false)) {
            url += "&usuario=" + codificar(Configuracion.getPreferenciaString(R.string.pref_modo_test_usuario, ""))
                    + "&password=" + codificar(Configuracion.getPreferenciaString(R.string.pref_modo_test_contrasena, ""))
                    + "&test=1";
        }
        return Descargas.cadenaDeURL(new URL(url));
    }

    public static String xmlDeDocumentoHTTPS(long idDocumento) throws IOException {
        return Descargas.cadenaDeURL(new URL(BASE + "get_documento.php?id=" + idDocumento));
    }

    public static String xmlDeDocumentoSimpleHTTPS(long idDocumento) throws IOException {
        return Descargas.cadenaDeURL(urlParaDocumentoSimpleHTTPS(idDocumento));
    }

    public static URL urlParaDocumentoSimpleHTTPS(long idDocumento) throws MalformedURLException {
        return new URL(BASE + "get_documento_simple.php?id=" + idDocumento);
    }

    public static URL urldeAvisosHTTPS() throws MalformedURLException {
        return new URL(BASE + "get_avisos.php?edicion=" + Configuracion.getIdRevista());
    }

    public static String jsonMultirackHTTPS() throws IOException {
        return Descargas.cadenaDeURL(new URL(BASE + "get_multirack.php?edicion=" + Configuracion.getIdRevista()));
    }

    public static String jsonStickersHTTPS(long idRevista) throws IOException {
        return Descargas.cadenaDeURL(new URL(BASE + "get_stickers.php?edicion=" + idRevista));
    }

    public static String jsonSuscripcionesHTTPS() throws IOException {
        return Descargas.cadenaDeURL(new URL(BASE + "get_suscripciones.php?edicion=" + Configuracion.getIdRevista()));
    }

    public static String urlLogin() {
        return BASE + "login.php";
    }

    public static String urlVerificarSuscripcion() {
        return BASE + "verificar_suscripcion.php";
    }

    public static String urlVerificarCodigo() {
        return BASE + "verificar_codigo.php";
    }

    /**
     * Termina donde empieza la consulta: quien la usa le concatena los parámetros.
     */
    public static String urlRegistroDispositivo() {
        return BASE + "registro_dispositivo.php?";
    }

    /**
     * Sin "?": quien la usa le concatena la consulta completa.
     */
    public static String urlClicksNotificacion() {
        return BASE + "clicks_notificacion.php";
    }

    private static String codificar(String valor) throws UnsupportedEncodingException {
        return URLEncoder.encode(valor.replace(" ", "@"), "UTF-8");
    }
}

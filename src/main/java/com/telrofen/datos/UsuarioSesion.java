package com.telrofen.datos;

import android.text.TextUtils;

import com.telrofen.Configuracion;
import com.telrofen.utils.SavePreferences;

/**
 * La sesión del login del rack. El token se guarda en las preferencias, así que la sesión
 * sigue al volver a abrir la app.
 */
public class UsuarioSesion {
    private static final String TOKEN = "token_p88_login";
    private static final UsuarioSesion sesion = new UsuarioSesion();

    public static UsuarioSesion get() {
        return sesion;
    }

    public boolean isLogged() {
        return !TextUtils.isEmpty(SavePreferences.getString(Configuracion.appContext, TOKEN));
    }

    /**
     * Con un token queda iniciada; con null se cierra.
     */
    public void setToken(String token) {
        SavePreferences.guardarString(Configuracion.appContext, TOKEN, token);
    }
}

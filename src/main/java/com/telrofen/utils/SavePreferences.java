/*
 * Stores, reads and removes single boolean, string and int values in one private SharedPreferences
 * file named after the VistaSplash class, so every method here shares the same store. Each write
 * or removal is logged through Configuracion.v after being applied. Reads return false, an empty
 * string or 0 when the name has no stored value.
 */
package com.telrofen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrofen.Configuracion;
import com.telrofen.ui.VistaSplash;

public class SavePreferences
{
    public static void guardarBoolean(Context context, String nombre, boolean dato)
    {
        SharedPreferences prefs = context.getSharedPreferences(VistaSplash.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(nombre, dato);
        // apply updates the in-memory values at once and writes to disk in the background. A
        // following getBoolean sees the new value, but no write error is reported.
        editor.apply();
        Configuracion.v(String.format("Dato guardado: %s = %s", nombre, dato));
    }

    public static boolean getBoolean(Context context, String nombre)
    {
        SharedPreferences prefs = context.getSharedPreferences(VistaSplash.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(nombre, false);
    }

    public static void guardarString(Context context, String nombre, String dato)
    {
        SharedPreferences prefs = context.getSharedPreferences(VistaSplash.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(nombre, dato);
        editor.apply();
        Configuracion.v(String.format("Dato guardado: %s = %s", nombre, dato));
    }

    public static String getString(Context context, String nombre)
    {
        SharedPreferences prefs = context.getSharedPreferences(VistaSplash.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing name yields an empty string, so it cannot be told apart from a stored empty
        // string.
        return prefs.getString(nombre, "");
    }

    public static void guardarInteger(Context context, String nombre, int dato)
    {
        SharedPreferences prefs = context.getSharedPreferences(VistaSplash.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(nombre, dato);
        editor.apply();
        Configuracion.v(String.format("Dato guardado: %s = %s", nombre, dato));
    }

    public static int getInteger(Context context, String nombre)
    {
        SharedPreferences prefs = context.getSharedPreferences(VistaSplash.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing name yields 0, so it cannot be told apart from a stored 0.
        return prefs.getInt(nombre, 0);
    }

    public static void eliminarPreferencia(Context context, String nombre)
    {
        SharedPreferences prefs = context.getSharedPreferences(VistaSplash.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(nombre);
        editor.apply();
        Configuracion.v(String.format("Dato eliminado: %s", nombre));
    }
}

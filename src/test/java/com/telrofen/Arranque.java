/*
 * Drives a cold start under Robolectric from VistaSplash until the main rack holds covers or 600
 * steps have passed. Each step runs the looper and the background threads for about 100 ms and
 * switches to any activity the app has just started. It captures a showing dialog in place of the
 * activity beneath it and prints and saves the screen only when its name, texts or visible-view
 * count changed. Dispositivo answers each login dialog once with the credentials from system
 * properties.
 */
package com.telrofen;


import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrofen.ui.VistaSplash;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: with the publisher's server stand-in running, does the device's part (the manifest's providers, the
 * launcher activity, its looper and tasks, each activity it starts) until the rack shows its covers, printing each
 * screen's texts and saving a PNG of it under target/pantallas/. The login dialog gets the user and password given
 * as -Dusuario and -Dclave, typed as a user does.
 * Run: mvn -B test -Dtest=Arranque -Dusuario=lector@revistas.example -Dclave=clave123 [-Dstub.ip=127.0.0.2]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

    /**
     * Numbers the saved PNGs so they sort in the order the screens appeared.
     */
    private int pantallas;

    @Test
    public void arrancar() throws Exception {
        ServidorPrueba.iniciar();
        Dispositivo.encender();

        Activity actual = Robolectric.buildActivity(VistaSplash.class).setup().get();
        String visto = "";
        // 600 steps of at least 100 ms each give about a minute, and running out of steps does not
        // fail the test.
        for (int paso = 0; paso < 600 && !rackConPortadas(actual); paso++) {
            Dispositivo.correr(100);
            Activity siguiente = Dispositivo.siguiente();
            if (siguiente != null) {
                actual = siguiente;
            }
            Dialog dialogo = ShadowDialog.getLatestDialog();
            boolean conDialogo = dialogo != null && dialogo.isShowing();
            // A showing dialog's window lies over the activity's, so that window is what the user
            // sees.
            View pantalla = (conDialogo ? dialogo.getWindow() : actual.getWindow()).getDecorView();
            String nombre = actual.getClass().getSimpleName() + (conDialogo ? "_" + dialogo.getClass().getSimpleName() : "");
            // Drawing before the comparison lets animations advance, since they start and move
            // only on a drawn frame.
            Dispositivo.dibujar(pantalla);
            // The visible-view count catches changes the texts miss, such as a view appearing that
            // shows no text.
            String estado = nombre + textos(pantalla) + visibles(pantalla);
            if (!estado.equals(visto)) {
                visto = estado;
                mostrar(nombre, pantalla);
            }
            // Runs on every step; a dialog already answered, or no login dialog, makes
            // iniciarSesion return false without typing anything.
            Dispositivo.iniciarSesion(System.getProperty("usuario", ""), System.getProperty("clave", ""));
        }
        // Gives pending work three more seconds before the final screen is captured.
        Dispositivo.correr(3000);
        mostrar(actual.getClass().getSimpleName(), actual.getWindow().getDecorView());
    }

    private static boolean rackConPortadas(Activity a) {
        ViewGroup principal = a.findViewById(com.telrofen.nativo.R.id.vista_portada_principal);
        return principal != null && principal.getChildCount() > 0;
    }

    private static int visibles(View vista) {
        int n = vista.isShown() ? 1 : 0;
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                n += visibles(((ViewGroup) vista).getChildAt(i));
            }
        }
        return n;
    }

    private void mostrar(String nombre, View vista) throws Exception {
        System.out.println("== " + nombre + ": " + textos(vista));
        // A view with width 0 has nothing to draw, so only its texts are printed.
        if (vista.getWidth() == 0) {
            return;
        }
        Bitmap imagen = Dispositivo.dibujar(vista);
        File archivo = new File("target/pantallas", String.format("%02d_%s.png", ++pantallas, nombre));
        archivo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + archivo);
    }

    public static List<String> textos(View vista) {
        List<String> textos = new ArrayList<>();
        // A hidden or gone view drops its whole subtree, even children that are themselves
        // VISIBLE.
        if (vista.getVisibility() != View.VISIBLE) {
            return textos;
        }
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.add(((TextView) vista).getText().toString());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                textos.addAll(textos(((ViewGroup) vista).getChildAt(i)));
            }
        }
        return textos;
    }
}

package com.telrofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The device's part of a start under Robolectric, shared by the start (Arranque) and the tests. */
public class Dispositivo {

    /**
     * Before the first activity: the manifest's content providers, as the device creates them, the type names a
     * device's networks carry (Robolectric's NetworkInfo has none) and 2 GB free of 4 GB on its storage (Robolectric's
     * is empty).
     */
    public static Application encender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] proveedores = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (proveedores != null) {
            for (ProviderInfo p : proveedores) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
            }
        }
        for (NetworkInfo red : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(red, "mTypeName", red.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        for (File almacen : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(almacen, 1 << 20, 1 << 19, 1 << 19);
        }
        return app;
    }

    /** Lets the main looper's clock and the real background threads run for about ms milliseconds. */
    public static void correr(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Draws a frame of the screen, as the device does on every vsync (animations start and move on a drawn frame). */
    public static Bitmap dibujar(View pantalla) {
        Bitmap imagen = Bitmap.createBitmap(Math.max(1, pantalla.getWidth()), Math.max(1, pantalla.getHeight()), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        return imagen;
    }

    /** The activity the app asked to start last, created and shown as the system would; null if none. */
    public static Activity siguiente() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }
}

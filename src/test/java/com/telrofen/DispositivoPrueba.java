package com.telrofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.telrofen.web.TaskObtenerParametros;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A device where the app ran before: on Wi-Fi, with free storage, and the parameters an earlier
 * launch fetched from the server stand-in and saved.
 */
public class DispositivoPrueba {

    public static Application preparar() throws Exception {
        ServidorPrueba.iniciar();
        Application app = RuntimeEnvironment.getApplication();
        Configuracion.cargarConfiguracion(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        new TaskObtenerParametros().execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /**
     * Lets the background tasks an activity started finish and answer, so none answers into the
     * next test.
     */
    public static void esperarTareas() throws InterruptedException {
        ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done after a second with no task running and nothing posted (downloads answer through both).
        for (int i = 0, quietas = 0; i < 400 && quietas < 20; i++) {
            boolean quieto = shadowOf(Looper.getMainLooper()).isIdle() && tareas.getActiveCount() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            quietas = quieto ? quietas + 1 : 0;
            Thread.sleep(50);
        }
    }
}

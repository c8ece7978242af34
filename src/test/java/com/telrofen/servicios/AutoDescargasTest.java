package com.telrofen.servicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.telrofen.Configuracion;
import com.telrofen.ServidorPrueba;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TiendaPrueba;
import com.telrofen.web.TaskObtenerParametros;

import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The boot broadcast schedules the periodic check; WorkManager runs the worker, which finds the
 * server's newer edition, downloads it when allowed and posts its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDescargasTest {

    private Application app;

    @Before
    public void preparar() throws Exception {
        ServidorPrueba.iniciar();
        app = RuntimeEnvironment.getApplication();
        Configuracion.cargarConfiguracion(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        // An earlier launch saved the parameters and saw edition 1002 as the newest.
        new TaskObtenerParametros().execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        Portada anterior = new Portada();
        anterior.idPortada = 1002;
        anterior.idEdicion = 7001;
        anterior.productoAndroid = "edicion_1002";
        anterior.periodo = new GregorianCalendar(2024, 1, 1).getTime();
        DatabaseHelper.get(Portada.class).create(anterior);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    @After
    public void limpiar() {
        TiendaPrueba.vaciar();
    }

    private Notification arrancarYEsperar() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("autodescargas wifi").get().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && shadowOf(nm).getNotification(1) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void alArrancarDescargaLaEdicionNuevaPermitida() throws Exception {
        TiendaPrueba.comprar("edicion_1003");
        Entitlements.getEntitlements().stopHelper();
        Entitlements.getEntitlements().startHelper(app);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notificacion = arrancarYEsperar();

        assertNotNull("sin notificacion", notificacion);
        assertEquals("CANAL_AUTODESCARGAS", notificacion.getChannelId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("CANAL_AUTODESCARGAS"));
        Documento documento = Database.documentoConId(1003);
        assertTrue(documento.recursosCompletos);
        assertTrue(documento.listaDeRecursos().get(0).getDestino().exists());
    }
}

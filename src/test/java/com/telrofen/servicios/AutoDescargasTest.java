/*
 * Checks the automatic download that follows a reboot. preparar stores cover 1002 as the newest
 * known and starts androidx.startup. arrancarYEsperar sends BOOT_COMPLETED, checks that the unique
 * work was enqueued and polls for notification 1. The test then checks that notification's channel
 * and the downloaded edition 1003. TiendaPrueba is emptied after every test.
 */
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
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.telrofen.DispositivoPrueba;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.TiendaPrueba;

import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The boot broadcast schedules the periodic check; WorkManager runs the worker, which finds the
 * server's newer edition, downloads it when allowed and posts its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDescargasTest {

    private Application app;

    @Before
    public void preparar() throws Exception {
        app = DispositivoPrueba.preparar();
        // The earlier launch saw edition 1002 as the newest.
        Portada anterior = new Portada();
        anterior.idPortada = 1002;
        anterior.idEdicion = 7001;
        anterior.productoAndroid = "edicion_1002";
        // Calendar months start at 0, so month 1 is February 2024.
        anterior.periodo = new GregorianCalendar(2024, 1, 1).getTime();
        DatabaseHelper.get(Portada.class).create(anterior);
        // Creates the androidx.startup provider under its manifest authority, which initializes
        // WorkManager as an app launch would. Without it, WorkManager.getInstance below has no
        // initialized instance to return.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    @After
    public void limpiar() {
        TiendaPrueba.vaciar();
    }

    private Notification arrancarYEsperar() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // By the time the main looper is idle, the boot receiver must have enqueued the unique
        // work named "autodescargas wifi".
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("autodescargas wifi").get().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 300 rounds of 50 ms, about 15 s, for notification id 1. If none appears the
        // method returns null, and the test's assertNotNull fails with its message.
        for (int i = 0; i < 300 && shadowOf(nm).getNotification(1) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void alArrancarDescargaLaEdicionNuevaPermitida() throws Exception {
        TiendaPrueba.comprar("edicion_1003");

        Notification notificacion = arrancarYEsperar();

        assertNotNull("sin notificacion", notificacion);
        assertEquals("CANAL_AUTODESCARGAS", notificacion.getChannelId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("CANAL_AUTODESCARGAS"));
        Documento documento = Database.documentoConId(1003);
        // recursosCompletos and the first resource's file on disk show that the worker downloaded
        // the edition, not just listed it.
        assertTrue(documento.recursosCompletos);
        assertTrue(documento.listaDeRecursos().get(0).getDestino().exists());
    }
}

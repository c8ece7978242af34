/*
 * Starts the periodic new-issue check when the device finishes booting or the user unlocks it, and
 * holds the WorkManager worker that runs each check. onReceive loads configuration, waits for
 * fresh parameters from the web, then iniciarServicioAutodescargas reloads the stored parameters
 * and schedules the work only when the configuration enables automatic downloads. Each worker run
 * loads configuration and parameters itself rather than relying on onReceive, then hands off to
 * AutoDescargas.
 */
package com.telrofen.servicios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telrofen.Configuracion;
import com.telrofen.web.TaskObtenerParametros;

import java.util.concurrent.TimeUnit;

public class AutoDescargasReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        // Runs before the action check, so configuration is loaded for every broadcast received,
        // including ones then ignored.
        Configuracion.cargarConfiguracion(context);

        // Calling equals on a null action would throw, so such intents end here.
        if(intent.getAction() == null) {
            return;
        }

        boolean arranqueDelSO = intent.getAction().equals(
            Intent.ACTION_BOOT_COMPLETED);
        boolean desbloqueoDelUsuario = intent.getAction().equals(
            Intent.ACTION_USER_PRESENT);

        if(arranqueDelSO || desbloqueoDelUsuario) {
            TaskObtenerParametros taskObtenerParametros = new TaskObtenerParametros();

            try {
                // get() blocks until the parameters task finishes; any failure or interruption is
                // swallowed and scheduling continues with whatever parameters were last saved.
                taskObtenerParametros.execute().get();
            } catch (Exception e) {
            }
            
            iniciarServicioAutodescargas(context);
        }
	}

    /**
     * Stored parameters are loaded before the flag is read, so the decision reflects the latest
     * saved values; when the flag is off nothing is scheduled.
     */
    public static void iniciarServicioAutodescargas(Context context) {
        TaskObtenerParametros.cargarParametros();

        if(!Configuracion.usa_autodescargas()) {
            Configuracion.v("App sin servicio de Autodescargas: " + AutoDescargas.class.getName());
            return;
        }

        Configuracion.v("Ejecutando servicio Autodescargas: " + AutoDescargas.class.getName());
        AutodescargasWorker.schedule();
    }


    public static class AutodescargasWorker extends Worker {

        public AutodescargasWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            Configuracion.cargarConfiguracion(getApplicationContext());
            // The parameters the app last saved: image URLs and the purchase rules read them.
            TaskObtenerParametros.cargarParametros();
            AutoDescargas autoDescargas = new AutoDescargas(getApplicationContext());
            autoDescargas.buscarActualizacion();
            // Always reports success, so WorkManager never retries a run; the next period simply
            // checks again.
            return Result.success();
        }

        /**
         * Two unique periodic jobs run the same worker: every 10 minutes on an unmetered network
         * and every hour on a metered one. KEEP leaves an enqueued job of the same name untouched,
         * so repeated boots and unlocks do not restart its timer.
         */
        static void schedule() {
            PeriodicWorkRequest checkWifiRequest = new PeriodicWorkRequest.Builder(
                    AutodescargasWorker.class, 10, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.UNMETERED).build())
                    .build();

            PeriodicWorkRequest checkCellularRequest = new PeriodicWorkRequest.Builder(
                    AutodescargasWorker.class, 1, TimeUnit.HOURS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.METERED).build())
                    .build();

            WorkManager workManager = WorkManager.getInstance();
            workManager.enqueueUniquePeriodicWork("autodescargas wifi",
                    ExistingPeriodicWorkPolicy.KEEP, checkWifiRequest);
            workManager.enqueueUniquePeriodicWork("autodescargas cell",
                    ExistingPeriodicWorkPolicy.KEEP, checkCellularRequest);
        }
    }
}

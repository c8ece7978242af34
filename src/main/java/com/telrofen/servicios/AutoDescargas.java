/*
 * Checks whether the server has a cover newer than the newest one stored on the device, and when
 * conditions allow, downloads its document, its resources and its cover image, then posts a
 * notification. Control runs from buscarActualizacion through iniciarProceso,
 * validarPortadasNuevas and descargarDocumento to descargarRecursos, whose completion callback
 * continues with descargarPortada and then notificar. Each stage catches and logs its own failures
 * and stops, so nothing is thrown back to the caller. The Context given at construction is the
 * only shared state, used for entitlements, resources and notifications.
 */
package com.telrofen.servicios;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.VistaSplash;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.Progreso;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerPortadas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AutoDescargas {
	/**
	 * Channel id used both when the channel is created on API 26+ and by the notification builder;
	 * the two must match for the notification to appear on those versions.
	 */
	private static final String CANAL_AUTODESCARGAS = "CANAL_AUTODESCARGAS";
	/**
	 * Kept for the whole chain, including the download callbacks that finish after
	 * buscarActualizacion has returned.
	 */
	private Context contexto;
	private int contadorDescargas;
	
	public AutoDescargas(Context contexto) {
		this.contexto = contexto;
	}
	
	/**
	 * Public entry point; it returns no result and lets no exception escape, because every failure
	 * is caught and logged further down.
	 */
	public void buscarActualizacion() {
		iniciarProceso();
	}
	
	private void iniciarProceso() {
		Configuracion.v("Inicio de Proceso para verificar nuevas portadas");
		try {
			// Element 0 is taken as the most recent stored cover, so the list is expected newest
			// first; with nothing stored there is nothing to compare against and the run ends.
			List<Portada> listaDocumentosAnteriores = Database
					.portadasDescendientes(Configuracion.getIdRevista());
			
			if(listaDocumentosAnteriores.isEmpty()) {
				Configuracion.v("No había portadas anteriores");
				return;
			}
			
			Portada portadaAnterior = listaDocumentosAnteriores.get(0);
			Configuracion.v("Ultima Portada Anterior: " + portadaAnterior.periodoStr);
			Configuracion.v("Buscando nuevas Portadas");
			
			// An empty remote list ends the run silently; any exception from the web call falls to
			// the generic handler below.
			List<Portada> listaDocumentosNuevos = TaskObtenerPortadas.tarea();
			if(!listaDocumentosNuevos.isEmpty()) {
				validarPortadasNuevas(listaDocumentosNuevos, portadaAnterior);
			}
		} catch (SQLException e) {
			Configuracion.v("Error al verificar ejemplares anteriores "
					+e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			Configuracion.v("No existen datos, registrando portadas y reiniciando");
		} catch (Exception e) {
			Configuracion.v("Error al obtener portadas de web: " + e.getMessage());
		}
	}

	/**
	 * Only the first remote cover is compared with the newest local one, and only by id: any
	 * difference counts as new, not just a larger id. Example: local id 120 and a remote list
	 * starting with 121 goes on to download; one starting with 120 does nothing.
	 */
	private void validarPortadasNuevas(List<Portada> listaDocumentosNuevos,
			Portada primeraPortadaAnterior) {
		Portada ultimaPortada = listaDocumentosNuevos.get(0);
		Configuracion.v("Ultima Portada Descargada: " +ultimaPortada.periodoStr );
		
		if(primeraPortadaAnterior.idPortada != ultimaPortada.idPortada) {
			Configuracion.v("Portadas Diferentes");
			Analytics.evento("Servicios", "Autodescarga", "Inicio", 0);

			// The helper is started before the permission check and stopped in finally, so it is
			// released even when the connectivity or permission call throws.
			Entitlements entitlements = Entitlements.getEntitlements();
			entitlements.startHelper(contexto);
			
			try {
				// All three must hold to download: a connection exists, Conectividad.esPorWifi()
				// is true, and TaskPermisos grants this cover id; otherwise the method ends
				// quietly.
				if(Conectividad.tieneInternet()) {
					if(Conectividad.esPorWifi()) {
						if(TaskPermisos.descargar(ultimaPortada.idPortada)) {
							Configuracion.v("Tiene Internet Wifi y permiso de Descarga");
							descargarDocumento(ultimaPortada);
						}
					}
				}
			} finally {
				Entitlements.getEntitlements().stopHelper();
			}
		}
	}
	
	/**
	 * Ids already present in the Documento table are skipped; free storage is checked only after
	 * the document is fetched and before its resources are downloaded.
	 */
	private void descargarDocumento(final Portada nuevaPortada) {
		try {
			boolean yaDescargada = DatabaseHelper.get(Documento.class)
					.idExists(nuevaPortada.idPortada);
			if(!yaDescargada) {
				Configuracion.v("No existe documento, descargandolo");
				Documento documentoNuevo = TaskDescargarDocumento.descargarDocumento(
						nuevaPortada.idPortada, true);
				if(documentoNuevo != null) {
					if(Almacenamiento.tieneSuficiente()) {
						descargarRecursos(documentoNuevo, nuevaPortada);
					}
				}
			}
		} catch (Exception e) {
			Configuracion.v("Error al descargar documento {0}", e);
		}
	}
	
	/**
	 * Only the completion report acts; intermediate progress values are ignored. The document is
	 * then marked as having its resources and saved, and the cover download follows even when that
	 * save fails.
	 */
	private void descargarRecursos(
			final Documento documentoDescargado, final Portada portadaNueva) {
		documentoDescargado.descargar(new Callback<Progreso>() {
			
			@Override
			public void callback(Progreso valor) {
				if(valor.terminado()) {
					Configuracion.v("Documento descargado " + documentoDescargado.periodoStr);
					try {
						documentoDescargado.recursosCompletos = true;
						documentoDescargado.update();
					} catch (SQLException e) {
						Configuracion.v("Error al actualizar documento en BD {0}", e);
					}
					descargarPortada(portadaNueva);
				}
			}
		});
	}
	
	/**
	 * The URL is the configured base plus ruta plus ".jpg", while the local file takes only the
	 * last path segment of ruta, without an extension. Example: ruta "a/b/n5" fetches base +
	 * "a/b/n5.jpg" into a file named "n5" in the covers folder.
	 */
	private void descargarPortada(final Portada nuevaPortada) {
		try {
			URL imagenUrl = new URL (String.format("%s%s.jpg",
					Configuracion.getURLBaseImagenes(), nuevaPortada.ruta));
			final File path = FileUtils.getFile(Almacenamiento.pathPortadas(), 
					FilenameUtils.getName(nuevaPortada.ruta));
			// Success and failure both end in a notification; failure passes null so notificar
			// falls back to the bundled splash image.
			Descargas.descargar(imagenUrl, path, new DescargaListener(true) {
				@Override
				public void exito(URL url) {
					Bitmap imagen = BitmapFactory.decodeFile(path.getAbsolutePath());
					notificar(imagen);
				}
				@Override
				public void fracaso(URL url, String motivo) {
					notificar(null);
				}
			});
		} catch (MalformedURLException e) {
			notificar(null);
			e.printStackTrace();
		}
	}
	
	/**
	 * The analytics event is logged before the manager lookup, so it is recorded even when no
	 * notification is posted. The fixed id 1 below makes a later issue replace an earlier
	 * notification rather than stack with it.
	 */
	private void notificar(Bitmap bitmap) {
		Configuracion.v("Notificando nueva edicion");
		Analytics.evento("Servicios", "Autodescarga", "Finalizado", 0);
		
	    NotificationManager notificationManager =
	    		(NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    if (notificationManager == null) {
			return;
		}
	    
	    Intent intent = new Intent(contexto, VistaSplash.class);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that opens
	    // VistaSplash.
	    PendingIntent pendingIntent = PendingIntent.getActivity(
	    		contexto, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
		// Creating a channel whose id already exists does not duplicate it, so this runs on every
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CANAL_AUTODESCARGAS,
					Configuracion.getString(R.string.canal_autodescargas), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder notificationBuilder =
    			new NotificationCompat.Builder(contexto, CANAL_AUTODESCARGAS);
    
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.splash);
		}
		
		// The big picture is half the source size in each dimension: a 1200x1600 cover becomes
		// 600x800.
		Bitmap bitmapCmp = Bitmap.createScaledBitmap(
				bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
		
	    notificationBuilder.setSmallIcon(android.R.drawable.arrow_down_float);
	    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(contexto.getResources(), 
	    		R.drawable.ic_launcher));
	    
	    notificationBuilder.setContentTitle(Configuracion.app_name());
	    notificationBuilder.setContentText(Configuracion.getString(R.string.nueva_edicion));
	    // The pattern alternates wait and vibrate times in milliseconds; lights blink white 3 s on
	    // and 3 s off. On API 26+ the channel settings govern these instead.
	    notificationBuilder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
	    notificationBuilder.setLights(Color.WHITE, 3000, 3000);
	    notificationBuilder.setSound(RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION));
	    notificationBuilder.setAutoCancel(true);
	    
	    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
	    bigPictureStyle.bigPicture(bitmapCmp);
	    bigPictureStyle.setSummaryText(Configuracion.getString(R.string.nueva_edicion));
	    
	    notificationBuilder.setStyle(bigPictureStyle);
	    
	    // método resultado de intent
	    notificationBuilder.setContentIntent(pendingIntent);
	    // la notificación se envía al administrador de notificaciones
	    
	    notificationManager.notify(1, notificationBuilder.build());
	    // The unscaled source is recycled after posting; the style holds the scaled copy.
	    bitmap.recycle();
	}
}

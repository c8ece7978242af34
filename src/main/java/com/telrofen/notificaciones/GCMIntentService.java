/*
 * Turns an incoming push intent into a system notification, choosing by the "tipo" extra between a
 * plain notification, one that opens a document above the rack, and one that opens a link. For
 * plain pushes that carry a numeric cover id while online, it fetches the covers asynchronously.
 * When that id is among them, the connection is Wi-Fi, permission allows it and the document is
 * not stored yet, it downloads the document and its resources before notifying. Otherwise it
 * notifies right away. Each notification is posted through mostrarNotificacion under one fixed id,
 * and the tap intents built by conClick read the instance field idNotificacion set for the current
 * intent.
 */
package com.telrofen.notificaciones;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.nativo.R;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.RecursoWeb;
import com.telrofen.web.TaskClickNotificacion;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.TaskObtenerPortadas;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GCMIntentService extends IntentService {
	
	/**
	 * Runs once the cover check approves a download. It takes the free-space figure from the SD
	 * card if present, else external storage, else internal storage, and downloads the document's
	 * resources only when a document came back and free space is above the recommended minimum. In
	 * every other case it posts the plain notification at once.
	 */
	private static class DescargarDocumentoNotificar extends TaskDescargarDocumento {
		private String mensaje;
		private Bitmap portada;
		/**
		 * Held weakly so a pending task does not keep the service alive; if the service has been
		 * collected, nothing is shown.
		 */
		private WeakReference<GCMIntentService> servicio;
		
		DescargarDocumentoNotificar(long idDocumento, boolean usarUrlSimple, String mensaje, Bitmap portada, GCMIntentService servicio) {
			super(idDocumento, usarUrlSimple);
			this.mensaje = mensaje;
			this.portada = portada;
			this.servicio = new WeakReference<GCMIntentService>(servicio);
		}
		
		@Override
		protected void onPostExecute(Documento resultado) {
			super.onPostExecute(resultado);
			
			GCMIntentService servicio = this.servicio.get();
			if (servicio != null) {
				long minimoEspacio = Almacenamiento.recomendado();
				long espacioDisponible;
				if (Almacenamiento.tieneMemoriaSDCard()) {
					espacioDisponible = Almacenamiento.sdCardDisponible();
				}
				else if (Almacenamiento.tieneMemoriaExterna()) {
					espacioDisponible = Almacenamiento.externoDisponible();
				}
				else {
					espacioDisponible = Almacenamiento.internoDisponible();
				}
				
				// Strict comparison: if free space equals the recommended minimum exactly, the
				// plain notification is shown instead of downloading.
				if (resultado != null && espacioDisponible > minimoEspacio) {
					servicio.descargarRecursos(resultado, this.mensaje, this.portada);
				}
				else {
					servicio.mostrarNotificacionNormal(this.mensaje, this.portada);
				}
			}
		}
	}
	
	/**
	 * Confirms that the pushed cover id appears in the freshly fetched cover list before any
	 * download is attempted.
	 */
	private static class ObtenerPortadasNotificar extends TaskObtenerPortadas {
		private String mensaje;
		private final long idDocumento;
		private Bitmap portada;
		private WeakReference<GCMIntentService> servicio;
		
		ObtenerPortadasNotificar(long idDocumento, String mensaje, Bitmap portada, GCMIntentService servicio) {
			super();
			this.mensaje = mensaje;
			this.idDocumento = idDocumento;
			this.portada = portada;
			this.servicio = new WeakReference<GCMIntentService>(servicio);
		}
		
		@Override
		protected void onPostExecute(List<Portada> resultado) {
			super.onPostExecute(resultado);
			
			GCMIntentService servicio = this.servicio.get();
			if (servicio == null) {
				return;
			}
			
			// A null result, as when the fetch failed, leaves this false, so only the plain
			// notification follows.
			boolean existeIdDocumento = false;
			if (resultado != null) {
				for (Portada p : resultado) {
					if (p.idPortada == this.idDocumento) {
						existeIdDocumento = true;
						break;
					}
				}
			}
			
			// Downloading needs all three: Wi-Fi, the id found among the covers, and
			// TaskPermisos.descargar approving it; if any one is missing, the plain notification
			// is shown.
			if (Conectividad.esPorWifi() && existeIdDocumento == true) {
				if (TaskPermisos.descargar(this.idDocumento) == true) {
					servicio.descargarDocumento(this.idDocumento, this.mensaje, this.portada);
				}
				else {
					servicio.mostrarNotificacionNormal(this.mensaje, this.portada);
				}
			}
			else {
				servicio.mostrarNotificacionNormal(this.mensaje, this.portada);
			}
		}
	}
	
	/**
	 * Every notification uses this same id, so a new push replaces the previous notification
	 * instead of stacking beside it.
	 */
	public static final int NOTIFICATION_ID = 0;
	
	public static final String ID = "id";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_CAJON = "cajon";
	public static final String KEY_PAGINA = "pagina";
	public static final String KEY_SECCION = "seccion";
	public static final String KEY_DOCUMENTO = "documento";
	public static final String KEY_URLPORTADA = "urlportada";
	public static final String KEY_IDPORTADA = "idportada";
	
	/**
	 * Values of the "tipo" extra; a push without "tipo" is handled as TIPO_NORMAL.
	 */
	public static final String TIPO_NORMAL = "0";
	public static final String TIPO_GOTO_TRAY = "1";
	public static final String TIPO_LINK = "2";
	
	/**
	 * The push's "id", handed to TaskClickNotificacion when the notification is tapped.
	 */
	private String idNotificacion;
	
	public GCMIntentService() {
		super("GCMIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Configuration is loaded first because later steps read Configuracion, for example the
		// app name and the logging calls.
		Configuracion.cargarConfiguracion(this.getApplicationContext());
		// The parameters the app last saved: image URLs and the purchase rules read them.
		TaskObtenerParametros.cargarParametros();
		
		// Any exception from processing is only logged. The finally block releases the wake lock
		// held by the receiver that delivered this intent, whether or not processing succeeded.
		try {
			procesarNotificacion(intent);
		} catch (Exception e) {Configuracion.v("Falla de procesamiento en notificacion {0}", e);
		} finally {
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	

	private void procesarNotificacion(Intent intent) throws
		Exception {
		// Started for every intent; onDestroy stops it.
		Entitlements entitlements = Entitlements.getEntitlements();
		entitlements.startHelper(this);
		
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		String id = bundle.getString(ID);
		// Assigned before any branch builds a PendingIntent, because conClick reads it; a push
		// without an id sets it to null, and the click report then carries no id.
		idNotificacion = id;
		String tipo = bundle.getString("tipo", TIPO_NORMAL);
		String mensaje = bundle.getString(KEY_MESSAGE);
		String urlPortada = bundle.getString(KEY_URLPORTADA);
		String idPortada;

		// A "tipo" matching none of the cases shows nothing.
		switch (tipo) {
		case TIPO_NORMAL:
			idPortada = bundle.getString(KEY_IDPORTADA);
			notificacionNormal(intent, mensaje, idPortada, urlPortada, id);
			break;
		case TIPO_GOTO_TRAY:
			String cajon = bundle.getString(KEY_CAJON);
			// La pagina y la seccion se leen pero aun no se usan.
			String pagina = bundle.getString(KEY_PAGINA);
			String seccion = bundle.getString(KEY_SECCION);
			String documento = bundle.getString(KEY_DOCUMENTO);
			// The cover is downloaded synchronously here, on the service's worker thread.
			Bitmap portada = portadaDeUrl(urlPortada);
			
			notificacionGotoTray(mensaje, portada, documento, cajon);
			break;
		case TIPO_LINK:
			String link = bundle.getString("link");
			notificacionLink(mensaje, link, id);
			break;
		}
	}

	/**
	 * Downloads and decodes the image at url on the calling thread; any exception, such as a null
	 * or malformed URL or a network error, falls back to the splash drawable.
	 */
	private Bitmap portadaDeUrl(String url) {
		Bitmap portada;
		try {
			InputStream in = new java.net.URL(url).openStream();
			portada = BitmapFactory.decodeStream(in);
			IOUtils.closeQuietly(in);
		} catch (Exception e) {
			portada = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash);
		}
		
		return portada;
	}

	/**
	 * A null message returns at once, and an empty one also ends without a notification.
	 */
	private void notificacionNormal(Intent intent, String mensaje, String idPortada, String urlPortada, String id) {
		if (mensaje == null) {
			return;
		}
		
		// A missing, empty or non-numeric idPortada leaves 0, which skips the cover lookup: "123"
		// gives 123 and, when online, triggers the lookup; "abc" gives 0 and a plain notification.
		long idPortadaNumero = 0;
		if (TextUtils.isEmpty(idPortada) == false) {
			try {
				idPortadaNumero = Long.parseLong(idPortada);
			} catch (NumberFormatException e) {
				Configuracion.d("Id de portada en notificacion no es entero {0}", idPortada);
			}
		}
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.getBaseContext());
		// Only an ordinary message may go through the cover lookup; send errors and
		// deleted-message notices always get the plain notification.
		String tipoMensaje = gcm.getMessageType(intent);
		
		if (mensaje.isEmpty() == false) {
			Bitmap portada = portadaDeUrl(urlPortada);
			switch (tipoMensaje) {
			case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
				mostrarNotificacionNormal(mensaje, portada);
				break;
			case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
				if (Conectividad.tieneInternet() && idPortadaNumero > 0) {
					parserPortadas(idPortadaNumero, mensaje, portada);
				}
				else {
					mostrarNotificacionNormal(mensaje, portada);
				}
				break;
			case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
				mostrarNotificacionNormal(mensaje, portada);
				break;
			}
		}
	}
	
	/**
	 * The document is looked up locally first and downloaded synchronously otherwise. A
	 * non-numeric document value makes Long.parseLong throw, and onHandleIntent logs that
	 * exception.
	 */
	private void notificacionGotoTray(String mensaje, Bitmap portada, String documento, String cajon) throws
		Exception {
		long idDocumento = Long.parseLong(documento);
		Documento doc = Database.documentoConId(idDocumento);
		if (doc == null) {
			doc = TaskDescargarDocumento.descargarDocumento(idDocumento, false);
		}
		
		Intent intentDocumento = new Intent(this, VistaDocumento.class);
		intentDocumento.putExtra("com.telrofen.DOCUMENTO_ID", doc.idDocumento);
		intentDocumento.putExtra("com.telrofen.CAJON", cajon);
		
		// The rack is the first intent and the document is stacked above it; conClick then adds
		// the click reporter on top of both. CLEAR_TOP removes any activities above an existing
		// rack.
		Intent intentRack = new Intent(this, RackND.class);
		intentRack.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent[] intents = new Intent[] {
				intentRack, 
				intentDocumento
		};
		
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with the same request code, so
		// the new document id and cajon take effect.
		PendingIntent pendingIntent = conClick(intents, PendingIntent.FLAG_CANCEL_CURRENT);
		
		mostrarNotificacion(mensaje, portada, pendingIntent);
	}
	
	private void notificacionLink(String mensaje, String link, String id) throws
		Exception{
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PendingIntent pendingIntent = conClick(new Intent[] { intent }, PendingIntent.FLAG_CANCEL_CURRENT);
		// Link pushes always show the splash image and ignore any cover URL.
		Bitmap portada = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash);
		mostrarNotificacion(mensaje, portada, pendingIntent);
	}
	
	private void parserPortadas(long idPortada, String mensaje, Bitmap portada) {
		// Returns immediately; the notification is posted later by the task's onPostExecute.
		new ObtenerPortadasNotificar(idPortada, mensaje, portada, this).execute();
	}
	
	/**
	 * Downloads only when the document is not stored yet; a stored document or a query error leads
	 * to the plain notification.
	 */
	private void descargarDocumento(long idDocumento, String mensaje, Bitmap portada) {
		Documento doc = null;
		try {
			doc = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
		} catch (SQLException e) {
			e.printStackTrace();
			this.mostrarNotificacionNormal(mensaje, portada);
			return;
		}

		if (doc == null) {
			new DescargarDocumentoNotificar(idDocumento, true, mensaje, portada, this).execute();
		}
		else {
			this.mostrarNotificacionNormal(mensaje, portada);
		}
	}
	
	/**
	 * Starts one download per resource, all sharing a single listener that counts successes and
	 * failures alike. When the count reaches the list size, for example 2 successes and 1 failure
	 * out of 3, the document is saved and the notification is posted.
	 */
	private void descargarRecursos(final Documento documentoDescargado, final String mensaje, final Bitmap portada) {
		final List<RecursoWeb> listaDeRecursos = documentoDescargado.listaDeRecursos();
		String grupoDescarga = documentoDescargado.grupoDescarga();
		DescargaListener listener = new DescargaListener(true) {
			int contadorDescargas = 0;
			
			@Override
			public void exito(URL direccion) {
				notificarDescarga();
			}
			
			@Override
			public void fracaso(URL direccion, String razón) {
				super.fracaso(direccion, razón);
				notificarDescarga();
			}
			
			private void notificarDescarga() {
				contadorDescargas++;
				if (contadorDescargas >= listaDeRecursos.size()) {
					Configuracion.v("Documento descargado " + documentoDescargado.periodoStr);
					try {
						// A failed save is only printed; the notification is still shown.
						documentoDescargado.update();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					mostrarNotificacionNormal(mensaje, portada);
				}
			}
		};
		
		for (RecursoWeb r : listaDeRecursos) {
			Descargas.descargar(r.getFuente(), r.getDestino(), listener, grupoDescarga);
		}
	}
	
	private void mostrarNotificacionNormal(String mensaje, Bitmap portada) {
		// Tapping opens the splash screen; FLAG_UPDATE_CURRENT keeps any existing pending intent
		// and replaces its extras.
		PendingIntent pendingIntent = conClick(new Intent[] { new Intent(this.getBaseContext(), VistaSplash.class) }, PendingIntent.FLAG_UPDATE_CURRENT);
		mostrarNotificacion(mensaje, portada, pendingIntent);
	}
	
	/**
	 * The tap opens the targets with TaskClickNotificacion on top: it reports the click with the
	 * push's id and finishes, uncovering them.
	 */
	private PendingIntent conClick(Intent[] destinos, int flags) {
		// One slot larger than the targets; the last slot holds the click reporter, so it is
		// launched on top.
		Intent[] intents = Arrays.copyOf(destinos, destinos.length + 1);
		intents[destinos.length] = new Intent(this, TaskClickNotificacion.class);
		if (idNotificacion != null) {
			intents[destinos.length].putExtra(TaskClickNotificacion.ID_NOTIFICACION, idNotificacion);
		}
		// Request code 0 is used for every notification, so the flags passed in decide whether the
		// previous pending intent is cancelled or updated.
		return PendingIntent.getActivities(this, 0, intents, flags);
	}
	
	void mostrarNotificacion(String mensaje, Bitmap portada, PendingIntent intent) {
		NotificationManager manejador = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without the notification service nothing is posted.
		if (manejador == null) {
			return;
		}
		
		NotificationCompat.Builder constructor = construirNotificacion(mensaje, portada);
		constructor.setContentIntent(intent);
		manejador.notify(NOTIFICATION_ID, constructor.build());
	}
	
	private NotificationCompat.Builder construirNotificacion(String mensaje, Bitmap portada) {
		NotificationCompat.Builder constructor = new NotificationCompat.Builder(this);
		String packageName = getApplicationContext().getPackageName();
		Configuracion.v("Notificacion packageName: " + packageName);
		constructor.setSmallIcon(R.drawable.ic_launcher);
		constructor.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		constructor.setContentTitle(Configuracion.app_name());
		constructor.setContentText(mensaje);
		// The pattern alternates off and on times in milliseconds: wait 1 s, vibrate 1 s, wait 1
		// s, vibrate 1 s, wait 1 s.
		constructor.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });
		// White LED, on for 3 s and off for 3 s.
		constructor.setLights(Color.WHITE, 3000, 3000);
		constructor.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		constructor.setAutoCancel(true);
		
		NotificationCompat.BigPictureStyle notificacionPortada = new NotificationCompat.BigPictureStyle();
		notificacionPortada.bigPicture(portada);
		notificacionPortada.setSummaryText(mensaje);
		constructor.setStyle(notificacionPortada);
		constructor.setGroup(packageName);
		constructor.setGroupSummary(true);
		
		// Messages over 40 characters replace the picture style with big text, so the cover is not
		// shown: a 41-character message shows its full text with the app name as summary, while a
		// 40-character one keeps the picture.
		if (mensaje.length() > 40) {
			NotificationCompat.BigTextStyle notificacion = new NotificationCompat.BigTextStyle();
			notificacion.bigText(mensaje);
			notificacion.setSummaryText(Configuracion.app_name());
			constructor.setStyle(notificacion);
		}
		
		return constructor;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the entitlements helper started in procesarNotificacion.
		Entitlements.getEntitlements().stopHelper();
	}
}

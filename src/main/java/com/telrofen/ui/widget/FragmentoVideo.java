/*
 * Builds a video view for one source chosen from the fragment arguments, which may hold the
 * database ids of an element, an effect or an article. The sources are tried in that order, and
 * the first one that loads decides how playback works. A readable local file is played directly.
 * Otherwise the video streams from its URL while a download fills that same file, so a later
 * opening can play from disk. YouTube and Kaltura effect links are handed to other activities, and
 * this activity then closes. A configuration change closes the loading dialog and finishes the
 * activity instead of rebuilding the player.
 */
package com.telrofen.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmentoPF;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.CustomDialog;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class FragmentoVideo extends Fragment {

	/**
	 * Argument keys, each holding a long database id, where a value of 0 or a missing key means
	 * that source is not set.
	 */
	public static final String EXTRA_ELEMENTO = "EXTRA_ELEMENTO";
	public static final String EXTRA_EFECTO = "EXTRA_EFECTO";
	public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

	private Elemento elemento;
	private Efecto efecto;
	private Articulo articulo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Ids default to 0, and only positive ids are queried, so a fragment with no ids returns
		// an empty video view.
		final long idElemento = getArguments().getLong(EXTRA_ELEMENTO, 0);
		final long idEfecto = getArguments().getLong(EXTRA_EFECTO, 0);
		final long idArticulo = getArguments().getLong(EXTRA_ARTICULO, 0);

		try {
			if (idElemento > 0) {
				elemento = DatabaseHelper.get(Elemento.class).queryForId(idElemento);
			}
			if (idEfecto > 0) {
				efecto = DatabaseHelper.get(Efecto.class).queryForId(idEfecto);
			}
			if (idArticulo > 0) {
				articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
			}
		} catch (SQLException e) {
			// A failed query leaves this and the later fields unset, so playback falls through to
			// a source that did load, or to an empty view.
			e.printStackTrace();
		}

		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle("");
		}

		final VideoView vistaVideo = new VideoView(getActivity());
		// Width fills the parent and height wraps the video, which is centered by the gravity.
		vistaVideo.setLayoutParams(new FrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The controller is attached only once the media is prepared, and is shown for 3000 ms
		// before it hides.
		vistaVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				MediaController mediaController = new MediaController(getActivity());
				vistaVideo.setMediaController(mediaController);
				mediaController.show(3000);
			}
		});

		if (elemento != null) {
			final URL   url  = elemento.getURL();
			final File archivo = elemento.getPath();
			// The file must both exist and be readable before it is used; otherwise the stream
			// plays while the download writes to this path.
			if (archivo.exists() && archivo.canRead()) {
				vistaVideo.setVideoURI(Uri.fromFile(archivo));
				vistaVideo.start();
			} else {
				vistaVideo.setVideoURI(Uri.parse(url.toString()));
				vistaVideo.start();
				try {
					// The download only fills the local copy, and its success callback does
					// nothing, so the current playback keeps streaming.
					Descargas.descargar(new URL(url.toString()), archivo, new DescargaListener() {
						@Override
						public void exito(URL url) {

						}
					});
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		} else if (efecto != null) {
			// Solo se usa el primer dato del efecto
			Iterator<EfectoDato> datos = efecto.datos.iterator();
			// Without data, the message at the else branch is logged and the view stays empty.
			if (datos.hasNext()) {
				// These three values are used only to build the analytics label below.
				String cajon = String.valueOf(VistaDocumento.cajonD);
				String periodo = VistaDocumento.periodoD;
				String package_name = Configuracion.ga_package_name();
				final String urlVideo = datos.next().url;
				Uri uri = Uri.parse(urlVideo);
				// The host decides the branch: YouTube, then Kaltura, then any other URL, which is
				// played or cached like an element.
				if (uri.getHost().matches(".*(youtube|youtu.be).*")) {
					// Three alternatives cover "?v=ID" up to the next "&", "/embed/ID" and "/v/ID"
					// up to "/" or "?". For example, "watch?v=abc&t=5" gives group 1 "abc". A link
					// matching none of them launches nothing and leaves the view empty.
					Pattern interesting =
							Pattern.compile("\\?v=([^&]+)|/embed/([^/?]+)|/v/([^/?]+)");
					Matcher search = interesting.matcher(uri.toString());
					if (search.find()) {
						try {
							// El id queda en el grupo de la alternativa que coincidio
							String vID = search.group(1) != null ? search.group(1)
									: search.group(2) != null ? search.group(2) : search.group(3);
							Intent intentYoutube = new Intent(getActivity(), ActividadYoutube.class);
							intentYoutube.putExtra("VIDEO_ID", vID);
							startActivity(intentYoutube);
							// Finishing the host means that going back skips this empty player
							// screen.
							getActivity().finish();
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				} else if (uri.getHost().contains("kaltura.com")) {
					try {
						// Kaltura links open in FragmentoWeb inside the generic fragment host,
						// with the video URL passed as that fragment's argument.
						Intent i = new Intent(getActivity(), ActividadDeFragmentoPF.class);
						i.putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoWeb.class);
						i.putExtra(FragmentoWeb.EXTRA_URL, urlVideo);
						startActivity(i);
						getActivity().finish();
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					// The cache file lives in the document's folder and is named from the effect
					// id, so effect 42 becomes "efecto_42".
					final File archivo = FileUtils.getFile(Almacenamiento.pathDocumento(efecto.documento.idDocumento), "efecto_".concat(String.valueOf(efecto.idEfecto)));
					if (archivo.exists() && archivo.canRead()) {
						vistaVideo.setVideoURI(Uri.fromFile(archivo));
						vistaVideo.start();
					} else {
						vistaVideo.setVideoURI(Uri.parse(urlVideo));
						vistaVideo.start();
						// The loading dialog appears only on this streaming path.
						colocarDialogo();
						try {
							Descargas.descargar(new URL(urlVideo), archivo, new DescargaListener() {
								@Override
								public void exito(URL url) {

								}
							});
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
				// This runs for every branch, including the handed-off ones. A label reads like
				// "pkg/periodo/cajon/3/urlvideo/<url>".
				Analytics.evento("Power-Flip", "video", package_name.concat("/").concat(periodo).concat("/cajon/").concat(cajon).concat("/urlvideo/").concat(urlVideo), 0);
			} else {
				Configuracion.v("Efecto de video no tiene URL");
			}
		} else if (articulo != null) {
			// Each VIDEO or VIDEO_STREAMING item sets the URI in turn, so a later playable item
			// replaces an earlier one.
			DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
				@Override
				public void callback(Multimedia multimedia) {
					boolean esVideo = multimedia.tipo == Elemento.TipoElemento.VIDEO.tipo;
					boolean esVideoStreaming = multimedia.tipo == Elemento.TipoElemento.VIDEO_STREAMING.tipo;
					if (esVideo || esVideoStreaming) {
						final URL url = multimedia.urlArchivo();
						final File path = multimedia.pathArchivo();
						// The path may be null. When there is no readable file and no URL either,
						// the item is skipped.
						if (path != null && path.exists() && path.canRead()) {
							vistaVideo.setVideoURI(Uri.fromFile(path));
							vistaVideo.start();
						} else if (url != null) {
							vistaVideo.setVideoURI(Uri.parse(url.toString()));
							vistaVideo.start();
							try {
								Descargas.descargar(new URL(url.toString()), path, new DescargaListener() {
									@Override
									public void exito(URL url) {

									}
								});
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}

		// The same view is returned for every source, even when a branch has already finished the
		// activity.
		return vistaVideo;
	}

	/**
	 * Shows the shared CustomDialog with the "loading video" title and the "please wait" message.
	 */
	private void colocarDialogo() {
		final String titulo = Configuracion.getString(R.string.cargando_video);
		final String mensaje = Configuracion.getString(R.string.espere);
		new CustomDialog(getActivity(), titulo, mensaje, 5).execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The dialog is held in a static field on CustomDialog, so it is dismissed here before the
		// activity goes away.
		if (CustomDialog.progressDialog != null) {
			CustomDialog.progressDialog.dismiss();
		}
		getActivity().finish();
	}
}

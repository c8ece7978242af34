/*
 * Shows one stored article as a reading view inside a WebView, built from a raw HTML template
 * filled with the article's text, font sizes and media flags. onCreateView loads the article by
 * the id in its arguments, sets up the WebView and calls init. init sorts the article's multimedia
 * into image, audio and video lists, prepares a player for the first audio file and builds html.
 * onStart then writes that html once to a file in the article's document folder and loads it with
 * that folder as base URL. Taps on video:, audio:, galeria: and voz: links start video, audio,
 * gallery or speech; menu items resize text and open a share dialog; onDestroyView releases the
 * WebView, player and speech engine.
 */
package com.telrofen.ui.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TtsSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.social.Correo;
import com.telrofen.social.Facebook;
import com.telrofen.social.Twitter;
import com.telrofen.social.Whatsapp;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.MinTemplate;
import com.telrofen.utils.ParseHTML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FragmentoTapOnText extends Fragment implements TextToSpeech.OnInitListener {

	/**
	 * Key for the article id, read as a long from the fragment arguments and passed on as an extra
	 * to the video and gallery screens.
	 */
	public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

	/**
	 * Base sizes in points; fontOffset is added to each, and BALAZO reuses SUBHEAD's size.
	 */
	public static final int	SUBHEAD= 15,
							TITULO	= 22,
							BALAZO = SUBHEAD,
							CONTENIDO = 13,
							AUTOR = 10;

	/**
	 * Template output from init; onStart loads nothing while this is null.
	 */
	private String html;
	private WebView webview;
	private MediaPlayer audioPlayer;
	/**
	 * Filled by init only with media whose urlArchivo is non-null; onDestroyView clears all three
	 * lists.
	 */
	private List<Multimedia> imagenes = new ArrayList<Multimedia>();
	private List<Multimedia> audios = new ArrayList<Multimedia>();
	private List<Multimedia> videos = new ArrayList<Multimedia>();
	private Articulo articulo;
	private WebSettings webSettings;
	/**
	 * User font offset in points, saved in preferences; the menu handlers keep it between -3 and
	 * 3.
	 */
	private int fontOffset;
	/**
	 * Speech engine created in onCreateView; onInit is its callback, and it is null again after
	 * onDestroyView.
	 */
	private TextToSpeech engine;
	/**
	 * Most recent share dialog, kept so each share button can close it after sharing.
	 */
	private AlertDialog dialogo;



	/**
	 * Without this flag onCreateOptionsMenu is never called, so the resize and share items would
	 * not appear.
	 */
	public FragmentoTapOnText() {
		setHasOptionsMenu(true);
	}

	/**
	 * Items are handled only inside ActividadDeFragmento, matching where the menu is inflated; the
	 * super result is always returned.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {

		if ( getActivity() instanceof ActividadDeFragmento) {

			if (item.getItemId() == R.id.boton_agrandar) {
				hacerGrande();
			}
			if (item.getItemId() == R.id.boton_achicar) {
				hacerChico();
			}
			if (item.getItemId() == R.id.compartir_lectura_comoda) {
				compartir();
			}

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if ( getActivity() instanceof ActividadDeFragmento ){
			inflater.inflate(R.menu.tapontext_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// onInit arrives later, so the engine may speak before a language has been chosen.
		engine = new TextToSpeech( getActivity(), this );

		// Bundle.getLong returns 0 when the key is absent.
		long idArticulo = getArguments().getLong(EXTRA_ARTICULO);

		try {
			articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		View vista = inflater.inflate( R.layout.layout_tapontext, container, false);
		
		webview = (WebView) vista.findViewById(R.id.tapontext_webview);
		webSettings = webview.getSettings();
		webSettings.setDefaultTextEncodingName( "utf-8" );
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
		}
		
		// Returning true for every URL keeps the WebView from ever navigating; URLs without one of
		// the four prefixes are ignored.
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("video:")) {
					mostrarVideo();
				}
				if (url.startsWith("audio:")) {
					mostrarAudio();
				}
				if (url.startsWith("galeria:")) {
					mostrarGaleria();
				}
				if (url.startsWith("voz:")) {
					escucharArticulo();
				}
				return true;
			}
		});
		
		// The page is loaded with a file: base URL, so scripts in it are not allowed to read other
		// file: URLs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
		// Read before init, because init writes the template font sizes from this offset.
		fontOffset = Configuracion.getPreferenciaInt( R.string.pref_font_offset, 0);
		
		init();
		
		return vista;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void hacerGrande(){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			webSettings.setTextZoom(webSettings.getTextZoom() + 5);
		}

		fontOffset = Math.min(3, fontOffset + 1);
		cambiarTamano();

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void hacerChico(){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setTextZoom(webSettings.getTextZoom() - 5);
		}

		fontOffset = Math.max(-3, fontOffset - 1);
		cambiarTamano();

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void cambiarTamano(){

		Configuracion.setPreferenciaInt( R.string.pref_font_offset, fontOffset );

		// The two arrays are paired by index, so their orders must match.
		Object[] ids = {"subhead", "titulo", "balazo", "contenido", "autor"};
		Object[] tamanos = {SUBHEAD + fontOffset, TITULO + fontOffset, BALAZO + fontOffset, CONTENIDO + fontOffset, AUTOR + fontOffset};

		// evaluateJavascript solo existe desde API 19
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

			// Doubled single quotes print as literal quotes, giving for example
			// document.getElementById('titulo').style.fontSize = 24 + 'pt';
			MessageFormat formato = new MessageFormat("document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");

			for (int i=0; i<tamanos.length; i++){
				webview.evaluateJavascript(formato.format(new Object[]{ ids[i], tamanos[i] }), null);
			}
		} else {

			// Before KitKat the same script runs as a javascript: URL, with null extra headers.
			MessageFormat formato = new MessageFormat("javascript:document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");

			for (int i=0; i<tamanos.length; i++){
				webview.loadUrl(formato.format(new Object[]{ ids[i], tamanos[i] }), null);
			}
		}

	}
	
	@Override public void onStart() {
		super.onStart();

		// Nothing happens until init has produced html.
		if( html!=null ){
			
			File dirArticulo = Almacenamiento.pathDocumento( articulo.documento );
			File fArticulo = new File( dirArticulo , "tapontext_"+articulo.idArticulo+".html" );
			
			// An existing file is kept as is; a write error is only logged and the page still
			// loads from memory.
			if( !fArticulo.exists() ){
				
				try {
					FileUtils.writeStringToFile( fArticulo, html, Charsets.UTF_8 );
				} catch (IOException e) {
					Configuracion.v( "" + e );
				}
				
			}

			try {
				// The document folder's file URL becomes the base, so relative paths in the page
				// resolve against it.
				webview.loadDataWithBaseURL( dirArticulo.toURI().toURL().toString(), html, "text/html", "UTF-8", null);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
		}

	}
	
	@Override public void onDestroyView() {
		super.onDestroyView();

		// The view reference is dropped here; the URL handler and resize methods assume the view
		// exists.
		webview.clearCache(true);
		webview = null;
		
		// Stopped before release only when playing, and nulled so the tap handlers skip it.
		if( audioPlayer!=null ){
			if( audioPlayer.isPlaying() ){
				audioPlayer.stop();
			}
			audioPlayer.release();
			audioPlayer = null;
		}

		// Cleared so that a recreated view, which runs init again, does not add each media item
		// twice.
		imagenes.clear();
		audios.clear();
		videos.clear();

		if( engine!=null ){
			if( engine.isSpeaking() ){
				engine.stop();
			}
			engine.shutdown();
			engine = null;
		}
		
	}
	
	/**
	 * Fills the template map from the article and its media and stores the result in html; it
	 * needs articulo and fontOffset already set.
	 */
	private void init(){
		
		final String 	titulo = articulo.title,
				subhead = articulo.subhead,
				autor = articulo.author,
				balazo = articulo.introText,
				contenido = articulo.fullText;

		// Media with no file URL are skipped, and types other than image, video and audio are
		// ignored.
		DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
			@Override public void callback(Multimedia multimedia) {
				
				Elemento.TipoElemento tipo = Elemento.TipoElemento.deTipo( multimedia.tipo );

				URL src = multimedia.urlArchivo();

				if( src!=null ){

					switch ( tipo ){
					case IMAGEN:
						imagenes.add( multimedia );
						break;
					case VIDEO_STREAMING:
					case VIDEO:
						videos.add( multimedia );
						break;
					case AUDIO:
						audios.add( multimedia );
						break;
					}
					
				}

			}
		});
		

		// The template is read whole into a string; on a read error only the message is logged and
		// whatever was copied is used.
		InputStream raw = getResources().openRawResource(R.raw.tapontext);
		StringWriter htmlWriter = new StringWriter();
		

		try {

			IOUtils.copy(raw, htmlWriter);
			
		} catch (IOException e) {
			Configuracion.v( "Error al leer tempate de tap on text. " + e );
		}
		IOUtils.closeQuietly(raw);
		
		// Keys of the values MinTemplate places into the template.
		Map<String, String> contenidos = new HashMap<String, String>();
		
		contenidos.put("css_url", "");
		
		// Stays empty unless the first image's file exists on disk.
		String path_imagen = "";
		contenidos.put( "imagen", path_imagen );

		if( imagenes.size() > 0 ){
			File imagen_principal = imagenes.get(0).pathArchivo();
			if( imagen_principal.exists() ){

				try {
					path_imagen = imagen_principal.toURI().toURL().toString();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				
			}
			contenidos.put( "imagen", path_imagen );
		}

		// Counts every image that had a URL, even if its file is not on disk.
		contenidos.put("numero_imagenes", Integer.toString(imagenes.size()));

		// The audio flag is set whenever audio media exists. The player is kept only if the first
		// audio file is on disk and prepares, so audioPlayer can still be null.
		if( audios.size() > 0 ){
			contenidos.put("audio", "true");
			File audio_principal = audios.get( 0 ).pathArchivo();
			if( audio_principal.exists() ){
				audioPlayer = new MediaPlayer();
				try {
					audioPlayer.setDataSource( audio_principal.getPath() );
					// prepare runs synchronously; on any failure the player is released so the
					// audio link does nothing.
					audioPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					audioPlayer.release();
					audioPlayer = null;
				}
			}
		}

		if( videos.size() > 0 ){
			contenidos.put("video", "true");
		}

		// The voice link is offered only on Lollipop or later with a connection, the same check
		// escucharArticulo makes before speaking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if (Conectividad.tieneInternet()) {
				contenidos.put("voz", "true");
			}
		}

		// Raw article fields, markup included, unlike the plain text iniciarVoz speaks.
		contenidos.put("subhead", subhead);
		contenidos.put("titulo", titulo);
		contenidos.put("autor", autor);
		contenidos.put("balazo", balazo);
		contenidos.put("contenido", contenido);

		// Initial sizes, equal to what cambiarTamano later sets by script for the same offset.
		contenidos.put("subhead_tamano", Integer.toString(SUBHEAD + fontOffset));
		contenidos.put("titulo_tamano", Integer.toString(TITULO + fontOffset));
		contenidos.put("autor_tamano", Integer.toString(AUTOR + fontOffset));
		contenidos.put("balazo_tamano", Integer.toString(BALAZO + fontOffset));
		contenidos.put("contenido_tamano", Integer.toString(CONTENIDO + fontOffset));

		html = MinTemplate.applyTemplate( htmlWriter.toString(), contenidos);
		
	}
	
	/**
	 * Pauses audio and stops speech first so that only the video plays. Before Jelly Bean the
	 * video opens in a separate activity; otherwise a dialog opens, unless one is already showing.
	 */
	private void mostrarVideo(){

		if( audioPlayer!=null && audioPlayer.isPlaying() ){
			audioPlayer.pause();
		}

		if( engine!=null && engine.isSpeaking() ){
			engine.stop();
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Intent i = new Intent(getActivity(), ActividadDeFragmento.class);
			i.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoVideo.class);
			i.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
			startActivity(i);
		} else {
			if( DialogoVideo.isShowing() ){
				return;
			}
			DialogoVideo.newInstance(0L, articulo.idArticulo).show(getFragmentManager(), "video");
		}

	}
	
	/**
	 * Toggles the prepared audio after stopping speech; pause keeps the position, so the next tap
	 * resumes. With no player the tap does nothing.
	 */
	private void mostrarAudio(){

		if( engine!=null && engine.isSpeaking() ){
			engine.stop();
		}

		if( audioPlayer!=null ){
			if (audioPlayer.isPlaying() ) {
				audioPlayer.pause();
			} else {
				audioPlayer.start();
				Toast.makeText( getActivity(), Configuracion.getString(R.string.pausar_audio), Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Before Jelly Bean the gallery opens in a separate activity; otherwise a dialog opens, unless
	 * one is already showing.
	 */
	private void mostrarGaleria(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Intent i = new Intent( getActivity( ), ActividadDeFragmento.class );
			i.putExtra( ActividadDeFragmento.EXTRA_CLASS, FragmentoGaleria.class );
			i.putExtra( EXTRA_ARTICULO, articulo.idArticulo );
			startActivity( i );
		} else {
			if( DialogoGaleria.isShowing() ) {
				return;
			}
			DialogoGaleria.newInstance( articulo.idArticulo ).show( getFragmentManager(), "galeria" );
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override public void onInit(int status) {

		if( status==TextToSpeech.SUCCESS ){
			try {

				for( Locale locale : engine.getAvailableLanguages() ){
					if( locale.getLanguage().equals("es") && Configuracion.esIdiomaEspañol() ){
						engine.setLanguage(locale);
						break;
					} else {
						engine.setLanguage(Configuracion.locale());
					}
				}

				engine.setPitch( 1 );
			} catch ( Exception | NoSuchMethodError e) {
				e.printStackTrace();
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void escucharArticulo(){

		if( engine==null ){
			return;
		}

		if( engine.isSpeaking() ){
			engine.stop();
		} else {

			if( audioPlayer!=null && audioPlayer.isPlaying() ){
				audioPlayer.pause();
			}
			if( Conectividad.tieneInternet() ) {
				iniciarVoz();
				Toast.makeText( getActivity(), Configuracion.getString(R.string.parar_voz), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText( getActivity(), Configuracion.getString(R.string.modo_test_sin_conexion), Toast.LENGTH_SHORT).show();
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void iniciarVoz(){

		String subhead = ParseHTML.aTexto(articulo.subhead);
		String titulo = ParseHTML.aTexto(articulo.title);
		String balazo = ParseHTML.aTexto(articulo.introText);
		String contenido = ParseHTML.aTexto(articulo.fullText);

		if( subhead !=null ){
			engine.speak( subhead, TextToSpeech.QUEUE_ADD, null, null);
		}
		if( titulo !=null ){
			engine.speak(titulo, TextToSpeech.QUEUE_ADD, null, null);
		}
		if( balazo !=null ){
			engine.speak(balazo, TextToSpeech.QUEUE_ADD, null, null);
		}

		if( contenido !=null ){

			SpannableString spannableContenido = new SpannableString(contenido);
			TtsSpan ttsSpan = new TtsSpan.DigitsBuilder().build();
			spannableContenido.setSpan(ttsSpan, 0, contenido.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			contenido = spannableContenido.toString();

			// Divide el contenido en trozos de unos 500 caracteres, cortando en espacios
			final int LIMITE_VOZ = 500;
			// Bodies of 500 characters or more are split at spaces. For length 1200, nsplit is 3:
			// if spaces fall at 503 and 1005, the chunks are 0 to 503, 503 to 1005 and 1005 to
			// 1200.
			if( contenido.length() >= LIMITE_VOZ ){
				List<String> arrayContenido = new ArrayList<String>();
				int length = contenido.length();
				// Ceiling division: 1200 gives 2 plus 1, and 1000 gives exactly 2.
				int nsplit = length / LIMITE_VOZ + (( length % LIMITE_VOZ == 0 ) ? 0 : 1);
				int inicio = 0;
				// Each cut goes at the first space at or after the limit, so a chunk can be longer
				// than 500; with no such space the rest stays in one chunk.
				int fin = contenido.indexOf(" ", LIMITE_VOZ);
				if( fin < 0 ){
					fin = length;
				}

				for( int i = 1; i <= nsplit; ++i ){
					arrayContenido.add(contenido.substring(inicio, fin));

					// The next chunk starts at the space where the previous one ended.
					inicio = fin;

					fin = fin+LIMITE_VOZ;
					fin = ( (fin < length) ? contenido.indexOf(" ", fin) : length );
					if( fin < 0 ){
						fin = length;
					}
				}

				// Queued in order, so the chunks are spoken one after another.
				for (int i = 0; i < arrayContenido.size(); i++){
					engine.speak( arrayContenido.get(i), TextToSpeech.QUEUE_ADD, null, null);
				}
			} else {
				engine.speak( contenido, TextToSpeech.QUEUE_ADD, null, null);
			}
		}

	}

	/**
	 * Builds the share panel. Each button shares the article's page through its network and then
	 * closes the dialog.
	 */
	private View vistaCompartir(){

		View vistaCompartir = LayoutInflater.from( getActivity() ).inflate(R.layout.layout_lectura_comoda_compartir, null);
		final Pagina pagina = articulo.pagina;
		// Refreshed once before the click listeners capture it, so each share uses its path and
		// id.
		pagina.refresh();

		LinearLayout facebook = (LinearLayout) vistaCompartir.findViewById( R.id.lectura_comoda_compartir_facebook );
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new Facebook(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
				ocultarDialogoCompartir();
			}
		});

		LinearLayout twitter = (LinearLayout) vistaCompartir.findViewById( R.id.lectura_comoda_compartir_twitter );
		twitter.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new Twitter(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
				ocultarDialogoCompartir();
			}
		});

		LinearLayout whatsapp = (LinearLayout) vistaCompartir.findViewById( R.id.lectura_comoda_compartir_whatsapp );
		whatsapp.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new Whatsapp(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
				ocultarDialogoCompartir();
			}
		});

		LinearLayout correo = (LinearLayout) vistaCompartir.findViewById( R.id.lectura_comoda_compartir_correo );
		correo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new Correo(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
				ocultarDialogoCompartir();
			}
		});

		graficosVistaCompartir(vistaCompartir);

		return vistaCompartir;
	}

	/**
	 * Does nothing if no dialog was built or it is already closed.
	 */
	private void ocultarDialogoCompartir(){
		if( dialogo!=null && dialogo.isShowing() ){
			dialogo.dismiss();
		}
	}

	/**
	 * Replaces each network's layout icon with the launcher icon of a matching installed app. The
	 * first launcher activity whose package name contains the network's package string wins, and
	 * the search stops once all four are found; apps not installed keep their layout icon.
	 */
	private void graficosVistaCompartir(View vistaCompartir){

		ImageView iconoFacebook = (ImageView) vistaCompartir.findViewById(R.id.lectura_comoda_boton_compartir_facebook);
		ImageView iconoTwitter = (ImageView) vistaCompartir.findViewById(R.id.lectura_comoda_boton_compartir_twitter);
		ImageView iconoWhatsApp = (ImageView) vistaCompartir.findViewById(R.id.lectura_comoda_boton_compartir_whatsapp);
		ImageView iconoCorreo = (ImageView) vistaCompartir.findViewById(R.id.lectura_comoda_boton_compartir_correo);

		PackageManager pm = getActivity().getPackageManager();
		Intent lanzador = new Intent(Intent.ACTION_MAIN, null);
		lanzador.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> infosDeApps = pm.queryIntentActivities(lanzador, 0);

		boolean cuadroFacebook = false;
		boolean cuadroTwitter = false;
		boolean cuadroWhatsApp = false;
		boolean cuadroCorreo = false;

		if (!infosDeApps.isEmpty()) {
			for (ResolveInfo infoApps : infosDeApps) {
				if (infoApps.activityInfo.packageName.contains("com.facebook.katana") && cuadroFacebook == false) {
					iconoFacebook.setImageDrawable(infoApps.loadIcon(pm));
					Log.d("myTag", "pato pato pato");
					cuadroFacebook = true;
				}
				if (infoApps.activityInfo.packageName.contains("com.twitter.android") && cuadroTwitter == false) {
					iconoTwitter.setImageDrawable(infoApps.loadIcon(pm));
					cuadroTwitter = true;
				}
				if (infoApps.activityInfo.packageName.contains("com.whatsapp") && cuadroWhatsApp == false) {
					iconoWhatsApp.setImageDrawable(infoApps.loadIcon(pm));
					cuadroWhatsApp = true;
				}
				if (infoApps.activityInfo.packageName.contains("com.google.android.gm") && cuadroCorreo == false) {
					iconoCorreo.setImageDrawable(infoApps.loadIcon(pm));
					cuadroCorreo = true;
				}
				if (cuadroFacebook == true && cuadroTwitter == true && cuadroWhatsApp == true && cuadroCorreo == true) {
					break;
				}
			}
		}
	}

	/**
	 * A new dialog is built on every share and stored in dialogo, so the buttons close the current
	 * one. Its window is set to the bottom with a custom animation before show.
	 */
	private void compartir(){

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setView( vistaCompartir() );
		builder.setCancelable( true );
		builder.setTitle( R.string.social_compartir_con );
		builder.setNegativeButton( Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		dialogo = builder.create( );

		WindowManager.LayoutParams wmlp = dialogo.getWindow().getAttributes();

		wmlp.windowAnimations = R.style.animacion_dialog_compartir;
		wmlp.gravity = Gravity.BOTTOM;

		dialogo.getWindow().setAttributes(wmlp);
		dialogo.show();
	}


}

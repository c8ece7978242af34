/*
 * Shows a stored article as an HTML page inside a dialog, with buttons to change text size, share
 * and close. On creation the article is loaded by id from the database, its media are sorted into
 * image, video and audio lists, and a raw template is filled with the article text, font sizes and
 * media flags to build the page. The page asks for actions through links whose URL prefix (video:,
 * audio:, galeria:, voz:) the WebView client intercepts. These open video or gallery screens,
 * toggle a prepared MediaPlayer, or read the text aloud with TextToSpeech, and starting one of
 * them pauses or stops the others. A static reference records whether an instance exists, and
 * onDestroyView clears it and releases the player, the speech engine and the lists.
 */
package com.telrofen.ui.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TtsSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.nativo.R;
import com.telrofen.social.Correo;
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

/**
 * Dialogo que contiene el contenido del articuloPreview en el WebView
 *
 */
public class DialogoTapOnText extends DialogFragment implements TextToSpeech.OnInitListener {
  /**
   * Set by newInstance and cleared in onDestroyView, so it is non-null from creation until the
   * dialog's view is destroyed; isShowing reads only this and not the window state.
   */
  private static DialogoTapOnText dialogoTapOnText;
  public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

  /**
   * The article id travels in the arguments bundle under EXTRA_ARTICULO, so onCreateDialog can
   * read it back after the fragment is recreated.
   */
  public static DialogoTapOnText newInstance(long idArticulo){
    dialogoTapOnText = new DialogoTapOnText();
    Bundle arguments = new Bundle();
    arguments.putLong(EXTRA_ARTICULO, idArticulo);
    dialogoTapOnText.setArguments(arguments);
    return dialogoTapOnText;
  }

  public static boolean isShowing(){
    return dialogoTapOnText != null;
  }

  private Articulo articulo;
  private String html;
  private WebView webview;
  private WebSettings webSettings;
  /**
   * Step from the base point sizes below, read from preferences at creation and kept between -3
   * and 3 by the size buttons.
   */
  private int fontOffset;
  /**
   * Created in onCreateDialog; onInit runs later, once the engine is ready, and escucharArticulo
   * returns early only when this is null.
   */
  private TextToSpeech engine;
  private MediaPlayer audioPlayer;
  private AlertDialog dialogo;

  /**
   * Base point sizes for the page sections; each is added to fontOffset both in the template
   * values and in the script that cambiarTamano runs.
   */
  private int SUBHEAD = 16;
  private int TITULO = 24;
  private int BALAZO = 16;
  private int CONTENIDO = 14;
  private int AUTOR = 12;
  /**
   * Filled by init from the article's multimedia and cleared in onDestroyView.
   */
  private List<Multimedia> imagenes = new ArrayList<>();
  private List<Multimedia> audios = new ArrayList<>();
  private List<Multimedia> videos = new ArrayList<>();
  @Override public Dialog onCreateDialog(Bundle savedInstanceState){
    // The speech engine is created on every API level, but onInit uses calls guarded by a catch of
    // NoSuchMethodError.
    engine = new TextToSpeech(getActivity(), this);
    long idArticulo = getArguments().getLong(EXTRA_ARTICULO);
    try {
      articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_tapontext, null);
    webview = (WebView)layout.findViewById(R.id.tapontext_dialog_webview);
    webSettings = webview.getSettings();
    webSettings.setDefaultTextEncodingName("utf-8");
    //Habilita los botones de zoom
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
      webSettings.setBuiltInZoomControls(true);
      webSettings.setDisplayZoomControls(false);
    }
    // The client always returns true, so a link click never navigates the WebView; the URL prefix
    // only chooses which action runs, and a URL with none of these prefixes does nothing.
    webview.setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url){
        if(url.startsWith("video:")){
          mostrarVideo();
        }
        if(url.startsWith("audio:")){
          mostrarAudio();
        }
        if(url.startsWith("galeria:")){
          mostrarGaleria();
        }
        if(url.startsWith("voz:")){
          escucharArticulo();
        }
        return true;
      }
    });
    // From Jelly Bean on, scripts in file: pages may not read other file: URLs or other origins.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      webview.getSettings().setAllowFileAccessFromFileURLs(false);
      webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
    // The saved offset is taken as stored, so the first page uses the same sizes as the last
    // session.
    fontOffset = Configuracion.getPreferenciaInt(R.string.pref_font_offset, 0);
    ImageButton mas = (ImageButton)layout.findViewById(R.id.tapontext_dialog_mas);
    mas.bringToFront();
    mas.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        hacerGrande();
      }
    });

    ImageButton menos = (ImageButton)layout.findViewById(R.id.tapontext_dialog_menos);
    menos.bringToFront();
    menos.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        hacerChico();
      }
    });

    ImageButton compartir = (ImageButton)layout.findViewById(R.id.compartir_lectura_comoda);
    compartir.bringToFront();
    compartir.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        compartir();
      }
    });

    ImageButton salir = (ImageButton)layout.findViewById(R.id.tapontext_dialog_salir);
    salir.bringToFront();
    salir.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Sets the text zoom to the value returned by getDefaultFontSize before the dialog is
        // dismissed.
        webSettings.setTextZoom(webSettings.getDefaultFontSize());
        getDialog().dismiss();
      }
    });
    // init must run first because cargar only acts when html is set, and init also needs articulo
    // and fontOffset from the steps above.
    init();
    cargar();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(layout);
    return builder.create();
  }

  /**
   * Text zoom grows by 5 on each click with no limit, while the offset stops at 3; for example,
   * the title reaches at most 24 + 3 = 27 pt.
   */
  public void hacerGrande(){
    webSettings.setTextZoom(webSettings.getTextZoom()+5);
    fontOffset = Math.min(3, fontOffset+1);
    cambiarTamano();
  }

  /**
   * Mirror of hacerGrande: zoom drops by 5 and the offset stops at -3, so the content text goes no
   * lower than 14 - 3 = 11 pt.
   */
  public void hacerChico(){
    webSettings.setTextZoom(webSettings.getTextZoom()-5);
    fontOffset = Math.max(-3, fontOffset-1);
    cambiarTamano();
  }

  /**
   * Saves the offset first so the next dialog starts with it, then sets the font size of each
   * element whose id matches a selector, pairing selectores[i] with tamanos[i].
   */
  private void cambiarTamano(){
    Configuracion.setPreferenciaInt(R.string.pref_font_offset, fontOffset);
    Object[] selectores = {"subhead","titulo","balazo","contenido", "autor"};
    Object[] tamanos = {SUBHEAD+fontOffset, TITULO+fontOffset, BALAZO+fontOffset, CONTENIDO+fontOffset, AUTOR+fontOffset};

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // In MessageFormat a doubled single quote yields one literal quote, so with an offset of 1
      // this produces document.getElementById('titulo').style.fontSize = 25 + 'pt'; for the title.
      MessageFormat js = new MessageFormat("document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");
      for(int i=0;i<tamanos.length;i++){
        webview.evaluateJavascript(js.format(new Object[]{selectores[i], tamanos[i]}), null);
      }
    }else{
      // evaluateJavascript exists only from KitKat on, so older versions run the same script as a
      // javascript: URL through loadUrl.
      MessageFormat js = new MessageFormat("javascript:document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");
      for(int i=0;i<tamanos.length;i++){
        webview.loadUrl(js.format(new Object[]{selectores[i], tamanos[i]}), null);
      }
    }
  }
  /**
   * The page is written to tapontext_<id>.html in the document folder only when that file does not
   * yet exist; for example, id 42 gives tapontext_42.html.
   */
  private void cargar(){
    if(html!=null) {
      File dir = Almacenamiento.pathDocumento(articulo.documento);
      File archivo = new File(dir, "tapontext_".concat(String.valueOf(articulo.idArticulo)).concat(".html"));
      if (!archivo.exists()) {
        try {
          FileUtils.writeStringToFile(archivo, html, Charsets.UTF_8);
        } catch (IOException e) {
          Configuracion.v("" + e);
        }
      }
      try {
        // The page is loaded from the html string with the document folder as its base URL, so
        // relative references in the page resolve against that folder.
        webview.loadDataWithBaseURL(dir.toURI().toURL().toString(), html, "text/html", "UTF-8", null);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
  }
  /**
   * Reads the article fields into locals and sorts each multimedia item into a list by type; items
   * with no file URL and types other than image, video and audio are skipped.
   */
  private void init(){
    String title = articulo.title;
    String subhead = articulo.subhead;
    String author = articulo.author;
    String balazo = articulo.introText;
    String fullText = articulo.fullText;
    DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>(){
      @Override public void callback(Multimedia multimedia){
        Elemento.TipoElemento tipoElemento = Elemento.TipoElemento.deTipo(multimedia.tipo);
        if(multimedia.urlArchivo()==null)return;
        switch (tipoElemento){
          case IMAGEN:
            imagenes.add(multimedia);
            break;
          case VIDEO:
          case VIDEO_STREAMING:
            videos.add(multimedia);
            break;
          case AUDIO:
            audios.add(multimedia);
            break;
        }
      }
    });
    // The raw template is copied into a string; if reading fails the error is logged and the
    // template is built from whatever was copied.
    InputStream inputStream = getResources().openRawResource(R.raw.tapontext);
    StringWriter stringWriter = new StringWriter();
    try {
      IOUtils.copy(inputStream, stringWriter);
        } catch (IOException e) {
      Configuracion.v("Error al leer tempate de tap on text. "+e);
    }
    IOUtils.closeQuietly(inputStream);
    Map<String, String> map = new HashMap<>();
    // css_url and imagen start empty; imagen is replaced by the file URL of the first image only
    // when that file exists on disk.
    map.put("css_url", "");
    map.put("imagen", "");
    if(imagenes.size()>0){
      File imagenFile = imagenes.get(0).pathArchivo();
      if(imagenFile.exists()){
        try {
          map.put("imagen", imagenFile.toURI().toURL().toString());
        } catch (MalformedURLException e){
          e.printStackTrace();
        }
      }
    }
    map.put("numero_imagenes", Integer.toString(imagenes.size()));
    if(audios.size()>0){
      // The audio flag is set even if the file is missing or does not prepare. In that case
      // audioPlayer stays null and mostrarAudio does nothing.
      map.put("audio", "true");
      File audioFile = audios.get(0).pathArchivo();

      if(audioFile.exists()) {
        // Only the first audio item is prepared; on any failure the player is released and set to
        // null, so later code checks for null before use.
        audioPlayer = new MediaPlayer();
        try {
          audioPlayer.setDataSource(audioFile.getPath());
          audioPlayer.prepare();
        }catch(Exception e){
          e.printStackTrace();
          audioPlayer.release();
          audioPlayer = null;
        }
      }
    }
    // Template flags are added only when their condition holds, so with no videos, or before
    // Lollipop, or without internet, the video or voz key is absent from the map.
    if(videos.size()>0){
      map.put("video", "true");
    }
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && Conectividad.tieneInternet()){
      map.put("voz", "true");
    }
    map.put("subhead", subhead);
    map.put("titulo", title);
    map.put("autor", author);
    map.put("balazo", balazo);
    map.put("contenido", fullText);

    // Each size is the base plus the offset; for example, an offset of -2 gives a content size of
    // 12.
    map.put("subhead_tamano", Integer.toString(SUBHEAD+fontOffset));
    map.put("titulo_tamano", Integer.toString(TITULO+fontOffset));
    map.put("autor_tamano", Integer.toString(AUTOR+fontOffset));
    map.put("balazo_tamano", Integer.toString(BALAZO+fontOffset));
    map.put("contenido_tamano", Integer.toString(CONTENIDO+fontOffset));
    html = MinTemplate.applyTemplate(stringWriter.toString(), map);
  }
  private void mostrarVideo(){
    // Audio and speech are paused or stopped first so they don't play over the video.
    if(audioPlayer!=null && audioPlayer.isPlaying()){
      audioPlayer.pause();
    }if(engine!=null && engine.isSpeaking()){
      engine.stop();
    }
    // Before Jelly Bean the video opens in a separate activity that hosts FragmentoVideo; from
    // Jelly Bean on it opens as a dialog, and a second one is not shown while one is open.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
      Intent intent = new Intent(getActivity(), ActividadDeFragmento.class);
      intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoVideo.class);
      intent.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
      startActivity(intent);
    }else{
      if(DialogoVideo.isShowing())return;
      DialogoVideo.newInstance(0, articulo.idArticulo).show(this.getFragmentManager(), "video");
    }
  }
  /**
   * Stops speech, then toggles the prepared player: a playing player is paused, otherwise it
   * starts and a toast tells how to pause it.
   */
  private void mostrarAudio(){
    if(engine!=null && engine.isSpeaking()){
      engine.stop();
    }
    if(audioPlayer != null){
      if(audioPlayer.isPlaying()){
        audioPlayer.pause();
      }else{
        audioPlayer.start();
        Toast.makeText(getActivity(), Configuracion.getString(R.string.pausar_audio), Toast.LENGTH_SHORT).show();
      }
    }
  }
  private void mostrarGaleria(){
    // Follows the same version split as mostrarVideo: an activity hosting FragmentoGaleria before
    // Jelly Bean, otherwise one DialogoGaleria at a time.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
      Intent intent = new Intent(getActivity(), ActividadDeFragmento.class);
      intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoGaleria.class);
      intent.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
      startActivity(intent);
    }else{
      if(DialogoGaleria.isShowing())return;
      DialogoGaleria.newInstance(articulo.idArticulo).show(this.getFragmentManager(), "galeria");
    }
  }
  @Override public void onStart(){
    super.onStart();
    // Removes the dimming of the content behind the dialog.
    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
  }
  @Override public void onDestroyView() {
    super.onDestroyView();
    // Releases the view's resources and clears the static flag so isShowing turns false and a new
    // instance can be shown.
    this.webview.clearCache(true);
    this.webview = null;
    dialogoTapOnText = null;
    if(audioPlayer != null){
      if(audioPlayer.isPlaying())
        audioPlayer.stop();
      audioPlayer.release();
      audioPlayer = null;
    }
    imagenes.clear();
    audios.clear();
    videos.clear();
    if(engine!=null){
      if(engine.isSpeaking()){
        engine.stop();
      }
      engine.shutdown();
      engine = null;
    }
  }
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_alpha_basico;
  }
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // When the instance is retained, removes the dialog's dismiss message.
    if ((getDialog() != null) && getRetainInstance())
      getDialog().setDismissMessage(null);
  }

  @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void onInit(int status){
    if(status==TextToSpeech.SUCCESS){
      try{
        // A Spanish voice is chosen and the loop ends only when the app language is Spanish; each
        // other locale sets the app locale instead, so the engine ends with either the Spanish
        // voice or the app locale.
        for(Locale voz : engine.getAvailableLanguages()){
          if (voz.getLanguage().equals("es") && Configuracion.esIdiomaEspañol()){
            engine.setLanguage(voz);
            break;
          }else{
            engine.setLanguage(Configuracion.locale());
          }
        }
        engine.setPitch(1.0f);
      }catch(Exception|NoSuchMethodError e){
        e.printStackTrace();
      }
    }
  }
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void escucharArticulo(){
    if(engine==null){
      return;
    }
    if(engine.isSpeaking()){
      engine.stop();
    }else{
      if(audioPlayer != null && audioPlayer.isPlaying()){
        audioPlayer.pause();
      }
        if (Conectividad.tieneInternet()) {
        iniciarVoz();
        Toast.makeText(getActivity(), Configuracion.getString(R.string.parar_voz), Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(getActivity(), Configuracion.getString(R.string.modo_test_sin_conexion), Toast.LENGTH_SHORT).show();
      }
    }
  }
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void iniciarVoz(){
    //TODO validar max Lolipop para atras!
    final int MAX_LOLIPOP = 500;
    // Each part is converted from HTML to text and queued with QUEUE_ADD, so subhead, title, intro
    // and body are read in that order after anything already queued.
    String subhead = ParseHTML.aTexto(articulo.subhead);
    String title = ParseHTML.aTexto(articulo.title);
    String balazo = ParseHTML.aTexto(articulo.introText);
    String contenido = ParseHTML.aTexto(articulo.fullText);

    if(subhead!=null){
      engine.speak(subhead, TextToSpeech.QUEUE_ADD, null, null);
    }
    if(title!=null){
      engine.speak(title, TextToSpeech.QUEUE_ADD, null, null);
    }
    if(balazo!=null){
      engine.speak(balazo, TextToSpeech.QUEUE_ADD, null, null);
    }

    if(contenido!=null) {
      SpannableString spannableString = new SpannableString(contenido);
      TtsSpan digitos = new TtsSpan.DigitsBuilder().build();
      spannableString.setSpan(digitos, 0, contenido.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      String aLeer = spannableString.toString();
      // Texts of 500 or more characters are split into parts that each end just before a space;
      // for example, with 1200 characters and spaces at 503 and 1006, numeroTxt is 3 and the parts
      // are [0,503), [503,1006) and [1006,1200).
      if(aLeer.length()>=MAX_LOLIPOP){
        // Se divide el texto en trozos que terminan en un espacio
        List<String> nuevoContenido = new ArrayList<>();
        int len = aLeer.length();
        int numeroTxt = (len / MAX_LOLIPOP) + (len % MAX_LOLIPOP == 0 ? 0 : 1);
        int finTxt = aLeer.indexOf(" ", MAX_LOLIPOP);
        if(finTxt<0) finTxt = len;
        int inicioTxt=0;
        for(int i=1;i<=numeroTxt;i++){
          nuevoContenido.add(aLeer.substring(inicioTxt, finTxt));
          // The next end is the first space at least 500 characters past the current end, or the
          // text length when that point is past the end or no space follows.
          int siguienteFin = finTxt + MAX_LOLIPOP < len ? aLeer.indexOf(" ", finTxt + MAX_LOLIPOP) : len;
          if(siguienteFin<0) siguienteFin = len;
          inicioTxt=finTxt;
          finTxt = siguienteFin;
        }
        for(int i=0;i<nuevoContenido.size();i++){
          engine.speak(nuevoContenido.get(i), TextToSpeech.QUEUE_ADD, null, null);
        }

      }else {
        engine.speak(aLeer, TextToSpeech.QUEUE_ADD, null, null);
      }
    }
  }

  /**
   * The article fields are copied into final locals so the click listener can pass them to Correo
   * after this method returns.
   */
  private View vistaCompartir() {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View v = inflater.inflate(R.layout.layout_tap_on_text_compartir, null);

    final String titulo=articulo.title;
    final String subhead=articulo.subhead;
    final String autor=articulo.author;
    final String balazo=articulo.introText;
    final String cuerpo=articulo.fullText;

    LinearLayout compartirCorreo = (LinearLayout) v.findViewById(R.id.lectura_comoda_compartir_correo);
    compartirCorreo.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v){
        new Correo(getActivity(), titulo, subhead, autor, balazo, cuerpo).ShareTapOnText();
        // dialogo is assigned in compartir after this view is built, but the listener only runs
        // later, once the share dialog is showing.
        ocultarDialogoCompartir();
      }
    });
    graficosVistaCompartir(v);
    return v;
  }

  private void ocultarDialogoCompartir() {
    if (dialogo != null && dialogo.isShowing()) {
      dialogo.dismiss();
    }
  }

  /**
   * Looks through the launcher activities for the first whose package name contains the mail
   * package string and shows its icon; if none matches, the icon from the layout stays.
   */
  private void graficosVistaCompartir(View v) {
    ImageView compartirCorreo = (ImageView) v.findViewById(R.id.lectura_comoda_boton_compartir_correo);
    PackageManager pm= getActivity().getPackageManager();
    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    List<ResolveInfo> appsCompartir = pm.queryIntentActivities(intent, 0);
    boolean hecho=false, encontrado=false;
    if(!appsCompartir.isEmpty()) {
      for(ResolveInfo resolveInfo: appsCompartir){
        String pname= resolveInfo.activityInfo.packageName;
        if (pname.contains("com.google.android.gm") && !hecho) {
          Drawable icon=resolveInfo.loadIcon(pm);
          compartirCorreo.setImageDrawable(icon);
          hecho = true;
          encontrado = true;
        }
        if (encontrado) {
          break;
        }
      }
    }
  }

  /**
   * The share dialog is stored in dialogo so ocultarDialogoCompartir can close it after the mail
   * option is chosen; it is anchored to the bottom of the screen with its own animation.
   */
  private void compartir() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(vistaCompartir());
    builder.setCancelable(true);
    builder.setTitle(R.string.social_compartir_con);

    builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    dialogo = builder.create();
    WindowManager.LayoutParams wmlp = dialogo.getWindow().getAttributes();
    wmlp.windowAnimations = R.style.animacion_dialog_compartir;
    wmlp.gravity = Gravity.BOTTOM;
    dialogo.getWindow().setAttributes(wmlp);
    dialogo.show();
  }

}

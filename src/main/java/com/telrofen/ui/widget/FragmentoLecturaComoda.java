/*
 * Shows one stored article in a reading view: its text blocks, its first image, buttons for video,
 * gallery and audio, text zoom controls and a share dialog. onCreateView loads the article by id
 * and then runs a fixed chain. It loads the saved text sizes, fills and sizes the text views,
 * sorts the article's media into image, audio and video lists, wires the media controls and
 * finally wires the toolbar. The sort must come before the controls are wired, because visibility
 * and the gallery count are read from those lists. Text sizes are kept in pixels in shared
 * preferences, so every fragment shown by ActividadLecturaComoda reads the same values.
 * onDestroyView releases the audio player and empties the media lists.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.telrofen.social.instagram;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Callback;
import com.telrofen.utils.ParseHTML;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FragmentoLecturaComoda extends Fragment implements View.OnClickListener {
    /**
     * Argument key whose long value is the article id looked up in onCreateView.
     */
    public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

    /**
     * Preference keys, one per text block, for the pixel size saved by setTamañoTexto and read by
     * getTamañoTexto.
     */
    private static final String PREFERENCE_SUBHEAD = "PREFERENCE_SUBHEAD";
    private static final String PREFERENCE_TITULO = "PREFERENCE_TITULO";
    private static final String PREFERENCE_BALAZO = "PREFERENCE_BALAZO";
    private static final String PREFERENCE_AUTOR = "PREFERENCE_AUTOR";
    private static final String PREFERENCE_CONTENIDO = "PREFERENCE_CONTENIDO";

    /**
     * Latest share dialog built by compartir, kept so a share button can dismiss it after starting
     * its share.
     */
    private AlertDialog dialogo;
    /**
     * Null when the id is not found or the query throws; colocarVista and
     * cargarContenidoMultimedia both handle that case.
     */
    private Articulo articulo;
    private TextView tVSubhead, tVTitulo, tVAutor, tVBalazo, tVContenido;
    private ProgressBar progresoAudio;
    /**
     * Created only when the article's first audio file exists and prepares; otherwise null, and
     * every use checks for that.
     */
    private MediaPlayer audioPlayer;

    /**
     * Pixel sizes read before the views are built; the zoom methods later read live sizes from the
     * views, not from these fields.
     */
    private float tamañoTextoSubhead, tamañoTextoTitulo, tamañoTextoAutor, tamañoTextoBalazo, tamañoTextoContenido;
    /**
     * These lists live as long as the fragment, not the view, so onDestroyView clears them;
     * otherwise a rebuilt view would add every item a second time.
     */
    private List<Multimedia> imagenes = new ArrayList<>(), audios = new ArrayList<>(), videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing argument reads as 0, which then fails the lookup and leaves articulo null.
        long idArticulo = getArguments().getLong(EXTRA_ARTICULO);
        try {
            articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
        } catch (SQLException e) {
            // On a database error the view is still built, with every text block hidden.
            e.printStackTrace();
        }
        View rootView = inflater.inflate(R.layout.layout_lectura_comoda_fragment, container, false);
        // Must run before colocarVista, which applies these sizes as soon as it finds each view.
        tamañosDeTextoIniciales(); //Cargo de la configuración el tamaño de las diferentes partes del articulo
        colocarVista(rootView);
        return rootView;
    }

    private void tamañosDeTextoIniciales() {
        tamañoTextoSubhead = getTamañoTexto(PREFERENCE_SUBHEAD);
        tamañoTextoTitulo = getTamañoTexto(PREFERENCE_TITULO);
        tamañoTextoBalazo = getTamañoTexto(PREFERENCE_BALAZO);
        tamañoTextoAutor = getTamañoTexto(PREFERENCE_AUTOR);
        tamañoTextoContenido = getTamañoTexto(PREFERENCE_CONTENIDO);
    }

    private void colocarVista(View rootView) {
        //subhead
        tVSubhead = (TextView) rootView.findViewById(R.id.subhead_lectura_comoda);
        // Size is set in raw pixels, so a stored 34 is 34 px on every screen density.
        tVSubhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamañoTextoSubhead);
        // Each block follows the same rule: a null article, a null field or an empty field hides
        // the view with GONE so it takes no space.
        String subhead = articulo != null ? articulo.subhead : "";
        if (subhead != null && subhead.length()>0) tVSubhead.setText(ParseHTML.aTexto(subhead));
        else tVSubhead.setVisibility(View.GONE);
        //titulo
        tVTitulo = (TextView) rootView.findViewById(R.id.titulo_lectura_comoda);
        tVTitulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamañoTextoTitulo);
        String titulo = articulo != null ? articulo.title : "";
        if (titulo!=null && titulo.length()>0) tVTitulo.setText(ParseHTML.aTexto(titulo));
        else tVTitulo.setVisibility(View.GONE);
        //balazo
        tVBalazo = (TextView) rootView.findViewById(R.id.balazo_lectura_comoda);
        tVBalazo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamañoTextoBalazo);
        String balazo = articulo != null ? articulo.introText : "";
        if (balazo!=null && balazo.length()>0) tVBalazo.setText(ParseHTML.aTexto(balazo));
        else tVBalazo.setVisibility(View.GONE);
        //autor
        tVAutor = (TextView) rootView.findViewById(R.id.author_lectura_comoda);
        tVAutor.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamañoTextoAutor);
        String autor = articulo != null ? articulo.author : "";
        if (autor!=null && autor.length()>0) tVAutor.setText(ParseHTML.aTexto(autor));
        else tVAutor.setVisibility(View.GONE);
        //contenido
        tVContenido = (TextView) rootView.findViewById(R.id.contenido_lectura_comoda);
        tVContenido.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamañoTextoContenido);
        String contenido = articulo != null ? articulo.fullText : "";
        // The body goes through aTextoDocumento while the shorter blocks use aTexto.
        if (contenido!=null && contenido.length()>0) tVContenido.setText(ParseHTML.aTextoDocumento(contenido));
        else tVContenido.setVisibility(View.GONE);

        // Runs after the text so the whole view hierarchy is filled in one pass from onCreateView.
        cargarContenidoMultimedia(rootView);
    }

    private void cargarContenidoMultimedia(View rootView) {

        // An article that was not found has no media, as colocarVista shows it with no text.
        if (articulo != null) DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
            @Override
            public void callback(Multimedia m) {
                // Both VIDEO and VIDEO_STREAMING end up in videos. Any other type, and any item
                // whose urlArchivo is null, is left out of all three lists.
                Elemento.TipoElemento tipo = Elemento.TipoElemento.deTipo(m.tipo);
                if (m.urlArchivo() != null) {
                    switch (tipo) {
                        case IMAGEN:                    imagenes.add(m);    break;
                        case VIDEO_STREAMING:           videos  .add(m);    break;
                        case VIDEO:                     videos  .add(m);    break;
                        case AUDIO:                     audios  .add(m);    break;
                    }
                }
            }
        });

        // Needs the lists filled first, since button visibility and the gallery count depend on
        // their sizes.
        colocarGraficos(rootView);
    }

    private void colocarGraficos(View rootView) {
        ImageView imagenPrincipal = (ImageView) rootView.findViewById(R.id.imageView_lectura_comoda);
        imagenPrincipal.setOnClickListener(this);
        LinearLayout layoutControles = (LinearLayout) rootView.findViewById(R.id.layout_controles_lectura_comoda);

        Button videoBtn = (Button) rootView.findViewById(R.id.video_lectura_comoda);
        videoBtn.setOnClickListener(this);
        Button galerBtn = (Button) rootView.findViewById(R.id.galeria_lectura_comoda);
        galerBtn.setOnClickListener(this);
        // Adds the image count to the label from the layout, so a label of "X" with three images
        // reads "X (3)". A freshly inflated view keeps the count from repeating.
        galerBtn.setText(String.format("%s (%d)", galerBtn.getText().toString(), imagenes.size()));
        Button audioBtn = (Button) rootView.findViewById(R.id.audio_lectura_comoda);
        audioBtn.setOnClickListener(this);

        //pinto los botones con el color primario
        int rojo = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
        videoBtn.setBackgroundColor(rojo);
        galerBtn.setBackgroundColor(rojo);
        audioBtn.setBackgroundColor(rojo);

        //Audio widget
        progresoAudio = (ProgressBar) rootView.findViewById(R.id.progreso_audio_lectura_comoda);
        progresoAudio.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        // Invisible rather than gone, so its space stays reserved while audio exists; it only
        // becomes visible during playback.
        progresoAudio.setVisibility(View.INVISIBLE);

        // Only the first image is shown. If its file is missing, the image view stays visible with
        // whatever the layout gives it, and tapping it still opens the gallery.
        if (imagenes.size() > 0) {
            File archivoImagen = imagenes.get(0).pathArchivo();
            if (archivoImagen.exists()) {
                Bitmap imagen = BitmapFactory.decodeFile(archivoImagen.getAbsolutePath());
                imagenPrincipal.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(imagen));
            }

        } else {
            // With no images, both the main image and the gallery button are removed, so
            // mostrarGaleria is only reachable when the article has images.
            imagenPrincipal.setImageDrawable(null);
            imagenPrincipal.setVisibility(View.GONE);
            galerBtn.setVisibility(View.GONE);
        }

        // Hidden with no videos, so mostrarVideo only runs when an article was loaded.
        if (videos.size() == 0) videoBtn.setVisibility(View.GONE);

        if (audios.size() > 0) {
            File archivoAudio = audios.get(0).pathArchivo();
            // If the audio file is missing or cannot be prepared, audioPlayer stays null. The button
            // stays visible, but mostrarAudio then does nothing.
            if (archivoAudio.exists()) {
                audioPlayer = new MediaPlayer();
                try {
                    audioPlayer.setDataSource(archivoAudio.getPath());
                    // prepare() blocks until the local file is ready.
                    audioPlayer.prepare();
                    // Hides the progress bar when the track ends, matching the state after a
                    // manual pause.
                    audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (progresoAudio != null) progresoAudio.setVisibility(View.INVISIBLE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Releases the half-set-up player before dropping it, so its native resources
                    // are freed.
                    audioPlayer.release();
                    audioPlayer = null;
                }
            }
        } else {
            audioBtn.setVisibility(View.GONE);
            // Both are removed so the audio control takes no space.
            progresoAudio.setVisibility(View.GONE);
        }

        // Removes the whole control row when nothing was sorted into any list.
        if(imagenes.isEmpty() && audios.isEmpty() && videos.isEmpty()) layoutControles.setVisibility(View.GONE);
        clickListenersToolbar(rootView);
    }

    /**
     * Wires the zoom-in, zoom-out and share icons, all handled by onClick.
     */
    private void clickListenersToolbar(View rootView) {
        ImageView mas = (ImageView) rootView.findViewById(R.id.t_mas_lectura_comoda);
        mas.setOnClickListener(this);
        ImageView menos = (ImageView) rootView.findViewById(R.id.t_menos_lectura_comoda);
        menos.setOnClickListener(this);
        ImageView compartir = (ImageView) rootView.findViewById(R.id.compartir_lectura_comoda);
        compartir.setOnClickListener(this);
        vistaCompartir();
    }

    /**
     * Inflates a fresh share layout on each call, with one handler per target. Each handler builds
     * a share helper from the host activity's page file path and page id, starts it, then closes
     * the dialog. The cast requires the host to be ActividadLecturaComoda, and the page is read
     * once, when the view is built.
     */
    private View vistaCompartir() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_lectura_comoda_compartir, null);
        final Pagina pagina = ((ActividadLecturaComoda)getActivity()).pagina;
        //Boton compartir facebook
        LinearLayout btn_fb = (LinearLayout) rootView.findViewById(R.id.lectura_comoda_compartir_facebook);
        btn_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed after the share starts, through the field set by compartir.
                new Facebook(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
                ocultarDialogoCompartir();
            }
        });
        //Boton compartir twitter
        LinearLayout btn_tw = (LinearLayout) rootView.findViewById(R.id.lectura_comoda_compartir_twitter);
        btn_tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Twitter(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
                ocultarDialogoCompartir();
            }
        });
        //Boton compartir whatsapp
        LinearLayout btn_wh = (LinearLayout) rootView.findViewById(R.id.lectura_comoda_compartir_whatsapp);
        btn_wh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Whatsapp(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
                ocultarDialogoCompartir();
            }
        });
        //Boton compartir correo
        LinearLayout btn_corr = (LinearLayout) rootView.findViewById(R.id.lectura_comoda_compartir_correo);
        btn_corr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Correo(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
                ocultarDialogoCompartir();
            }
        });
        //Boton compartir insta
        LinearLayout btn_insta = (LinearLayout) rootView.findViewById(R.id.lectura_comoda_compartir_insta);
        btn_insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new instagram(getActivity(), pagina.pathPagina().getAbsolutePath(), pagina.idPagina).Share();
                ocultarDialogoCompartir();
            }
        });

        // Icons are swapped for installed apps before the view is returned to the dialog.
        graficosVistaCompartir(rootView);
        return rootView;
    }

    //ver si las aplicaciones sociales estan instaladas
    private void graficosVistaCompartir(View rootView) {

        ImageView facebookIcono = (ImageView) rootView.findViewById(R.id.lectura_comoda_boton_compartir_facebook );
        ImageView twitterIcono = (ImageView) rootView.findViewById(R.id.lectura_comoda_boton_compartir_twitter );
        ImageView whatsappIcono = (ImageView) rootView.findViewById(R.id.lectura_comoda_boton_compartir_whatsapp );
        ImageView correoIcono = (ImageView) rootView.findViewById(R.id.lectura_comoda_boton_compartir_correo );
        ImageView instaIcono = (ImageView) rootView.findViewById(R.id.lectura_comoda_boton_compartir_insta );

        // Lists every launcher activity and matches package names by substring. A target that is
        // not installed keeps the icon from the layout.
        PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> lstActivos = packageManager.queryIntentActivities(intent, 0);

        if (!lstActivos.isEmpty()){
            boolean listoFacebook = false,		listoTwitter = false,		listoWhatsapp = false,		listoCorreo = false, listoInsta = false;
            for (ResolveInfo componenteApp: lstActivos){
                // Each flag makes sure the icon for an app with several launcher entries is loaded
                // and set only once.
                if (componenteApp.activityInfo.packageName.contains("com.facebook.katana") && !listoFacebook){
                    listoFacebook = true;
                    Drawable icono = componenteApp.loadIcon(packageManager);
                    facebookIcono.setImageDrawable(icono);
                }
                if (componenteApp.activityInfo.packageName.contains("com.twitter.android") && !listoTwitter){
                    listoTwitter = true;
                    Drawable icono = componenteApp.loadIcon(packageManager);
                    twitterIcono.setImageDrawable(icono);
                }
                if (componenteApp.activityInfo.packageName.contains("com.whatsapp") && !listoWhatsapp){
                    listoWhatsapp = true;
                    Drawable icono = componenteApp.loadIcon(packageManager);
                    whatsappIcono.setImageDrawable(icono);
                }
                if (componenteApp.activityInfo.packageName.contains("com.google.android.gm") && !listoCorreo){
                    listoCorreo = true;
                    Drawable icono = componenteApp.loadIcon(packageManager);
                    correoIcono.setImageDrawable(icono);
                }
                if (componenteApp.activityInfo.packageName.contains("com.instagram.android") && !listoInsta){
                    listoInsta = true;
                    Drawable icono = componenteApp.loadIcon(packageManager);
                    instaIcono.setImageDrawable(icono);
                }
                // Stops scanning once all five targets have an icon; otherwise it walks the whole
                // list.
                if (listoFacebook && listoTwitter && listoWhatsapp && listoCorreo && listoInsta) return;
            }
        }
    }

    //Zoom a todo el fragment:
    public void hacerGrande(){
        if (tVSubhead != null) {
            // getTextSize returns pixels, so each press adds 2 px; a title at the default 34
            // becomes 36 and 36 is stored. The null check covers calls made before the view
            // exists.
            tVSubhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVSubhead.getTextSize() + 2);
            // The new size is saved right away, so the next fragment to load its sizes starts from
            // it.
            setTamañoTexto(PREFERENCE_SUBHEAD, tVSubhead.getTextSize());
        }
        if (tVTitulo != null) {
            tVTitulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVTitulo.getTextSize() + 2);
            setTamañoTexto(PREFERENCE_TITULO, tVTitulo.getTextSize());
        }
        if (tVBalazo != null) {
            tVBalazo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVBalazo.getTextSize() + 2);
            setTamañoTexto(PREFERENCE_BALAZO, tVBalazo.getTextSize());
        }
        if (tVAutor != null) {
            tVAutor.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVAutor.getTextSize() + 2);
            setTamañoTexto(PREFERENCE_AUTOR, tVAutor.getTextSize());
        }
        if (tVContenido != null) {
            tVContenido.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVContenido.getTextSize() + 2);
            setTamañoTexto(PREFERENCE_CONTENIDO, tVContenido.getTextSize());
        }
        // Asks each view to redraw at its new size.
        actualizarTextos();
    }

    //Zoom a todo el fragment:
    public void hacerChico(){
        if (tVSubhead != null) {
            // Mirrors hacerGrande with a 2 px step down; a title at 34 becomes 32 and 32 is
            // stored.
            tVSubhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVSubhead.getTextSize() - 2);
            setTamañoTexto(PREFERENCE_SUBHEAD, tVSubhead.getTextSize());
        }
        if (tVTitulo != null) {
            tVTitulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVTitulo.getTextSize() - 2);
            setTamañoTexto(PREFERENCE_TITULO, tVTitulo.getTextSize());
        }
        if (tVBalazo != null) {
            tVBalazo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVBalazo.getTextSize() - 2);
            setTamañoTexto(PREFERENCE_BALAZO, tVBalazo.getTextSize());
        }
        if (tVAutor != null) {
            tVAutor.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVAutor.getTextSize() - 2);
            setTamañoTexto(PREFERENCE_AUTOR, tVAutor.getTextSize());
        }
        if (tVContenido != null) {
            tVContenido.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVContenido.getTextSize() - 2);
            setTamañoTexto(PREFERENCE_CONTENIDO, tVContenido.getTextSize());
        }
        actualizarTextos();
    }

    private void actualizarTextos() {
        if (tVTitulo != null) tVTitulo.invalidate();
        if (tVSubhead != null) tVSubhead.invalidate();
        if (tVAutor != null) tVAutor.invalidate();
        if (tVBalazo != null) tVBalazo.invalidate();
        if (tVContenido != null) tVContenido.invalidate();
    }

    private void mostrarVideo() {
        // Pauses audio so it does not play over the video, and hides the progress bar to match.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            progresoAudio.setVisibility(View.INVISIBLE);
        }
        // Below Jelly Bean the video opens in a separate activity that hosts FragmentoVideo; from
        // Jelly Bean on it opens as a dialog fragment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent iVideo = new Intent(getActivity(), ActividadDeFragmento.class);
            iVideo.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoVideo.class);
            iVideo.putExtra(FragmentoVideo.EXTRA_ARTICULO, articulo.idArticulo);
            startActivity(iVideo);
        } else {
            // Returns if a video dialog is already up, so a quick double tap opens only one.
            if (DialogoVideo.isShowing()) return;
            DialogoVideo.newInstance(0, articulo.idArticulo).show(getFragmentManager(), "video");
        }
    }

    /**
     * Toggles play and pause on the prepared player. Starting shows the progress bar and a short
     * pausar_audio toast; pausing hides the bar. With no player it does nothing.
     */
    private void mostrarAudio() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                progresoAudio.setVisibility(View.INVISIBLE);
            } else {
                audioPlayer.start();
                progresoAudio.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), Configuracion.getString(R.string.pausar_audio), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Public entry that stops playback and hides the progress bar. Any exception is passed to
     * Configuracion.v instead of being thrown.
     */
    public void detenerAudio(){
        try {
            if( audioPlayer != null && audioPlayer.isPlaying() ) {
                audioPlayer.stop();
            }
            if(progresoAudio != null) progresoAudio.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Configuracion.v(""+e);
        }
    }

    /**
     * Same split as mostrarVideo: a separate activity hosting FragmentoGaleria below Jelly Bean,
     * otherwise a single gallery dialog keyed by the article id.
     */
    private void mostrarGaleria() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent iGaleria = new Intent(getActivity(), ActividadDeFragmento.class);
            iGaleria.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoGaleria.class);
            iGaleria.putExtra(FragmentoGaleria.EXTRA_ARTICULO, articulo.idArticulo);
            startActivity(iGaleria);
        } else {
            if (DialogoGaleria.isShowing()) return;
            DialogoGaleria.newInstance(articulo.idArticulo).show(getFragmentManager(), "galeria");
        }
    }

    /**
     * Builds a new cancelable dialog from a freshly inflated share view on every tap, and keeps it
     * in dialogo so the share handlers can close it.
     */
    private void compartir() {
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(vistaCompartir());
        alertDialogBuilderUserInput.setCancelable(true);
        alertDialogBuilderUserInput.setTitle(R.string.social_compartir_con);
        alertDialogBuilderUserInput.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialogo = alertDialogBuilderUserInput.create();
        // Window attributes are changed before show so the dialog appears at the bottom of the
        // screen with its own animation.
        WindowManager.LayoutParams lp = dialogo.getWindow().getAttributes();
        lp.windowAnimations = R.style.animacion_dialog_compartir;
        lp.gravity = Gravity.BOTTOM;
        dialogo.getWindow().setAttributes(lp);
        dialogo.show();
    }

    @Override
    public void onClick(View v) {
        // Routes every tap registered with this fragment by view id. The zoom icons call the host
        // activity, which must be ActividadLecturaComoda for the cast to work; the main image and
        // the gallery button both open the gallery.
        int id = v.getId();
        if (id == R.id.t_mas_lectura_comoda) {
            ((ActividadLecturaComoda)getActivity()).fragmentsTextoGrande();
        } else if (id == R.id.t_menos_lectura_comoda) {
            ((ActividadLecturaComoda)getActivity()).fragmentsTextoChico();
        } else if (id == R.id.video_lectura_comoda) {
            mostrarVideo();
        } else if (id == R.id.galeria_lectura_comoda) {
            mostrarGaleria();
        } else if (id == R.id.imageView_lectura_comoda) {
            mostrarGaleria();
        } else if (id == R.id.audio_lectura_comoda) {
            mostrarAudio();
        } else if (id == R.id.compartir_lectura_comoda) {
            compartir();
        }
    }

    private void ocultarDialogoCompartir() {
        // Null until compartir has run once; the isShowing check skips a dialog that was already
        // closed.
        if(dialogo != null && dialogo.isShowing()) {
            dialogo.dismiss();
        }
    }

    //Guardan y leen el tamaño de texto en las preferencias:
    private void setTamañoTexto(String clave, float tamaño){
        // The preference file is named after ActividadLecturaComoda, so all its fragments share
        // one set of sizes. apply writes in the background and does not block the tap.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(ActividadLecturaComoda.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(clave, tamaño);
        editor.apply();
    }

    /**
     * Returns the saved pixel size for a key, or that block's default when nothing is saved:
     * subhead 26, title 34, balazo 22, author 18, content 24. Any other key falls back to 24.
     */
    private float getTamañoTexto(String clave){
        //Tamaño por defecto si no hay valor guardado
        SharedPreferences sharedPref = getActivity().getSharedPreferences(ActividadLecturaComoda.class.getName(), Context.MODE_PRIVATE);
        switch (clave){
            case PREFERENCE_SUBHEAD: return sharedPref.getFloat(clave, 26);
            case PREFERENCE_TITULO:    return sharedPref.getFloat(clave, 34);
            case PREFERENCE_BALAZO:    return sharedPref.getFloat(clave, 22);
            case PREFERENCE_AUTOR:    return sharedPref.getFloat(clave, 18);
            case PREFERENCE_CONTENIDO:    return sharedPref.getFloat(clave, 24);
        }
        return sharedPref.getFloat(clave, 24);
    }

    @Override
    public void onDestroyView() {
        // The player is stopped if it is playing and then released, and the field is set to null
        // so later calls such as detenerAudio skip it.
        super.onDestroyView();
        try {
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.release();
                audioPlayer = null;
            }
        } catch (Exception e) {
            Configuracion.v(""+e);
        }
        // Empties the lists so the next onCreateView starts from zero and the gallery count stays
        // right.
        imagenes.clear();
        audios.clear();
        videos.clear();
    }
}

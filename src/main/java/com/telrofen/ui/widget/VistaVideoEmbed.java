/*
 * Plays a document element's video, using its local file if it exists and otherwise streaming its
 * URL while downloading it to that file, with a play icon overlaid. Substrings of videoURL choose
 * the mode. "#autoplay" starts playback once prepared and removes the player after it completes,
 * and "#no-icon" suppresses the icon. Both together with a layer id give a hidden player that
 * mostrarVideo and pararVideo drive from outside. The player is built shortly after attach and
 * torn down on detach or on a playback error.
 */
package com.telrofen.ui.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Has only a code constructor, so it can't be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class VistaVideoEmbed extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private ImageViewRecicladora imagenPlay;
    private VideoView player;
    private boolean tieneDT;
    private Elemento elemento;
    private boolean primeraVez;
    /**
     * Non-zero only when the element's layer exists in the database with an id above 0.
     */
    public long idLayer = 0;
    /**
     * Set by crearPlayer for the hidden-player mode; while it is false, mostrarVideo and
     * pararVideo return at once.
     */
    public boolean esGoToLayer = false;
    private boolean autoplay, noIcon;
    /**
     * Kept so onDetachedFromWindow can cancel a creation that is still pending.
     */
    private Runnable tareaCrearPlayer;

    /**
     * The flags come from substring checks on videoURL, which must be non-null here. Layer lookup
     * failures, including a null elemento.layer, are logged and leave idLayer at 0.
     */
    public VistaVideoEmbed(Context context, Elemento e, boolean tieneDT) {
        super(context);
        elemento = e;
        autoplay = elemento.videoURL.contains("#autoplay");
        noIcon = elemento.videoURL.contains("#no-icon");

        this.tieneDT = tieneDT;
        try {
            Layer layer = DatabaseHelper.get(Layer.class).queryForId(elemento.layer.idLayer);
            if (layer != null && layer.idLayer > 0) {
                idLayer = layer.idLayer;
            }
        } catch (Exception exception) {
            Configuracion.v("Video Embedido sin Layer Area " + exception);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The player is built 200 ms after attach, with this view's layer type cleared first. A
        // detach before then cancels it.
        postDelayed(tareaCrearPlayer = new Runnable() {
            @Override
            public void run() {
                setLayerType(View.LAYER_TYPE_NONE, null);
                crearPlayer();
            }
        }, 200);
    }

    /**
     * Picks the source: the local file first, then elemento.getURL(), then a URL parsed from
     * videoURL (a malformed one is printed and skipped). With no usable source, no player is
     * created and the view hides itself.
     */
    private void crearPlayer() {
        File fileLocal = elemento.getPath();
        URL url = elemento.getURL();
        try {
            if (url == null && elemento.videoURL != null) {
                url = new URL(elemento.videoURL);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // While true, a non-autoplay player stays transparent until a tap starts it.
        primeraVez = true;

        if (fileLocal.exists()) {
            player = new VideoView(getContext());
            addView(player);
            player.setVideoURI(Uri.fromFile(fileLocal));
        } else if (url != null && URLUtil.isValidUrl(url.toString())) {
            //Dejar que vea el vídeo en streaming mientras lo descarga
            player = new VideoView(getContext());
            addView(player);
            player.setVideoURI(Uri.parse(url.toString()));
            // The success callback is empty; playback keeps streaming, and the downloaded file is
            // used the next time crearPlayer runs.
            Descargas.descargar(url, fileLocal, new DescargaListener() {
                @Override
                public void exito(URL url) {
                }
            });
        }

        if (player != null) {
            imagenPlay = new ImageViewRecicladora(getContext());
            addView(imagenPlay);
            imagenPlay.setImageResource(android.R.drawable.ic_media_play);
            imagenPlay.setVisibility(View.GONE);
            imagenPlay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Hidden-player mode: no prepared listener and no icon, and the player stays GONE
            // until mostrarVideo.
            if (autoplay && noIcon && idLayer > 0) {
                player.setOnCompletionListener(this);
                player.setVisibility(View.GONE);
                esGoToLayer = true;
            } else if (autoplay) {
                player.setAlpha(0F);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(player, "alpha", 0F, 1F);
                        animator.setDuration(400);
                        animator.start();
                        player.start();
                    }
                });
                player.setOnCompletionListener(this);
            } else {
                if (!noIcon)
                    imagenPlay.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(imagenPlay, "alpha", 0F, 1F);
                animator.setDuration(400);
                animator.start();
                if (primeraVez) {
                    player.setAlpha(0F);
                }
            }
            player.setOnErrorListener(this);

            // In hidden-player mode, touch handling is installed later by mostrarVideo.
            if (autoplay && noIcon && idLayer > 0) {
                player.setOnTouchListener(null);
            } else {
                touchListeners();
            }
            // With tieneDT, software acceleration or a low-resolution screen, the video surface is
            // placed above the window and the icon is brought to the front of this view.
            if (tieneDT || Configuracion.aceleracion_por_sw() || Configuracion.getPantallaBajaResolucion()) {
                player.setZOrderOnTop(true);
                if (!noIcon)
                    imagenPlay.bringToFront();
            }
        } else {
            setVisibility(GONE);
            removeView(player);
            removeView(imagenPlay);
        }
    }

    /**
     * A down event toggles playback and is consumed; other actions pass through. On pause the icon
     * returns only if this view is narrower than the screen, so a 1080 px wide video on a 1080 px
     * screen gets none. The first start also makes the player opaque.
     */
    private void touchListeners() {
        player.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (player.isPlaying()) {
                        player.pause();
                        Point tamanoPantalla = Configuracion.tamanoPantalla((Activity) getContext());
                        int maxAncho = tamanoPantalla.x;
                        if (imagenPlay != null) {
                            if (getWidth() < maxAncho) {
                                if (!noIcon)
                                    imagenPlay.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        player.start();
                        if (imagenPlay != null)
                            imagenPlay.setVisibility(View.GONE);
                        if (primeraVez) {
                            player.setAlpha(1F);
                            primeraVez = false;
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Every child, player and icon alike, fills the whole view, so the CENTER_INSIDE icon sits
     * centered over the video.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Children are measured EXACTLY at the given sizes, whatever mode the parent passed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // measure the child views
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthSpec, heightSpec);
        }
    }

    /**
     * Autoplay videos remove the player and hide the view after one play. Otherwise the video
     * rewinds and the icon returns under the same width rule as a pause.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (autoplay) {
            removeView(player);
            setVisibility(GONE);
        } else if (player != null) {
            player.seekTo(0);

            Point tamanoPantalla = Configuracion.tamanoPantalla((Activity) getContext());
            int maxAncho = tamanoPantalla.x;
            if (imagenPlay != null) {
                if (getWidth() < maxAncho)
                    if (!noIcon)
                        imagenPlay.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Cancels a pending creation and stops and removes the player; the next attach schedules
     * crearPlayer again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tareaCrearPlayer);
        if (player != null) {
            player.stopPlayback();
            removeView(player);
            removeView(imagenPlay);
        }
    }


    /**
     * Hides the view and drops the player; returning true marks the error as handled, so
     * MediaPlayer does not follow it with a completion callback.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        if (player != null) {
            setVisibility(GONE);
            player.stopPlayback();
            removeView(player);
            removeView(imagenPlay);
        }
        return true;
    }

    /**
     * Shows and starts the hidden player and installs a tap-to-toggle listener with no icon
     * handling.
     */
    public void mostrarVideo() {
        if (!esGoToLayer) return;

        if (player != null) {
            player.setVisibility(VISIBLE);

            player.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.start();
                        }
                        return true;
                    }
                    return false;
                }
            });
            player.start();
        }
    }

    /**
     * Reverses mostrarVideo: it removes the touch listener, stops playback and hides the player.
     */
    public void pararVideo() {
        if (!esGoToLayer) return;

        if (player != null) {
            player.setOnTouchListener(null);
            player.pause();
            player.stopPlayback();
            player.setVisibility(GONE);
        }
    }
}

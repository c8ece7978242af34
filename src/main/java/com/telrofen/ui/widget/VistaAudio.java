/*
 * Plays the audio of one element behind a play button with a sticker image, loading the sound from
 * a local file or starting its download when the file is missing. setElemento reads the autoplay
 * marker, places the sticker and builds a MediaPlayer that prepares asynchronously; onPrepared
 * then either starts playback or makes the widget visible for the button. Clicks go through
 * iniciar and parar, which request and give up audio focus, and onAudioFocusChange pauses, ducks
 * or releases the player as focus moves.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telrofen.Configuracion;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.nativo.R;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class VistaAudio extends FrameLayout implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer player;
    private View vistaPlay;
    private View vistaProgreso;

    /**
     * Set from a "#autoplay" marker in the element's audio URL; it decides whether onPrepared
     * starts playback itself and whether completion releases the player.
     */
    private boolean autoplay;
    private Elemento elemento;

    public VistaAudio(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_audio, this, true);
        vistaPlay = findViewById(R.id.imagen_play);
        vistaProgreso = findViewById(R.id.progreso);
        // The progress view and the whole widget start invisible; the widget appears only in
        // onPrepared when playback is not automatic.
        vistaProgreso.setVisibility(INVISIBLE);
        setVisibility(INVISIBLE);

        vistaPlay.setOnClickListener(this);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the native player when the view leaves the window, also while it is still
        // preparing.
        liberarPlayer();

    }

    public void setElemento(Elemento elemento) {
        this.elemento = elemento;
        autoplay = elemento.audioURL.contains("#autoplay");
        if (autoplay) mostrarToast("Audio autoplay");
        colocarSticker(elemento);
        initMediaPlayer();
    }

    /**
     * Picks the first configured sticker whose type accepts the element's type and shows it
     * centred in a new full-size layout; each call adds one more layout.
     */
    private void colocarSticker( Elemento elemento) {
        Sticker sticker = null;
        for (Sticker candidato : Configuracion.getStickers()) {
            if (candidato.getTipoDeSticker().esParaActionPoint(elemento.tipo())) {
                sticker = candidato;
                break;
            }
        }
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setGravity(Gravity.CENTER);
        final ImageViewRecicladora boton = new ImageViewRecicladora(getContext());
        linearLayout.addView(boton);
        addView(linearLayout);
        if (sticker != null) {
            // A sticker already on disk is loaded at once; otherwise it is downloaded and loaded
            // when the download succeeds, while a malformed URL is only logged.
            if (sticker.getPath().exists()) new TaskColocarImagen(boton, sticker.getPath(), 1, "").execute();
            else {
                try {
                    final Sticker stickerCopia = sticker;
                    Descargas.descargar(sticker.getURL(), sticker.getPath(), new DescargaListener() {
                        @Override
                        public void exito(URL response) {
                            new TaskColocarImagen(boton, stickerCopia.getPath(), 1, "").execute();
                        }
                    });
                } catch (MalformedURLException e) {
                    Configuracion.i("".concat(e.getLocalizedMessage()));
                }
            }
            // Keeps the progress indicator drawn above the sticker layout just added.
            vistaProgreso.bringToFront();
        }
    }

    private void initMediaPlayer() {
        File audioFile = elemento.getPath();
        URL audioURL = elemento.getURL();

        // A missing file only starts a download; no player is made, so the widget stays invisible.
        if (audioFile.exists()) {
            if (audioFile.canRead() && audioFile.isFile()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(audioFile);
                    FileDescriptor fd = fis.getFD();
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    // Any earlier player is released and the new one kept at once, so a detach
                    // or an error before it is prepared releases it too. The view stays
                    // invisible until onPrepared, so no click reaches it before then.
                    liberarPlayer();
                    player = mediaPlayer;
                    mediaPlayer.setDataSource(fd);
                    // MediaPlayer does not need the descriptor after setDataSource returns, so the
                    // stream can be closed right away.
                    IOUtils.closeQuietly(fis);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    IOUtils.closeQuietly(fis);
                    liberarPlayer();
                }
            }
        } else {
            Descargas.descargar(audioURL, audioFile, new DescargaListener() {
                @Override
                public void exito(URL response) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == vistaPlay) {
            boolean play = player != null && player.isPlaying();
            if (play) parar();
            else iniciar();
        }
    }



    /**
     * Starts playback only once music focus is granted; a denied request leaves the player and
     * progress view as they were.
     */
    private void iniciar() {
        if (player != null) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player.start();
                vistaProgreso.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Pauses and gives up audio focus; the progress view is hidden even with no player.
     */
    private void parar() {
        if (player != null) {
            player.pause();
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
        }
        vistaProgreso.setVisibility(INVISIBLE);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A permanent loss releases the player, so later clicks do nothing until setElemento runs
        // again; ducking lowers volume to 20%, a transient loss pauses, and regaining focus
        // restores full volume without resuming.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player != null) {
                    player.pause();
                    liberarPlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) player.setVolume(0.2f, 0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player != null) player.pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null) player.setVolume(1.0f, 1.0f);
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // initMediaPlayer already kept this player, releasing any earlier one, so this view holds
        // at most one player.
        player = mediaPlayer;
        // With autoplay, playback starts here without the focus request iniciar makes, and the
        // widget stays invisible.
        if (autoplay) player.start();
        else {
            setVisibility(VISIBLE);
        }
        mostrarToast(MessageFormat.format("Audio preparado ", FilenameUtils.getName(elemento.getURL().getPath())));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        liberarPlayer();
        setVisibility(INVISIBLE);
        mostrarToast(MessageFormat.format("Error mp {0} {1}", what, extra));
        // Returning false tells MediaPlayer the error was not handled, so onCompletion runs next;
        // with the player already released it only hides the progress view or does nothing.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // An autoplay player is released after one run; otherwise it is kept so the button can
        // start it again.
        if (autoplay) liberarPlayer();
        else vistaProgreso.setVisibility(INVISIBLE);
    }

    private void liberarPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void mostrarToast(String s) {
    }

}

package com.telrofen.web;

import java.io.File;
import java.net.URL;

/**
 * Un archivo a descargar: de dónde (fuente) y a dónde (destino), en el grupo de descargas general.
 */
public class RecursoWeb {
    private final File destino;
    private final URL fuente;

    public RecursoWeb(File destino, URL fuente) {
        this.destino = destino;
        this.fuente = fuente;
    }

    public URL getFuente() {
        return fuente;
    }

    public File getDestino() {
        return destino;
    }

    public String getGrupo() {
        return Descargas.GRUPO_GENERAL;
    }
}

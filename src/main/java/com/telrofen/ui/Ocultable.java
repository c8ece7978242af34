package com.telrofen.ui;

/**
 * A view that the pager or the rack shows or hides as the user moves between positions.
 */
public interface Ocultable {
    void mostrar();

    void ocultar();
}

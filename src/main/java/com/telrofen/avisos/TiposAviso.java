package com.telrofen.avisos;

/**
 * Kinds of ad in the ad server's list, by the code of its tipo element.
 */
public enum TiposAviso {
    DFP_SPLASH(1),
    DFP_BASE(2),
    DFP(3),
    DFP_INTERSTITIAL(4);

    public final int tipo;

    TiposAviso(int tipo) {
        this.tipo = tipo;
    }
}

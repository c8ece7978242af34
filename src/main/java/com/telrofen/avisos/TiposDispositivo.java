package com.telrofen.avisos;

/**
 * Devices an ad is meant for, by the code of its dispositivo element.
 */
public enum TiposDispositivo {
    ANDROID(1),
    IPAD(2),
    ALL(3);

    public final int tipo;

    TiposDispositivo(int tipo) {
        this.tipo = tipo;
    }
}

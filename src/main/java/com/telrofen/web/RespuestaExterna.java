package com.telrofen.web;

/**
 * Respuesta del servicio externo que verifica códigos y suscripciones.
 */
public class RespuestaExterna {
    public boolean aceptado;
    public String mensaje;
    public String titulo;
}

package com.telrofen;

import com.sun.net.httpserver.HttpServer;

import servidor.ServidorEditorial;

/**
 * Starts the publisher's server stand-in (stubs/server) once per JVM, in-process, on ${stub.ip}:443. Tests that talk
 * to the server call iniciar() first. The running server is kept in the system properties, since each Robolectric
 * sandbox loads this class anew.
 */
public class ServidorPrueba {
    private static final String SERVIDOR = "stub.servidor";

    public static void iniciar() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(SERVIDOR) != null) {
                return;
            }
            try {
                System.getProperties().put(SERVIDOR, ServidorEditorial.iniciar(System.getProperty("stub.ip", "127.0.0.1")));
            } catch (Exception e) {
                throw new IllegalStateException("No se pudo iniciar el servidor de prueba", e);
            }
        }
    }

    /** The server out of reach, as for a device off line: stopped until the next iniciar(). */
    public static void detener() {
        synchronized (System.getProperties()) {
            HttpServer servidor = (HttpServer) System.getProperties().remove(SERVIDOR);
            if (servidor != null) {
                servidor.stop(0);
            }
        }
    }
}

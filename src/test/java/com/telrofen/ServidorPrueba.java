package com.telrofen;

import servidor.ServidorEditorial;

/**
 * Starts the publisher's server stand-in (stubs/server) once per JVM, in-process, on ${stub.ip}:443. Tests that talk
 * to the server call iniciar() first. The mark is a system property, since each Robolectric sandbox loads this class
 * anew.
 */
public class ServidorPrueba {
    public static void iniciar() {
        synchronized (System.getProperties()) {
            if (System.getProperty("stub.servidor.iniciado") != null) {
                return;
            }
            try {
                ServidorEditorial.iniciar(System.getProperty("stub.ip", "127.0.0.1"));
            } catch (Exception e) {
                throw new IllegalStateException("No se pudo iniciar el servidor de prueba", e);
            }
            System.setProperty("stub.servidor.iniciado", "1");
        }
    }
}

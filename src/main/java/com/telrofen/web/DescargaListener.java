/*
 * Callback for Descargas downloads: exito must be implemented, while fracaso is optional.
 */
package com.telrofen.web;

import java.net.URL;

public abstract class DescargaListener
{
    /**
     * When true, Descargas posts exito to the main thread; fracaso is always called on the
     * notifying thread.
     */
    private boolean responderEnUIThread = false;
    public DescargaListener(){}
    public DescargaListener(boolean inUIThread){
        responderEnUIThread = inUIThread;
    }

    public void setResponderEnUIThread(boolean responderEnUIThread) {
        this.responderEnUIThread = responderEnUIThread;
    }

    public boolean isResponderEnUIThread(){
        return responderEnUIThread;
    }

    public abstract void exito(URL url);
    public void fracaso(URL url, String mensaje){};
}

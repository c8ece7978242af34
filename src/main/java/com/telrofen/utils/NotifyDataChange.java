/*
 * Routes notifications by string key to the observers registered under that key. Each key gets its
 * own Observable, which is created on the first registration and dropped when removal leaves it
 * empty. Observers, Runnables and Callbacks are wrapped in adapters that hold them only weakly, so
 * registering does not keep them alive. Registration, removal and posting synchronize on the
 * class. Delivery always happens on the main thread.
 */
package com.telrofen.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class NotifyDataChange {
    /**
     * An entry is created by the first addObserver for a key. It is removed only when
     * removeObserver leaves it with no observers.
     */
    private static HashMap<String, MiObservable> observables = new HashMap<>();
    private static Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    public static final String GOTO_PAGE = "GOTO_PAGE";
    public static final String PORTADA_SELECCIONADA = "PORTADA_SELECCIONADA";
    public static final String INVENTARIO = "INVENTARIO";
    public static final String CAMBIO_MULTIRACK = "CAMBIO_MULTIRACK";

    private NotifyDataChange() {
    }

    public static synchronized void addObserver(String clave, Observer o) {
        MiObservable observable = observables.get(clave);
        if (observable == null) {
            observable = new MiObservable();
            observables.put(clave, observable);
        }
        // Wrappers built by the overloads below are added as they are, and any other Observer is
        // wrapped weakly. Observable ignores an observer equal to one it already holds, so adding
        // the same plain Observer twice under one key registers it once.
        if ((o instanceof ObservadorCallback) || (o instanceof ObservadorRunnable)) {
            observable.addObserver(o);
        } else {
            observable.addObserver(new ObserverObserver(o));
        }
    }

    /**
     * The Runnable is held only weakly, so the caller must keep its own reference for it to keep
     * running on notifications.
     */
    public static void addObserver(String clave, Runnable r) {
        if (r != null)
            addObserver(clave, new ObservadorRunnable(r));
    }

    public static void addObserver(String clave, Callback<? super Object> s) {
        if (s != null)
            addObserver(clave, new ObservadorCallback(s));
    }

    public static synchronized void removeObserver(String clave, Observer o) {
        Observable observable = observables.get(clave);
        if (observable != null) {
            // A plain observer was stored wrapped, so the same wrapping finds it.
            observable.deleteObserver((o instanceof ObservadorCallback) || (o instanceof ObservadorRunnable) ? o : new ObserverObserver(o));
            if (observable.countObservers() <= 0)
                observables.remove(clave);
        }
    }


    /**
     * Does nothing if the key has no observers. From another thread, delivery is posted to the
     * main looper and happens after this returns.
     */
    public static synchronized void postNotification(String clave, final Object o) {
        final MiObservable observable = observables.get(clave);
        if (observable != null) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        observable.notifyObservers(o);
                    }
                });
            } else {
                observable.notifyObservers(o);
            }
        }
    }



    /**
     * Clase que representa un observador de otro observador, al que referencia débilmente
     */
    private static class ObserverObserver implements Observer {
        private WeakReference<Observer> accion;

        public ObserverObserver(Observer accion) {
            this.accion = new WeakReference<>(accion);
        }

        @Override
        public void update(Observable observable, Object o) {
            // Once the wrapped observer has been collected, updates are dropped silently, but the
            // wrapper stays registered and still counts as an observer.
            if (accion.get() != null)
                accion.get().update(observable, o);
        }

        @Override
        public boolean equals(Object o) {
            boolean resultado = false;
            if (o != null && (o instanceof ObserverObserver)) {
                Observer accion = ((ObserverObserver)o).accion.get();
                resultado = o instanceof ObserverObserver && accion != null && accion.equals(this.accion.get());
            }
            return resultado;
        }
    }

    private static class ObservadorCallback implements Observer {
        private WeakReference<Callback<? super Object>> accion;

        public ObservadorCallback(Callback<? super Object> accion) {
            this.accion = new WeakReference<>(accion);
        }

        @Override
        public void update(Observable observable, Object o) {
            if (this.accion.get() != null)this.accion.get().callback(o);
        }
    }

    private static class ObservadorRunnable implements Observer {
        private WeakReference<Runnable> accion = null;

        public ObservadorRunnable(Runnable accion) {
            this.accion = new WeakReference<>(accion);
        }

        @Override
        public void update(Observable observable, Object o) {
            if (this.accion.get() != null)this.accion.get().run();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ObservadorRunnable && ((ObservadorRunnable)o).accion.get().equals(this.accion.get());
        }
    }

    private static class MiObservable extends Observable {
        @Override
        public void notifyObservers(Object arg) {
            // Observable notifies only when its changed flag is set, and it clears the flag
            // afterwards. Setting it here makes every post reach the observers.
            this.setChanged();
            super.notifyObservers(arg);
        }
    }

}

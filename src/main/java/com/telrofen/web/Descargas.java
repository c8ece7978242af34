package com.telrofen.web;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static download queue. Each URL has at most one active transfer, tracked by URL and by group.
 */
public class Descargas
{
    /**
     * Holds only queued or running downloads. A download leaves this map when its transfer ends.
     */
    private static Map<URL, Descarga> descargas = new HashMap<>();
    private static Map<String,List<Descarga>> grupos = new HashMap<>();

    private static final int nucleos = Runtime.getRuntime().availableProcessors();
    private static final int tiempo = 1;
    private static final TimeUnit unidad = TimeUnit.SECONDS;
    private static ThreadPoolExecutor ejecutor;
    private static ReentrantLock lock;
    private static Handler uiThreadHandler;
    private static Thread uiThread;
    private static Toast toastEspacio;

    public static boolean cancelarPorEspacio = false;
    /**
     * A lower number means a higher priority.
     */
    public static final int PRIORIDAD_MAS_ALTA = -2000;
    public static final int PRIORIDAD_ALTA = -1000;
    public static final int PRIORIDAD_MEDIA = 0;
    public static final int PRIORIDAD_BAJA = 1000;
    public static final int PRIORIDAD_MAS_BAJA = 2000;
    public static final String GRUPO_GENERAL = "Descargas.GENERAL";

    static
    {
        // With an unbounded queue the pool never grows past nucleos threads. Idle threads exit
        // after 1 second because core timeout is allowed. The queue hands out the download that
        // sorts first (Descarga.compareTo).
        ejecutor = new ThreadPoolExecutor(nucleos, nucleos, tiempo, unidad,
                new PriorityBlockingQueue<Runnable>());
        ejecutor.allowCoreThreadTimeOut(true);
        lock = new ReentrantLock();
        uiThreadHandler = new Handler(Looper.getMainLooper());
        // Kept so cadenaDeURL can refuse to run on the main thread.
        uiThread = Looper.getMainLooper().getThread();
    }

    /**
     * Encola la descarga de la url. Cuando finalice, notifica al listener
     * (en el UI Thread si así lo indica el listener).
     * Al ejecutar el callback puede usar método addListener para agregar listeners a otras urls¸
     * si estas se están descargando. Si el archivo existe en destino no se descarga nuevamente.
     *
     * @param url URL con los datos a descargar.
     * @param destino Archivo donde será guardados los datos.
     * @param listener Callback que se ejecuta cuando termine la descarga. NULL idica no usar.
     */
    public static void descargar(URL url, File destino, DescargaListener listener) {
        descargar(url, destino, listener, GRUPO_GENERAL);
    }

    public static void descargar(URL url, File destino, DescargaListener listener, String grupo)
    {
        lock.lock();
        try {
            Descarga descarga = descargas.get(url);
            // An existing destination means no network access. The listener is told of success
            // right away and nothing is queued. While the URL is still downloading, the file may be
            // the one being written, so the request joins that download instead.
            if (destino.exists() && descarga == null)
            {
                if (listener != null)
                {
                    descarga = new Descarga(url, destino);
                    descarga.addListener(listener);
                    descarga.notificarListenersExito();
                    descarga.grupo = grupo == null ? GRUPO_GENERAL : grupo;
                    agregarAGrupo(descarga);
                    // Nothing is queued for it, so it leaves the group's list at once.
                    grupos.get(descarga.grupo).remove(descarga);
                }
            }
            else if (descarga == null)
            {
                // A new download clears the flag an earlier one set for lack of space.
                cancelarPorEspacio = false;
                descarga = new Descarga(url, destino);
                descarga.addListener(listener);
                descargas.put(url, descarga);
                descarga.grupo = grupo == null ? GRUPO_GENERAL : grupo;
                agregarAGrupo(descarga);
                ejecutor.execute(descarga);
            }
            else
            {
                // The same URL is already queued, so the listener joins it. agregarDestino below
                // makes the one transfer also be copied to this destination.
                descarga.addListener(listener);
            }
            if (descarga != null)
                descarga.agregarDestino(destino);
        }
        finally {
            lock.unlock();
        }
    }

    public static void descargar(RecursoWeb recursoWeb, DescargaListener listener){
        descargar(recursoWeb.getFuente(), recursoWeb.getDestino(), listener, recursoWeb.getGrupo());
    }

    /**
     * Agrega el callback al listener de la descarga si la misma se está realizando actualnente.
     * Caso contrario, no hace nada.
     * @param descarga URL de la descarga.
     * @param callback Callback a ejecutar al terminar la descarga.
     */
    public static void addListener(URL descarga, DescargaListener callback){
        lock.lock();
        try {
            Descarga activa;
            // Only downloads still registered in descargas can receive listeners. Finished ones
            // are ignored.
            if ((activa = descargas.get(descarga)) != null)
                activa.addListener(callback);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Remueve el listener de todas las descargas.
     * @param listener Listener a remover.
     */
    public static void removeListener(DescargaListener listener){
        lock.lock();
        try {
            // The download keeps going even when no listeners remain.
            for (Descarga descarga : descargas.values()) {
                descarga.removeListener(listener);
                //si el listener de una descarga en proceso esta vacio la dejo, para agregarle un lister rapidamente.
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Marca una descarga como CANCELADA. Si aún no inició, al salir de la cola no se descarga
     * y se avisa el fracaso a sus Listeners. Si ya está en curso, la misma continúa en ejecución.
     * Si la descarga no se encontraba en la cola, se retorna falso.
     *
     * @param url URL con la descarga a cancelar.
     * @return TRUE si la descarga estaba en la cola de descargas y aún no había iniciado.
     * FALSE si la descarga ya está en curso o no se encontraba en la cola de descargas por haberse terminado ya.
     */
    public static boolean cancelar(URL url){
        lock.lock();
        try{
            Descarga descarga;
            if ((descarga = descargas.get(url)) == null)return false;
            descarga.cancelada = true;
            // The flag is checked only when run starts, so a running download ignores it.
            return !descarga.iniciada;
        }finally {
            lock.unlock();
        }
    }

    /**
     * Cancela todas las descargas de un grupo.
     * @param grupo String con el que fueron agregadas al grupo de descargas.
     */
    public static void cancelar(String grupo){
        lock.lock();
        try {
            // A group never used in a descargar call has no list, and nothing to cancel.
            List<Descarga> lista = grupos.get(grupo);
            if (lista == null) return;
            for (Descarga descarga : lista) {
                descarga.cancelada = true;
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Obtiene el contenido de una URL como cadena.
     * @param url URL de la cual obtener los datos.
     * @return Cadena con UTF-8 encoding, o null si la respuesta no es 200.
     * @throws IOException si falla la conexión.
     */
    public static String cadenaDeURL(URL url) throws IOException {
        return cadenaDeURL(url, Charsets.UTF_8);
    }

    public static String cadenaDeURL(URL url, Charset charset) throws IOException {
        // Blocking network I/O on the main thread is refused.
        if (Thread.currentThread() == uiThread)
            throw new IllegalStateException("No se puede acceder a internet desde el thread de UI");
        // The cast accepts only https URLs. A plain http URL throws ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", Configuracion.agenteDescargas());
        conn.setRequestMethod("GET");
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(5000 /* milliseconds */);
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.setUseCaches(true);
        int response = conn.getResponseCode();
        // A non-200 response returns null instead of throwing.
        if (response != HttpsURLConnection.HTTP_OK || conn.getInputStream() == null)
            return null;
        return IOUtils.toString(new InputStreamReader(conn.getInputStream(), charset));
    }

    /**
     * Cambia la prioridad de una descarga en cola.
     * Por defecto se usan prioridades MAS_ALTA, ALTA, MEDIA, BAJA y MAS_BAJA.
     * Pero se puede colocar cualquier número. Mientras más bajo sea, mayor es la prioridad.
     * Por defecto las descargas se encolan en MEDIA.
     *
     * @param url URL de la descarga de la que se quiere cambiar la prioridad.
     * @param prioridad Prioridad nueva.
     * @return TRUE si pudo cambiarla, FALSE si no la encontró en la cola de descargas.
     */
    public static boolean cambiarPrioridad(URL url, int prioridad){
        lock.lock();
        Descarga descarga;
        try {
            descarga = descargas.get(url);
            if (descarga != null) {
                // The queue places a download by its priority when it enters, so a queued one is
                // taken out and put back with the new priority.
                boolean enCola = ejecutor.remove(descarga);
                descarga.prioridad = prioridad;
                if (enCola) ejecutor.execute(descarga);
            }
        }finally {
            lock.unlock();
        }
        // This is true only while the download is still registered.
        return descarga != null;
    }

    /**
     * A group's list is created on first use. It stays in grupos even after it empties.
     */
    private static void agregarAGrupo(Descarga descarga) {
        List<Descarga> lista = grupos.get(descarga.grupo);
        if (lista == null) lista = new ArrayList<>();
        lista.add(descarga);
        grupos.put(descarga.grupo, lista);
    }

    /**
     * One transfer per URL. Data is written to destinos[0] and then copied to every other
     * destination.
     */
    private static class Descarga implements Runnable, Comparable<Descarga>
    {
        private static final AtomicLong secuencia = new AtomicLong();
        URL fuente;
        List<File> destinos = new ArrayList<>();
        List<DescargaListener> listeners;
        boolean cancelada;
        boolean iniciada;
        int prioridad = PRIORIDAD_MEDIA;
        /** Order of creation: downloads of the same priority leave the queue in this order. */
        final long orden = secuencia.getAndIncrement();
        String grupo = GRUPO_GENERAL;

        public Descarga(URL fuente, File destino) {
            this.fuente = fuente;
            this.destinos.add(destino);
            listeners = new ArrayList<>();
        }

        private Descarga(){
        }

        @Override
        public void run() {
            // This is set before the cancel check, so cancelar called from now on returns false.
            this.iniciada = true;
            String error = null;
            boolean exito = false;
            FileOutputStream output = null;
            BufferedInputStream in = null;
            // The download was cancelled before starting. It is unregistered, and listeners get
            // fracaso("Cancelada") on this worker thread.
            if (cancelada){
                remover();
                synchronized (listeners)
                {
                   notificarListenersFracaso("Cancelada");
                }
                return;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) fuente.openConnection();
                conn.setRequestProperty("User-Agent", Configuracion.agenteDescargas());
                conn.setRequestMethod("GET");
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.connect();
                int response = conn.getResponseCode();
                // Only an explicit length of 0 is an error. An unknown length (-1) continues, and
                // the space checks below then always pass, since free bytes are never <= -1.
                if (conn.getContentLength() == 0) {
                    error = "Archivo vacío " + fuente;
                } else {
                    if (response == HttpsURLConnection.HTTP_OK) {
                        output = new FileOutputStream(this.destinos.get(0));
                        in = new BufferedInputStream(conn.getInputStream());
                        // Storage is tried in order: SD card, external, then internal. Free space
                        // must exceed the length strictly, so 1000 free bytes for a 1000-byte file
                        // fails.
                        if (Almacenamiento.tieneMemoriaSDCard())
                        {
                            if (Almacenamiento.sdCardDisponibleBytes() <= conn.getContentLength())
                            {
                                // This is a static flag; the next download queued resets it.
                                cancelarPorEspacio = true;
                                toastError();
                            } else
                            {
                                copiarIO(in, output);
                                exito = true;
                            }
                        } else if (Almacenamiento.tieneMemoriaExterna())
                        {
                            if (Almacenamiento.externoDisponibleBytes() <= conn.getContentLength())
                            {
                                cancelarPorEspacio = true;
                                toastError();
                            } else
                            {
                                copiarIO(in, output);
                                exito = true;
                            }
                        } else
                        {
                            if (Almacenamiento.internoDisponibleBytes() <= conn.getContentLength())
                            {
                                cancelarPorEspacio = true;
                                toastError();
                            } else
                            {
                                copiarIO(in, output);
                                exito = true;
                            }
                        }
                    } else {
                        String msg = conn.getResponseMessage();
                        error = String.format(Configuracion.defaultLocale(), "Response code: %d %s %s", response, msg, fuente);
                    }
                }
                conn.disconnect();
            } catch (IOException e) {
                // The exception message becomes the failure text and may be null.
                error = e.getLocalizedMessage();
            }
            // A failed run closes its streams and deletes what it wrote, so no empty or partial
            // file is later taken for a finished download.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(output);
            if (!exito)
                FileUtils.deleteQuietly(this.destinos.get(0));
            // Unregistering before notifying lets a listener call descargar for the same URL and
            // get a fresh download.
            remover();
            synchronized (listeners)
            {
                // exito is true only when copiarIO completed without throwing.
                if (exito)
                    notificarListenersExito();
                else notificarListenersFracaso(error);
            }
        }

        private void copiarIO(InputStream in, OutputStream output) throws IOException
        {
            IOUtils.copy(in, output);
            in.close();
            output.close();
            // Extra destinations are copied from destinos[0] after both streams are closed. The
            // download is unregistered first, under the lock, so none joins once they are read.
            List<File> destinos;
            Descargas.lock.lock();
            try {
                remover();
                destinos = new ArrayList<>(this.destinos);
            } finally {
                Descargas.lock.unlock();
            }
            if (destinos.size() > 1)
            {
                Configuracion.v("multiples destinos");
                for (int i = 1; i < destinos.size(); i++)
                {
                    File f = destinos.get(i);
                    FileUtils.copyFile(destinos.get(0), f);
                }
            }
        }

        /**
         * Each call toggles the toast: the first shows it, the second cancels it, the third shows
         * it again.
         */
        private void toastError()
        {
            final String mensaje = Configuracion.getString(R.string.sin_espacio_descarga);
            if(toastEspacio == null)
                uiThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        toastEspacio = Toast.makeText(Configuracion.appContext, mensaje, Toast.LENGTH_SHORT);
                        toastEspacio.setDuration(Toast.LENGTH_SHORT);
                        toastEspacio.show();
                    }
                });
            else
            {
                toastEspacio.cancel();
                toastEspacio = null;
            }
        }

        /**
         * Runs on every exit path of run, so later requests for the URL start a new download.
         * It may run twice; the URL's entry is removed only while it is still this download.
         */
        private void remover(){
            //Borra el download de la lista de descargas. No podrá ser retomado hasta que se vuelva a encolar.
            Descargas.lock.lock();
            try {
                if (descargas.get(this.fuente) == this)
                    descargas.remove(this.fuente);
                grupos.get(this.grupo).remove(this);
            }finally {
                Descargas.lock.unlock();
            }
        }

        public void addListener(DescargaListener listener){
            if (listener != null) {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(DescargaListener descargaListener) {
            if (descargaListener != null) {
                synchronized (listeners) {
                    listeners.remove(descargaListener);
                }
            }
        }

        public static void notificarListenerExito(final URL fuente, final DescargaListener descargaListener){
            // Only exito honours the UI-thread flag. fracaso below is always called on the
            // notifying thread.
            if (descargaListener.isResponderEnUIThread()){
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        descargaListener.exito(fuente);
                    }
                });
            }else{
                descargaListener.exito(fuente);
            }
        }

        public void notificarListenersExito(){
            synchronized (listeners) {
                for (final DescargaListener descargaListener : listeners) {
                    notificarListenerExito(this.fuente, descargaListener);
                }
            }
        }

        public void notificarListenersFracaso(String msg){
            synchronized (listeners) {
                for (final DescargaListener descargaListener : listeners) {
                    descargaListener.fracaso(this.fuente, msg);
                }
            }
        }

        @Override
        public int compareTo(@NonNull Descarga another){
            // A lower prioridad sorts first, so ALTA (-1000) comes before MEDIA (0); equal ones
            // keep their order of creation. Comparing instead of subtracting avoids overflow with
            // extreme values.
            if (prioridad == another.prioridad)
                return orden < another.orden ? -1 : (orden == another.orden ? 0 : 1);
            return prioridad < another.prioridad ? -1 : 1;
        }

        public void agregarDestino(File destino) {
            // Duplicate destinations are ignored, so each file is written once.
            if (!this.destinos.contains(destino)) {
                this.destinos.add(destino);
            }
        }
    }

    public static class MiThreadFactory implements ThreadFactory
    {
        /**
         * This counter is static, so thread numbers run 1, 2, 3… across all factory instances.
         */
        private static AtomicInteger numero = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull final Runnable runnable)
        {
            return new Thread(runnable, "Descargas-"+numero.getAndIncrement());
        }
    }
}

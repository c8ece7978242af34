/*
 * Robolectric tests that run the app's network tasks against the local ServidorPrueba: server
 * parameters, covers, document and resource downloads with a low-space case, download queue
 * priority, login and code verification. Before each test the server starts, configuration loads
 * and TaskObtenerParametros runs to completion, so every test sees the server's parameters.
 * Blocking work goes through enSegundoPlano. Results posted to the main looper are awaited with
 * esperar, which idles that looper while it polls. descargarRecursos sets the free storage through
 * ShadowStatFs before downloading.
 */
package com.telrofen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.ServidorPrueba;
import com.telrofen.datos.Database;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Progreso;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's web classes against the publisher's server stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class ServidorEditorialTest {

    @Before
    public void iniciar() throws Exception {
        // The server starts before the parameter task asks it for data.
        ServidorPrueba.iniciar();
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        TaskObtenerParametros parametros = new TaskObtenerParametros();
        parametros.execute();
        // get blocks the test thread up to 10 s for doInBackground; the looper idle below then
        // runs whatever the task posted to the main thread, such as onPostExecute.
        parametros.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losParametrosDelServidorSeAplicanYDejanTodoTrasLaCompra() {
        assertEquals(7001, Parametros.get().getId_edicion());
        assertEquals("https://services.revistas.example/xmlpaginas/imagenes", Configuracion.getURLBaseImagenes());
        assertFalse(Configuracion.esFree());
        assertFalse(Configuracion.esFreemium());
        assertFalse(Configuracion.usa_acceso_sin_producto());
    }

    @Test
    public void lasPortadasDeLaRevistaQuedanEnLaBase() throws Exception {
        enSegundoPlano(new Callable<List<Portada>>() {
            @Override
            public List<Portada> call() throws Exception {
                return TaskObtenerPortadas.tarea();
            }
        });
        // The stored covers for edition 7001, expected with 1003 first.
        List<Portada> portadas = Database.portadasDescendientes(7001);
        assertEquals(3, portadas.size());
        assertEquals(1003, portadas.get(0).idPortada);
        assertEquals("edicion_1003", portadas.get(0).productoAndroid);
        assertEquals("/7001-1003", portadas.get(0).ruta);
    }

    @Test
    public void unaEdicionSeDescargaConSusRecursos() throws Exception {
        Documento documento = documento(1003);
        assertEquals(6, documento.paginas.size());
        // 50000 free blocks gives enough room; the final progress must equal its total.
        Progreso fin = descargarRecursos(documento, 50000);
        assertEquals(fin.getTotal(), fin.getProgreso());
        for (RecursoWeb recurso : documento.listaDeRecursos()) {
            // The source URL is the failure message, naming the resource whose file came out
            // empty.
            assertTrue(recurso.getFuente().toString(), recurso.getDestino().length() > 0);
        }
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        // Reads only the image's size, without decoding its pixels, to check that the first
        // resource is 300 pixels wide.
        opciones.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(documento.listaDeRecursos().get(0).getDestino().getPath(), opciones);
        assertEquals(300, opciones.outWidth);
    }

    @Test
    public void sinEspacioNoQuedanArchivosYLuegoLaEdicionSeDescarga() throws Exception {
        Documento documento = documento(1002);
        // With no free blocks the download is cancelled for space and the flag is set.
        descargarRecursos(documento, 0);
        assertTrue(Descargas.cancelarPorEspacio);
        // The user frees space and downloads the edition again.
        descargarRecursos(documento, 50000);
        assertFalse(Descargas.cancelarPorEspacio);
        for (RecursoWeb recurso : documento.listaDeRecursos()) {
            assertTrue(recurso.getFuente().toString(), recurso.getDestino().length() > 0);
        }
    }

    @Test
    public void buscarActualizacionesDeUnaEdicionNoGuardadaNoFalla() throws Exception {
        Portada portada = new Portada();
        portada.idPortada = 1003;
        // The Portada is built here and never stored, so the task finds no saved edition and must
        // answer false without throwing.
        TaskActualizarDocumento tarea = new TaskActualizarDocumento(RuntimeEnvironment.getApplication(), portada);
        tarea.execute();
        assertFalse(tarea.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void cancelarUnGrupoSinDescargasNoFalla() {
        Descargas.cancelar("documento_sin_descargas");
    }

    @Test
    public void unaDescargaConMasPrioridadSaleAntesDeLaCola() throws Exception {
        // Enough free space that the space check lets every download through.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        File carpeta = Files.createTempDirectory("descargas").toFile();
        String imagen = "https://services.revistas.example/xmlpaginas/imagenes/7001-1001/pagina_";
        // Every download thread is kept busy until the test lets one go.
        int hilos = Runtime.getRuntime().availableProcessors();
        final CountDownLatch ocupados = new CountDownLatch(hilos);
        final Semaphore seguir = new Semaphore(0);
        for (int i = 0; i < hilos; i++) {
            Descargas.descargar(new URL(imagen + (10 + i) + ".jpg"), new File(carpeta, "ocupa" + i), new DescargaListener() {
                @Override
                public void exito(URL url) {
                    ocupados.countDown();
                    seguir.acquireUninterruptibly();
                }
            });
        }
        // Every blocker has reached exito, so the next two downloads stay queued.
        assertTrue(ocupados.await(20, TimeUnit.SECONDS));
        final List<URL> orden = new CopyOnWriteArrayList<>();
        DescargaListener anotar = new DescargaListener() {
            @Override
            public void exito(URL url) {
                orden.add(url);
            }
        };
        URL primera = new URL(imagen + "1.jpg");
        URL urgente = new URL(imagen + "2.jpg");
        Descargas.descargar(primera, new File(carpeta, "primera"), anotar);
        Descargas.descargar(urgente, new File(carpeta, "urgente"), anotar);
        // True means the queued urgente download was found and raised; it was queued after
        // primera, so the expected order below is the reverse of submission.
        assertTrue(Descargas.cambiarPrioridad(urgente, Descargas.PRIORIDAD_ALTA));
        // One permit frees one blocker's thread, which takes the highest-priority queued job and
        // then the other, since anotar does not block.
        seguir.release();
        // Polls up to 400 × 50 ms = 20 s for both downloads to finish.
        for (int i = 0; i < 400 && orden.size() < 2; i++) {
            Thread.sleep(50);
        }
        // Frees the remaining blockers before asserting, so a failure does not leave pool threads
        // stuck.
        seguir.release(hilos);
        assertEquals(Arrays.asList(urgente, primera), orden);
    }

    @Test
    public void unaEdicionQueNoExisteNoSeGuarda() throws Exception {
        assertNull(documento(9999));
    }

    @Test
    public void elLoginAceptaAlUsuarioDelServidorYRechazaOtraContrasena() throws Exception {
        // A successful login returns a non-null string and marks the session as logged in.
        assertNotNull(login(Webservices.urlLogin(), "lector@revistas.example", "clave123"));
        assertTrue(UsuarioSesion.get().isLogged());

        // A wrong password returns the server's error text, and the session from the login above
        // is no longer logged in.
        assertEquals("Usuario o contraseña incorrectos", login(Webservices.urlLogin(), "lector@revistas.example", "otra"));
        assertFalse(UsuarioSesion.get().isLogged());
    }

    @Test
    public void sinServidorElLoginDaUnaRespuestaVacia() throws Exception {
        // Port 8443 gives an empty string rather than an exception, and no session.
        assertEquals("", login("https://services.revistas.example:8443/xmlpaginas/login.php", "lector@revistas.example", "clave123"));
        assertFalse(UsuarioSesion.get().isLogged());
    }

    @Test
    public void elServidorDeLicenciasRechazaElCodigo() throws Exception {
        final AtomicReference<RespuestaExterna> respuesta = new AtomicReference<>();
        ServicioSuscripcion.verificarCodigo("ABC123", "edicion_1003", false, 1003, new Callback<RespuestaExterna>() {
            @Override
            public void callback(RespuestaExterna r) {
                // The callback must come on the main thread; a failing assertion here is thrown
                // while esperar idles the looper.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                respuesta.set(r);
            }
        });
        // The callback is posted to the main looper, so it only runs while esperar idles it.
        esperar(respuesta);
        assertFalse(respuesta.get().aceptado);
        assertEquals("Código no válido", respuesta.get().mensaje);
    }

    /** The edition's document, fetched from the server and stored. */
    private static Documento documento(final long id) throws Exception {
        // Fetched on a worker thread; the 9999 test shows that an edition the server lacks gives
        // null here.
        return enSegundoPlano(new Callable<Documento>() {
            @Override
            public Documento call() throws Exception {
                return TaskDescargarDocumento.descargarDocumento(id, false);
            }
        });
    }

    /**
     * Downloads the edition's resources. The device's part: that many free blocks on its storage
     * (Descargas checks it before writing).
     */
    private static Progreso descargarRecursos(Documento documento, int libres) throws InterruptedException {
        // Both storage roots get 100000 total blocks, with libres blocks free and available; for
        // example, 0 forces the out-of-space path.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, libres, libres);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, libres, libres);
        final AtomicReference<Progreso> fin = new AtomicReference<>();
        documento.descargar(new Callback<Progreso>() {
            @Override
            public void callback(Progreso progreso) {
                // Intermediate progress is ignored; only the finished one is kept for the caller.
                if (progreso.terminado()) {
                    fin.set(progreso);
                }
            }
        });
        esperar(fin);
        return fin.get();
    }

    private static String login(String url, String email, String contrasena) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", contrasena);
        TaskVerificarLogin tarea = new TaskVerificarLogin(RuntimeEnvironment.getApplication(), url, params);
        tarea.execute();
        // Waits up to 10 s; the task's String result is what the login tests compare.
        return tarea.get(10, TimeUnit.SECONDS);
    }

    private static <T> T enSegundoPlano(Callable<T> tarea) throws Exception {
        // A new single-thread executor for each call; get waits up to 20 s, and an exception from
        // the task comes back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(tarea).get(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the value arrives (at most 20 s). */
    private static void esperar(AtomicReference<?> valor) throws InterruptedException {
        // Each round idles the main looper and then sleeps 50 ms, so 400 rounds make the 20 s
        // limit.
        for (int i = 0; i < 400 && valor.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(valor.get());
    }
}

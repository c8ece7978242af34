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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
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
        ServidorPrueba.iniciar();
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        TaskObtenerParametros parametros = new TaskObtenerParametros();
        parametros.execute();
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
        List<Portada> portadas = Database.portadasDescendientes(7001);
        assertEquals(3, portadas.size());
        assertEquals(1003, portadas.get(0).idPortada);
        assertEquals("edicion_1003", portadas.get(0).productoAndroid);
        assertEquals("/7001-1003", portadas.get(0).ruta);
    }

    @Test
    public void unaEdicionSeDescargaConSusRecursos() throws Exception {
        Documento documento = enSegundoPlano(new Callable<Documento>() {
            @Override
            public Documento call() throws Exception {
                return TaskDescargarDocumento.descargarDocumento(1003, false);
            }
        });
        assertEquals(6, documento.paginas.size());
        // The device's part: free space on its storage (Descargas checks it before writing).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        final AtomicReference<Progreso> fin = new AtomicReference<>();
        documento.descargar(new Callback<Progreso>() {
            @Override
            public void callback(Progreso progreso) {
                if (progreso.terminado()) {
                    fin.set(progreso);
                }
            }
        });
        esperar(fin);
        assertEquals(fin.get().getTotal(), fin.get().getProgreso());
        for (RecursoWeb recurso : documento.listaDeRecursos()) {
            assertTrue(recurso.getFuente().toString(), recurso.getDestino().length() > 0);
        }
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(documento.listaDeRecursos().get(0).getDestino().getPath(), opciones);
        assertEquals(300, opciones.outWidth);
    }

    @Test
    public void unaEdicionQueNoExisteNoSeGuarda() throws Exception {
        assertNull(enSegundoPlano(new Callable<Documento>() {
            @Override
            public Documento call() throws Exception {
                return TaskDescargarDocumento.descargarDocumento(9999, false);
            }
        }));
    }

    @Test
    public void elLoginAceptaAlUsuarioDelServidorYRechazaOtraContrasena() throws Exception {
        assertNotNull(login(Webservices.urlLogin(), "lector@revistas.example", "clave123"));
        assertTrue(UsuarioSesion.get().isLogged());

        assertEquals("Usuario o contraseña incorrectos", login(Webservices.urlLogin(), "lector@revistas.example", "otra"));
        assertFalse(UsuarioSesion.get().isLogged());
    }

    @Test
    public void sinServidorElLoginDaUnaRespuestaVacia() throws Exception {
        assertEquals("", login("https://services.revistas.example:8443/xmlpaginas/login.php", "lector@revistas.example", "clave123"));
        assertFalse(UsuarioSesion.get().isLogged());
    }

    @Test
    public void elServidorDeLicenciasRechazaElCodigo() throws Exception {
        final AtomicReference<RespuestaExterna> respuesta = new AtomicReference<>();
        ServicioSuscripcion.verificarCodigo("ABC123", "edicion_1003", false, 1003, new Callback<RespuestaExterna>() {
            @Override
            public void callback(RespuestaExterna r) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                respuesta.set(r);
            }
        });
        esperar(respuesta);
        assertFalse(respuesta.get().aceptado);
        assertEquals("Código no válido", respuesta.get().mensaje);
    }

    private static String login(String url, String email, String contrasena) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", contrasena);
        TaskVerificarLogin tarea = new TaskVerificarLogin(RuntimeEnvironment.getApplication(), url, params);
        tarea.execute();
        return tarea.get(10, TimeUnit.SECONDS);
    }

    private static <T> T enSegundoPlano(Callable<T> tarea) throws Exception {
        return Executors.newSingleThreadExecutor().submit(tarea).get(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the value arrives (at most 20 s). */
    private static void esperar(AtomicReference<?> valor) throws InterruptedException {
        for (int i = 0; i < 400 && valor.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(valor.get());
    }
}

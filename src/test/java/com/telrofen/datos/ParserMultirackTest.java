/*
 * Stores the multirack JSON list of editions in the EdicionMultirack table. One test fetches the
 * list from the test server through TaskObtenerMultirack. The other calls
 * ParserMultirack.guardarModelo directly: each successful save replaces the previous rows, and
 * JSON that cannot be parsed throws before anything is deleted.
 */
package com.telrofen.datos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telrofen.Configuracion;
import com.telrofen.ServidorPrueba;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.web.TaskObtenerMultirack;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 5: the multirack JSON into the EdicionMultirack table.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserMultirackTest {

    @Before
    public void setUp() {
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
    }

    @Test
    public void lasRevistasDelServidorQuedanEnLaBase() throws Exception {
        // The server must be running before the task sends its request.
        ServidorPrueba.iniciar();

        // get with a 30-second limit makes a request that never answers fail the test instead of
        // blocking it.
        List<EdicionMultirack> ediciones = new TaskObtenerMultirack().execute().get(30, TimeUnit.SECONDS);

        assertEquals(2, ediciones.size());
        assertEquals(7001, ediciones.get(0).edicion);
        assertEquals("https://services.revistas.example/xmlpaginas/imagenes/multirack/7002.png",
                ediciones.get(1).imagen_android);
    }

    @Test
    public void unaListaNuevaReemplazaLaViejaYUnaMalaNoBorraNada() throws Exception {
        // Three saves in a row: a list of two editions, then a list of one, then JSON that breaks
        // off partway.
        ParserMultirack.guardarModelo("[{\"edicion\":7001,\"imagen_android\":\"a.png\"},"
                + "{\"edicion\":7002,\"imagen_android\":\"b.png\"}]");
        ParserMultirack.guardarModelo("[{\"edicion\":7002,\"imagen_android\":\"c.png\"}]");
        try {
            ParserMultirack.guardarModelo("[{\"edicion\":7003");
            fail("JSON incompleto");
        } catch (JSONException e) {
            // the rack keeps what it had
        }

        // Only the second list is left: it replaced the first rather than being merged with it,
        // and the failed parse removed nothing.
        List<EdicionMultirack> guardadas = DatabaseHelper.get(EdicionMultirack.class).queryForAll();
        assertEquals(1, guardadas.size());
        assertEquals(7002, guardadas.get(0).edicion);
        assertEquals("c.png", guardadas.get(0).imagen_android);
    }
}

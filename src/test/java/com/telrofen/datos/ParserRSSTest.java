/*
 * Reads an RSS feed from the test server through ParserRSS, an asynchronous task whose result is
 * taken with a time limit. The server is started in setUp for every test. The feed's items come
 * back in order, with their text fields, creator and a loaded image. A feed the server does not
 * have gives null.
 */
package com.telrofen.datos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telrofen.Configuracion;
import com.telrofen.ServidorPrueba;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 5: the RSS effect's feed (the server's rss.xml) read by ParserRSS as FragmentoRSS_SP/_TB start it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserRSSTest {
    /**
     * Base URL of the test server's feeds; the file name is appended in each test.
     */
    private static final String BASE = "https://services.revistas.example/xmlpaginas/";

    @Before
    public void setUp() {
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        ServidorPrueba.iniciar();
    }

    @Test
    public void leeLosItemsDelFeedConSuImagen() throws Exception {
        // Runs the parser task and waits at most 30 seconds for its list.
        List<RSSItem> items = new ParserRSS(new URL(BASE + "rss.xml")).execute().get(30, TimeUnit.SECONDS);

        assertEquals(2, items.size());
        RSSItem primero = items.get(0);
        assertEquals("Abre la nueva biblioteca", primero.getTitle());
        assertEquals("https://www.services.example/noticias/1.html", primero.getLink());
        // The description keeps its HTML markup as plain text.
        assertEquals("<p>La biblioteca del barrio abre sus puertas con 20.000 libros.</p>", primero.getDescription());
        assertEquals("Fri, 01 Mar 2024 12:30:00 +0100", primero.getPubDate());
        assertEquals("Cultura", primero.getCategory());
        assertEquals("Ana Pérez", primero.getCreator());
        // Each item's image is downloaded into a bitmap along with the item.
        assertNotNull(primero.getBitmapItem());
        assertEquals("El tren llega al valle", items.get(1).getTitle());
    }

    @Test
    public void unFeedQueNoEstaDaNull() throws Exception {
        // A missing feed gives null rather than an empty list.
        assertNull(new ParserRSS(new URL(BASE + "no_existe.xml")).execute().get(30, TimeUnit.SECONDS));
    }
}

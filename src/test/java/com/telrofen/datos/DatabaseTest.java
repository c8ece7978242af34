/*
 * Imports the document XML and a list of covers into the database, then reads them back through
 * the static Database queries. setUp runs before each test: it loads the configuration and sets
 * the image base URL, so every expected resource URL can be built from IMAGENES. Most tests parse
 * the XML read by documentoXML with Database.documentoDeXML and then check rows, foreign links and
 * files. Others cover deletion, failed or error documents, storage paths that must not move, page
 * sorting, and cover parsing with portadasDeXML.
 */
package com.telrofen.datos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Cajon;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Efecto.TipoEfecto;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xml.sax.SAXException;

/**
 * Issue 5: covers and a document XML into the database, read back through the queries the rack and the reader use.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * Base of the image URLs that listaDeRecursos produces once setUp has installed it in
     * Parametros, for example IMAGENES + "/7001-1001/pagina_1.jpg".
     */
    private static final String IMAGENES = "https://services.revistas.example/xmlpaginas/imagenes";

    /**
     * The configuration is loaded first and the image URL set afterwards, so the base URL the
     * tests check against is the one in force.
     */
    @Before
    public void setUp() {
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        Parametros.get().setUrl_imagenes(IMAGENES);
    }

    /**
     * Reads the /documento.xml classpath resource as UTF-8 text on each call, so a test can edit
     * the returned string without affecting other tests.
     */
    static String documentoXML() throws Exception {
        return IOUtils.toString(DatabaseTest.class.getResourceAsStream("/documento.xml"), StandardCharsets.UTF_8);
    }

    @Test
    public void documentoDeXMLGuardaLoQueLeeElLector() throws Exception {
        // Parses and stores the whole document in one call; the returned Documento is the stored
        // row, and its id and period come from the XML.
        Documento documento = Database.documentoDeXML(documentoXML());

        assertEquals(1001, documento.idDocumento);
        assertEquals("2024-01-01", documento.periodoStr);
        // cajones are stored as text: "10" must still come after "2"
        assertEquals(Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("10")),
                Database.cajonesDeDocumento(1001));
        // Only the pages of cajon 2 come back, ordered by page number: 2, then 3.
        List<Pagina> cajon2 = Database.paginasDeCajonEnDocumento(1001, new BigDecimal("2"));
        assertEquals(2, cajon2.size());
        assertEquals(2, cajon2.get(0).numeroPagina);
        assertEquals(3, cajon2.get(1).numeroPagina);

        // Looks a page up by document id and page number; the expected id 100103 is the one the
        // XML gives page 3.
        Pagina tercera = Database.paginaDocumento(1001, 3);
        assertEquals(100103, tercera.idPagina);
        // The section is a linked row; refresh() reloads it from the database so that nombre is
        // read from the stored section.
        tercera.seccion.refresh();
        assertEquals("Noticias", tercera.seccion.nombre);
        assertEquals("https://services.revistas.example/xmlpaginas/rss.xml", tercera.pagSeccionUrl);
        // A page number the document does not have gives null rather than an exception.
        assertNull(Database.paginaDocumento(1001, 5));

        // Five elements are expected across all pages of document 1001.
        List<Elemento> elementos = Database.elementosDeDocumento(1001);
        assertEquals(5, elementos.size());
        Elemento carrito = DatabaseHelper.get(Elemento.class).queryForId(103L);
        assertEquals(Elemento.TipoElemento.CARRITO, carrito.tipo());
        // BigDecimal.equals also compares scale, so the price must come back as 9.99 with two
        // decimals; 9.990 would fail.
        assertEquals(new BigDecimal("9.99"), carrito.items.iterator().next().precio);
        // The width is a float, compared with a tolerance of zero.
        assertEquals(120f, DatabaseHelper.get(Elemento.class).queryForId(101L).width, 0f);

        // Article 110 keeps its author, two multimedia rows and the link to page 100104.
        Articulo articulo = DatabaseHelper.get(Articulo.class).queryForId(110L);
        assertEquals("Redacción", articulo.author);
        assertEquals(2, articulo.multimedia.size());
        assertEquals(100104, articulo.pagina.idPagina);

        // effects in XML order, each with its type and first URL
        List<Efecto> efectos = new ArrayList<>(documento.efectos);
        // The copy keeps the iteration order of documento.efectos, which the test expects to match
        // the XML.
        assertEquals(3, efectos.size());
        assertEquals(TipoEfecto.WEBSITE, efectos.get(0).tipo());
        assertEquals(TipoEfecto.RSS, efectos.get(1).tipo());
        assertEquals("https://services.revistas.example/xmlpaginas/rss.xml", efectos.get(1).urlEfecto().toString());
        // compareTo is used rather than equals because it ignores scale: a stored 10.0 still
        // matches BigDecimal.TEN.
        assertEquals(0, efectos.get(2).cajon.compareTo(BigDecimal.TEN));
        assertEquals(2, efectos.get(2).datos.size());

        // what the download fetches: 4 pages, the audio, 2 article images and the layer
        Set<String> urls = new HashSet<>();
        // Each resource must be saved directly inside the document's folder, pathDocumento(1001).
        for (RecursoWeb recurso : Database.documentoConId(1001).listaDeRecursos()) {
            urls.add(recurso.getFuente().toString());
            assertEquals(Almacenamiento.pathDocumento(1001), recurso.getDestino().getParentFile());
        }
        // Comparing sets ignores the order of listaDeRecursos and merges duplicates. The audio URL
        // is the only one outside IMAGENES.
        assertEquals(new HashSet<>(Arrays.asList(
                IMAGENES + "/7001-1001/pagina_1.jpg", IMAGENES + "/7001-1001/pagina_2.jpg",
                IMAGENES + "/7001-1001/pagina_3.jpg", IMAGENES + "/7001-1001/pagina_4.jpg",
                "https://services.revistas.example/xmlpaginas/media/audio_1.wav",
                IMAGENES + "/7001-1001/foto_1.jpg", IMAGENES + "/7001-1001/foto_2.jpg",
                IMAGENES + "/7001-1001/capa_1.jpg")), urls);

        // the cart bar counts the document's lines
        assertEquals(0, Database.contarPartidasDeDocumento(1001));
        // A Partida links the document with the cart element's item; after create() the count for
        // the document goes from 0 to 1.
        Partida partida = new Partida();
        partida.documento = documento;
        partida.item = carrito.items.iterator().next();
        partida.cantidad = 1;
        partida.create();
        assertEquals(1, Database.contarPartidasDeDocumento(1001));
    }

    @Test
    public void borrarQuitaFilasYArchivosYElDocumentoSePuedeGuardarOtraVez() throws Exception {
        Documento documento = Database.documentoDeXML(documentoXML());
        // A page file written by the test itself, so its removal shows what each kind of delete
        // does on disk.
        File pagina = new File(Almacenamiento.pathDocumento(1001), "pagina_1");
        FileUtils.write(pagina, "jpg", StandardCharsets.UTF_8);

        // an update drops the rows only; the same XML is stored again without clashing ids
        documento.borrarRegistroDB();
        // borrarRegistroDB removes the document row but leaves the files: the page file is still
        // there.
        assertNull(Database.documentoConId(1001));
        assertTrue(pagina.exists());
        // Storing the same XML again must succeed, which shows that no row with the same ids
        // survived the delete.
        documento = Database.documentoDeXML(documentoXML());
        assertEquals(1001, documento.idDocumento);
        // All three cajones (1, 2 and 10) are stored again.
        assertEquals(3, Database.cajonesDeDocumento(1001).size());

        // the user's delete: every row of the edition and its folder; sections are shared and stay
        Database.documentoConId(1001).borrar();
        // borrar() also removes the document's folder, so the page file is gone.
        assertFalse(pagina.exists());
        // Every edition table must be empty; the class name is the assertion message, so a failure
        // names the table that still has rows.
        for (Class<?> tabla : new Class<?>[] {Documento.class, Pagina.class, Cajon.class, Elemento.class, Item.class,
                Articulo.class, Multimedia.class, Efecto.class}) {
            assertEquals(tabla.getSimpleName(), 0, DatabaseHelper.get(tabla).countOf());
        }
        // The two sections in the XML remain after the edition is deleted.
        assertEquals(2, DatabaseHelper.get(Seccion.class).countOf());
    }

    @Test
    public void documentoConErrorNoGuardaNada() throws Exception {
        // An XML that carries error and codigo_error makes documentoDeXML return null instead of a
        // document.
        assertNull(Database.documentoDeXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><documento test=\"0\">"
                + "<id_documento>1001</id_documento><error>Documento no encontrado</error>"
                + "<codigo_error>3</codigo_error></documento>"));
        // Not even the document row is stored for an error answer.
        assertEquals(0, DatabaseHelper.get(Documento.class).countOf());
    }

    @Test
    public void documentoQueNoSePuedeGuardarDaErrorYNoQuedaGuardado() throws Exception {
        // pages of section 1 lose their section: they cannot be saved
        String xml = documentoXML().replace("<seccion id=\"1\" nombre=\"Portada\" orden=\"1\" tipo=\"1\" url=\"\"/></pagina>", "</pagina>");
        // documentoDeXML must throw SAXException; fail() catches the case where it returns
        // normally.
        try {
            Database.documentoDeXML(xml);
            fail();
        } catch (SAXException e) {
            // After the failure no document row with id 1001 remains.
            assertNull(Database.documentoConId(1001));
        }
    }

    @Test
    public void laCarpetaDelDocumentoSigueAlAparecerLaMemoriaExterna() throws Exception {
        // stored before the device had external storage and the permission to use it
        Database.documentoDeXML(documentoXML());
        // The page file is written at the path computed while external storage is still unmounted
        // and the permission not yet granted.
        FileUtils.write(Database.paginaDocumento(1001, 1).pathPagina(), "jpg", StandardCharsets.UTF_8);
        // Mounts external storage and grants the write permission only after the file exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // pathPagina() computed after the change must still point at the file written before it.
        assertTrue(Database.paginaDocumento(1001, 1).pathPagina().exists());
    }

    @Test
    public void paginasVerticalesPrimeroYHorizontalesAlFinalEnSuOrden() throws Exception {
        // pages of one orientation keep the order they came in
        List<Pagina> paginas = new ArrayList<>();
        // Builds eight pages with these orientations, numbered 1 to 8 in order.
        for (String orientacion : "H V H V V H H V".split(" ")) {
            paginas.add(new Pagina());
            paginas.get(paginas.size() - 1).orientacion = orientacion;
            // numeroPagina is the list size right after the add, so numbering starts at 1.
            paginas.get(paginas.size() - 1).numeroPagina = paginas.size();
        }
        // Sorts with Pagina's own ordering. Collections.sort is stable, so pages that compare
        // equal keep the order they were added in.
        Collections.sort(paginas);
        StringBuilder orden = new StringBuilder();
        for (Pagina pagina : paginas) {
            orden.append(pagina.orientacion).append(pagina.numeroPagina);
        }
        // The vertical pages 2, 4, 5 and 8 come first, then the horizontal pages 1, 3, 6 and 7,
        // which gives "V2V4V5V8H1H3H6H7".
        assertEquals("V2V4V5V8H1H3H6H7", orden.toString());
    }

    @Test
    public void portadasDeXMLGuardaLasPortadasDeLaRevista() throws Exception {
        // The covers are listed out of date order, and 1004 has an empty ruta.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><portadas>"
                + portada(1001, "2024-01-01", "/7001-1001") + portada(1003, "2024-03-01", "/7001-1003")
                + portada(1002, "2024-02-01", "/7001-1002") + portada(1004, "2024-04-01", "") + "</portadas>";

        // Three of the four covers are returned; 1004, with its empty ruta, is left out.
        List<Portada> portadas = Database.portadasDeXML(xml, false);

        // a cover without ruta is dropped; the rack shows the newest first
        assertEquals(3, portadas.size());
        List<Long> ids = new ArrayList<>();
        // Reads back the stored covers of the configured magazine, newest period first: 1003
        // (March), 1002, 1001.
        for (Portada portada : Database.portadasDescendientes(Configuracion.getIdRevista())) {
            ids.add(portada.idPortada);
        }
        assertEquals(Arrays.asList(1003L, 1002L, 1001L), ids);
        // The product name of a stored cover is found by document id; 1004 was not stored, so the
        // result is null.
        assertEquals("edicion_1002", Database.productoDeDocumento(1002));
        assertNull(Database.productoDeDocumento(1004));
    }

    /**
     * Builds one portada element: modificado is the period plus " 10:00:00", both product
     * attributes are "edicion_" + id, and an empty ruta makes the cover be dropped.
     */
    private static String portada(long id, String periodo, String ruta) {
        return "<portada id=\"" + id + "\" modificado=\"" + periodo + " 10:00:00\" periodo=\"" + periodo
                + "\" producto=\"edicion_" + id + "\" productoAndroid=\"edicion_" + id + "\" ruta=\"" + ruta
                + "\" titulo=\"Edición " + id + "\" titulo_edicion_rack=\"Edición " + id + "\"/>";
    }
}

package com.telrofen.datos;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Cajon;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.datos.modelo.Portada;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Consultas a la base de datos y lectura de los XML del servidor.
 */
public class Database {

    /**
     * Guarda las portadas del XML. test se copia a cada portada.
     */
    public static List<Portada> portadasDeXML(String xml, boolean test) throws IOException, SAXException {
        ParserPortadas parser = new ParserPortadas();
        parser.setTest(test);
        parsear(xml, parser);
        return parser.getPortadas();
    }

    /**
     * Guarda el documento del XML. Devuelve null si el servidor respondió con un error.
     */
    public static Documento documentoDeXML(String xml) throws SAXException, IOException {
        ParserDocumento parser = new ParserDocumento();
        parsear(xml, parser);
        if (parser.getError() != null) {
            Configuracion.v("Error en documento {0} {1}", parser.getCodigoError(), parser.getError());
            return null;
        }
        return parser.getDocumento();
    }

    private static void parsear(String xml, DefaultHandler handler) throws IOException, SAXException {
        // cadenaDeURL da null si la respuesta no es 200
        if (xml == null) {
            throw new IOException("Sin respuesta del servidor");
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // los parsers leen localName
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // sin entidades externas en el XML recibido
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public static Documento documentoConId(long idDocumento) throws SQLException {
        return DatabaseHelper.get(Documento.class).queryForId(idDocumento);
    }

    /**
     * La página con ese número, o null si no hay.
     */
    public static Pagina paginaDocumento(long idDocumento, int numeroPagina) {
        try {
            return DatabaseHelper.get(Pagina.class).queryBuilder().where()
                    .eq("documento_id", idDocumento).and().eq("numeroPagina", numeroPagina)
                    .queryForFirst();
        } catch (SQLException e) {
            Configuracion.v("Error buscando pagina {0}", e);
            return null;
        }
    }

    /**
     * Las páginas del cajón en orden de número.
     */
    public static List<Pagina> paginasDeCajonEnDocumento(long idDocumento, BigDecimal cajon) {
        try {
            return DatabaseHelper.get(Pagina.class).queryBuilder().orderBy("numeroPagina", true).where()
                    .eq("documento_id", idDocumento).and().eq("cajon", cajon)
                    .query();
        } catch (SQLException e) {
            Configuracion.v("Error buscando paginas de cajon {0}", e);
            return new ArrayList<>();
        }
    }

    /**
     * Los cajones del documento en orden numérico (en la base son texto).
     */
    public static List<BigDecimal> cajonesDeDocumento(long idDocumento) throws SQLException {
        List<BigDecimal> cajones = new ArrayList<>();
        for (Cajon cajon : DatabaseHelper.get(Cajon.class).queryForEq("idDocumento", idDocumento)) {
            cajones.add(cajon.idCajon);
        }
        Collections.sort(cajones);
        return cajones;
    }

    public static List<Elemento> elementosDeDocumento(long idDocumento) {
        try {
            return DatabaseHelper.get(Elemento.class).queryForEq("documento", idDocumento);
        } catch (SQLException e) {
            Configuracion.v("Error buscando elementos {0}", e);
            return new ArrayList<>();
        }
    }

    public static long contarPartidasDeDocumento(long idDocumento) {
        try {
            return DatabaseHelper.get(Partida.class).queryBuilder().where()
                    .eq("documento_id", idDocumento).countOf();
        } catch (SQLException e) {
            Configuracion.v("Error contando partidas {0}", e);
            return 0;
        }
    }

    /**
     * El producto de la tienda de la portada del documento, o null si no está la portada.
     */
    public static String productoDeDocumento(long idDocumento) throws SQLException {
        Portada portada = DatabaseHelper.get(Portada.class).queryForId(idDocumento);
        return portada == null ? null : portada.productoAndroid;
    }

    /**
     * Las portadas de la revista ordenadas por periodo.
     */
    public static List<Portada> portadas(long idRevista, boolean descendente) throws SQLException {
        return DatabaseHelper.get(Portada.class).queryBuilder().orderBy("periodo", !descendente).where()
                .eq("idEdicion", idRevista)
                .query();
    }

    /**
     * Las portadas de la revista, la más nueva primero.
     */
    public static List<Portada> portadasDescendientes(long idEdicion) throws SQLException {
        return portadas(idEdicion, true);
    }
}

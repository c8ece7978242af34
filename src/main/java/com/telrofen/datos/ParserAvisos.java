/*
 * Builds notice objects from an XML stream of aviso elements during SAX parsing, then saves them
 * all in one database batch once the document ends. Each element gets its own text buffer on a
 * stack, so text from nested elements does not mix. A field is set on the most recently opened
 * aviso when its child element closes.
 */
package com.telrofen.datos;

import com.telrofen.datos.modelo.Aviso;
import com.telrofen.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserAvisos extends DefaultHandler {

    /**
     * One buffer per open element: startElement pushes, characters appends to the top, and
     * endElement pops.
     */
    private Stack<StringBuilder> textos = new Stack<StringBuilder>();
    private List<Aviso> listaAvisos = new ArrayList<Aviso>();
    private Aviso aviso = null;

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        textos.push(new StringBuilder());

        if ("aviso".equals(localName)) {
            // Each new aviso becomes the target for the child tags that follow; child tags that
            // appear before any aviso element find aviso null and throw.
            aviso = new Aviso();
            listaAvisos.add(aviso);
            aviso.idAviso = NumberUtils.aLong(attributes.getValue("id"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        String texto = textos.pop().toString();

        if ("alto".equals(localName)) {
            aviso.alto = NumberUtils.aInt(texto);
        }

        if ("ancho".equals(localName)) {
            aviso.ancho = NumberUtils.aInt(texto);
        }

        if ("url".equals(localName)) {
            aviso.url = texto;
        }

        if ("link".equals(localName)) {
            aviso.link = texto;
        }

        if ("tipo".equals(localName)) {
            aviso.tipo = NumberUtils.aInt(texto);
        }

        if ("fecha_inicio".equals(localName)) {
            aviso.fechaInicioStr = texto;
        }

        if ("fecha_fin".equals(localName)) {
            aviso.fechaFinStr = texto;
        }

        if ("dispositivo".equals(localName)) {
            aviso.dispositivo = NumberUtils.aInt(texto);
        }

        if ("html".equals(localName)) {
            aviso.html = texto;
        }

        if ("autohide".equals(localName)) {
            aviso.autohide = NumberUtils.aInt(texto);
        }

        // A list with a comma is stored as text in seccionesStr; a single id is stored as a number
        // in secciones instead.
        if ("secciones".equals(localName)) {
            boolean esArray = texto.contains(",");
            if (esArray) {
                aviso.seccionesStr = texto;
            } else {
                aviso.secciones = NumberUtils.aLong(texto);
            }
        }

        if ("mostrar_a_suscriptor".equals(localName)) {
            aviso.mostrarASuscriptor = (NumberUtils.aInt(texto) == 1);
        }

    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        StringBuilder cadena = textos.peek();
        // SAX may deliver an element's text in several chunks, so the chunks are appended rather
        // than assigned.
        cadena.append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            // Saves every collected notice in one batch; a failure is printed and not rethrown.
            DatabaseHelper.get(Aviso.class).callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {

                    for (Aviso aviso : listaAvisos) {
                        aviso.createOrUpdate();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Reads a list of covers from a SAX stream, each built wholly from the attributes of a portada
 * tag, and saves them when the stream ends. Closing tags only capture error and codigo_error text,
 * and if an error tag was seen nothing is written. setTest must be called before parsing, since
 * the flag is copied onto each cover as it opens and also decides whether stored test covers are
 * deleted before saving.
 */
package com.telrofen.datos;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.utils.NumberUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ParserPortadas extends DefaultHandler {

    /**
     * Buffers are pushed and popped per element so error text is read without any child's text.
     */
    private Stack<StringBuilder> textos = new Stack<>();
    private Stack<String> elementosXML = new Stack<>();

    public List<Portada> portadas = new ArrayList<>();

    private String error = null;
    private String codigoError = null;

    private boolean test = false;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        elementosXML.push(localName);
        textos.push(new StringBuilder());

        if ("portada".equals(localName)) {
            Portada portada = new Portada();
            portada.idPortada = NumberUtils.aLong(attributes.getValue("id"));
            // A date that fails to parse is printed and left unset, while the raw string is still
            // kept.
            try {
                portada.modificado = Configuracion.formatoFechaHoraBD().parse(attributes.getValue("modificado"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            portada.modificadoStr = attributes.getValue("modificado");
            try {
                portada.periodo = Configuracion.formatoFechaBD().parse(attributes.getValue("periodo"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            portada.periodoStr = attributes.getValue("periodo");
            portada.producto = attributes.getValue("producto");
            portada.productoAndroid = attributes.getValue("productoAndroid");
            portada.ruta = attributes.getValue("ruta");
            portada.titulo = attributes.getValue("titulo");
            portada.titulo_edicion_rack = attributes.getValue("titulo_edicion_rack");
            // Every cover gets the edition id from the current configuration, not from the stream.
            portada.idEdicion = Configuracion.getIdRevistaMultirack();
            portada.test = test;

            // Covers with an empty ruta are dropped and never stored.
            if (portada.ruta.length() > 0) {
                portadas.add(portada);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        elementosXML.pop();
        String texto = textos.pop().toString();
        if ("error".equals(localName)) {
            this.error = texto;
        }

        if ("codigo_error".equals(localName)) {
            this.codigoError = texto;
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        textos.peek().append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        if (error == null) {

            try {
                // In test mode every stored test cover is deleted first, so the new list replaces
                // them.
                if(test) {
                    //borre viejas portadas de test
                    DeleteBuilder<Portada, Long> builder = DatabaseHelper.get(Portada.class).deleteBuilder();
                    builder.where().eq("test", true);
                    builder.delete();
                }

                // Covers are upserted in one batch, so one already stored with the same id is
                // updated.
                DatabaseHelper.get(Portada.class).callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                            for (Portada portada : portadas) {
                                portada.createOrUpdate();
                            }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<Portada> getPortadas() {
        return portadas;
    }

    public String getError() {
        return error;
    }

    public String getCodigoError() {
        return codigoError;
    }

    public void setTest(boolean test) {
        this.test = test;
    }
}

/*
 * Builds a document's object graph from a SAX event stream and stores it in the database once the
 * stream ends. Opening tags create pages, elements, articles, layers, sections, effects, effect
 * data, multimedia and items, most of them filled from attributes. Closing tags fill fields from
 * the element's own text and route them to whichever page, element or article is open at that
 * moment. Links between records are kept as ids in side maps while parsing and turned into
 * references in endDocument, which writes everything in one batch unless an error tag was read.
 * After parsing, callers read the result, error text and error code through the getters.
 */
package com.telrofen.datos;

import android.webkit.URLUtil;

import com.j256.ormlite.dao.Dao;
import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Cajon;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.utils.NumberUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the state of a single parse, and the collections are never cleared, so a reused instance
 * would add to the records of its earlier run.
 */
class ParserDocumento extends DefaultHandler {

    /**
     * One text buffer per open XML element, pushed in startElement and popped in endElement, so a
     * child's text never mixes into its parent's buffer.
     */
    private Stack<StringBuilder> textos = new Stack<>();
    /**
     * Names of the open elements from the root to the current one; the contains checks use it to
     * tell a seccion inside secciones from one inside pagina, and an imagen inside multimedia.
     */
    private Stack<String> elementosXML = new Stack<>();

    /**
     * Filled in place as document tags close; its idDocumento is copied by value onto elements,
     * articles, effect data and multimedia when their tags open, so those carry the id only if
     * id_documento closed earlier in the stream.
     */
    private Documento documento = new Documento();

    /**
     * Current open record of each kind; endElement tests for non-null to decide which record a
     * field tag belongs to.
     */
    private Pagina pagina = null;
    private Elemento elemento = null;
    private Layer layer = null;
    private Articulo articulo = null;
    private Efecto efecto = null;

    /**
     * Text of an error tag; when it is set, endDocument stores nothing.
     */
    private String error = null;
    private String codigoError = null;

    //Colecciones
    private List<Pagina> paginas = new ArrayList<>();
    private List<Elemento> elementos = new ArrayList<>();
    private List<Articulo> articulos = new ArrayList<>();
    private List<Layer> layers = new ArrayList<>();
    private List<Efecto> efectos = new ArrayList<>();
    private List<Seccion> secciones = new ArrayList<>();
    private List<Multimedia> multimedias = new ArrayList<>();
    /**
     * Pending links from a child object to its parent's id as read from the XML, resolved in
     * endDocument once the parents are stored.
     */
    private Map<Pagina, Long> paginaSeccion = new HashMap<>();
    private Map<Elemento, Long> elementoLayer = new HashMap<>();
    private Map<Elemento, Long> elementoPagina = new HashMap<>();
    private Map<Elemento, Long> elementoArticulo = new HashMap<>();
    private Map<Layer, Long> layerPagina = new HashMap<>();
    /**
     * Filled in endDocument while elements are stored: maps an article id to the page id of the
     * last element naming it, so articles can be given a page.
     */
    private Map<Long, Long> idArticuloAidPagina = new HashMap<>();
    private Map<Efecto, List<EfectoDato>> datosDeEfecto = new HashMap<>();
    /**
     * Only elements that had an items tag get a list here, so the containsKey check skips item
     * tags outside one.
     */
    private Map<Elemento, List<Item>> itemsDeElemento = new HashMap<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Pushed before any branch so every start has a matching pop in endElement, even for tags
        // handled nowhere.
        elementosXML.push(localName);
        textos.push(new StringBuilder());

        if ("documento".equals(localName)) {
            // Only the exact value "1" marks a test document; a missing or other value gives
            // false.
            documento.test = "1".equals(attributes.getValue("test"));
        } else if ("pagina".equals(localName)) {
            pagina = new Pagina();
            paginas.add(pagina);
            pagina.actualizacionStr = attributes.getValue("actualizacion");
            // A date that fails to parse is only printed, leaving actualizacion unset while the
            // raw string is kept.
            try {
                pagina.actualizacion = Configuracion.formatoFechaHoraBD().parse(attributes.getValue("actualizacion"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if ("elemento".equals(localName)) {
            elemento = new Elemento();
            elemento.documento = documento.idDocumento;
            elementos.add(elemento);
        } else if ("articulo".equals(localName)) {
            articulo = new Articulo();
            articulo.documento = documento.idDocumento;
            articulos.add(articulo);
        } else if ("layer".equals(localName)) {
            layer = new Layer();
            layer.documento = documento.idDocumento;
            layers.add(layer);
            // Layers read all fields from attributes; their page is kept as an id in layerPagina
            // until endDocument.
            layer.idLayer = NumberUtils.aLong(attributes.getValue("id"));
            layer.nombre = attributes.getValue("nombre");
            layer.orden = NumberUtils.aInt(attributes.getValue("orden"));
            layer.path = attributes.getValue("path");
            long idPagina = NumberUtils.aLong(attributes.getValue("id_pagina"));
            layerPagina.put(layer, idPagina);
        } else if (elementosXML.contains("secciones") && "seccion".equals(localName)) {
            Seccion seccion = new Seccion();
            secciones.add(seccion);

            seccion.idSeccion = NumberUtils.aLong(attributes.getValue("id"));
            seccion.nombre = attributes.getValue("nombre");
            seccion.orden = NumberUtils.aInt(attributes.getValue("orden"));
            seccion.tipo = NumberUtils.aInt(attributes.getValue("tipo"));
            seccion.url = attributes.getValue("url");
        } else if ("efecto".equals(localName)) {
            efecto = new Efecto();
            efectos.add(efecto);
            // The list is created with the effect so efecto_dato children and endDocument can
            // fetch it directly.
            datosDeEfecto.put(efecto, new ArrayList<EfectoDato>());

            // A cajon value that is not a valid decimal is printed and left unset.
            try {
                efecto.cajon = new BigDecimal(attributes.getValue("cajon"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            efecto.tipo = NumberUtils.aInt(attributes.getValue("tipo"));
        } else if ("efecto_dato".equals(localName)) {
            EfectoDato efectoDato = new EfectoDato();
            datosDeEfecto.get(efecto).add(efectoDato);
            efectoDato.texto = attributes.getValue("texto");
            efectoDato.url = attributes.getValue("url");
            efectoDato.orden = NumberUtils.aInt(attributes.getValue("orden"));
            efectoDato.documento = documento.idDocumento;
        } else if (elementosXML.contains("multimedia") && "imagen".equals(localName)) {
            Multimedia multimedia = new Multimedia();
            // The caption is read from captionU; the record links to the article open at this
            // moment, which is null for an image outside any article.
            multimedia.caption = attributes.getValue("captionU");
            multimedia.tipo = NumberUtils.aInt(attributes.getValue("tipo"));
            multimedia.url = attributes.getValue("url");
            multimedia.articulo = articulo;
            multimedia.documento = documento.idDocumento;
            multimedias.add(multimedia);
        } else if (elementosXML.contains("pagina") && "seccion".equals(localName)) {
            // The section id goes to paginaSeccion for the lookup in endDocument, and the
            // section's fields are also copied flat onto the page.
            paginaSeccion.put(pagina, NumberUtils.aLong(attributes.getValue("id")));

            pagina.pagSeccionId = NumberUtils.aLong(attributes.getValue("id"));
            pagina.pagSeccionNombre = attributes.getValue("nombre");
            pagina.pagSeccionOrden = NumberUtils.aInt(attributes.getValue("orden"));
            pagina.pagSeccionTipo = NumberUtils.aInt(attributes.getValue("tipo"));
            pagina.pagSeccionUrl = attributes.getValue("url");
        } else if ("items".equals(localName) && elemento != null) {
            //Creo una nueva lista de items
            itemsDeElemento.put(elemento, new ArrayList<Item>());
        } else if ("item".equals(localName) && itemsDeElemento.containsKey(elemento)) {
            //Agrego un nuevo item
            Item item = new Item();
            item.id = NumberUtils.aLong(attributes.getValue("id"));
            item.sku = attributes.getValue("sku");
            item.titulo = attributes.getValue("titulo");
            item.descripcion = attributes.getValue("descripcion");
            item.precio = NumberUtils.aBigDecimal(attributes.getValue("precio"));

            // Added to the list of the element currently open, which the containsKey check has
            // shown exists.
            itemsDeElemento.get(elemento).add(item);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        elementosXML.pop();
        // Holds only this element's own text, since its children's text went to their own buffers.
        String texto = textos.pop().toString();
        // Clearing the current record before the field blocks below keeps a container's own
        // closing tag from being read as one of its fields.
        if (!"documento".equals(localName)) {
            if ("pagina".equals(localName)) {
                pagina = null;
            } else if ("elemento".equals(localName)) {
                // Size comes from the coordinates read while the element was open, e.g. left 10,
                // right 60, top 5, bottom 25 give width 50 and height 20.
                elemento.width = elemento.right - elemento.left;
                elemento.height = elemento.bottom - elemento.top;
                elemento = null;
            } else if ("articulo".equals(localName)) {
                articulo = null;
            } else if ("efecto".equals(localName)) {
                efecto = null;
            } else if ("error".equals(localName)) {
                this.error = texto;
            } else if ("codigo_error".equals(localName)) {
                this.codigoError = texto;
            }
        }

        //Atributos de documento
        if ("id_documento".equals(localName)) {
            // These document tags are matched wherever they appear in the stream, so a later tag
            // of the same name overwrites the value.
            documento.idDocumento = NumberUtils.aLong(texto);
        } else if ("fecha_actualizacion".equals(localName)) {
            documento.fechaModificacionStr = texto;
            try {
                documento.fechaModificacion = Configuracion.formatoFechaHoraBD().parse(texto);
            } catch (ParseException e) {
                Configuracion.i("Error de parse en fecha modificacion " + texto);
            }
        } else if ("periodo".equals(localName)) {
            documento.periodoStr = texto;
            try {
                // periodo is parsed with the date-only format, unlike fecha_actualizacion which
                // uses date and time; on failure only a log line is written.
                documento.periodo = Configuracion.formatoFechaBD().parse(texto);
            } catch (ParseException e) {
                Configuracion.i("Error de parse en fecha periodo " + texto);
            }
        } else if ("titulo_edicion_rack".equals(localName)) {
            documento.titulo_edicion_rack = texto;
        }
        //Atributos de pagina
        if (pagina != null) {
            // Field tags go to every record that is open, so with a page and an element both open
            // an id_pagina tag sets the page id and the element's page link.
            if ("id_pagina".equals(localName)) {
                // Expects plain digits: Long.parseLong throws NumberFormatException otherwise,
                // unlike the NumberUtils conversions.
                pagina.idPagina = Long.parseLong(texto);
            } else if ("path".equals(localName)) {
                pagina.path = texto;
            } else if ("numero_pagina".equals(localName)) {
                pagina.numeroPagina = Integer.parseInt(texto);
            } else if ("orientacion".equals(localName)) {
                pagina.orientacion = texto;
            } else if ("thumbnail".equals(localName)) {
                pagina.thumbnail = texto;
            } else if ("cajon".equals(localName)) {
                pagina.cajon = NumberUtils.aBigDecimal(texto);
            } else if ("privado".equals(localName)) {
                // Only the value 1 marks the page private.
                pagina.privado = Long.parseLong(texto) == 1;
            }
        }

        //Atributos de elemento
        if (elemento != null) {
            if ("id_elemento".equals(localName)) {
                elemento.idElemento = NumberUtils.aLong(texto);
            } else if ("left_coordenada".equals(localName)) {
                elemento.left = NumberUtils.aFloat(texto);
            } else if ("right_coordenada".equals(localName)) {
                elemento.right = NumberUtils.aFloat(texto);
            } else if ("bottom_coordenada".equals(localName)) {
                elemento.bottom = NumberUtils.aFloat(texto);
            } else if ("top_coordenada".equals(localName)) {
                elemento.top = NumberUtils.aFloat(texto);
            } else if ("tipo_elemento".equals(localName)) {
                elemento.tipoElemento = NumberUtils.aInt(texto);
            } else if ("inetwork".equals(localName)) {
                elemento.inetwork = texto;
            } else if ("id_layer".equals(localName)) {
                // Layer, page and article links are stored as ids and resolved in endDocument.
                elementoLayer.put(elemento, NumberUtils.aLong(texto));
            } else if ("id_pagina".equals(localName)) {
                elementoPagina.put(elemento, NumberUtils.aLong(texto));
            } else if ("id_Article".equals(localName)) {
                elementoArticulo.put(elemento, NumberUtils.aLong(texto));
            } else if ("YouTubeVideo".equals(localName)) {
                // Text that is neither a valid URL nor starts with http is taken as a path under
                // the image base URL, e.g. clip.mp4 becomes base + "/clip.mp4" when that forms a
                // valid URL; otherwise the raw text is kept.
                if (!URLUtil.isValidUrl(texto) && !texto.startsWith("http")) {
                    String videoUrl = Configuracion.getURLBaseImagenes() + "/" + texto;
                    if (URLUtil.isValidUrl(videoUrl)) {
                        elemento.videoURL = videoUrl;
                    } else {
                        elemento.videoURL = texto;
                    }
                } else {
                    elemento.videoURL = texto;
                }

            } else if ("GotoPage".equals(localName)) {
                elemento.gotoPage = texto;
            } else if ("URL".equals(localName)) {
                elemento.url = texto;
            } else if ("Phone".equals(localName)) {
                elemento.phone = texto;
            } else if ("Email".equals(localName)) {
                elemento.email = texto;
            } else if ("Maps".equals(localName)) {
                elemento.maps = texto;
            } else if ("imagenBarra".equals(localName)) {
                // no hacer nada para el campo imagen barra. (imagenBarra).
            } else if ("More_Info".equals(localName)) {
                elemento.moreInfo = texto;
            } else if ("orden".equals(localName)) {
                elemento.orden = NumberUtils.aInt(texto);
            } else if ("audio".equals(localName)) {
                elemento.audioURL = texto;
            }
        }

        //Atributos de articulo
        if (articulo != null) {
            if ("id_articulo".equals(localName)) {
                articulo.idArticulo = NumberUtils.aLong(texto);
            } else if ("created".equals(localName)) {
                articulo.created = texto;
            } else if ("title".equals(localName)) {
                articulo.title = texto;
            } else if ("introtext".equals(localName)) {
                articulo.introText = texto;
            } else if ("fulltext".equals(localName)) {
                articulo.fullText = texto;
            } else if ("autor".equals(localName)) {
                articulo.author = texto;
            } else if ("subHead".equals(localName)) {
                articulo.subhead = texto;
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node over several calls, so pieces are gathered in the
        // innermost buffer and read only in endElement.
        textos.peek().append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        // A response carrying an error tag stores nothing; callers should check getError.
        if (error == null) {
            try {
                // These DAOs are fetched outside the batch and used inside it to look up the
                // sections and pages just stored, by id.
                final DatabaseHelper dbHelper = DatabaseHelper.sharedHelper();
                final Dao<Pagina, Long> paginaDao = dbHelper.getDao(Pagina.class);
                final Dao<Seccion, Long> seccionDao = dbHelper.getDao(Seccion.class);
                // Order matters: the document first, so the children below can refer to it,
                // sections before pages (looked up by id), pages before elements, articles and
                // layers (they query paginaDao), elements before articles (they fill
                // idArticuloAidPagina), articles before their multimedia. A failure leaves none of it.
                this.documento.getDao().callBatchTasks(new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        documento.create();

                        //Guardo secciones
                        for (Seccion seccion : secciones) {
                            // createOrUpdate updates a section whose id is already stored instead
                            // of adding a second row.
                            seccion.createOrUpdate();
                        }

                        // Gathers the distinct cajon values of the pages, e.g. pages with cajon 1,
                        // 1 and 2 give two Cajon rows; BigDecimal equality counts scale, so 1 and
                        // 1.0 would be two.
                        final Set<BigDecimal> cajones = new HashSet<>();
                        for (Pagina pagina : paginas) {
                            pagina.documento = documento;
                            long idSeccion = paginaSeccion.get(pagina);
                            // Finds the section stored above; an id with no stored section makes
                            // queryForId return null.
                            pagina.seccion = seccionDao.queryForId(idSeccion);
                            pagina.create();
                            cajones.add(pagina.cajon);
                        }

                        for (BigDecimal idCajon : cajones) {
                            Cajon cajon = new Cajon();
                            cajon.idCajon = idCajon;
                            cajon.idDocumento = documento.idDocumento;
                            cajon.create();
                        }

                        for (Elemento elemento : elementos) {
                            // Unboxing these map values expects every element to have carried
                            // id_pagina, id_Article and id_layer tags.
                            long idPagina = elementoPagina.get(elemento);
                            long idArticulo = elementoArticulo.get(elemento);
                            long idLayer = elementoLayer.get(elemento);
                            // The element points to a new Articulo holding only the id, not to the
                            // article object parsed from the stream.
                            Articulo articulo = new Articulo();
                            articulo.idArticulo = idArticulo;
                            // Linear search of the parsed layers by id; the first match wins, and
                            // with no match the element keeps no layer.
                            for (Layer layer : layers) {
                                if (layer.idLayer == idLayer) {
                                    elemento.layer = layer;
                                    break;
                                }
                            }
                            elemento.pagina = paginaDao.queryForId(idPagina);
                            elemento.articulo = articulo;
                            idArticuloAidPagina.put(idArticulo, idPagina);
                            elemento.create();


                            // Items are stored right after their element so each can reference it.
                            final List<Item> items = itemsDeElemento.get(elemento);
                            if (items != null) {
                                for (Item item : items) {
                                    item.elemento = elemento;
                                    item.documento = documento;
                                    item.create();
                                }
                            }
                        }

                        for (Articulo articulo : articulos) {
                            // An article that no element named is stored without a page.
                            Long idPagina = idArticuloAidPagina.get(articulo.idArticulo);
                            if (idPagina != null) {
                                articulo.pagina = paginaDao.queryForId(idPagina);
                            }
                            articulo.create();
                        }

                        for (Multimedia multimedia : multimedias) {
                            multimedia.create();
                        }

                        for (Layer layer : layers) {
                            // The page id comes from the layer's id_pagina attribute read when it
                            // opened.
                            Long idPagina = layerPagina.get(layer);
                            if (idPagina != null) {
                                layer.pagina = paginaDao.queryForId(idPagina);
                            }
                            layer.create();
                        }

                        for (Efecto efecto : efectos) {
                            efecto.documento = documento;
                            efecto.create();

                            // Each effect's data rows are stored after the effect so they can
                            // reference it.
                            for (EfectoDato efectoDato : datosDeEfecto.get(efecto)) {
                                efectoDato.efecto = efecto;
                                efectoDato.create();
                            }
                        }
                        return null;
                    }
                });
                // Reloads the document's fields from the database after the batch.
                this.documento.refresh();
            } catch (SQLException e) {
                Configuracion.v("Error guardado de documento", e);
                throw new SAXException(e);
            } catch (Exception e) {
                Configuracion.e("", e);
                throw new SAXException(e);
            }
        }
    }

    public Documento getDocumento() {
        return documento;
    }

    /**
     * Null unless the stream had an error tag.
     */
    public String getError() {
        return error;
    }

    public String getCodigoError() {
        return codigoError;
    }
}

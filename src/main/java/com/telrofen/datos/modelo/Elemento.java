/*
 * Stores one positioned page element as an ORMLite row and turns its numeric type into a
 * TipoElemento to decide which downloadable file, if any, it has. Coordinates are scaled by
 * Configuracion.factorCoordenada() into a cached rectangle, which the integer and layer variants
 * round and rescale. listaDeRecursos pairs the URL chosen by getURL with the local path from
 * getPath. borrar removes the child items before the row itself.
 */
package com.telrofen.datos.modelo;

import android.graphics.Rect;
import android.graphics.RectF;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.Configuracion;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

@DatabaseTable
public class Elemento extends DaoEnabledPlus<Elemento, Long> {
  @DatabaseField(foreign = true)
  public Pagina pagina;
  
  @DatabaseField(foreign = true)
  public Articulo articulo;
  
  @DatabaseField(foreign = true)
  public Layer layer;
  
  @DatabaseField
  public long documento;
  
  @DatabaseField(id = true)
  public long idElemento;

  @DatabaseField
  public int tipoElemento;
  
  /**
   * Eager, so the items are fetched together with the element row.
   */
  @ForeignCollectionField(eager = true)
  public ForeignCollection<Item> items;

  @DatabaseField
  public float top;
  @DatabaseField
  public float left;
  @DatabaseField
  public float bottom;
  @DatabaseField
  public float right;
  @DatabaseField
  public float width;
  @DatabaseField
  public float height;
  
  @DatabaseField
  public String audioURL;
  
  @DatabaseField
  public int orden;
  
  @DatabaseField
  public String url;
  
  @DatabaseField
  public String moreInfo;
  
  @DatabaseField
  public String gotoPage;
  
  @DatabaseField
  public String phone;
  
  @DatabaseField
  public String email;
  
  @DatabaseField
  public double longitud;
  
  @DatabaseField
  public double latitud;
  
  @DatabaseField
  public String maps;
  
  @DatabaseField
  public String inetwork;
  
  @DatabaseField
  public String videoURL;
  
  /**
   * Caches the scaled rectangle. It is built on the first zona() call and kept afterwards, so
   * later changes to the coordinates or to the factor are not reflected.
   */
  private RectF zona = null;

  public RectF zona() {
    if (zona == null) {
      float factor = Configuracion.factorCoordenada();
      zona = new RectF(left * factor, top * factor, right * factor, bottom * factor);
    }
    return zona;
  }
  
  public Rect zonaInt() {
    Rect r = new Rect();
    zona().round(r);
    return r;
  }
  
  /**
   * Rounds first, then scales and truncates toward zero. For example, left 10.4 with coordinate
   * factor 2 rounds to 21, and a layer factor of 1.5 turns that into 31.
   */
  public Rect zonaIntLayer() {
    Rect r = new Rect();
    zona().round(r);
    float factor = Configuracion.factorLayer();
    r.left = (int) (r.left * factor);
    r.right = (int) (r.right * factor);
    r.top = (int) (r.top * factor);
    r.bottom = (int) (r.bottom * factor);
    return r;
  }

  @Override
  public Long getId() {
    return idElemento;
  }

  /**
   * Items go first, so no child rows are left pointing at a deleted element.
   */
  @Override
  public void borrar() throws SQLException {
    borrarLista(items);
    delete();
  }

  /**
   * Yields an empty list or exactly one resource, depending on whether getURL finds a URL for this
   * type.
   */
  public List<RecursoWeb> listaDeRecursos() {
    List<RecursoWeb> lista = new ArrayList<RecursoWeb>();
    URL url = getURL();
    if (url != null) {
      File file = getPath();
      lista.add(new RecursoWeb(file, url));
    }
    return lista;
  }

  /**
   * Audio uses audioURL, VIDEO and VIDEO_STREAMING use videoURL, and HTML uses url only when it
   * ends in .zip. Every other type, and any malformed string, gives null. Bad audio or video URLs
   * are logged through Configuracion.v.
   */
  public URL getURL() {
    URL url = null;
    switch (tipo()) {
      case AUDIO:
        try {
          url = new URL(audioURL);
        } catch (MalformedURLException e) {
          Configuracion.v("Mal url de audio " + audioURL);
        }
        break;
      case VIDEO:
      case VIDEO_STREAMING:
        try {
          url = new URL(videoURL);
        } catch (MalformedURLException e) {
          Configuracion.v("Mal url de video " + videoURL);
        }
        break;
      case HTML:
        if (this.url != null && this.url.endsWith(".zip")) {
          try {
            url = new URL(this.url);
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
        }
        break;
      default:
        break;
    }
    return url;
  }
  
  /**
   * Names the file by element id inside the document directory, e.g. elemento_42.
   */
  public File getPath() {
    return FileUtils.getFile(Almacenamiento.pathDocumento(documento),
        "elemento_".concat(Long.toString(idElemento)));
  }

  /**
   * Recomputed on each call from the stored tipoElemento, so unknown codes read as INDEFINIDO.
   */
  public TipoElemento tipo() {
    return TipoElemento.deTipo(tipoElemento);
  }

  public static enum TipoElemento {
    INDEFINIDO(0, "desconocido"),
    TITULO(1, "titulo"),
    RESUMEN(2, "resumen"),
    ARTICULO(3, "articulo"),
    AUTOR(4, "autor"),
    PIEDEFOTO(5, "pie de foto"),
    IMAGEN(6, "imagen"),
    AUDIO(7, "audio", true),
    VIDEO(8, "video", true),
    VIDEO_YOUTUBE(9, "youtube"),
    GOTO_PAGE(10, "goto page"),
    FOTO_CREDITO(11, "foto credito"),
    CREDITO(12, "credito"),
    BALAZO(13, "balazo"),
    LINK(14, "link"),
    LLAMADA(15, "llamada"),
    CORREO(16, "correo"),
    MAPA(17, "mapa"),
    BARRA_DE_NAVEGACION(18, "barra de navegacion"),
    SUBTITULO(19, "subtitulo"),
    MORE_INFO(20, "more info"),
    TOPIC(21, "topic"),
    SCROLL(22, "scroll", true),
    SLIDER(23, "slider", true),
    LAYER_AREA(24, "layer area", true),
    GOTO_LAYER(25, "goto layer"),
    SLIDE_PROJECTOR(26, "slide projector", true),
    GALLERY(27, "gallery"),
    VIDEO_STREAMING(28, "video streaming"),
    ACTION_POINT(29, "action point"),
    T3D_VIEW(30, "3d view", true),
    PANORAMA_3D(31, "panorama 3d", true),
    PANORAMA_2D(32, "panorama 2d", true),
    AD(33, "ad"),
    CONTINUA(34, "continua"),
    ARROW(35, "arrow"),
    HTML(36, "html", true),
    CARRITO(38, "carrito");
    
    /**
     * True only for the constants built with the three-argument constructor.
     */
    public final boolean embebido;
    public final int tipo;
    public final String nombre;
    
    private TipoElemento(int tipo, String nombre, boolean embebido) {
      this.tipo = tipo;
      this.nombre = nombre;
      this.embebido = embebido;
    }

    private TipoElemento(int tipo, String nombre) {
      this(tipo, nombre, false);
    }
    
    /**
     * Does a linear scan; 37 and any other code without a constant map to INDEFINIDO.
     */
    public static TipoElemento deTipo(int tipo) {
      for (TipoElemento elemento : values()) {
        if (elemento.tipo == tipo) {
          return elemento;
        }
      }
      return INDEFINIDO;
    }
  }
}

/*
 * Stores one page of a document as an ORMLite row and gathers everything it needs downloaded.
 * listaDeRecursos starts with the page image, whose URL is the image base plus path plus .jpg and
 * whose file keeps only the last name in path. It then appends the resources of the page's
 * elements, articles and layers, in that order. borrar deletes those three child collections
 * before the page row. Pages sort by orientation only.
 */
package com.telrofen.datos.modelo;

import android.support.annotation.NonNull;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.Configuracion;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@DatabaseTable
public class Pagina extends DaoEnabledPlus<Pagina, Long> implements Comparable<Pagina> {
  @DatabaseField(id = true)
  public long idPagina;
  
  @DatabaseField(foreign = true)
  public Documento documento;
  
  @DatabaseField
  public int numeroPagina;

  @ForeignCollectionField
  public ForeignCollection<Elemento> elementos;
  
  @ForeignCollectionField
  public ForeignCollection<Layer> layers;

  @DatabaseField
  public String path;

  @DatabaseField
  public BigDecimal cajon;
  
  @DatabaseField(foreign = true)
  public Seccion seccion;
  
  @DatabaseField
  public int pagSeccionTipo;

  @DatabaseField
  public long pagSeccionId;

  @DatabaseField
  public String pagSeccionNombre;
  
  @DatabaseField
  public String pagSeccionUrl;
  
  @DatabaseField
  public int pagSeccionOrden;
  
  @DatabaseField
  public boolean privado;
  
  @DatabaseField
  public String orientacion;
  
  @DatabaseField
  public String thumbnail;

  @ForeignCollectionField
  public ForeignCollection<Articulo> articulos;
  
  @DatabaseField
  public String actualizacionStr;
  
  @DatabaseField
  public Date actualizacion;

  /**
   * Equality is by idPagina alone, ignoring every other field.
   */
  @Override
  public boolean equals(Object o){
    if(! (o instanceof Pagina)){
      return false;
    }
    return idPagina == ((Pagina) o).idPagina;
  }
  
  @Override
  public Long getId() {
    return idPagina;
  }

  @Override
  public void borrar() throws SQLException {
    borrarLista(elementos);
    borrarLista(articulos);
    borrarLista(layers);
    delete();
  }

  public List<RecursoWeb> listaDeRecursos() {
    final List<RecursoWeb> lista = new ArrayList<RecursoWeb>();
    File file = pathPagina();
    URL url = urlPagina();
    // The page image is added even when urlPagina returned null for a malformed address.
    lista.add(new RecursoWeb(file, url));
    DatabaseUtils.iterarCollecion(elementos, new Callback<Elemento>() {
      @Override
      public void callback(Elemento elemento) {
        lista.addAll(elemento.listaDeRecursos());
      }
    });
    DatabaseUtils.iterarCollecion(articulos, new Callback<Articulo>() {
      @Override
      public void callback(Articulo articulo) {
        lista.addAll(articulo.listaDeRecursos());
      }
    });
    DatabaseUtils.iterarCollecion(layers, new Callback<Layer>() {
      @Override
      public void callback(Layer layer) {
        lista.addAll(layer.listaDeRecursos());
      }
    });
    return lista;
  }

  public URL urlPagina() {
    URL url = null;
    try {
      String urlStr = Configuracion.getURLBaseImagenes()
          .concat(path)
          .concat(".jpg");
      url = new URL(urlStr);
    } catch (MalformedURLException e) {
    }
    return url;
  }
  
  /**
   * FilenameUtils.getName keeps the text after the last separator, so a path of a/b/p12 is stored
   * as p12 in the document directory.
   */
  public File pathPagina() {
    return FileUtils.getFile(Almacenamiento.pathDocumento(documento.idDocumento),
        FilenameUtils.getName(path));
  }
  
  /**
   * Locale.US keeps the digits ASCII; idPagina 57 and numeroPagina 3 give dt_57_3.
   */
  public File pathPaginaDT() {
    return FileUtils.getFile(Almacenamiento.pathDocumento(documento.idDocumento),
        String.format(Locale.US, "dt_%d_%d", idPagina, numeroPagina));
  }

  @Override
  public int compareTo(@NonNull Pagina other) {
    // Vertical pages first, horizontal ones last; pages of the same orientation are equal.
    if(orientacion.equalsIgnoreCase(other.orientacion)){
      return 0;
    } else if(other.orientacion.equalsIgnoreCase("V") || orientacion.equalsIgnoreCase("H")){
      // Matching ignores case. V against H falls through to -1 below, H against V lands here with
      // +1, and an unknown value against V also gives +1.
      return +1;
    } else if(other.orientacion.equalsIgnoreCase("H") || orientacion.equalsIgnoreCase("V")){
      return -1;
    }
    
    // Reached only when neither value is V or H, e.g. X against Y, which then count as equal.
    return 0;
  }
}

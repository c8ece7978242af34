/*
 * Stores an article's media file as an ORMLite row and builds the download pair of remote URL and
 * local file for it.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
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
public class Multimedia extends DaoEnabledPlus<Multimedia, Long> {
  /**
   * Generated by the database on insert, so it only means something once the row has been created.
   */
  @DatabaseField(generatedId = true)
  public long idMultimedia;
  
  @DatabaseField(foreign = true)
  public Articulo articulo;
  
  @DatabaseField
  public long documento;
  
  @DatabaseField
  public int tipo;
  
  @DatabaseField
  public String url;
  
  @DatabaseField
  public String caption;
 
  @Override
  public Long getId() {
    return idMultimedia;
  }

  @Override
  public void borrar() throws SQLException {
    delete();
  }

  public List<RecursoWeb> listaDeRecursos() {
    List<RecursoWeb> lista = new ArrayList<RecursoWeb>();
    URL url = urlArchivo();
    File file = pathArchivo();
    if (url != null) {
      lista.add(new RecursoWeb(file, url));
    }
    return lista;
  }
  
  /**
   * A url that does not start with http is rewritten in the field itself with the image base
   * prefix, so later calls and saves see the full address. A malformed result gives null.
   */
  public URL urlArchivo() {
    if (!url.startsWith("http")) {
      url = Configuracion.getURLBaseImagenes().concat(url);
    }
    URL url = null;
    try {
      url = new URL(this.url);
    } catch (MalformedURLException e) {
    }
    return url;
  }
  
  /**
   * Uses the article's document id rather than this row's documento field, and names the file
   * elemento_ plus the multimedia id.
   */
  public File pathArchivo() {
    return FileUtils.getFile(Almacenamiento.pathDocumento(articulo.documento),
        "elemento_".concat(Long.toString(idMultimedia)));
    
  }
}

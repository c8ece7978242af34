/*
 * Stores one image layer of a Pagina and maps it to a download. urlLayer builds the remote address
 * from the image base URL and path, pathLayer the local file in the document's folder, and
 * listaDeRecursos pairs the two as a RecursoWeb, or returns an empty list when the URL cannot be
 * built.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * An image layer of a page. The id comes from the source data.
 */
@DatabaseTable
public class Layer extends DaoEnabledPlus<Layer, Long> {
  @DatabaseField(id = true)
  public long idLayer;

  @DatabaseField(foreign = true)
  public Pagina pagina;

  @DatabaseField
  public long documento;

  @DatabaseField
  public String nombre;

  @DatabaseField
  public int orden;

  /**
   * Without extension, as a page's path.
   */
  @DatabaseField
  public String path;

  @Override
  public Long getId() {
    return idLayer;
  }

  public List<RecursoWeb> listaDeRecursos() {
    List<RecursoWeb> lista = new ArrayList<RecursoWeb>();
    URL url = urlLayer();
    // A malformed URL makes urlLayer return null, and the layer then adds nothing to the download
    // list.
    if (url != null) {
      lista.add(new RecursoWeb(pathLayer(), url));
    }
    return lista;
  }

  public URL urlLayer() {
    URL url = null;
    try {
      // Same as a page: base + path + ".jpg".
      url = new URL(Configuracion.getURLBaseImagenes().concat(path).concat(".jpg"));
    } catch (MalformedURLException e) {
    }
    // Null when the base plus path plus ".jpg" is not a valid URL; the exception is dropped.
    return url;
  }

  /**
   * The local name has no extension and uses the id, not path: idLayer 42 gives the file layer_42
   * in the document's folder.
   */
  public File pathLayer() {
    return FileUtils.getFile(Almacenamiento.pathDocumento(documento),
        "layer_".concat(Long.toString(idLayer)));
  }
}

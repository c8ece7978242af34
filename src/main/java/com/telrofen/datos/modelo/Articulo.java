/*
 * Stores an article as an ORMLite row tied to its Pagina, with its Multimedia and Elemento rows
 * reachable as foreign collections. listaDeRecursos gathers the web resources of every Multimedia
 * in collection order, and borrar removes the Multimedia rows before the article's own row.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.utils.Callback;
import com.telrofen.web.RecursoWeb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of an article with its media. The id comes from the source data.
 */
@DatabaseTable
public class Articulo extends DaoEnabledPlus<Articulo, Long> {
  /**
   * Not generated: createOrUpdate with an id already stored updates that row instead of adding
   * one.
   */
  @DatabaseField(id = true)
  public long idArticulo;

  @DatabaseField
  public long documento;

  /**
   * Only the page's id is stored; the Pagina object holds just that id until refreshed.
   */
  @DatabaseField(foreign = true)
  public Pagina pagina;

  @DatabaseField
  public String created;

  @DatabaseField
  public String title;

  @DatabaseField
  public String introText;

  @DatabaseField
  public String fullText;

  @DatabaseField
  public String author;

  @DatabaseField
  public String subhead;

  @ForeignCollectionField
  public ForeignCollection<Multimedia> multimedia;

  @ForeignCollectionField
  public ForeignCollection<Elemento> elementos;

  @Override
  public Long getId() {
    return idArticulo;
  }

  @Override
  public void borrar() throws SQLException {
    // Children go first, while this article's id can still find them through the collection.
    borrarLista(multimedia);
    delete();
  }

  public List<RecursoWeb> listaDeRecursos() {
    // Final so the anonymous callback below can add to it.
    final List<RecursoWeb> lista = new ArrayList<RecursoWeb>();
    DatabaseUtils.iterarCollecion(multimedia, new Callback<Multimedia>() {
      @Override
      public void callback(Multimedia m) {
        lista.addAll(m.listaDeRecursos());
      }
    });
    return lista;
  }
}

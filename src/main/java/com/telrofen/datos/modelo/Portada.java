/*
 * Stores a publication cover as an ORMLite row that has no files to download and no child rows to
 * delete.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.web.RecursoWeb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Portada extends DaoEnabledPlus<Portada, Long> {
  @DatabaseField(id = true)
  public long idPortada;
  
  @DatabaseField
  public String ruta;
  
  @DatabaseField
  public String producto;
  
  @DatabaseField
  public String productoAndroid;
  
  @DatabaseField
  public String titulo;
  
  @DatabaseField
  public Date modificado;
  
  @DatabaseField
  public String modificadoStr;
  
  @DatabaseField
  public Date periodo;
  
  @DatabaseField
  public String periodoStr;
  
  @DatabaseField
  public String titulo_edicion_rack;
  
  @DatabaseField
  public long idEdicion;
  
  @DatabaseField
  public boolean test;

  @Override
  public Long getId() {
    return idPortada;
  }

  /**
   * Deletes only this row, since there are no child collections to clear first.
   */
  @Override
  public void borrar() throws SQLException {
    delete();
  }

  /**
   * Returns a new empty list on each call, so callers may add to it.
   */
  public List<RecursoWeb> listaDeRecursos() {
    return new ArrayList<RecursoWeb>();
  }
}

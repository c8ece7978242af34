package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;


/**
 * An ad from the server's list. The id comes from the source data.
 */
@DatabaseTable
public class Aviso extends DaoEnabledPlus<Aviso, Long> {
  @DatabaseField(id = true)
  public long idAviso;

  @DatabaseField
  public int alto;

  @DatabaseField
  public int ancho;

  @DatabaseField
  public String url;

  @DatabaseField
  public String link;

  @DatabaseField
  public int tipo;

  @DatabaseField
  public String fechaInicioStr;

  @DatabaseField
  public String fechaFinStr;

  @DatabaseField
  public int dispositivo;

  @DatabaseField
  public String html;

  @DatabaseField
  public int autohide;

  /**
   * A single section; a list of them goes to seccionesStr.
   */
  @DatabaseField
  public long secciones;

  @DatabaseField
  public String seccionesStr;

  @DatabaseField
  public boolean mostrarASuscriptor;

  @Override
  public Long getId() {
    return idAviso;
  }
}

package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;


/**
 * A section of the magazine, shared by its editions. The id comes from the source data.
 */
@DatabaseTable
public class Seccion extends DaoEnabledPlus<Seccion, Long> {
  @DatabaseField(id = true)
  public long idSeccion;

  @DatabaseField
  public String nombre;

  @DatabaseField
  public int orden;

  /**
   * 2 and 3 mark RSS sections.
   */
  @DatabaseField
  public int tipo;

  @DatabaseField
  public String url;

  @Override
  public Long getId() {
    return idSeccion;
  }
}

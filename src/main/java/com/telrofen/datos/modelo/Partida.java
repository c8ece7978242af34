package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;


/**
 * A line of a document's cart: an item and how many. The database generates the id.
 */
@DatabaseTable
public class Partida extends DaoEnabledPlus<Partida, Long> {
  @DatabaseField(generatedId = true)
  public long idPartida;

  @DatabaseField(foreign = true)
  public Documento documento;

  @DatabaseField(foreign = true)
  public Item item;

  @DatabaseField
  public int cantidad;

  @Override
  public Long getId() {
    return idPartida;
  }
}

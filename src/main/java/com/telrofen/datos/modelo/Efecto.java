package com.telrofen.datos.modelo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The effect (Power-Flip) of a cajon. The database generates the id.
 */
@DatabaseTable
public class Efecto extends DaoEnabledPlus<Efecto, Long> {
  @DatabaseField(generatedId = true)
  public long idEfecto;

  @DatabaseField(foreign = true)
  public Documento documento;

  @DatabaseField
  public BigDecimal cajon;

  @DatabaseField
  public int tipo;

  @ForeignCollectionField
  public ForeignCollection<EfectoDato> datos;

  public TipoEfecto tipo() {
    return TipoEfecto.deTipo(tipo);
  }

  /**
   * The URL of the first dato; null when there is none or it is malformed.
   */
  public URL urlEfecto() {
    URL url = null;
    if (datos != null) {
      List<EfectoDato> lista = new ArrayList<EfectoDato>(datos);
      if (!lista.isEmpty()) {
        try {
          url = new URL(lista.get(0).url);
        } catch (MalformedURLException e) {
        }
      }
    }
    return url;
  }

  @Override
  public Long getId() {
    return idEfecto;
  }

  @Override
  public void borrar() throws SQLException {
    borrarLista(datos);
    delete();
  }

  /**
   * Codes equal the PF_ codes of Sticker.TipoSticker.
   */
  public static enum TipoEfecto {
    VIDEO(1),
    GALLERY(2),
    WEBSITE(3),
    RSS(4),
    MAPS(5),
    CALENDAR(6),
    DOUBLE_TRUCK(7),
    OPPOSITE_TRAY(8),
    STOP(9),
    PLAY(10);

    public final int tipo;

    TipoEfecto(int tipo) {
      this.tipo = tipo;
    }

    /**
     * Never returns null; unmatched codes give STOP.
     */
    public static TipoEfecto deTipo(int tipo) {
      for (TipoEfecto efecto : values()) {
        if (efecto.tipo == tipo) {
          return efecto;
        }
      }
      return STOP;
    }
  }
}

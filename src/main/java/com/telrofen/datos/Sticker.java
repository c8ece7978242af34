/*
 * Models a sticker image tied to an effect code and a corner position, and maps that code onto the
 * TipoSticker enum. The enum constant decides the local file name. The configured storage and the
 * emulator-debug flag decide the directory, so every sticker of one type shares one cached file.
 * The _pt variants derive a second file and URL from the same path and url. TipoSticker also tells
 * whether a sticker type matches a given effect type or element type.
 */
package com.telrofen.datos;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.utils.Almacenamiento;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;

import org.apache.commons.io.FileUtils;

public class Sticker {
  /**
   * Corner positions, each with the short code that setUbicacion(String) matches against.
   */
  public static enum Ubicacion {
    UpRight("UR"),
    UpLeft("UL"),
    DownRight("DR"),
    DownLeft("DL");
  
    public final String codificado;
    Ubicacion(String codificado) {
      this.codificado = codificado;
    }
  }
  
  private long id;
  private int idEfecto;
  private Ubicacion ubicacion;
  public String url;
  
  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public int getIdEfecto() {
    return idEfecto;
  }

  public void setIdEfecto(int idEfecto) {
    this.idEfecto = idEfecto;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Ubicacion getUbicacion() {
    return ubicacion;
  }
  
  public void setUbicacion(Ubicacion ubicacion) {
    this.ubicacion = ubicacion;
  }
  
  /**
   * The match is exact and case-sensitive, and an unknown or null code leaves UpRight, so the
   * field is never null after this call.
   */
  public void setUbicacion(String codigo) {
    ubicacion = Ubicacion.UpRight;
    for (Ubicacion u : Ubicacion.values()) {
      if (u.codificado.equals(codigo)) {
        ubicacion = u;
        break;
      }
    }
  }

  @Override
  public String toString() {
    return "Sticker [id="
        .concat(String.valueOf(id))
        .concat(", idEfecto=")
        .concat(String.valueOf(idEfecto))
        .concat(", url=")
        .concat(String.valueOf(url))
        .concat(", ubicacion=")
        .concat(String.valueOf(ubicacion))
        .concat("]");
  }

  /**
   * Combines id, idEfecto, ubicacion and url, the same four fields that equals compares, so equal
   * stickers hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (id ^ (id >>> 32));
    result = prime * result + idEfecto;
    result = prime * result + ((ubicacion == null) ? 0 : ubicacion.hashCode());
    result = prime * result + ((url != null) ? url.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // This is an exact class check, so a subclass instance is never equal to a Sticker.
    if (getClass() != obj.getClass())
      return false;
    Sticker other = (Sticker) obj;
    if (id != other.id)
      return false;
    if (idEfecto != other.idEfecto)
      return false;
    if (ubicacion != other.ubicacion)
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    return true;
  }

  public TipoSticker getTipoDeSticker() {
    return TipoSticker.deTipo(idEfecto);
  }
  
  public URL getURL() throws MalformedURLException {
    return new URL(url);
  }
  
  /**
   * The SD card wins, then external memory, then internal memory; both removable options are
   * skipped while Configuracion.debugEnEmulador() is true. The name comes from the enum constant,
   * so idEfecto 11 gives sticker_AP_VIDEO and any unknown code gives sticker_INDEFINIDO.
   */
  public File getPath() {
    File file = FileUtils.getFile(Almacenamiento.tieneMemoriaSDCard() && !Configuracion.debugEnEmulador() 
        ? Almacenamiento.memoriaSDCard() 
        : (Almacenamiento.tieneMemoriaExterna() && !Configuracion.debugEnEmulador()
            ? Almacenamiento.memoriaExterna()
            : Almacenamiento.memoriaInterna()), 
          ".stickers",
          "sticker_".concat(String.valueOf(getTipoDeSticker())));
    // mkdir creates only the .stickers directory itself, not any missing levels above it.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdir();
    }
    return file;
  }
  
  /**
   * Returns the same path with _pt appended, e.g. .../sticker_AP_VIDEO_pt.
   */
  public File getPathPT() {
    return new File(getPath().getAbsolutePath().concat("_pt"));
  }
  
  /**
   * Passes url through Configuracion.quitarExtension and appends _pt.png; getUrlPT builds the same
   * string without parsing it.
   */
  public URL getURLPT() throws MalformedURLException {
    return new URL(Configuracion.quitarExtension(url).concat("_pt.png"));
  }
  
  public String getUrlPT() {
    return Configuracion.quitarExtension(url).concat("_pt.png");
  }
  
  public static enum TipoSticker {
    INDEFINIDO(0),
    PF_VIDEO(1),
    PF_GALLERY(2),
    PF_WEBSITE(3),
    PF_RSS(4),
    PF_MAPS(5),
    PF_CALENDAR(6),
    PF_DOUBLE_TRUCK(7),
    PF_OPPOSITE_TRAY(8),
    PF_STOP(9),
    PF_PLAY(10),
    AP_VIDEO(11),
    AP_GALLERY(12),
    AP_WEBSITE(13),
    AP_MAP(14),
    AP_EMAIL(15),
    AP_MORE_INFO(16),
    AP_TAP_ON_TEXT(17),
    AP_ARROW(18),
    AP_GOTO_PAGE(19),
    AP_AUDIO(20),
    AP_AD(21),
    AP_CARRITO(38);
    
    public int tipo;
    
    TipoSticker(int tipo) {
      this.tipo = tipo;
    }
    
    /**
     * Does a linear scan by numeric code; codes without a constant, such as 22 or 37, yield
     * INDEFINIDO rather than null.
     */
    public static TipoSticker deTipo(int tipo) {
      for (TipoSticker efecto : values()) {
        if (efecto.tipo == tipo) {
          return efecto;
        }
      }
      return INDEFINIDO;
    }
    
    /**
     * Compares numeric codes only, so it holds whenever both enums use the same number for the
     * effect.
     */
    public boolean esParaPowerFlip(Efecto.TipoEfecto efecto) {
      return tipo == efecto.tipo;
    }
    
    /**
     * AP_VIDEO accepts two element types; every PF_ constant and INDEFINIDO reach the final false.
     */
    public boolean esParaActionPoint(Elemento.TipoElemento elemento) {
      switch (this) {
        case AP_ARROW: return elemento == Elemento.TipoElemento.ARROW;
        case AP_EMAIL: return elemento == Elemento.TipoElemento.CORREO;
        case AP_GALLERY: return elemento == Elemento.TipoElemento.GALLERY;
        case AP_GOTO_PAGE: return elemento == Elemento.TipoElemento.GOTO_PAGE;
        case AP_MAP: return elemento == Elemento.TipoElemento.MAPA;
        case AP_MORE_INFO: return elemento == Elemento.TipoElemento.MORE_INFO;
        case AP_TAP_ON_TEXT: return elemento == Elemento.TipoElemento.ACTION_POINT;
        case AP_VIDEO: return EnumSet.of(Elemento.TipoElemento.VIDEO_STREAMING, Elemento.TipoElemento.VIDEO_YOUTUBE)
            .contains(elemento);
        case AP_WEBSITE: return elemento == Elemento.TipoElemento.LINK;
        case AP_AUDIO: return elemento == Elemento.TipoElemento.AUDIO;
        case AP_AD: return elemento == Elemento.TipoElemento.AD;
        case AP_CARRITO: return elemento == Elemento.TipoElemento.CARRITO;
      }
      return false;
    }
  }
}

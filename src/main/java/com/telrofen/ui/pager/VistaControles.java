/*
 * Builds, once in the constructor, one child view per Elemento of the page, choosing an embedded
 * widget when access is granted and a tap area otherwise, and keeps each view mapped to its
 * element. onLayout scales every element's zona from image pixels to this view's width and places
 * its view there. Taps run accion, which opens intents, dialogs or fragment screens, jumps pages,
 * toggles layers or fills the cart; on a page without access they start the purchase instead.
 * Layer visibility is the state shared by layer areas and embedded videos, toggled through
 * capasVisibles.
 */
package com.telrofen.ui.pager;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.DialogoGaleria;
import com.telrofen.ui.widget.DialogoTapOnText;
import com.telrofen.ui.widget.DialogoVideo;
import com.telrofen.ui.widget.FragmentoGaleria;
import com.telrofen.ui.widget.FragmentoTapOnText;
import com.telrofen.ui.widget.FragmentoVideo;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.ui.widget.Vista3DView;
import com.telrofen.ui.widget.VistaAudio;
import com.telrofen.ui.widget.VistaSlideProyector;
import com.telrofen.ui.widget.VistaVideoEmbed;
import com.telrofen.ui.widget.VistaWebEmbed;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Recortador;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The hotspots of one page, laid out over the page image. Each Elemento gets a view in its zona:
 * the embedded widget of its type, or a tap area (with its action-point sticker when one is on
 * storage) that opens what the type names. Without access to a private page, every hotspot offers
 * the purchase instead.
 */
@SuppressLint("ViewConstructor")
public class VistaControles extends ViewGroup {
    private final Pagina pagina;
    /**
     * The whole image in source pixels; for a double truck it holds both pages.
     */
    private final Rect rectanguloImagen;
    /**
     * True when this page is the right half of a double truck; its zones are then shifted by half
     * the width.
     */
    private final boolean segundaPaginaDT;
    /**
     * Decided once when the view is built; a later purchase does not change this instance.
     */
    private final boolean permitido;
    /**
     * Insertion order follows the element collection, so layout and the layer walk visit views in
     * that order.
     */
    private final Map<View, Elemento> zonas = new LinkedHashMap<>();
    /**
     * Ids of the layers currently shown on this page.
     */
    private final Set<Long> capasVisibles = new HashSet<>();

    public VistaControles(Context context, Pagina pagina, Rect rectanguloImagen, boolean segundaPaginaDT,
                          final boolean tieneDT, boolean privado) {
        super(context);
        this.pagina = pagina;
        this.rectanguloImagen = rectanguloImagen;
        this.segundaPaginaDT = segundaPaginaDT;
        // TaskPermisos answers synchronously, so the choice below is known before any view is
        // built.
        permitido = TaskPermisos.EjecutarActionPoint(pagina.documento.idDocumento, privado);
        DatabaseUtils.iterarCollecion(pagina.elementos, new Callback<Elemento>() {
            @Override
            public void callback(Elemento elemento) {
                // Without access no widget is made, so even audio or video elements become tap
                // areas that offer the purchase.
                View vista = permitido ? widget(elemento, tieneDT) : null;
                if (vista == null) {
                    vista = zonaTactil(elemento);
                }
                zonas.put(vista, elemento);
                addView(vista);
            }
        });
    }

    /**
     * The embedded view of the element's type, or null for types that act on a tap.
     */
    private View widget(Elemento elemento, boolean tieneDT) {
        Context context = getContext();
        // Any type not listed here returns null and falls back to a tap area in the constructor.
        switch (elemento.tipo()) {
            case AUDIO:
                VistaAudio audio = new VistaAudio(context);
                audio.setElemento(elemento);
                return audio;
            case VIDEO:
                return new VistaVideoEmbed(context, elemento, tieneDT);
            case HTML:
                VistaWebEmbed web = new VistaWebEmbed(context);
                web.setElemento(elemento);
                return web;
            case SLIDE_PROJECTOR:
                return new VistaSlideProyector(context, elemento);
            case T3D_VIEW:
                Vista3DView vista3D = new Vista3DView(context);
                vista3D.setArticulo(elemento.articulo);
                return vista3D;
            case LAYER_AREA:
                return capa(elemento);
            default:
                return null;
        }
    }

    /**
     * A layer area shows its piece of the layer image, hidden until a GOTO_LAYER shows it.
     */
    private View capa(final Elemento elemento) {
        final ImageViewRecicladora vista = new ImageViewRecicladora(getContext());
        // FIT_XY stretches the cropped piece to fill the zone exactly.
        vista.setScaleType(ImageView.ScaleType.FIT_XY);
        vista.setVisibility(GONE);
        final Layer layer = elemento.layer;
        if (layer != null) {
            // The foreign layer holds only its id until refreshed; its path and URL need the full
            // row.
            layer.refresh();
            final File archivo = layer.pathLayer();
            // A layer file already on storage is cropped at once; otherwise the crop waits for the
            // download to succeed and the area stays empty meanwhile.
            if (archivo.exists()) {
                colocarCapa(vista, archivo, elemento);
            } else {
                Descargas.descargar(layer.urlLayer(), archivo, new DescargaListener(true) {
                    @Override
                    public void exito(URL url) {
                        colocarCapa(vista, archivo, elemento);
                    }
                });
            }
        }
        return vista;
    }

    private static void colocarCapa(ImageViewRecicladora vista, File archivo, Elemento elemento) {
        // Cuts the element's own region out of the layer image; when that yields nothing the view
        // keeps no image.
        Bitmap pieza = Recortador.recortar(archivo, elemento.zonaIntLayer());
        if (pieza != null) {
            vista.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(pieza));
        }
    }

    /**
     * A tap area. Types with no action stay inert, so taps on them reach the page.
     */
    private View zonaTactil(final Elemento elemento) {
        ImageViewRecicladora vista = new ImageViewRecicladora(getContext());
        vista.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Only the first sticker made for this type counts: the loop stops there even when its
        // file is not on storage.
        for (Sticker sticker : Configuracion.getStickers()) {
            if (sticker.getTipoDeSticker().esParaActionPoint(elemento.tipo())) {
                if (sticker.getPath().exists()) {
                    new TaskColocarImagen(vista, sticker.getPath(), new Point(200, 200), "").execute();
                }
                break;
            }
        }
        // Without access every area is clickable and leads to the purchase; with access only the
        // types tieneAccion lists get a listener.
        if (!permitido || tieneAccion(elemento.tipo())) {
            vista.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (permitido) {
                        accion(elemento);
                    } else {
                        comprar();
                    }
                }
            });
        }
        return vista;
    }

    private static boolean tieneAccion(Elemento.TipoElemento tipo) {
        switch (tipo) {
            case LINK:
            case LLAMADA:
            case CORREO:
            case GOTO_PAGE:
            case GOTO_LAYER:
            case MAPA:
            case GALLERY:
            case ACTION_POINT:
            case VIDEO_STREAMING:
            case VIDEO_YOUTUBE:
            case CARRITO:
                return true;
            default:
                return false;
        }
    }

    private void accion(Elemento elemento) {
        VistaDocumento vistaDocumento = (VistaDocumento) getContext();
        FragmentManager fragmentManager = vistaDocumento.getSupportFragmentManager();
        // 0 stands for an element with no article.
        long idArticulo = elemento.articulo != null ? elemento.articulo.idArticulo : 0;
        // Below Jelly Bean the article screens open as activities, as elsewhere in the app.
        boolean dialogos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        try {
            switch (elemento.tipo()) {
                // The intent cases fall to the catch below when no app handles them; the tap then
                // only logs.
                case LINK:
                    vistaDocumento.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(elemento.url)));
                    break;
                case LLAMADA:
                    vistaDocumento.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + elemento.phone)));
                    break;
                case CORREO:
                    vistaDocumento.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + elemento.email)));
                    break;
                case GOTO_PAGE:
                    vistaDocumento.gotoPage(elemento.gotoPage);
                    break;
                case GOTO_LAYER:
                    // An element with no layer toggles id 0.
                    mostrarOcultarCapa(elemento.layer != null ? elemento.layer.idLayer : 0);
                    break;
                case MAPA:
                    vistaDocumento.startActivity(new Intent(vistaDocumento, ActividadMapa.class)
                            .putExtra(ActividadMapa.DIRECCION, elemento.maps)
                            .putExtra(ActividadMapa.ELEMENTO, elemento.idElemento));
                    break;
                case GALLERY:
                    // Each of the next three opens a dialog on Jelly Bean and up, skipped while
                    // one of its kind is showing, or else a full screen through
                    // ActividadDeFragmento.
                    if (!dialogos) {
                        abrirFragmento(FragmentoGaleria.class, FragmentoGaleria.EXTRA_ARTICULO, idArticulo);
                    } else if (!DialogoGaleria.isShowing()) {
                        DialogoGaleria.newInstance(idArticulo).show(fragmentManager, "galeria");
                    }
                    break;
                case ACTION_POINT:
                    if (!dialogos) {
                        abrirFragmento(FragmentoTapOnText.class, FragmentoTapOnText.EXTRA_ARTICULO, idArticulo);
                    } else if (!DialogoTapOnText.isShowing()) {
                        DialogoTapOnText.newInstance(idArticulo).show(fragmentManager, "tapontext");
                    }
                    break;
                case VIDEO_STREAMING:
                    if (!dialogos) {
                        abrirFragmento(FragmentoVideo.class, FragmentoVideo.EXTRA_ELEMENTO, elemento.idElemento);
                    } else if (!DialogoVideo.isShowing()) {
                        DialogoVideo.newInstance(elemento.idElemento, idArticulo).show(fragmentManager, "video");
                    }
                    break;
                case VIDEO_YOUTUBE:
                    vistaDocumento.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(elemento.videoURL)));
                    break;
                case CARRITO:
                    agregarAlCarrito(elemento);
                    break;
                default:
                    break;
            }
        } catch (ActivityNotFoundException e) {
            Configuracion.v("Sin aplicacion para el elemento {0}", elemento.idElemento);
        }
    }

    private void abrirFragmento(Class<?> clase, String extra, long id) {
        // ActividadDeFragmento hands all these extras to the fragment as its arguments, so the id
        // arrives under the fragment's own key.
        getContext().startActivity(new Intent(getContext(), ActividadDeFragmento.class)
                .putExtra(ActividadDeFragmento.EXTRA_CLASS, clase)
                .putExtra(extra, id));
    }

    /**
     * Shows or hides a layer: its layer areas and the embedded videos that play in it.
     */
    private void mostrarOcultarCapa(long idLayer) {
        // add returns false when the id is already present, so the first tap for layer 5 shows it
        // and the second hides it.
        boolean mostrar = capasVisibles.add(idLayer);
        if (!mostrar) {
            capasVisibles.remove(idLayer);
        }
        for (Map.Entry<View, Elemento> zona : zonas.entrySet()) {
            View vista = zona.getKey();
            Layer layer = zona.getValue().layer;
            if (vista instanceof VistaVideoEmbed && ((VistaVideoEmbed) vista).idLayer == idLayer) {
                VistaVideoEmbed video = (VistaVideoEmbed) vista;
                // Marks that a layer controls this video before it is shown or stopped.
                video.esGoToLayer = true;
                if (mostrar) {
                    video.mostrarVideo();
                } else {
                    video.pararVideo();
                }
            } else if (zona.getValue().tipo() == Elemento.TipoElemento.LAYER_AREA && layer != null
                    && layer.idLayer == idLayer) {
                // Layer areas of this layer follow the toggle; those of other layers are left
                // alone.
                vista.setVisibility(mostrar ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Each item the element sells becomes a cart line of the document, or one more of it.
     */
    private void agregarAlCarrito(Elemento elemento) {
        // The toolbar's cart count is refreshed after this block whether or not the save
        // succeeded.
        try {
            Dao<Partida, Long> dao = DatabaseHelper.get(Partida.class);
            for (Item item : elemento.items) {
                // Finds the document's existing line for this item by the foreign key columns.
                Partida partida = dao.queryBuilder().where().eq("documento_id", pagina.documento.idDocumento)
                        .and().eq("item_id", item.id).queryForFirst();
                // Tapping an element that sells item A twice gives one line of A with cantidad 2;
                // an element selling A and B adds one to each.
                if (partida == null) {
                    partida = new Partida();
                    partida.documento = pagina.documento;
                    partida.item = item;
                    partida.cantidad = 1;
                    partida.create();
                } else {
                    partida.cantidad++;
                    partida.update();
                }
            }
            // Reached only when every item was saved; a failure stops the loop, keeps earlier
            // items saved and skips the toast.
            Toast.makeText(getContext(), R.string.carrito_agregado, Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Configuracion.v("No se pudo agregar al carrito {0}", e.getMessage());
        }
        ((VistaDocumento) getContext()).actualizarCuentaCarrito();
    }

    /**
     * The purchase of the edition, as a pinch on a private page starts it. Access shows on the
     * page's next placement.
     */
    private void comprar() {
        try {
            // The callback does nothing; the purchase result is not used by this view.
            Entitlements.getEntitlements().comprar(Database.productoDeDocumento(pagina.documento.idDocumento),
                    new Callback<Entitlements.Acceso>() {
                        @Override
                        public void callback(Entitlements.Acceso acceso) {
                        }
                    });
        } catch (SQLException e) {
            Configuracion.v("Error obtener portada {0}", e.getLocalizedMessage());
        }
    }

    /**
     * Zones are in source pixels of one page; the right page of a double truck starts halfway.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float ancho = r - l;
        // An image 2000 pixels wide shown in a view 1000 wide gives a scale of 0.5.
        float escala = ancho / rectanguloImagen.width();
        float desplazamiento = segundaPaginaDT ? ancho / 2 : 0;
        for (Map.Entry<View, Elemento> zona : zonas.entrySet()) {
            RectF z = zona.getValue().zona();
            // With that scale, a zone starting at 100 on the right page of a double truck lands at
            // 100 times 0.5 plus 500, which is 550.
            int izquierda = Math.round(z.left * escala + desplazamiento);
            int arriba = Math.round(z.top * escala);
            int derecha = Math.round(z.right * escala + desplazamiento);
            int abajo = Math.round(z.bottom * escala);
            View vista = zona.getKey();
            // Children are measured here, at their zone's exact size, since this group does not
            // override onMeasure.
            vista.measure(MeasureSpec.makeMeasureSpec(derecha - izquierda, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(abajo - arriba, MeasureSpec.EXACTLY));
            vista.layout(izquierda, arriba, derecha, abajo);
        }
    }
}

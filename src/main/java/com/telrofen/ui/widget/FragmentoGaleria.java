/*
 * Full-screen image gallery. onCreateView fills imagenes from either an article's image media or
 * an effect's data URLs, builds a ViewPager over that list, and lays the toolbars over it. Each
 * page asks Descargas for its image, using the stored file or downloading it, and decodes it into
 * a zoomable view. Page changes update the "current of total" counter and caption through
 * mostrarTextos. The exit button finishes the host activity. The pager, counter and caption all
 * read the same list, so their positions must agree.
 */
package com.telrofen.ui.widget;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.TouchImageView;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery hosted by ActividadDeFragmento or ActividadDeFragmentoPF. It shows the
 * images of an article (EXTRA_ARTICULO) or the images an effect's data name (EXTRA_EFECTO), one
 * per page, with the toolbars of DialogoGaleria: exit, caption and "current of total".
 */
public class FragmentoGaleria extends Fragment
{

    /**
     * An absent argument reads as 0, which selects no article.
     */
    public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

    /**
     * Used only when no article id above 0 is given.
     */
    public static final String EXTRA_EFECTO = "EXTRA_EFECTO";

    /**
     * Shared by the adapter, counter and caption, and indexed by page position.
     */
    private final List<Imagen> imagenes = new ArrayList<>();

    /**
     * Set in onCreateView before the first mostrarTextos, which needs them.
     */
    private TextView paginas, caption;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cleared because the view can be created again on the same fragment.
        imagenes.clear();

        long idArticulo = getArguments().getLong(EXTRA_ARTICULO, 0);

        long idEfecto = getArguments().getLong(EXTRA_EFECTO, 0);

        try
        {
            // When both ids are above 0, the article wins and the effect is ignored.
            if(idArticulo > 0)
            {
                imagenesDeArticulo(DatabaseHelper.get(Articulo.class).queryForId(idArticulo));
            }
            else if(idEfecto > 0)
            {
                imagenesDeEfecto(DatabaseHelper.get(Efecto.class).queryForId(idEfecto));
            }
        }
        catch(SQLException e)
        {
            // Images gathered before the failure stay, and with none the gallery shows 0 of 0.
            e.printStackTrace();
        }

        RelativeLayout layout = new RelativeLayout(getActivity());

        layout.setBackgroundColor(Color.BLACK);

        View toolbars = inflater.inflate(R.layout.layout_dialog_galeria_toolbars, layout, false);

        paginas = (TextView)toolbars.findViewById(R.id.dialog_galeria_paginas);

        caption = (TextView)toolbars.findViewById(R.id.dialog_galeria_caption);

        toolbars.findViewById(R.id.dialog_galeria_salir).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Ends the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });

        ViewPager pager = new ViewPager(getActivity());

        pager.setAdapter(new Adapter());

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override public void onPageSelected(int position)
            {
                mostrarTextos(position);
            }
        });

        layout.addView(pager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the pager, so the toolbars are drawn over the images.
        layout.addView(toolbars);

        // Sets the texts for the first page, since the page change listener does not report the
        // page shown at start.
        mostrarTextos(0);

        return layout;
    }

    private void imagenesDeArticulo(Articulo articulo)
    {
        if(articulo == null)
        {
            return;
        }

        DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>()
        {
            @Override public void callback(Multimedia multimedia)
            {
                URL url = multimedia.urlArchivo();

                // Only image-type media with a URL are kept, so other media leave no empty pages.
                if(multimedia.tipo == Elemento.TipoElemento.IMAGEN.tipo && url != null)
                {
                    imagenes.add(new Imagen(url, multimedia.pathArchivo(), multimedia.caption));
                }
            }
        });
    }

    /**
     * Each datum's url is one image. It is kept in the document's folder as
     * efecto_<idEfecto>_<n>, as FragmentoVideo keeps an effect's video as efecto_<idEfecto>.
     */
    private void imagenesDeEfecto(final Efecto efecto)
    {
        if(efecto == null)
        {
            return;
        }

        // Effect images are stored in the folder of the effect's document.
        final File carpeta = Almacenamiento.pathDocumento(efecto.documento.idDocumento);

        DatabaseUtils.iterarCollecion(efecto.datos, new Callback<EfectoDato>()
        {
            @Override public void callback(EfectoDato dato)
            {
                try
                {
                    // The size before adding gives the index. For effect 12, the first datum is
                    // efecto_12_0 and the second efecto_12_1. A skipped datum takes no index.
                    File archivo = FileUtils.getFile(carpeta, "efecto_" + efecto.idEfecto + "_" + imagenes.size());

                    imagenes.add(new Imagen(new URL(dato.url), archivo, dato.texto));
                }
                catch(MalformedURLException e)
                {
                    // A datum whose url is not a valid URL is logged and gets no page.
                    Configuracion.v("Imagen de efecto sin URL valida: " + dato.url);
                }
            }
        });
    }

    /**
     * Example: with 5 images, position 2 shows 3 of 5 and the third caption. With none, it shows 0
     * of 0 and a blank caption.
     */
    private void mostrarTextos(int posicion)
    {
        if(imagenes.isEmpty())
        {
            paginas.setText(Configuracion.getString(R.string.galeria, 0, 0));

            caption.setText("");
        }
        else
        {
            paginas.setText(Configuracion.getString(R.string.galeria, posicion + 1, imagenes.size()));

            String texto = imagenes.get(posicion).caption;

            // A null caption shows as blank.
            caption.setText(texto == null ? "" : texto);
        }
    }

    private class Adapter extends PagerAdapter
    {

        @Override public int getCount()
        {
            // Zero pages when the list is empty.
            return imagenes.size();
        }

        @Override public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page gets its own view, which the download listener captures, so a late result
            // lands on its own page.
            final TouchImageView vista = new TouchImageView(container.getContext());

            vista.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            vista.setBackgroundColor(Color.BLACK);

            vista.setMaxZoom(5.0f);

            // The adapter adds the page to the container itself and returns the view as the page
            // key.
            container.addView(vista);

            final Imagen imagen = imagenes.get(position);

            // A stored file answers at once; a missing one is downloaded first. Either way the
            // image is decoded on the UI thread into this page's own view.
            Descargas.descargar(imagen.url, imagen.path, new DescargaListener(true)
            {
                @Override public void exito(URL url)
                {
                    // Decodes from the local file, not from the URL passed in.
                    vista.setImageBitmap(BitmapFactory.decodeFile(imagen.path.getAbsolutePath()));
                }
            });

            return vista;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The key is the view, so it can be removed directly, and isViewFromObject compares by
            // identity.
            container.removeView((View)object);
        }

        @Override public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    /**
     * One gallery page: the source URL, the local file it is stored in, and its caption, which may
     * be null.
     */
    private static class Imagen
    {

        final URL url;

        final File path;

        final String caption;

        Imagen(URL url, File path, String caption)
        {
            this.url = url;

            this.path = path;

            this.caption = caption;
        }
    }
}

/*
 * Shows the images of one article as a full-screen, swipeable gallery in a borderless dialog.
 * onCreateDialog loads the article, keeps each IMAGEN multimedia entry that has a URL, a local
 * file and a caption, and builds a pager of zoomable TouchImageView pages under a toolbar with a
 * close button, a page counter from R.string.galeria and the current caption. Each page reads its
 * image from the local file when it exists and otherwise decodes it from the URL on a background
 * task. A static field records the last instance made by newInstance until its view is destroyed,
 * which isShowing reports.
 */
package com.telrofen.ui.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;
import com.telrofen.utils.TouchImageView;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DialogoGaleria extends DialogFragment
{

    /**
     * Argument key for the article id; an id of 0 or less leaves the gallery empty.
     */
    public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

    private TouchViewPager pager;

    private TextView captionGaleria;

    /**
     * Holds the most recently built page; each instantiateItem call replaces it.
     */
    private TouchImageView touchImageView;

    /**
     * Set by newInstance and cleared in onDestroyView; it is shared by all instances, so it
     * reflects only the last one created.
     */
    private static DialogoGaleria dialogoGaleria;

    /**
     * Filled once in onCreateDialog; every entry has a non-null url, path and caption, which the
     * caption code relies on.
     */
    private List<ImagenGaleria> imagenes = new ArrayList<>();

    public static DialogoGaleria newInstance(long idArticulo)
    {
        dialogoGaleria = new DialogoGaleria();

        Bundle args = new Bundle();

        args.putLong(EXTRA_ARTICULO, idArticulo);

        dialogoGaleria.setArguments(args);

        return dialogoGaleria;
    }

    /**
     * True from newInstance until that dialog's view is destroyed, even before show is called.
     */
    public static boolean isShowing()
    {
        return dialogoGaleria != null;
    }

    @SuppressLint("SetJavaScriptEnabled") @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        RelativeLayout layout = new RelativeLayout(getActivity());

        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // Inflated with no parent; it is added to the root layout after the pager.
        View toolbars = layoutInflater.inflate(R.layout.layout_dialog_galeria_toolbars, null);

        ImageButton salir = (ImageButton)toolbars.findViewById(R.id.dialog_galeria_salir);

        captionGaleria = (TextView)toolbars.findViewById(R.id.dialog_galeria_caption);

        final TextView paginasGaleria = (TextView)toolbars.findViewById(R.id.dialog_galeria_paginas);

        long idArticulo = getArguments().getLong(EXTRA_ARTICULO);

        if(idArticulo > 0)
        {
            try
            {
                Articulo articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);

                // An article that is not stored leaves the gallery empty.
                if(articulo != null) DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>()
                {

                    @Override public void callback(Multimedia multimedia)
                    {
                        if(multimedia.tipo == Elemento.TipoElemento.IMAGEN.tipo)
                        {
                            URL url = multimedia.urlArchivo();

                            File path = multimedia.pathArchivo();

                            String caption = multimedia.caption;

                            // Entries missing any of the three are skipped, so the counter and the
                            // pager count only usable images.
                            if(url != null && path != null && caption != null)
                            {
                                imagenes.add(new ImagenGaleria(url, path, caption));
                            }
                        }
                    }
                });
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }

        salir.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                getDialog().dismiss();
            }
        });

        // With no images the counter gets 0 and 0, otherwise page 1 and the list size.
        if(imagenes.isEmpty())
        {
            paginasGaleria.setText(Configuracion.getString(R.string.galeria, 0, 0));
        }
        else
        {
            paginasGaleria.setText(Configuracion.getString(R.string.galeria, 1, imagenes.size()));
        }

        // The first image's caption is set here because ViewPager does not call onPageSelected for
        // the initial page.
        String caption = imagenes.isEmpty() ? "" : imagenes.get(0).caption;

        if(caption.length() == 0)
        {
            captionGaleria.setText("");
        }
        else
        {
            captionGaleria.setText(caption);
        }

        pager = new TouchViewPager(getActivity());

        pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Keeps up to six pages alive on each side of the current one, so up to 13 TouchImageViews
        // with decoded bitmaps can exist at once.
        pager.setOffscreenPageLimit(6);

        pager.setBackgroundColor(Color.BLACK);

        pager.setAdapter(new Adapter());

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override public void onPageSelected(int position)
            {
                // position is 0-based, so the counter gets position + 1: swiping to the third
                // image passes 3 and the total.
                paginasGaleria.setText(Configuracion.getString(R.string.galeria, position + 1, imagenes.size()));

                String caption = imagenes.get(position).caption;

                if(caption.length() == 0)
                {
                    captionGaleria.setText("");
                }
                else
                {
                    captionGaleria.setText(caption);
                }
            }
        });

        // RelativeLayout draws later children on top, so the toolbars added next cover the pager.
        layout.addView(pager);

        layout.addView(toolbars);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_No_Border);

        builder.setView(layout);

        return builder.create();
    }

    @Override public void onStart()
    {
        super.onStart();

        Dialog d = getDialog();

        // The dialog exists by onStart, so getDialog is non-null; removing the dim and filling the
        // window makes the gallery cover the screen.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();

        // Clears the static so isShowing reports false once the view is gone.
        dialogoGaleria = null;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        /* Set an animation style */
        getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_alpha_basico;
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Only acts for a retained fragment whose dialog exists; a null dismiss message means no
        // Message is sent when the dialog is dismissed.
        if(getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
    }

    private class Adapter extends PagerAdapter
    {

        @Override public int getCount()
        {
            return imagenes.size();
        }

        @Override public Object instantiateItem(ViewGroup container, int position)
        {
            // A new view per page; the view itself is the page key, as isViewFromObject checks.
            touchImageView = new TouchImageView(container.getContext());

            touchImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            touchImageView.setBackgroundColor(Color.BLACK);

            touchImageView.setMaxZoom(5.0f);

            // Added to pager directly; the adapter is set only on that pager, so it is the same
            // container that is passed in.
            pager.addView(touchImageView);

            /** se muestra la imagen obtenida */

            final ImagenGaleria imagen = imagenes.get(position);

            touchImageView.setTag(imagen);

            // A local file skips the network: it is decoded on the main thread and shown at once.
            if(imagen.path.exists())
            {
                Bitmap bmp = BitmapFactory.decodeFile(imagen.path.getAbsolutePath());

                BitmapDrawable d = new BitmapDrawable(getActivity().getResources(), bmp);

                touchImageView.setImageDrawable(d);
            }
            else
            {
                // This image's own page; touchImageView moves on to each page built after it.
                final TouchImageView pagina = touchImageView;

                // The bitmap is decoded straight from the URL stream in the background, then url
                // and path go to Descargas.descargar; once a file exists at path, later builds of
                // this page take the local branch above.
                new AsyncTask<Void, Void, Void>()
                {

                    Bitmap bmpURL = null;

                    @Override protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            URLConnection conn = imagen.url.openConnection();

                            InputStream in = conn.getInputStream();

                            /** Se decodifica la imagen directamente de la URL y se descarga al archivo local */

                            bmpURL = BitmapFactory.decodeStream(in);

                            in.close();

                            Descargas.descargar(imagen.url, imagen.path, new DescargaListener()
                            {
                                @Override public void exito(URL url)
                                {

                                }
                            });
                        }
                        catch(IOException e)
                        {
                            // A failed fetch leaves the page blank.
                            Configuracion.v("no se puede obtener imagen " + e.getMessage());
                        }

                        return null;
                    }

                    @Override protected void onPostExecute(Void resultado)
                    {
                        // decodeStream returns null for data it cannot decode, which also leaves
                        // the page empty.
                        if(bmpURL != null)
                        {
                            pagina.setImageBitmap(bmpURL);
                        }
                    }

                }.execute();
            }

            return touchImageView;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removing the view is enough, since instantiateItem returned the view itself as the
            // key.
            container.removeView((View)object);
        }

        @Override public boolean isViewFromObject(View view, Object object)
        {
            return (view == object);
        }
    }

    /**
     * Built only in onCreateDialog, and only with non-null url, path and caption.
     */
    private class ImagenGaleria
    {

        public URL url;

        public File path;

        public String caption;

        public ImagenGaleria(URL url, File path, String caption)
        {
            this.url = url;

            this.path = path;

            this.caption = caption;
        }
    }

    /**
     * ViewPager whose swiping can be switched off through scrollEnabled.
     */
    public class TouchViewPager extends ViewPager
    {

        boolean scrollEnabled = true;

        @Override @SuppressLint("ClickableViewAccessibility") public boolean onTouchEvent(MotionEvent event)
        {
            // With scrolling off it returns false without calling super, so the pager neither
            // pages nor consumes the gesture.
            return scrollEnabled && super.onTouchEvent(event);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event)
        {
            // Not intercepting leaves every touch to the child page, so a zoomed TouchImageView
            // can pan while scrolling is off.
            return scrollEnabled && super.onInterceptTouchEvent(event);
        }

        public void setScrollEnabled(boolean enabled)
        {
            this.scrollEnabled = enabled;
        }

        public TouchViewPager(Context context)
        {
            super(context);
        }
    }

}

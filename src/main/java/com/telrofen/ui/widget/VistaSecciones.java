/*
 * Loads the pages of a document on a background task and fills a horizontal strip of thumbnails,
 * one per page. The task reads each cajon and its pages from Database and builds two parallel
 * lists, pages and gotoPage targets. On the UI thread it copies both lists into the view,
 * refreshes the adapter and enables the toolbar button. Each thumbnail image is read from storage,
 * or downloaded first when the file is missing, and then placed by a TaskColocarImagen. A tap
 * looks up the target at the same index and sends it to VistaDocumento.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The sections panel of the toolbar: every page of the edition as a thumbnail in one strip, the
 * section name over the first page of each section. A tap opens that page. Once the pages are
 * loaded the toolbar's main button is enabled.
 */
public class VistaSecciones extends RecyclerView {
    /**
     * Parallel to destinos: index i in both lists is the same page. Both are filled only on the UI
     * thread, in onPostExecute.
     */
    private final List<Pagina> paginas = new ArrayList<>();
    /**
     * gotoPage target of each page, "cajon#n" with n counted from 1 within its cajon.
     */
    private final List<String> destinos = new ArrayList<>();

    public VistaSecciones(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setBackgroundColor(ContextCompat.getColor(context, R.color.fondo_secciones));
        setAdapter(new Adaptador());
    }

    public void setDocumento(Documento documento) {
        // The reading runs off the UI thread. The task holds the view weakly, so a view that is
        // gone by the time the task ends is simply skipped.
        new CargarPaginas(this, documento.idDocumento).execute();
    }

    public int altoVista() {
        // This is the last measured height, which is 0 before the view has been measured.
        return getMeasuredHeight();
    }

    private static class CargarPaginas extends AsyncTask<Void, Void, Void> {
        private final WeakReference<VistaSecciones> vista;
        private final long idDocumento;
        /**
         * These lists are private to the task while it runs in the background and are handed to
         * the view only in onPostExecute, so the adapter's lists are only ever touched on the UI
         * thread.
         */
        private final List<Pagina> paginas = new ArrayList<>();
        private final List<String> destinos = new ArrayList<>();

        CargarPaginas(VistaSecciones vista, long idDocumento) {
            this.vista = new WeakReference<>(vista);
            this.idDocumento = idDocumento;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Pages are grouped by cajon, in the order Database returns the cajones and the
                // pages within each one.
                for (BigDecimal cajon : Database.cajonesDeDocumento(idDocumento)) {
                    List<Pagina> delCajon = Database.paginasDeCajonEnDocumento(idDocumento, cajon);
                    for (int i = 0; i < delCajon.size(); i++) {
                        paginas.add(delCajon.get(i));
                        // The third page of cajon 3 gets "3#3". toPlainString avoids exponent
                        // notation, so a cajon of 1E+1 is written as "10".
                        destinos.add(cajon.toPlainString() + "#" + (i + 1));
                    }
                }
            } catch (Exception e) {
                // The error is only logged. Pages read before it stay in the lists, so the strip
                // can show part of the edition.
                Configuracion.v("No se pudieron leer las secciones {0}", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nada) {
            VistaSecciones vistaSecciones = vista.get();
            if (vistaSecciones == null) {
                return;
            }
            vistaSecciones.paginas.addAll(paginas);
            vistaSecciones.destinos.addAll(destinos);
            // Everything is refreshed at once, because the lists go from their old size to their
            // full size in a single step.
            vistaSecciones.getAdapter().notifyDataSetChanged();
            // The button is enabled only when the direct parent is a VistaToolbar; in any other
            // parent the pages still show.
            if (vistaSecciones.getParent() instanceof VistaToolbar) {
                ((VistaToolbar) vistaSecciones.getParent()).activarBotonToolbar();
            }
        }
    }

    /**
     * Holds the three child views and the image task last started for them, so a rebind can cancel
     * that task.
     */
    private static class Miniatura extends ViewHolder {
        final TextView seccion;
        final ImageViewRecicladora imagen;
        final TextView numero;
        TaskColocarImagen tarea;

        Miniatura(LinearLayout vista, TextView seccion, ImageViewRecicladora imagen, TextView numero) {
            super(vista);
            this.seccion = seccion;
            this.imagen = imagen;
            this.numero = numero;
        }
    }

    private class Adaptador extends Adapter<Miniatura> {
        @Override
        public int getItemCount() {
            return paginas.size();
        }

        @Override
        public Miniatura onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Each item has 4 dp of padding on every side, is 104 dp wide and takes the full
            // height of the strip.
            int margen = (int) Configuracion.dipApx(4);
            LinearLayout vista = new LinearLayout(context);
            vista.setOrientation(LinearLayout.VERTICAL);
            vista.setPadding(margen, margen, margen, margen);
            vista.setLayoutParams(new RecyclerView.LayoutParams((int) Configuracion.dipApx(104), ViewGroup.LayoutParams.MATCH_PARENT));
            TextView seccion = texto(context);
            ImageViewRecicladora imagen = new ImageViewRecicladora(context);
            TextView numero = texto(context);
            vista.addView(seccion);
            // With height 0 and weight 1, the image takes all the height left over by the two
            // one-line texts.
            vista.addView(imagen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            vista.addView(numero);
            return new Miniatura(vista, seccion, imagen, numero);
        }

        private TextView texto(Context context) {
            TextView texto = new TextView(context);
            texto.setLines(1);
            texto.setGravity(Gravity.CENTER);
            texto.setTextColor(ContextCompat.getColor(context, R.color.texto_secciones));
            return texto;
        }

        @Override
        public void onBindViewHolder(final Miniatura miniatura, int position) {
            Pagina pagina = paginas.get(position);
            String nombre = pagina.pagSeccionNombre == null ? "" : pagina.pagSeccionNombre;
            // The section name shows only where it differs from the previous page's name. Sections
            // A, A, B are labelled "A", "", "B"; a missing name counts as "".
            boolean primera = position == 0 || !nombre.equals(paginas.get(position - 1).pagSeccionNombre);
            miniatura.seccion.setText(primera ? nombre : "");
            miniatura.numero.setText(String.valueOf(pagina.numeroPagina));
            // Clearing the image stops a recycled holder from showing the previous page's
            // thumbnail while the new one loads.
            miniatura.imagen.setImageDrawable(null);
            miniatura.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than bind time because items can
                    // move. NO_POSITION means the holder has no place in the data any more, so the
                    // tap is ignored.
                    int posicion = miniatura.getAdapterPosition();
                    if (posicion != NO_POSITION) {
                        ((VistaDocumento) getContext()).gotoPage(destinos.get(posicion));
                    }
                }
            });
            cargar(miniatura, pagina);
        }

        /**
         * ImageViewRecicladora drops its bitmap on detach, so a view attached again without a new
         * bind loads its image again.
         */
        @Override
        public void onViewAttachedToWindow(Miniatura miniatura) {
            // An image that is already present is kept; only an emptied view is loaded again.
            int posicion = miniatura.getAdapterPosition();
            if (posicion != NO_POSITION && miniatura.imagen.getDrawable() == null) {
                cargar(miniatura, paginas.get(posicion));
            }
        }

        private void cargar(final Miniatura miniatura, final Pagina pagina) {
            // A file already on storage is placed at once. Otherwise it is downloaded first and
            // placed from the download's success callback.
            if (pagina.pathPagina().exists()) {
                colocar(miniatura, pagina);
            } else {
                Descargas.descargar(pagina.urlPagina(), pagina.pathPagina(), new DescargaListener(true) {
                    @Override
                    public void exito(URL url) {
                        int posicion = miniatura.getAdapterPosition();
                        // By the time the download ends, the holder may be bound to another page.
                        // Comparing the page objects by identity keeps a late download from
                        // placing the wrong image.
                        if (posicion != NO_POSITION && paginas.get(posicion) == pagina) {
                            colocar(miniatura, pagina);
                        }
                    }
                });
            }
        }

        private void colocar(Miniatura miniatura, Pagina pagina) {
            if (miniatura.tarea != null) {
                // Cancelling the earlier task keeps an older, slower load from overwriting the
                // image of the page now bound.
                miniatura.tarea.cancel(false);
            }
            // The image is decoded for a 200 × 200 target.
            miniatura.tarea = new TaskColocarImagen(miniatura.imagen, pagina.pathPagina(), new Point(200, 200), "");
            miniatura.tarea.execute();
        }
    }
}

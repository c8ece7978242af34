/*
 * Shows the RSS items of one effect as horizontally paged cards. onCreateView loads the Efecto
 * whose id comes in the arguments, builds a list of feed sections from whichever of two database
 * sources gives more entries, sends an analytics event and starts a ParserRSS task on the effect's
 * URL. When a parse returns items, they are appended to rssItems and the ViewPager gets a new
 * ViewPagerAdapter, which cuts the list into pages of five, each a two-row RecyclerView driven by
 * RSSAdapter. Choosing a section from the menu dialog clears the view and parses that section's
 * URL. seccionesRSS, adapterSecciones, rssItems, parserRSS and progressDialog are shared by all of
 * these paths.
 */
package com.telrofen.ui.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserRSS;
import com.telrofen.datos.RSSItem;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.ConstantesRevistas;
import com.telrofen.utils.ParseHTML;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment has an explicit constructor and reads its effect id from getArguments(), so it must
 * be created with an argument Bundle before onCreateView runs.
 */
@SuppressLint("ValidFragment")
public class FragmentoRSS_TB extends Fragment
{
	/**
	 * Argument key for the long id of the Efecto to show; a missing key reads as 0 and skips all
	 * database work.
	 */
	public static final String EXTRA_EFECTO = "EXTRA_EFECTO";
	/**
	 * Created at the end of onCreateView and returned as the whole view; generarListaDeItems and
	 * limpiarVista later set or remove its adapter.
	 */
	private ViewPager pager;
	private ParserRSS parserRSS;
	/**
	 * Filled only by a parse's onPostExecute and emptied by limpiarVista; every page the adapter
	 * builds reads slices of this list.
	 */
	private List<RSSItem> rssItems = new ArrayList<RSSItem>();
	/**
	 * Kept index-aligned with adapterSecciones: both get one entry per accepted section, in the
	 * same order, so row i of the dialog maps to seccionesRSS.get(i).
	 */
	private List<SeccionRSS> seccionesRSS = new ArrayList<SeccionRSS>();
	/**
	 * Replaced by a new dialog each time a parse starts and dismissed when that parse finishes.
	 */
	private ProgressDialog progressDialog;
	private ArrayAdapter<String> adapterSecciones;
	/**
	 * Stays null when the argument id is not positive; the parse and the analytics event both need
	 * it.
	 */
	private Efecto efecto;

	private class SeccionRSS
	{
		private String nombre, url;
	}

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
	 * fragment.
	 */
	public FragmentoRSS_TB()
	{
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is inflated with the activity's inflater rather than the one passed in, and
		// both RSS items are forced into the action bar.
		getActivity().getMenuInflater().inflate(R.menu.rss_menu, menu);
		menu.findItem(R.id.rss_website).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.rss_secciones).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu,inflater);
	}

	/**
	 * The website item opens a DialogoWeb on the contact site, or returns false without opening
	 * anything if one is already showing. The sections item opens the section picker. Every other
	 * case falls through to the superclass result.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int idItemMenu = item.getItemId();
		if (idItemMenu==R.id.rss_website)
		{
			if(!DialogoWeb.isShowing()) DialogoWeb.newInstance(Configuracion.urlContactoWebsite()).show(getFragmentManager(), "website");
			else return false;
		}
		if(idItemMenu==R.id.rss_secciones)
		{
			mostrarListaSecciones();
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		long idEfecto = getArguments().getLong(EXTRA_EFECTO,0);

        if(idEfecto > 0){
            QueryBuilder<Pagina,Long> qbSecciones = null;
            QueryBuilder<Seccion,Long> qbNombreSeccion = null;
            List<Seccion> listaSecciones = null;
            List<Pagina> listaPaginas = null;

            try
            {
                efecto = DatabaseHelper.get(Efecto.class).queryForId(idEfecto);
                enviarAnalytics();
                adapterSecciones = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
                qbSecciones = DatabaseHelper.get(Pagina.class).queryBuilder();
                // distinct() over the two selected columns yields one row per distinct section URL
                // and name pair used by this effect's document.
                qbSecciones.distinct().where().eq("documento_id", efecto.documento.idDocumento);
                qbSecciones.selectColumns("pagSeccionUrl").selectColumns("pagSeccionNombre");
                List<Pagina> paginasSinFiltrar = qbSecciones.query();
                listaPaginas = new ArrayList<Pagina>();

                for(Pagina pagina : paginasSinFiltrar)
                {
                    if(!pagina.pagSeccionUrl.isEmpty())
                        listaPaginas.add(pagina);
                }

                qbNombreSeccion = DatabaseHelper.get(Seccion.class).queryBuilder();
                // Only sections whose tipo is 2 or 3 are considered as the second source.
                qbNombreSeccion.where().eq("tipo",2).or().eq("tipo",3);
                List<Seccion> seccionesSinFiltrar = qbNombreSeccion.query();
                listaSecciones = new ArrayList<Seccion>();

                for(Seccion seccion : seccionesSinFiltrar){
                    if(!seccion.url.isEmpty())
                        listaSecciones.add(seccion);
                }

                String seccionSeleccionada = null;
				// The source with more usable entries wins, and a tie goes to the pages: 4 page
				// sections against 4 typed sections uses the pages.
				boolean preferirPaginas = listaPaginas.size()>=listaSecciones.size();
				if(preferirPaginas){
					for(Pagina pagina : listaPaginas)
					{
						// Entries lacking a URL or a name are skipped in both lists together,
						// which keeps seccionesRSS and adapterSecciones aligned.
						if(!TextUtils.isEmpty(pagina.pagSeccionUrl) && !TextUtils.isEmpty(pagina.pagSeccionNombre))
						{
							SeccionRSS seccionRSS = new SeccionRSS();
							seccionRSS.nombre = pagina.pagSeccionNombre;
							seccionRSS.url = pagina.pagSeccionUrl;
							seccionesRSS.add(seccionRSS);
							adapterSecciones.add(seccionRSS.nombre);
							// A section is marked as selected when its URL equals the effect's URL
							// as a string. If several match, the last one wins.
							if(efecto.urlEfecto()!=null && pagina.pagSeccionUrl.equals(efecto.urlEfecto().toString()))
								seccionSeleccionada = seccionRSS.nombre;
						}
					}
				} else {
					for(Seccion seccion : listaSecciones)
					{
						if(!TextUtils.isEmpty(seccion.url) && !TextUtils.isEmpty(seccion.nombre))
						{
							SeccionRSS seccionRSS = new SeccionRSS();
							seccionRSS.nombre = seccion.nombre;
							seccionRSS.url = seccion.url;
							seccionesRSS.add(seccionRSS);
							adapterSecciones.add(seccionRSS.nombre);
							String urlEfecto = null;
							if(efecto.urlEfecto()!=null) urlEfecto = efecto.urlEfecto().toString();
							if(urlEfecto!=null)
							{
								if(seccion.url.equals(urlEfecto))
									seccionSeleccionada = seccionRSS.nombre;
							}
						}
					}
				}

                // The action bar subtitle is only set when a section matched; otherwise it is left
                // as it was.
                if(seccionSeleccionada != null)
                {
                    if(getActivity().getActionBar()!=null)
                        getActivity().getActionBar().setSubtitle(seccionSeleccionada);
                }
            }
            catch(SQLException e){e.printStackTrace();}
        }

        // Parsing starts only when there is an effect with a URL; otherwise the pager is returned
        // with no adapter and stays empty.
        if(efecto!=null && efecto.urlEfecto()!=null)
        {
            parserRSS = new ParserRSS(efecto.urlEfecto())
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    // The dialog cannot be cancelled by the user, so it stays up until
                    // onPostExecute or onConfigurationChanged dismisses it.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(Configuracion.getString(R.string.espere));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(List<RSSItem> resultado)
                {
                    super.onPostExecute(resultado);
                    // A null result adds nothing and sets no adapter, but the progress dialog is
                    // still dismissed.
                    if(resultado!=null){
                        rssItems.addAll(resultado);
                        generarListaDeItems();
                    }
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            };
            parserRSS.execute();
        }
		else Configuracion.v("Sin efecto para RSS");

        // generarListaDeItems dereferences pager, so the pager must exist by the time the parse
        // delivers its result.
        pager = new ViewPager(container.getContext());
        return pager;
	}

    /**
     * Installs a fresh adapter over the current rssItems each time a parse succeeds, so the page
     * count is recomputed from the new list.
     */
    private void generarListaDeItems()
    {
        pager.setBackgroundColor(Color.WHITE);
        pager.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        pager.setLayoutParams(FrameLayoutParams.matchParentParams());
        pager.setAdapter(new ViewPagerAdapter());
    }

	/**
	 * The dialog rows come from adapterSecciones, and a click at position i reads the name and URL
	 * of seccionesRSS.get(i).
	 */
	private void mostrarListaSecciones()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.setTitle(Configuracion.app_name());
		alert.setAdapter(adapterSecciones, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				String nombreSeccion = seccionesRSS.get(i).nombre;
				if(nombreSeccion!=null && getActivity().getActionBar()!=null)
					getActivity().getActionBar().setSubtitle(nombreSeccion);
				// The view and item list are cleared before the new parse, so the new section's
				// items replace the old ones instead of being appended to them.
				limpiarVista();
				URL url = null;
				try
				{
					// A malformed section URL is only printed; the view has already been cleared,
					// so it stays empty and no parse starts.
					url = new URL(seccionesRSS.get(i).url);
					parserRSS = new ParserRSS(url)
					{
						@Override
						protected void onPreExecute()
						{
							super.onPreExecute();
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(Configuracion.getString(R.string.espere));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(false);
							progressDialog.show();
						}

						@Override
						protected void onPostExecute(List<RSSItem> resultado)
						{
							super.onPostExecute(resultado);
							if(resultado!=null){
								rssItems.addAll(resultado);
								generarListaDeItems();
							}
							if(progressDialog.isShowing())
								progressDialog.dismiss();
						}
					};
					parserRSS.execute();
				}
				catch(MalformedURLException e){e.printStackTrace();}
			}
		});
		AlertDialog dialogo = alert.create();
		WindowManager.LayoutParams params = dialogo.getWindow().getAttributes();
		// Window width and height here are in pixels, and Gravity.END places the list at the
		// trailing edge of the screen.
		params.windowAnimations = R.style.animacion_rss_menu_secciones;
		params.gravity = Gravity.END;
		params.width = 240;
		params.height = 480;
		dialogo.getWindow().setAttributes(params);
		dialogo.show();
	}

	/**
	 * On a configuration change the fragment does not rebuild itself: it cancels any running
	 * parse, drops the sections and the progress dialog, and finishes the host activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		limpiarVista();
		if(parserRSS!=null)
			parserRSS.cancel(true);
		if(seccionesRSS!=null && seccionesRSS.size()>0)
			seccionesRSS.clear();
		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
		getActivity().finish();
	}

	/**
	 * The adapter is detached before the list is emptied, so the pager no longer holds pages built
	 * from the items being removed.
	 */
	private void limpiarVista(){
		if( pager != null)
			pager.setAdapter(null);
		if(rssItems!=null && rssItems.size()>0)
			rssItems.clear();
	}

	private class ViewPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			// Five items a page; the last page takes the remainder, so 12 items give 3 pages.
			return (rssItems.size()+4)/5;
		}

		@Override
		public Object instantiateItem(ViewGroup contenedor, int pagina)
		{
			RecyclerView recycler = new RecyclerView(getActivity());
			recycler.setPadding(3,3,3,3);
			recycler.setBackgroundColor(Color.LTGRAY);
			recycler.setHasFixedSize(true);
			recycler.setItemAnimator(new DefaultItemAnimator());
			// Two rows that scroll horizontally; with the full-span first card this gives one
			// large card and the rest in smaller cells.
			recycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
			List<RSSItem> itemsPaginas = new ArrayList<RSSItem>();
			int maxItemsPagina = 5;
			int contador = 0;
			// This reduces to pagina*5. With 12 items, page 2 starts at index 10, and the loop
			// stops at the list end after items 10 and 11.
			int indice = pagina*maxItemsPagina+5-maxItemsPagina;

			while (indice<rssItems.size() && contador!=maxItemsPagina)
			{
				itemsPaginas.add(rssItems.get(indice));
				contador++;
				indice++;
			}

			// Page 0 and every even page use layout type 1, and odd pages use type 2, so the
			// layouts alternate 1, 2, 1, 2.
			if(pagina==0)
			{	//TIPO1:
				recycler.setAdapter(new RSSAdapter(itemsPaginas,1));
			}
			else
			{
				if(pagina%2==0)
				{
					//TIPO1
					recycler.setAdapter(new RSSAdapter(itemsPaginas,1));
				}
				else
				{
					//TIPO2
					recycler.setAdapter(new RSSAdapter(itemsPaginas,2));
				}
			}
			contenedor.addView(recycler);
			// The RecyclerView itself is the key object for this page, which is why
			// isViewFromObject compares identity and destroyItem removes it as a View.
			return recycler;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View vista, Object objeto)
		{
			return vista==objeto;
		}
	}

	/**
	 * Lays out the cards of one page. tipoVista is the field set by the pager, and
	 * onBindViewHolder reads this field, not the viewType argument of onCreateViewHolder, to shape
	 * the first card.
	 */
	private class RSSAdapter extends RecyclerView.Adapter<RSSAdapter.RSSViewHolder>
	{
		private List<RSSItem> itemsAdapter = new ArrayList<RSSItem>();
		private int tipoVista;

		public RSSAdapter(List<RSSItem> items,int tipoVista) {
			this.itemsAdapter = items;
			this.tipoVista = tipoVista;
		}

		public final class RSSViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{
            private final TextView category;
            private final TextView pubDate;
            private final TextView title;
            private final TextView creator;
            private final TextView description;
            private final ImageView imagenitem;
            private final LinearLayout layoutImagen;
            private final LinearLayout layoutTextos;

			RSSViewHolder(View itemView)
			{
				super(itemView);
				itemView.setOnClickListener(this);
				category = (TextView)itemView.findViewById(R.id.rss_categoria_item_tablet);
				pubDate = (TextView)itemView.findViewById(R.id.rss_fecha_item_tablet);
				title = (TextView)itemView.findViewById(R.id.rss_titulo_item_tablet);
				creator = (TextView)itemView.findViewById(R.id.rss_creator_item_tablet);
				description = (TextView)itemView.findViewById(R.id.rss_descripcion_item_tablet);
				imagenitem = (ImageView)itemView.findViewById(R.id.rss_imagen_item_tablet);
				layoutImagen = (LinearLayout)itemView.findViewById(R.id.rss_layout_imagen_tablet);
				layoutTextos = (LinearLayout)itemView.findViewById(R.id.rss_layout_textos_tablet);
			}

			@Override
			public void onClick(View vista)
			{
				// Tapping a card opens its link in a DialogoWeb, unless one is already showing.
				if(!DialogoWeb.isShowing())
					DialogoWeb.newInstance(itemsAdapter.get(getAdapterPosition()).getLink()).show(getFragmentManager(), "website");
			}
		}

		@Override
		public RSSViewHolder onCreateViewHolder(ViewGroup parent, int tipoVista)
		{
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final View view = inflater.inflate(R.layout.rss_cardview_tablet, parent, false);
			return new RSSViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RSSViewHolder holder, int i)
		{
			String categoria = itemsAdapter.get(i).getCategory();
			String fecha = itemsAdapter.get(i).getPubDate();
			String titulo = itemsAdapter.get(i).getTitle();
			String creator = itemsAdapter.get(i).getCreator();
			String descripcion = itemsAdapter.get(i).getDescription();
			// The description is run through ParseHTML.aTexto before it is set on the text view.
			String descripcionMarcadoEliminado = ParseHTML.aTexto(descripcion);
			Bitmap imagen = itemsAdapter.get(i).getBitmapItem();

			holder.category.setText(categoria);
			holder.title.setText(titulo);
			holder.creator.setText(creator);
			holder.description.setText(ParseHTML.aTexto(descripcionMarcadoEliminado));

			try
			{
				// Only the date's colour depends on the magazine id; every other revista keeps the
				// layout's colour.
				if(Configuracion.getIdRevista() == ConstantesRevistas.SEVEN_DAYS)
					holder.pubDate.setTextColor(Color.parseColor("#a0a627"));

				// The feed date is parsed in US locale so English day and month names are read,
				// then shown as month, day and time in the app's locale. If parsing fails, the raw
				// string is shown instead.
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				Date date = df.parse(fecha);
				DateFormat formatter = new SimpleDateFormat("MMM dd HH:mm",Configuracion.locale());
				String dateFormatted = formatter.format(date);
				holder.pubDate.setText(dateFormatted);
			}
			catch(ParseException e){holder.pubDate.setText(fecha);}

			// The available length comes from the y component of tamanoPantalla, less 6, which
			// equals the recycler's 3-pixel padding on both sides.
			int anchoTotal = Configuracion.tamanoPantalla(getActivity()).y-6;

			switch(tipoVista)
			{
				// Type 1: the first card spans both rows at half the length and shows the image;
				// the others take a quarter. With anchoTotal 1200 the first card is 600 and each
				// other card 300.
				case 1:
					if(i==0)
					{
						StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
						params.width = anchoTotal/2;
						params.setFullSpan(true);
						holder.itemView.setLayoutParams(params);
						holder.imagenitem.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(imagen));
						holder.imagenitem.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.imagenitem.getLayoutParams().width = anchoTotal/2;
						holder.imagenitem.requestLayout();
						// The image block and the text block below it each get half the screen's x
						// size minus the navigation bar height.
						int alto = Configuracion.tamanoPantalla(getActivity()).x/2-(int)Configuracion.getAltoBarraNavegacion();
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,alto);
						params1.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
						holder.layoutImagen.setLayoutParams(params1);
						params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,alto);
						params1.addRule(RelativeLayout.BELOW,R.id.rss_layout_imagen_tablet);
						holder.layoutTextos.setLayoutParams(params1);
						holder.description.setMaxLines(6);
					}
					if(i!=0){
						StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
						params.width = anchoTotal/4;
						// Holders are recycled, so non-first cards clear any image left from an
						// earlier bind and reset full span.
						holder.imagenitem.setImageBitmap(null);
						params.setFullSpan(false);
						holder.itemView.setLayoutParams(params);
					}
					break;
				// Type 2: the first card takes the whole length, with the image at half minus 3.
				// With anchoTotal 1200 the card is 1200 and the image 597.
				case 2:
					if(i==0)
					{
						holder.imagenitem.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(imagen));
						holder.imagenitem.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.imagenitem.getLayoutParams().width = anchoTotal/2-3;
						holder.imagenitem.requestLayout();
						holder.description.setMaxLines(6);
						StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
						params.width = anchoTotal;
						holder.itemView.setLayoutParams(params);
					}
					if(i!=0){
						StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
						params.width = anchoTotal/4;
						holder.imagenitem.setImageBitmap(null);
						params.setFullSpan(false);
						holder.itemView.setLayoutParams(params);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public int getItemCount()
		{
			return itemsAdapter.size();
		}
	}

	/**
	 * Sends one Power-Flip "rss" event whose label is the package, the period, the drawer number
	 * and the effect URL joined into a slash path. Nothing is sent when the effect has no URL.
	 * efecto must already be loaded, which is why it is called right after the query.
	 */
	private void enviarAnalytics()
	{
		String cajon = String.valueOf(VistaDocumento.cajonD);
		String periodo = VistaDocumento.periodoD;
		String package_name = Configuracion.ga_package_name();
		String url = null;

		if(efecto.urlEfecto()!=null)
		{
			url = efecto.urlEfecto().toString();
			Analytics.evento("Power-Flip","rss",package_name.concat("/").concat(periodo).concat("/cajon/").concat(cajon).concat("/url/").concat(url),0L);
		}
	}
}

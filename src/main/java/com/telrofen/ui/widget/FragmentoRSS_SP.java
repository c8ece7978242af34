/*
 * Shows an RSS feed as a tappable list for a stored effect record and lets the user switch among
 * feed sections. onCreateView loads the Efecto by the id in its arguments, builds a section list
 * from Pagina or Seccion rows, then starts a ParserRSS whose result is appended to rssItems and
 * bound through RSSAdapter by generarListaDeItems. The options menu opens a website dialog or a
 * section picker; picking a section clears the list with limpiarVista and runs a new parser on
 * that section's URL. rssItems, seccionesRSS and adapterSecciones are shared between creation, the
 * picker and the adapter, so each section's index in seccionesRSS must match its row in
 * adapterSecciones. onDestroy clears the lists, cancels the running parser and dismisses the
 * progress dialog.
 */
package com.telrofen.ui.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.ConstantesRevistas;
import com.telrofen.utils.ParseHTML;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentoRSS_SP extends Fragment {
	
	/**
	 * Argument key under which the caller passes the Efecto database id as a long; a missing value
	 * reads as 0, which skips loading entirely.
	 */
	public final static String EXTRA_EFECTO = "EXTRA_EFECTO";
	
	private Efecto efecto;
	private View rootView;
	private ProgressDialog progressDialog;
	private ParserRSS parserRSS;
	private ListView items;
	/**
	 * Filled by each parser result and read by position in the click listener, so its order must
	 * match the adapter rows.
	 */
	private List<RSSItem> rssItems = new ArrayList<RSSItem>();
	private List<Bitmap> imagenItems = new ArrayList<Bitmap>();
	/**
	 * Kept parallel to adapterSecciones: each entry is added to both in the same step, so the
	 * dialog's selected index finds the matching name and URL here.
	 */
	private List<SeccionRSS> seccionesRSS = new ArrayList<SeccionRSS>();
	private ArrayAdapter<String> adapterSecciones;
	
	
	/**
	 * Without this the fragment would never receive onCreateOptionsMenu for the RSS menu.
	 */
	public FragmentoRSS_SP() {
		super();
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    getActivity().getMenuInflater().inflate(R.menu.rss_menu, menu);
	    // Both items are forced into the action bar instead of the overflow menu.
	    menu.findItem(R.id.rss_website).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    menu.findItem(R.id.rss_secciones).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.rss_website) {
			// While a website dialog is already shown, a second tap returns false instead of
			// stacking another one.
			if ( DialogoWeb.isShowing())
				return false;
				DialogoWeb.newInstance(Configuracion.urlContactoWebsite())
					.show(getFragmentManager(), "website");
		}
		if (id == R.id.rss_secciones) {
			mostrarListaSecciones();
		}
		// Both branches fall through here, so a handled item still returns whatever the superclass
		// returns.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//INICIO HACK: 
		//Permite operaciones de red en el hilo principal
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		//FIN HACK: 
		
		rootView = inflater.inflate(R.layout.rss_layout_smartphone, container, false);
		
		// A missing or zero id leaves efecto null, so no sections are built and the else branch
		// below logs instead of fetching.
		long idEfecto = getArguments().getLong(EXTRA_EFECTO, 0);
		if (idEfecto > 0) {
			try {
				efecto = DatabaseHelper.get(Efecto.class).queryForId(idEfecto);
				
				enviarAnalytics();
				
				adapterSecciones = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
				QueryBuilder<Pagina, Long> qb = DatabaseHelper.get(Pagina.class).queryBuilder();
				// Distinct selection of only the section URL and name columns yields one Pagina
				// per URL and name pair of this document; other fields of these objects are not
				// loaded.
				qb.distinct().where().eq("documento_id", efecto.documento.idDocumento);
				qb.selectColumns("pagSeccionUrl").selectColumns("pagSeccionNombre");
				List<Pagina> conUrlPagina = new ArrayList<Pagina>();
				for (Pagina p : qb.query()) {
					if (!p.pagSeccionUrl.isEmpty()) {
						conUrlPagina.add(p);
					}
				}
				
				QueryBuilder<Seccion, Long> qbSeccion = DatabaseHelper.get(Seccion.class).queryBuilder();
				// Sections of type 2 or 3 are taken from the whole table, not filtered by
				// document.
				qbSeccion.where().eq("tipo", 2).or().eq("tipo", 3);
				List<Seccion> conUrlSeccion = new ArrayList<Seccion>();
				for (Seccion s : qbSeccion.query()) {
					if (!s.url.isEmpty()) {
						conUrlSeccion.add(s);
					}
				}
				
				String tituloActionBar = null; //Actualiza el titulo del Actionbar con la Seccion actual
				
				//Arma el menu con las url de Pagina si encuentra igual o mas, de otra forma con las url de Seccion
				if (conUrlPagina.size() >= conUrlSeccion.size()) {
					// Pages win ties: with 3 page URLs and 3 section URLs the page list is used,
					// with 2 against 5 the section list is used.
					for (Pagina p : conUrlPagina) {
						if (!TextUtils.isEmpty(p.pagSeccionUrl) && !TextUtils.isEmpty(p.pagSeccionNombre)) {	
							SeccionRSS sr = new SeccionRSS();
							sr.nombre = p.pagSeccionNombre;
							sr.url = p.pagSeccionUrl;
							seccionesRSS.add(sr);
							adapterSecciones.add(sr.nombre);
							// When the effect's own feed URL equals a section URL, that section's
							// name becomes the subtitle; if several match, the last one wins.
							if (efecto.urlEfecto() != null && p.pagSeccionUrl.equals(efecto.urlEfecto().toString())) {
								tituloActionBar = sr.nombre;
							}
						}
					}
				} else {
					for (Seccion s : conUrlSeccion) {
						if (!TextUtils.isEmpty(s.url) && !TextUtils.isEmpty(s.nombre)) {	
							SeccionRSS sr = new SeccionRSS();
							sr.nombre = s.nombre;
							sr.url = s.url;
							seccionesRSS.add(sr);
							adapterSecciones.add(sr.nombre);
							String urlEfecto = efecto.urlEfecto() != null ? efecto.urlEfecto().toString() : null;
							if (urlEfecto != null && s.url.equals(urlEfecto)) {
								tituloActionBar = sr.nombre;
							}
						}
					}
				}
				
				// getActionBar can return null when the activity has no action bar, so the
				// subtitle is only set when both exist.
				if (tituloActionBar != null && getActivity().getActionBar() != null) {
					getActivity().getActionBar().setSubtitle(tituloActionBar);
				}
				
			} catch (SQLException e) {
				// If queryForId itself fails, efecto stays null and no feed is requested; a later
				// failure keeps efecto and the feed still loads with whatever sections were
				// gathered.
				e.printStackTrace();
			}
		}

		if (efecto != null && efecto.urlEfecto() != null) {
			
			// Anonymous subclass adds a blocking progress dialog before the parse and fills the
			// list afterwards.
			parserRSS = new ParserRSS(efecto.urlEfecto()) {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// Orientation is locked to portrait for this first load only; the section
					// reload below does not change it.
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(Configuracion.getString(R.string.espere));
					progressDialog.setIndeterminate(true);
					// Not cancelable, so the dialog stays until onPostExecute dismisses it.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				
				@Override
				protected void onPostExecute(List<RSSItem> result) {
					super.onPostExecute(result);
					
					// A null result leaves the list untouched and only closes the dialog.
					if (result != null) {
						// Results are appended, not replaced, which is why a section switch clears
						// rssItems first through limpiarVista.
						rssItems.addAll(result);
						generarListaDeItems();
					}
					
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
				
			};
			parserRSS.execute();
			
		} else {
			Configuracion.v("Sin efecto para RSS");
		}
		
		return rootView;
	}
	
	
	private void generarListaDeItems()  {
		items = (ListView) rootView.findViewById(R.id.rss_listview);
		// A fresh adapter over the same rssItems list is set on every load, replacing the one
		// limpiarVista removed.
		items.setAdapter(new RSSAdapter(rssItems));
		
		items.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getActivity(), ActividadDeFragmento.class);
				i.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
				// position indexes rssItems directly, valid because the adapter wraps this very
				// list.
				i.putExtra(FragmentoWeb.EXTRA_URL, rssItems.get(position).getLink());
				startActivity(i);
			}
		});
	}
	
	
	private void mostrarListaSecciones() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_info);  
		builder.setTitle(Configuracion.app_name());
		// The adapter supplies the names; which is the row index and is used to look up the
		// parallel entry in seccionesRSS.
		builder.setAdapter(adapterSecciones, new DialogInterface.OnClickListener() {  
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	//Seccion seleccionada
		    	limpiarVista();
		    	// limpiarVista runs first so the new section's items are not appended after the
		    	// old ones.
		    	String seccionSeleccionada = seccionesRSS.get(which).nombre;
		    	if (seccionSeleccionada != null && getActivity().getActionBar() != null) {
					getActivity().getActionBar().setSubtitle(seccionSeleccionada);
				}
				try {
					// A malformed section URL is only logged; the list stays empty and no parser
					// starts.
					URL urlSeccionRSS = new URL(seccionesRSS.get(which).url);
					parserRSS = new ParserRSS(urlSeccionRSS) {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(Configuracion.getString(R.string.espere));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(false);
							progressDialog.show();
						}
						
						@Override
						protected void onPostExecute(List<RSSItem> result) {
							super.onPostExecute(result);
							
							if (result != null) {
								rssItems.addAll(result);
								generarListaDeItems();
							}
							
							if (progressDialog.isShowing())
								progressDialog.dismiss();
						}
						
					};
					parserRSS.execute();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
		    }  
		});		
		final AlertDialog alertDialog = builder.create();
		WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
	    layoutParams.windowAnimations = R.style.animacion_rss_menu_secciones;
	    // Opens against the end edge with its own window animation; width and height are window
	    // layout values in pixels.
	    layoutParams.gravity = Gravity.END;
	    layoutParams.width = 240;
	    layoutParams.height = 480;
        alertDialog.getWindow().setAttributes(layoutParams);
		alertDialog.show();
		
	}

	private class RSSAdapter extends BaseAdapter {
    	
    	/**
    	 * Same list instance as rssItems, so clearing that field also empties what this adapter
    	 * reports.
    	 */
    	final List<RSSItem> itemList;
    	
		public RSSAdapter(List<RSSItem> lista) {
			this.itemList = lista;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public Object getItem(int id) {
			return itemList.get(id);
		}

		@Override
		public long getItemId(int id) {
			// The row position doubles as the item id.
			return id;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int index, View row, ViewGroup vg) {
			
			FilaRSS filaRSS;
	        LayoutInflater inflater = getActivity().getLayoutInflater();
	        
	        // New rows are inflated and their child views cached in a FilaRSS tag; recycled rows
	        // reuse that tag and skip findViewById.
	        if (row == null) {
	        	filaRSS = new FilaRSS();
	        	row = inflater.inflate(R.layout.rss_layout_row_smartphone, null);
	        	
	        	filaRSS.item_categoria = (TextView) row.findViewById(R.id.rss_categoria_item);
	        	filaRSS.item_fecha = (TextView) row.findViewById(R.id.rss_fecha_item);
	        	filaRSS.item_titulo = (TextView) row.findViewById(R.id.rss_titulo_item);
	        	filaRSS.item_creador = (TextView) row.findViewById(R.id.rss_creator_item);
	        	filaRSS.item_descripcion = (TextView) row.findViewById(R.id.rss_descripcion_item);
	        	filaRSS.item_imagen = (ImageView) row.findViewById(R.id.rss_imagen_item);       	
	        	row.setTag(filaRSS);
	        } else {
	            filaRSS = (FilaRSS) row.getTag();
	        }
	        
	        filaRSS.item_categoria.setText(itemList.get(index).getCategory());
	        
	        try {
	            // Expects pubDate in the RSS day, date, time and zone form with English names,
	            // then reformats it as month, day and time in the app's locale.
	            SimpleDateFormat input = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	            Date date = input.parse(itemList.get(index).getPubDate());
	            SimpleDateFormat output = new SimpleDateFormat("MMM dd HH:mm", Configuracion.locale());
	    		String cadenaFecha = output.format(date);       
	    		
	            filaRSS.item_fecha.setText(cadenaFecha);
	        }
	        catch (ParseException e)
	        {
	            // An unparsable date is shown as the raw pubDate text.
	            filaRSS.item_fecha.setText(itemList.get(index).getPubDate());
	        }
	        // Only for this magazine id the date text gets a different color.
	        if (Configuracion.getIdRevista() == ConstantesRevistas.SEVEN_DAYS)
	        	filaRSS.item_fecha.setTextColor(Color.parseColor("#a0a627"));
	        
	        filaRSS.item_titulo.setText(itemList.get(index).getTitle());
	        filaRSS.item_creador.setText(itemList.get(index).getCreator());
	        filaRSS.item_descripcion.setText(ParseHTML.aTexto(itemList.get(index).getDescription()));
	        filaRSS.item_imagen.setImageBitmap(itemList.get(index).getBitmapItem());
                
            // The image view is collapsed when the item has no bitmap, so the text takes its
            // space.
            Bitmap bitmap = ((BitmapDrawable) filaRSS.item_imagen.getDrawable()).getBitmap();
            if (bitmap == null) {
            	filaRSS.item_imagen.setVisibility(View.GONE);
            } else {
            	filaRSS.item_imagen.setVisibility(View.VISIBLE);
            }

			return row;
		}

    }
    /**
     * Holder stored in each row's tag so recycled rows reach their views directly.
     */
    private static class FilaRSS {
    	private TextView item_categoria;
    	private TextView item_fecha;
    	private TextView item_creador;
    	private TextView item_titulo;
    	private TextView item_descripcion;
    	private ImageView item_imagen;
    }
	
    /**
     * Each step is null-checked; also called from onDestroy after the view may be gone.
     */
    private void limpiarVista() {
		if (items != null)
			items.setAdapter(null);
		if (rssItems != null && rssItems.size() > 0)
			rssItems.clear();
		if (imagenItems != null && imagenItems.size() > 0)
			imagenItems.clear();
	}
    
    private void enviarAnalytics() {
		// The event label is built as package/period/cajon/position/url/feedUrl; with package p,
		// period x and drawer 2 it reads p/x/cajon/2/url/ followed by the feed URL.
		String posicionCajon = String.valueOf(VistaDocumento.cajonD);
		String periodo = VistaDocumento.periodoD;
		String ruta = Configuracion.ga_package_name();
		// No event is sent when the effect has no feed URL.
		if (efecto.urlEfecto() != null) {
			Analytics.evento("Power-Flip", "rss", 
					ruta.concat("/").concat(periodo).concat("/cajon/").concat(posicionCajon).concat("/url/").concat(efecto.urlEfecto().toString()), 0L);
		}
	}
    
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		limpiarVista();
		
		if (parserRSS != null) {
			// Requests cancellation of a parse still in progress as the fragment goes away.
			parserRSS.cancel(true);
		}
		
		if (seccionesRSS != null && seccionesRSS.size() > 0)
			seccionesRSS.clear();
		
		// Closes a dialog left open by an unfinished load.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Name and URL of one entry in the section picker.
	 */
	private class SeccionRSS {
		private String nombre;
		private String url;
	}


}

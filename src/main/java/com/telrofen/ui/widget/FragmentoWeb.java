/*
 * Shows the web page whose URL comes from the arguments in a WebView that the fragment builds
 * itself. Menu items move back and forward through its history. A menu item shows a spinner while
 * a page loads, and the action bar subtitle shows the URL and then the page title. On creation, a
 * progress dialog runs on a fixed timer that is not tied to the real page load. The WebView
 * follows the fragment's pause and resume, and it is cleared and destroyed with the view.
 */
package com.telrofen.ui.widget;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

/**
 * El fragmento renderiza la pagina web cuya URL recibe en sus argumentos.
 *
 */
public class FragmentoWeb extends Fragment {

	/**
	 * Argument key for the page URL as a string; without it the WebView stays blank.
	 */
	public static final String EXTRA_URL = "FragmentoWeb.URL";
	/**
	 * Null before onCreateView and after onDestroyView or onDetach, which is why the menu handler
	 * checks it.
	 */
	private WebView vistaWeb;
	private ActionBar actionBar;
	private ProgressDialog progressDialog;
	/**
	 * Null until the menu is created, so the page callbacks check it before swapping its action
	 * view.
	 */
	private MenuItem actualizando;

	public FragmentoWeb() {
		// Without this call, onCreateOptionsMenu is never invoked for the fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.web_menu, menu);
		actualizando = menu.findItem(R.id.actualizando);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both ids are checked separately, and the item is not consumed, so the super result is
		// returned.
		if (vistaWeb != null) {
			if (item.getItemId() == R.id.regresar) {
				vistaWeb.goBack();
			}
			if (item.getItemId() == R.id.adelante) {
				vistaWeb.goForward();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The timed dialog starts before the WebView exists and runs for a fixed time, whatever
		// the page does.
		new DialogoPrevio().execute();
		actionBar = getActivity().getActionBar();
		vistaWeb = new WebView(getActivity());
		vistaWeb.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		vistaWeb.setFocusable(true);
		// A wide viewport with overview mode fits the page width to the screen at first; zoom is
		// allowed, but its on-screen buttons are hidden further down.
		vistaWeb.getSettings().setUseWideViewPort(true);
		vistaWeb.getSettings().setLoadWithOverviewMode(true);
		vistaWeb.getSettings().setJavaScriptEnabled(true);
		vistaWeb.getSettings().setAllowFileAccess(true);
		vistaWeb.getSettings().setSupportZoom(true);
		vistaWeb.getSettings().setBuiltInZoomControls(true);
		vistaWeb.getSettings().setSupportMultipleWindows(true);
		vistaWeb.getSettings().setDomStorageEnabled(true);
		vistaWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		vistaWeb.getSettings().setDisplayZoomControls(false);
		vistaWeb.setWebChromeClient(new WebChromeClient());
		String urlAbrir = null;
		if (getArguments() != null) {
			urlAbrir = getArguments().getString(EXTRA_URL);
			if (urlAbrir != null && !urlAbrir.startsWith("http")) {
				urlAbrir = "http://".concat(urlAbrir);
			}
		}
		vistaWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (actionBar != null) {
					actionBar.setSubtitle(url);
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (actualizando != null) {
					// The spinner layout stays on the menu item until onPageFinished clears it.
					actualizando.setActionView(R.layout.action_bar_progress);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once the page finishes, its title replaces the URL in the subtitle.
				if (view.getTitle() != null && actionBar != null) {
					actionBar.setSubtitle(view.getTitle());
				}
				if (actualizando != null) {
					actualizando.setActionView(null);
				}
			}

			/* Rechazar certificados invalidos */
			@Override
			public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				// Cancelling stops any page whose certificate fails the check.
				handler.cancel();
			}
		});
		// With no URL the view stays blank, while the timed dialog still runs.
		if (urlAbrir != null) {
			vistaWeb.loadUrl(urlAbrir);
			if (actionBar != null) {
				actionBar.setSubtitle(urlAbrir);
			}
		}
		return vistaWeb;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The dialog is dismissed on rotation so it does not outlive its window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing the WebView here, and resuming it below, pauses and resumes its page processing
		// along with the fragment.
		vistaWeb.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		vistaWeb.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timed dialog closes with its screen; its timer's later dismiss then does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Cache and history are cleared before destroy, and the field is nulled so that later menu
		// calls skip the view.
		vistaWeb.clearCache(true);
		vistaWeb.clearHistory();
		vistaWeb.destroy();
		vistaWeb = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		vistaWeb = null;
	}

	/**
	 * Fake progress: it only waits on a timer and moves the bar, without tracking the page.
	 */
	private class DialogoPrevio extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// The dialog is stored in the fragment's field so that a configuration change or the
			// view's destruction can dismiss it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(Configuracion.getString(R.string.cargando_modulo_web));
			progressDialog.setMessage(Configuracion.getString(R.string.espere));
			// It cannot be cancelled by the user, so it closes only at the end of the timer or
			// through a lifecycle dismiss.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// wait needs the monitor held, and nothing notifies it, so each wait lasts the
				// full 850 ms unless the thread is interrupted.
				synchronized (this) {
					int count = 0;
					// Count runs from 0 to 4, so there are five waits, about 4.25 s in total, with
					// progress updates of 25, 50, 75, 100 and 125.
					while (count <= 4) {
						this.wait(850);
						++count;
						publishProgress(count * 25);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop early; onPostExecute still runs and dismisses the
				// dialog.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
		}
	}
}

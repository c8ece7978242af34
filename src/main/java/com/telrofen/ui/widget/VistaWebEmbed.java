package com.telrofen.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telrofen.datos.modelo.Elemento;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Shows either a remote page or a downloaded zip's index.html in a full-size WebView, with a
 * horizontal progress bar along the bottom edge.
 */
public class VistaWebEmbed extends RelativeLayout{

    private WebView vistaWeb;
    private ProgressBar vistaProgreso;

    @SuppressLint("SetJavaScriptEnabled")
    public VistaWebEmbed(Context context) {
        super(context);

        vistaWeb = new WebView(context);

        vistaWeb.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        vistaWeb.setFocusable(true);

        WebSettings settings = vistaWeb.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDisplayZoomControls(false);


        vistaWeb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        vistaWeb.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Handled: the WebView does not load the URL a second time.
                return true;
            }

        });

        vistaWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                super.onProgressChanged(view, progress);

                // The bar is hidden once loading reaches 99 or more, so it disappears even if 100
                // is never reported.
                if (progress >= 99) {
                    vistaProgreso.setVisibility(GONE);
                } else {
                    vistaProgreso.setProgress(progress);
                    vistaProgreso.setVisibility(VISIBLE);
                }
            }
        });

        addView(vistaWeb);

        // Created after the WebView but before any page loads, so the progress callback above
        // never sees it unassigned.
        vistaProgreso = new ProgressBar(context,null, android.R.attr.progressBarStyleHorizontal);
        vistaProgreso.setIndeterminate(false);
        LayoutParams layoutProgreso = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom so it overlays the page rather than pushing it down.
        layoutProgreso.addRule(ALIGN_PARENT_BOTTOM);

        vistaProgreso.setLayoutParams(layoutProgreso);
        addView(vistaProgreso);

    }

    /**
     * Remote URLs load directly. Zip URLs are downloaded first and then served from the extracted
     * local copy.
     */
    public void setElemento(final Elemento elemento) {

        if(elemento.url.endsWith(".zip")){
            final File pathZip = elemento.getPath();
            // The suffix is appended directly: "/x/a.zip" becomes "/x/a.zipunzipped".
            final File pathUnziped = new File(pathZip.getAbsolutePath()+"unzipped");

            // exito runs on the UI thread, where the WebView must be used and where a detach
            // nulls it.
            Descargas.descargar(elemento.getURL(), elemento.getPath(), new DescargaListener(true) {
                @Override
                public void exito(URL url) {

                    // Extraction runs only when the folder is absent, so an existing folder is
                    // reused as is; a failed extraction leaves none.
                    if(pathZip.exists() && !pathUnziped.exists())
                        try {
                            unzipElemento(pathZip,pathUnziped);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A partial folder would be taken as extracted on the next open.
                            FileUtils.deleteQuietly(pathUnziped);
                        }

                    File indexFile = FileUtils.getFile(pathUnziped,"index.html");

                    // If the archive has no index.html at its root, or the view has left the
                    // window, nothing is loaded.
                    if(indexFile.exists() && vistaWeb != null){
                        vistaWeb.loadUrl(Uri.fromFile(indexFile).toString());
                    }

                }
            });

        }else {
            vistaWeb.loadUrl(elemento.url);
        }
    }

    /**
     * Extracts every entry of zip into toDir. toDir is created one level deep only, so its parent
     * must already exist; the folders of the entries are created as needed.
     */
    private void unzipElemento(File zip,File toDir) throws IOException {

        if(!toDir.exists()){
            toDir.mkdir();
        }

        // The trailing separator keeps a sibling such as "/x/a.zipunzippedX" from passing the
        // prefix test below.
        String rutaDestino = toDir.getCanonicalPath() + File.separator;

        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zip));
        ZipEntry entry;

        while ((entry = zipInputStream.getNextEntry()) != null){

            File file = FileUtils.getFile(toDir,entry.getName());

            // Ignora entradas cuya ruta sale del directorio destino
            if(!file.getCanonicalPath().startsWith(rutaDestino)){
                zipInputStream.closeEntry();
                continue;
            }

            if(entry.isDirectory())
                file.mkdir();
            else {
                // Archives often list no entry for a folder.
                file.getParentFile().mkdirs();
                FileOutputStream salida = new FileOutputStream(file);
                try {
                    IOUtils.copy(zipInputStream,salida);
                } finally {
                    salida.close();
                }
            }

            zipInputStream.closeEntry();
        }

        zipInputStream.close();
    }

    /**
     * The WebView is destroyed on detach and the field nulled, so this instance cannot be reused
     * after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(vistaWeb != null){
            vistaWeb.clearCache(true);
            vistaWeb.clearHistory();
            vistaWeb.destroy();
            removeView(vistaWeb);
            vistaWeb = null;
        }
    }
}

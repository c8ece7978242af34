/*
 * Fetches an RSS feed on a background thread and turns each item element into an RSSItem.
 * doInBackground opens the URL stream, passes it to leer and closes it, and any exception gives a
 * null result instead of a list. leer walks the start tags with a pull parser: an item tag begins
 * a new RSSItem, and the known child tags fill the latest one. The url of an enclosure is fetched
 * right away through imagen, so each image download adds to the task's run time.
 */
package com.telrofen.datos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Xml;

import com.telrofen.Configuracion;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Descarga y lee los item de un feed RSS 2.0. La imagen de cada item (su enclosure) se descarga
 * aquí, fuera del hilo de UI. El resultado es null si algo falla.
 */
public class ParserRSS extends AsyncTask<Void, Void, List<RSSItem>> {

    private final URL url;

    public ParserRSS(URL url) {
        this.url = url;
    }

    @Override
    protected List<RSSItem> doInBackground(Void... params) {
        try {
            InputStream is = url.openStream();
            try {
                return leer(is);
            } finally {
                // Closed in finally, so the stream is released even when leer throws.
                is.close();
            }
        } catch (Exception e) {
            Configuracion.v("Error leyendo RSS {0}", e);
            return null;
        }
    }

    private List<RSSItem> leer(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(is, null);
        List<RSSItem> items = new ArrayList<>();
        // Stays null until the first item tag, so channel-level tags such as the feed's own title
        // are ignored.
        RSSItem item = null;
        // Checks isCancelled on each event; on cancel the items read so far are returned, and
        // AsyncTask hands them to onCancelled, not onPostExecute.
        for (int evento = parser.getEventType(); evento != XmlPullParser.END_DOCUMENT && !isCancelled();
             evento = parser.next()) {
            if (evento != XmlPullParser.START_TAG) {
                continue;
            }
            String nombre = parser.getName();
            // No end tags are tracked: every known tag after this one fills the most recent item
            // until another item tag appears.
            if ("item".equals(nombre)) {
                item = new RSSItem();
                items.add(item);
            } else if (item != null) {
                // Xml.newPullParser procesa namespaces: dc:creator llega como creator.
                switch (nombre) {
                    // nextText reads the element's text and moves to its end tag; a repeated tag
                    // overwrites, so two category tags keep the second.
                    case "title": item.title = parser.nextText(); break;
                    case "link": item.link = parser.nextText(); break;
                    case "description": item.description = parser.nextText(); break;
                    case "pubDate": item.pubDate = parser.nextText(); break;
                    case "category": item.category = parser.nextText(); break;
                    case "creator": item.creator = parser.nextText(); break;
                    // A missing url attribute passes null to imagen, where new URL(null) throws
                    // MalformedURLException, an IOException, and bitmapItem ends up null.
                    case "enclosure": item.bitmapItem = imagen(parser.getAttributeValue(null, "url")); break;
                    default: break;
                }
            }
        }
        return items;
    }

    private static Bitmap imagen(String direccion) {
        try {
            InputStream is = new URL(direccion).openStream();
            try {
                // decodeStream gives null when the bytes are not an image it can decode.
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Configuracion.v("Sin imagen RSS {0}", direccion);
            return null;
        }
    }
}

/*
 * Holds the fields of one RSS item, which ParserRSS sets directly through package access and
 * callers read through the getters. A field stays null when its tag was absent; bitmapItem is also
 * null when the image failed to load.
 */
package com.telrofen.datos;

import android.graphics.Bitmap;

/**
 * Una noticia de un feed RSS. No se guarda en la base.
 */
public class RSSItem {
    String title;
    String link;
    String description;
    String pubDate;
    String category;
    String creator;
    Bitmap bitmapItem;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getCategory() {
        return category;
    }

    public String getCreator() {
        return creator;
    }

    public Bitmap getBitmapItem() {
        return bitmapItem;
    }
}

package com.telrofen.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.telrofen.Configuracion;

/**
 * Marks a bitmap owned by the view that shows it: ImageViewRecicladora recycles only this type
 * when it leaves the window.
 */
public class BitmapAutoreciclableDrawable extends BitmapDrawable {

    public BitmapAutoreciclableDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public static BitmapAutoreciclableDrawable deBitmap(Bitmap bitmap) {
        return new BitmapAutoreciclableDrawable(Configuracion.appContext.getResources(), bitmap);
    }
}

package com.telrofen.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.telrofen.Configuracion;

//Cache en Memoria que usa una cuarta parte de la memoria asignada a la app
public class BitmapCache extends LruCache<String, Bitmap> {

    /**
     * getMemoryClass() is in megabytes. For example, 64 gives a cache of 16777216 bytes.
     */
    private static int memClass = ((ActivityManager)Configuracion.appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    private static int cacheSize = 1024 * 1024 * memClass / 4;
    public static BitmapCache bitmapCache = new BitmapCache(cacheSize);


    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    @SuppressLint("NewApi")
    protected int sizeOf (String key, Bitmap value){
        // The cache size will be measured in bytes rather than
        // number of items.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            return value.getByteCount();
        else
            return value.getRowBytes() * value.getHeight();
    }
}

package com.telrofen.utils;

import android.graphics.Bitmap;

public class Bitmaps {

    // Escala la imagen hasta cubrir width x height y recorta el centro
    public static Bitmap scaleCropToFit(Bitmap original, int width, int height) {

        float targetWidth = width;
        float originalWidth = original.getWidth();
        float xScale = targetWidth / originalWidth;
        float scaledHeight = height;
        float originalHeight = original.getHeight();
        float yScale = scaledHeight / originalHeight;

        int offsetY = 0;
        float scaledWidth;
        int offsetX;

        // The larger factor wins so both target sides are covered; the overflowing axis is then
        // centred.
        if (xScale > yScale) {
            float newHeight = originalHeight * xScale;
            offsetY = (int) ((newHeight - scaledHeight) / 2.0F);
            scaledHeight = newHeight;
            scaledWidth = targetWidth;
            offsetX = 0;
        } else {
            scaledWidth = originalWidth * yScale;
            offsetX = (int) ((scaledWidth - targetWidth) / 2.0F);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int) scaledWidth, (int) scaledHeight, true);
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, offsetX, offsetY, width, height);
        // Both steps return their source when it is immutable and already the asked size.
        if (scaledBitmap != croppedBitmap) {
            scaledBitmap.recycle();
        }
        return croppedBitmap;

    }

}

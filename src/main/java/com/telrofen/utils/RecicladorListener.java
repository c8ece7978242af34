/*
 * Frees the bitmap memory of image views when they leave the window. Attaching needs no work, and
 * other views or drawables are left alone.
 */
package com.telrofen.utils;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class RecicladorListener implements View.OnAttachStateChangeListener
{
    @Override
    public void onViewAttachedToWindow(View view)
    {}

    @Override
    public void onViewDetachedFromWindow(View view)
    {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable)
            {
                ((BitmapDrawable) drawable).getBitmap().recycle();
                // A recycled bitmap can no longer be drawn, so the view gets a plain black
                // drawable instead of keeping the recycled one.
                imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
        }
    }
}

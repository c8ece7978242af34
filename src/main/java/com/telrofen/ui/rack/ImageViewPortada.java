/*
 * Image view that sizes itself to the aspect ratio of its drawable within the space it is offered.
 * It draws the image centred horizontally, with an optional ribbon drawable laid over the image's
 * top-right corner. setListon swaps the ribbon and redraws.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.telrofen.ui.widget.ImageViewRecicladora;

public class ImageViewPortada extends ImageViewRecicladora
{
    private Drawable liston;

    public ImageViewPortada(Context context)
    {
        super(context);
    }

    public ImageViewPortada(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setListon(Drawable newListon) {
        this.liston = newListon;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        Drawable d = getDrawable();
        float ratioWidgetDrawable;

        if (d == null) {
            ratioWidgetDrawable = 1;
        } else {
            int dWidth = d.getIntrinsicWidth();
            int dHeight = d.getIntrinsicHeight();
            // A negative intrinsic size means the drawable has none, so 1 is used to avoid a
            // negative or meaningless ratio.
            dWidth = dWidth < 0 ? 1 : dWidth;
            dHeight = dHeight < 0 ? 1 : dHeight;
            ratioWidgetDrawable = (float) dWidth / dHeight;
        }
        float ratioParent = (float) widthSize / heightSize;

        // A zero dimension is derived from the other one through the drawable ratio.
        if (widthSize == 0) {
            widthSize = (int) (heightSize * ratioWidgetDrawable);
        }
        if (heightSize == 0) {
            heightSize = (int) (widthSize / ratioWidgetDrawable);
        }

        // Fits inside the offered box. For a 300x400 drawable (ratio 0.75) in 600x600 (ratio 1),
        // the ratio is lower, so width becomes 600 * 0.75 = 450, giving 450x600.
        if (ratioWidgetDrawable > ratioParent) {
            heightSize = (int) (widthSize / ratioWidgetDrawable);
        } else {
            widthSize = (int) (heightSize * ratioWidgetDrawable);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        Drawable d = getDrawable();

        if (d != null) {
            // Tamaño medido de la imagen y ancho real de la vista
            int drawableWidth = getMeasuredWidth();
            int measuredWidth = getWidth();
            int drawableHeight = getMeasuredHeight();

            // Centrar horizontalmente la imagen dentro de la vista.
            int left = Math.max((measuredWidth - drawableWidth)/2, 0);
            d.setBounds(left, 0, left + drawableWidth, drawableHeight);
            d.draw(canvas);

            if (liston != null) {
                int listonWidth = liston.getIntrinsicWidth();
                int listonHeight = liston.getIntrinsicHeight();
                // The ribbon's right edge sits at measuredWidth - left, the image's right edge
                // when centred, with its top at 0 and its intrinsic height.
                liston.setBounds(drawableWidth - listonWidth + left, 0, measuredWidth - left, listonHeight);
                liston.draw(canvas);
            }
        }
    }
}

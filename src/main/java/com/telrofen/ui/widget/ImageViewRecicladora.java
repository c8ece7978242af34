/*
 * An image view that frees its bitmap's memory when it is detached from the window. This happens
 * only when the drawable is a BitmapAutoreciclableDrawable; any other drawable is left untouched.
 * After recycling, the image is cleared so that the view never draws the recycled bitmap.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.telrofen.utils.BitmapAutoreciclableDrawable;

public class ImageViewRecicladora extends AppCompatImageView {
	public ImageViewRecicladora(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewRecicladora(Context context) {
		super(context);
	}

	public ImageViewRecicladora(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			Drawable drawable = getDrawable();
			// Only this drawable type is recycled, so other drawables keep their bitmaps.
			if (drawable instanceof BitmapAutoreciclableDrawable) {
				Bitmap original = ((BitmapDrawable) drawable).getBitmap();
				if (original != null) {
					// Recycling comes first, and the three setters below then clear every image
					// source the view could still draw from.
					original.recycle();
					setImageDrawable(null);
					setImageBitmap(null);
					setImageResource(0);
					destroyDrawingCache();
					// Both calls only suggest a collection to the runtime.
					System.gc();
					Runtime.getRuntime().gc();
				}
			}
		} catch (NullPointerException nex) {
			// A NullPointerException during cleanup is logged, so detaching the view never throws
			// it.
			nex.printStackTrace();
		}
	}
}

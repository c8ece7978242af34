/*
 * Floating action button that, below API 21, shrinks each margin by half the gap between its
 * measured size and the design FAB dimension for its fabSize. The constructors read fabSize once
 * into mSize, and onSizeChanged uses it through getSizeDimension.
 */
package com.telrofen.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.telrofen.nativo.R;

public class FloatingButton extends FloatingActionButton {

    private int mSize;

    public FloatingButton(Context context) {
        this(context, null);
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("PrivateResource")
    public FloatingButton(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads fabSize with the design library's default FAB style, so an unset attribute falls
        // back to SIZE_NORMAL.
        final TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FloatingActionButton, defStyleAttr,
                R.style.Widget_Design_FloatingActionButton);
        mSize = mTypedArray.getInt(R.styleable.FloatingActionButton_fabSize, SIZE_NORMAL);
        mTypedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final int size = getSizeDimension();
            // Example: a 70 px measured view with a 56 px normal size gives an offset of 7, so
            // each margin drops by 7.
            final int offsetH = (h - size) / 2;
            final int offsetW = (w - size) / 2;
            // The parent must supply margin-capable layout params; any other type throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.leftMargin -= offsetW;
            lp.rightMargin -= offsetW;
            lp.topMargin -= offsetH;
            lp.bottomMargin -= offsetH;
            setLayoutParams(lp);
        }
    }

    @SuppressLint("PrivateResource")
    private int getSizeDimension() {
        // Any fabSize other than SIZE_MINI uses the normal dimension.
        return mSize != SIZE_MINI ? getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal)
                : getResources().getDimensionPixelSize(R.dimen.design_fab_size_mini);
    }
}

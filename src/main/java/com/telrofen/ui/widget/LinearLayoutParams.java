/*
 * Subclass of LinearLayout.LayoutParams whose constructors each pass their arguments unchanged to
 * the platform class, including the width, height and weight form used to share space along the
 * layout's axis.
 */
package com.telrofen.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearLayoutParams extends LinearLayout.LayoutParams {

	public LinearLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public LinearLayoutParams(int width, int height, float weight) {
		super(width, height, weight);
	}

	public LinearLayoutParams(int width, int height) {
		super(width, height);
	}

	public LinearLayoutParams(ViewGroup.LayoutParams params) {
		super(params);
	}

	/**
	 * The platform copy constructor taking LinearLayout.LayoutParams exists only from API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LinearLayoutParams(LinearLayout.LayoutParams source) {
		super(source);
	}

	public LinearLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}
}

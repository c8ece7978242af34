/*
 * Subclass of FrameLayout.LayoutParams whose constructors each pass their arguments unchanged to
 * the platform class, plus a factory for parameters that match the parent in both directions.
 * FragmentoVideo uses the width, height and gravity form to center its video.
 */
package com.telrofen.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FrameLayoutParams extends FrameLayout.LayoutParams {
	public FrameLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public FrameLayoutParams(int width, int height) {
		super(width, height);
	}

	public FrameLayoutParams(int width, int height, int gravity) {
		super(width, height, gravity);
	}

	public FrameLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}

	/**
	 * The platform copy constructor taking FrameLayout.LayoutParams exists only from API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FrameLayoutParams(FrameLayout.LayoutParams source) {
		super(source);
	}

	public FrameLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}

	/**
	 * Gives a new instance on each call that fills the parent in width and height.
	 */
	public static FrameLayoutParams matchParentParams() {
		return new FrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}

package com.telrofen.utils;

import android.content.Context;

/**
 * The zoomable image of a slide projector page, filling its page.
 */
public class TouchImageViewFull extends TouchImageView {

    public TouchImageViewFull(Context context) {
        super(context);
    }
}

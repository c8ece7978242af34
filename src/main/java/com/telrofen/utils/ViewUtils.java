package com.telrofen.utils;

import android.view.View;
import android.view.ViewParent;

public class ViewUtils {

    /**
     * The nearest ancestor of the given type, or null when there is none.
     */
    public static <T> T parentOfType(View vista, Class<T> tipo) {
        for (ViewParent p = vista.getParent(); p != null; p = p.getParent()) {
            if (tipo.isInstance(p)) {
                return tipo.cast(p);
            }
        }
        return null;
    }
}

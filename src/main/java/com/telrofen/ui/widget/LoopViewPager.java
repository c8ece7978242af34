/*
 * Wraps the adapter it is given in a second adapter that exposes its pages many times over and
 * maps each position back with a modulo, then opens the pager on a middle position. The wrapped
 * adapter only ever sees its own page indices, while the pager sees a long run it can swipe
 * through in either direction.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager whose last page is followed by the first again: the adapter's pages are repeated
 * VUELTAS times and the pager starts in the middle, so both directions run on.
 */
public class LoopViewPager extends ViewPager {
    private static final int VUELTAS = 1000;

    public LoopViewPager(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(final PagerAdapter adaptador) {
        // A null adapter clears the pager; there is nothing to wrap.
        if (adaptador == null) {
            super.setAdapter(null);
            return;
        }
        super.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                int n = adaptador.getCount();
                // With zero or one page the count is passed through and nothing repeats; 5 pages
                // give 5 × 1000 = 5000 positions.
                return n < 2 ? n : n * VUELTAS;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Position 4003 with 5 pages becomes page 3; destroyItem uses the same mapping, so
                // the wrapped adapter destroys the index it created.
                return adaptador.instantiateItem(container, position % adaptador.getCount());
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                adaptador.destroyItem(container, position % adaptador.getCount(), object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return adaptador.isViewFromObject(view, object);
            }
        });
        int n = adaptador.getCount();
        if (n > 1) {
            // With 5 pages this is 5 × 500 = 2500, and 2500 % 5 = 0, so the first page shows with
            // 2500 positions on each side; the jump is not animated.
            setCurrentItem(n * (VUELTAS / 2), false);
        }
    }
}

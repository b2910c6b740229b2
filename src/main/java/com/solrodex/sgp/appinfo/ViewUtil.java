/*
 * Two static helpers that do nothing for a null view: one hides a view while keeping its space,
 * the other walks a view tree depth first to release drawables and empty every group.
 */
package com.solrodex.sgp.appinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * View helpers: hiding a view and releasing a view tree's drawables when a screen ends.
 */
public class ViewUtil {

    /**
     * 一時的に非表示にする. A null view is ignored.
     */
    public static void hideView(View view) {
        if (view != null) {
            // INVISIBLE rather than GONE, so the view keeps its space and the layout around it
            // does not shift.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Releases the drawables of the view and its children, then detaches the children. A null
     * view is ignored.
     */
    public static void recycle(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback first stops the drawable from referring back to this view, so
            // a drawable held elsewhere does not keep the view alive.
            view.getBackground().setCallback(null);
            view.setBackground(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are recycled before removeAllViews, because after removal this loop would
            // find none.
            for (int i = 0; i < group.getChildCount(); i++) {
                recycle(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}

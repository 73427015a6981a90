/*
 * Pads a view's top to the status bar inset plus a minimum margin, recomputed on every inset
 * dispatch.
 */
package com.quanerex.collectorpro;

import android.app.Activity;
import android.view.View;

public final class SafeArea {
    public static void applyTop(Activity a, View root, int minDp) {
        int min = (int) (minDp * a.getResources().getDisplayMetrics().density + .5f);
        root.setOnApplyWindowInsetsListener((v, i) -> {
            int top = i.getSystemWindowInsetTop();
            // Math.max means this padding only grows, never dropping below its current value.
            v.setPadding(v.getPaddingLeft(), Math.max(v.getPaddingTop(), top + min),
                    v.getPaddingRight(), v.getPaddingBottom());
            return i;
        });
        root.requestApplyInsets();
    }
}

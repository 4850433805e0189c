/*
 * Static helper that sets a view's tooltip text via View.setTooltipText, which needs API level 26
 * or higher.
 */
package com.example.internal;

import android.view.View;

public abstract class TooltipCompat {
    public static void setTooltip(View view, CharSequence text) {
        view.setTooltipText(text);
    }
}

/*
 * Margin-aware layout params offering the three standard constructors: explicit width and height,
 * inflation from XML attributes, and copying from other params.
 */
package com.example.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class CustomLayoutParams extends ViewGroup.MarginLayoutParams {
    public CustomLayoutParams(int width, int height) {
        super(width, height);
    }

    public CustomLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    /**
     * This overload takes plain LayoutParams, so only width and height are copied and margins
     * start at zero.
     */
    public CustomLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}

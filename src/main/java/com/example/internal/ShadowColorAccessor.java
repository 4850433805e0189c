/*
 * Stateless wrapper over RenderNode's ambient and spot shadow color getters and setters, reached
 * through one shared instance. RenderNode is available from API level 29, and the colors are
 * packed ARGB ints.
 */
package com.example.internal;

import android.graphics.RenderNode;

public final class ShadowColorAccessor {
    public static final ShadowColorAccessor instance = new ShadowColorAccessor();
    public final int getAmbientShadowColor(RenderNode renderNode) {
        return renderNode.getAmbientShadowColor();
    }
    public final int getSpotShadowColor(RenderNode renderNode) {
        return renderNode.getSpotShadowColor();
    }
    public final void setAmbientShadowColor(RenderNode renderNode, int i) {
        renderNode.setAmbientShadowColor(i);
    }
    public final void setSpotShadowColor(RenderNode renderNode, int i) {
        renderNode.setSpotShadowColor(i);
    }
}

// Stand-in for the game's QuadInstance (com.mojang.blaze3d.vertex): how one quad is drawn this time: a colour and a
// light per corner, and one overlay.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];
    private int overlayCoords;

    public int getColor(int corner) {
        return colors[corner];
    }

    public void setColor(int corner, int color) {
        colors[corner] = color;
    }

    public int getLightCoords(int corner) {
        return lightCoords[corner];
    }

    public void setLightCoords(int corner, int light) {
        lightCoords[corner] = light;
    }

    /** Every corner at {@code light}. */
    public void setLightCoords(int light) {
        Arrays.fill(lightCoords, light);
    }

    public int overlayCoords() {
        return overlayCoords;
    }

    public void setOverlayCoords(int overlay) {
        this.overlayCoords = overlay;
    }
}

// Stand-in for the game's GlConst (com.mojang.blaze3d.platform): OpenGL constants.
package com.mojang.blaze3d.platform;

public final class GlConst {
    public static final int GL_NEAREST = 9728;

    private GlConst() {
    }
}

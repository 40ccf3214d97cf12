// Stand-in for the game's RenderTypes (net.minecraft.client.renderer.rendertype): only the render types CoolCatLib names.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypes {
    private static final RenderType SOLID_MOVING_BLOCK = new Named("solid_moving_block");
    private static final RenderType CUTOUT_MOVING_BLOCK = new Named("cutout_moving_block");
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new Named("translucent_moving_block");

    private RenderTypes() {
    }

    public static RenderType solidMovingBlock() {
        return SOLID_MOVING_BLOCK;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    private static final class Named extends RenderType {
        Named(String name) {
            super(name, null);
        }
    }
}

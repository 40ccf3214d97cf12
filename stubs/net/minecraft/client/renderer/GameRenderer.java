// Stand-in for the game's GameRenderer (net.minecraft.client.renderer): holds the main camera. It draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final GameRenderState gameRenderState = new GameRenderState();

    public Lighting getLighting() {
        return lighting;
    }

    public FeatureRenderDispatcher getFeatureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    /** What this frame draws; the level renderer fills its camera. */
    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The field of view the level is drawn with, in degrees: the option (or 70) as Forge's ComputeFov leaves it. */
    public float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        float fov = useFovSetting ? Minecraft.getInstance().options.fov().get() : 70.0F;
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(partialTick, fov);
        MinecraftForge.EVENT_BUS.post(event);
        return (float) event.getFOV();
    }
}

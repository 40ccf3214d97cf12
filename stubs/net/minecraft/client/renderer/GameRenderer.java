// Stand-in for the game's GameRenderer (net.minecraft.client.renderer): holds the main camera. It draws nothing.
package net.minecraft.client.renderer;

import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The field of view the level is drawn with, in degrees: the option, narrowed by the zoom where CoolCatLib's hook does. */
    public float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        float fov = useFovSetting ? Minecraft.getInstance().options.fov().get() : 70.0F;
        return CameraZoomManager.fov(fov, partialTick);
    }
}

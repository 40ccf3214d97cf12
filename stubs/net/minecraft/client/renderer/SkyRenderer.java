// Stand-in for the game's SkyRenderer (net.minecraft.client.renderer): the sky pass of a frame. It draws nothing: it
// records each vanilla element with the alpha it is drawn at, which CoolCatLib's skyboxes lower for what they hide,
// and has the skyboxes draw their layers where their hooks would: behind, then above the sun, moon and stars.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.sky.SkyLayerStage;
import net.lannetra.coolcatcanvas.api.client.sky.VanillaSky;
import net.lannetra.coolcatcanvas.internal.client.sky.SkyboxManager;
import net.minecraft.client.Camera;

import org.joml.Matrix4f;

public class SkyRenderer {
    /** One vanilla element drawn, with its alpha. */
    public record Element(VanillaSky element, float alpha) {
    }

    private final List<Element> drawn = new ArrayList<>();

    /** The overworld sky: the sky disc and sunrise, the sun, moon and stars, then the void. */
    public void renderSky(Camera camera, float partialTick) {
        drawn.clear();
        Matrix4f rotation = new Matrix4f().rotationX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180f));
        draw(VanillaSky.SKY);
        draw(VanillaSky.SUNRISE);
        SkyboxManager.render(SkyLayerStage.BEHIND_CELESTIALS, rotation);
        draw(VanillaSky.SUN);
        draw(VanillaSky.MOON);
        draw(VanillaSky.STARS);
        SkyboxManager.render(SkyLayerStage.ABOVE_CELESTIALS, rotation);
        draw(VanillaSky.VOID);
    }

    private void draw(VanillaSky element) {
        float alpha = SkyboxManager.vanillaAlpha(element);
        if (alpha > 0f) drawn.add(new Element(element, alpha));
    }

    /** The vanilla elements of the last frame's sky, in the order drawn. */
    public List<Element> drawn() {
        return drawn;
    }
}

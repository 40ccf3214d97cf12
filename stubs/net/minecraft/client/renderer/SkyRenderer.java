// Stand-in for the game's SkyRenderer (net.minecraft.client.renderer): the sky pass of a frame. It draws nothing: it
// records each vanilla element with the alpha it is drawn at, which CoolCatLib's SkyRendererMixin lowers for what its
// skyboxes hide, and has the skyboxes draw their layers where that mixin does: behind, then above the sun, moon and
// stars.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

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

    /** The overworld sky, turned with the camera: the sky disc and sunrise, the sun, moon and stars, then the void. */
    public void renderSky(Camera camera, float partialTick) {
        drawn.clear();
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(new Matrix4f().rotationX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180f)));
        renderSkyDisc(1f);
        renderSunriseAndSunset(1f);
        renderSunMoonAndStars(poseStack);
        renderDarkDisc(1f);
    }

    public void renderSkyDisc(float alpha) {
        draw(VanillaSky.SKY, alpha);
    }

    public void renderSunriseAndSunset(float alpha) {
        draw(VanillaSky.SUNRISE, alpha);
    }

    public void renderSunMoonAndStars(PoseStack poseStack) {
        // CoolCatLib's SkyRendererMixin, at the head and at the tail: the skybox layers of each stage.
        SkyboxManager.render(SkyLayerStage.BEHIND_CELESTIALS, poseStack.last().pose());
        renderSun(1f);
        renderMoon(1f);
        renderStars(1f);
        SkyboxManager.render(SkyLayerStage.ABOVE_CELESTIALS, poseStack.last().pose());
    }

    private void renderSun(float alpha) {
        draw(VanillaSky.SUN, alpha);
    }

    private void renderMoon(float alpha) {
        draw(VanillaSky.MOON, alpha);
    }

    private void renderStars(float starBrightness) {
        draw(VanillaSky.STARS, starBrightness);
    }

    public void renderDarkDisc(float alpha) {
        draw(VanillaSky.VOID, alpha);
    }

    private void draw(VanillaSky element, float alpha) {
        // CoolCatLib's SkyRendererMixin, at the head of each element's method: what its skyboxes hide fades out.
        alpha *= SkyboxManager.vanillaAlpha(element);
        if (alpha > 0f) drawn.add(new Element(element, alpha));
    }

    /** The vanilla elements of the last frame's sky, in the order drawn. */
    public List<Element> drawn() {
        return drawn;
    }
}

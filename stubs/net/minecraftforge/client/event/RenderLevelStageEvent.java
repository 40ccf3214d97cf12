// Stand-in for Forge's RenderLevelStageEvent (net.minecraftforge.client.event): posted by the level renderer at each
// stage of the world pass, with the view's pose and the frame's partial tick.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, float partialTick) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Stage {
        /** After the sky, before the level's blocks and entities. */
        public static final Stage AFTER_SKY = new Stage();
        /** After the level's entities and particles. */
        public static final Stage AFTER_PARTICLES = new Stage();
        /** After the whole level, before the first-person hands. */
        public static final Stage AFTER_LEVEL = new Stage();
    }
}

// Stand-in for the game's PlayerRenderer (net.minecraft.client.renderer.entity.player): draws players with the player
// model in the default skin. It carries CoolCatLib's PlayerRendererInvoker.
package net.minecraft.client.renderer.entity.player;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.mixin.client.armature.PlayerRendererInvoker;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
    implements PlayerRendererInvoker {
    private static final ResourceLocation SKIN = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public PlayerRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(playerRoot()), 0.5F);
    }

    /** The player's parts at rest: boxes in model pixels, each at its pivot. */
    private static ModelPart playerRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, 0, -4, -8, -4, 8, 8, 8));
        parts.put("hat", part(0, 0, 0, -4, -8, -4, 8, 8, 8));
        parts.put("body", part(0, 0, 0, -4, 0, -2, 8, 12, 4));
        parts.put("jacket", part(0, 0, 0, -4, 0, -2, 8, 12, 4));
        parts.put("right_arm", part(-5, 2, 0, -3, -2, -2, 4, 12, 4));
        parts.put("right_sleeve", part(-5, 2, 0, -3, -2, -2, 4, 12, 4));
        parts.put("left_arm", part(5, 2, 0, -1, -2, -2, 4, 12, 4));
        parts.put("left_sleeve", part(5, 2, 0, -1, -2, -2, 4, 12, 4));
        parts.put("right_leg", part(-1.9F, 12, 0, -2, 0, -2, 4, 12, 4));
        parts.put("right_pants", part(-1.9F, 12, 0, -2, 0, -2, 4, 12, 4));
        parts.put("left_leg", part(1.9F, 12, 0, -2, 0, -2, 4, 12, 4));
        parts.put("left_pants", part(1.9F, 12, 0, -2, 0, -2, 4, 12, 4));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, float z, float boxX, float boxY, float boxZ, float width, float height, float depth) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(boxX, boxY, boxZ, width, height, depth)), new LinkedHashMap<>());
        part.setInitialPose(PartPose.offset(x, y, z));
        part.resetPose();
        return part;
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        // This is always the default wide skin, whereas the game's renderer takes each player's
        // own skin texture.
        return SKIN;
    }

    /** Shows every part of the model, as a player with every skin layer on. */
    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = getModel();
        for (ModelPart part : List.of(model.head, model.hat, model.body, model.jacket, model.rightArm, model.rightSleeve,
            model.leftArm, model.leftSleeve, model.rightLeg, model.rightPants, model.leftLeg, model.leftPants)) {
            // A spectator keeps only the head, while the game's renderer also keeps the hat; for
            // other players the game also follows their skin-part settings and sets the crouch and
            // arm poses, and none of that happens here.
            part.visible = !player.isSpectator() || part == model.head;
        }
    }

    @Override
    public void coolcatcanvas$setModelProperties(AbstractClientPlayer player) {
        setModelProperties(player);
    }
}

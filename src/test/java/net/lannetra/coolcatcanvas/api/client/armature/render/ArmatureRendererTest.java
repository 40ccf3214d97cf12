/*
 * Drives the entity, mob and block armature renderers with the shared rig and inspects the
 * vertices each host frame leaves in the render buffer source. The drawn helper renders one frame
 * and returns those vertices. The top helper turns their camera-relative heights back into world
 * heights. Each test adds its entity or block entity to the client level and removes it in a
 * finally block, so the level is left as it was even when an assertion fails.
 */
package net.lannetra.coolcatcanvas.api.client.armature.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.client.armature.Animators;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.blockentity.ItemLayer;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import org.junit.jupiter.api.Test;

/** The test rig: a body 8 px high and an arm on it from 8 to 14 px, pivoting at 8 px; "wave" turns the arm 90° about x. */
class ArmatureRendererTest {
    /**
     * Every renderer in these tests draws this one rig, so heights like 14 px and 8 px hold for
     * all of them.
     */
    private static final Armature RIG = Armature.of("armature_test", "rig");

    static final class Rig extends Entity {
        Rig(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    static final class Mob extends LivingEntity {
        Mob(EntityType<? extends LivingEntity> type, Level level) {
            super(type, level);
        }
    }

    static final class Crate extends BlockEntity {
        Crate(BlockEntityType<Crate> type, BlockPos pos) {
            super(type, pos, new Block().defaultBlockState());
        }
    }

    /**
     * Draws one frame and returns every vertex the buffer source holds afterwards. The vertices
     * are relative to the camera, not to the world.
     */
    private static List<BufferBuilder.Vertex> drawn(ExampleHost host) {
        host.frame();
        return host.minecraft.renderBuffers().bufferSource().vertices();
    }

    /** The highest drawn point, in blocks above the camera's feet level. */
    private static double top(ExampleHost host, List<BufferBuilder.Vertex> vertices) {
        Vec3 camera = host.minecraft.gameRenderer.getMainCamera().getPosition();
        double top = Double.NEGATIVE_INFINITY;
        // Adding the camera's y undoes the camera-relative offset. An empty list leaves the result
        // at negative infinity.
        for (BufferBuilder.Vertex vertex : vertices) top = Math.max(top, vertex.y + camera.y);
        return top;
    }

    @Test
    void anArmatureEntityDrawsItsMeshInTheAnimatedPose() {
        ExampleHost host = ExampleHost.start(null);
        EntityType<Rig> type = new EntityType<>("armrender_test:rig");
        // The configurer adds nothing, so only the rig's mesh is drawn.
        EntityRenderers.register(type, ArmatureEntityRenderer.<Rig>of(RIG, renderer -> {}));
        Rig rig = new Rig(type, host.minecraft.level);
        rig.setPos(0, 0, 3);
        rig.tick();
        host.minecraft.level.addEntity(rig);
        try {
            List<BufferBuilder.Vertex> rest = drawn(host);
            assertFalse(rest.isEmpty());
            // At rest the arm rises to 14 px, so the top is 14/16 = 0.875 blocks.
            assertEquals(14 / 16.0, top(host, rest), 1e-4);

            // The hold starts one second into the wave with no fade, so the very next frame shows
            // the arm fully turned.
            Animators.of(rig).play(Motion.hold("wave").fade(0).startAt(1));
            List<BufferBuilder.Vertex> waved = drawn(host);
            // The pose only moves vertices; it neither adds nor drops any.
            assertEquals(rest.size(), waved.size());
            // The arm lies flat at its 8 px pivot: only its half thickness reaches above the body.
            assertEquals(9 / 16.0, top(host, waved), 1e-4);
        } finally {
            host.minecraft.level.removeEntity(rig);
        }
    }

    @Test
    void socketsAndAttachmentsFollowTheirPointAndSkipWhatIsMissing() {
        ExampleHost host = ExampleHost.start(null);
        Item torch = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("armrender_test", "torch"), new Item());
        List<Vector3f> hands = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        EntityType<Mob> type = new EntityType<>("armrender_test:mob");
        // Four features are set up. The main-hand item is drawn at the hand point. An off-hand
        // socket is also at the hand but has an empty slot. An attachment records the translation
        // of the hand's pose. A second attachment is on a joint the rig lacks, so it must never
        // run.
        EntityRenderers.register(type, ArmatureMobRenderer.<Mob>of(RIG, 0.5F, renderer -> renderer
            .holdItem("hand", EquipmentSlot.MAINHAND)
            .socket(new ItemSocket<Mob>("hand", mob -> mob.getItemBySlot(EquipmentSlot.OFFHAND), ItemDisplayContext.GROUND))
            .attach("hand", (frame, pose, buffers, light) -> hands.add(pose.last().pose().getTranslation(new Vector3f())))
            .attach("nowhere", (frame, pose, buffers, light) -> missing.add("drawn"))));
        Mob mob = new Mob(type, host.minecraft.level);
        mob.setPos(0, 0, 3);
        mob.tick();
        // Only the main hand gets an item; the off hand stays empty for the socket check.
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(torch));
        host.minecraft.level.addEntity(mob);
        try {
            host.frame();
            Vec3 camera = host.minecraft.gameRenderer.getMainCamera().getPosition();
            // The rig's hand point is 14 px up, over the mob's feet.
            assertEquals(1, hands.size());
            assertEquals(14 / 16.0, hands.get(0).y + camera.y, 1e-4);
            // The z matches the mob's own z of 3, so the hand point lies straight above the feet.
            assertEquals(3.0, hands.get(0).z + camera.z, 1e-4);
            assertTrue(missing.isEmpty());
            // Only the held item draws; the empty off-hand socket draws nothing.
            RenderType sprite = RenderType.itemEntityTranslucentCull(ResourceLocation.fromNamespaceAndPath("armrender_test", "textures/item/torch.png"));
            // Four vertices make one quad: the torch sprite drawn once, by holdItem. If the empty
            // socket had drawn too, there would be eight.
            assertEquals(4, host.minecraft.renderBuffers().bufferSource().vertices(sprite).size());
        } finally {
            host.minecraft.level.removeEntity(mob);
        }
    }

    @Test
    void aBlockEntityAndAnItemWhoseModelAsksForItDrawTheArmature() {
        ExampleHost host = ExampleHost.start(null);
        Item wand = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("armrender_test", "wand"), new Item());
        BlockEntityType<Crate> type = new BlockEntityType<>();
        BlockEntityRenderers.register(type, ArmatureBlockRenderer.<Crate>of(RIG, renderer -> renderer
            .layer(ItemLayer.of(crate -> new ItemStack(wand)))));
        BlockPos pos = new BlockPos(0, 0, 3);
        host.minecraft.level.setBlockEntity(new Crate(type, pos));
        try {
            List<BufferBuilder.Vertex> drawn = drawn(host);
            // Two boxes of six quads for the block, and the same armature again for the item model.
            assertEquals(2 * 2 * 6 * 4, drawn.size());
            // The first 48 vertices are the block's own draw, in the rest pose that tops out at 14
            // px.
            assertEquals(14 / 16.0, top(host, drawn.subList(0, 48)), 1e-4);
        } finally {
            host.minecraft.level.removeBlockEntity(pos);
        }
    }
}

/*
 * Checks BlockRenderer: a registered renderer turning its quad and layers to the block's facing,
 * how facing is read from block state in each Facing mode, distance-based detail bands, and the
 * bounds that drive culling and off-screen drawing. ShelfRenderer draws one fixed quad, so any
 * move of that quad must come from the base class's pose. The extracted helper places the camera a
 * chosen distance east of a block at the origin and fills a fresh state. The renderer helper
 * builds a new renderer each call, so settings never carry over between assertions.
 */
package net.lannetra.coolcatcanvas.api.client.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.registry.BlockEntityRendererRegistry;
import net.lannetra.coolcatcanvas.api.client.registry.ItemRendererRegistry;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;
import org.joml.Vector3f;

class BlockRendererTest {
    /**
     * The quad's texture doubles as a key: the test looks up exactly the vertices drawn into this
     * render type.
     */
    private static final ResourceLocation FRONT = ResourceLocation.fromNamespaceAndPath("blockrender_test", "textures/front.png");

    static final class Shelf extends BlockEntity {
        /**
         * Set during the test to give the child layer something to draw. While it is null, the
         * child layer has nothing to show.
         */
        Shelf child;

        Shelf(BlockEntityType<Shelf> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }
    }

    /** Draws one quad on its north face, the face it shows when it faces north. */
    static final class ShelfRenderer extends BlockRenderer<Shelf, BlockRenderState> {
        ShelfRenderer(BlockEntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        protected BlockRenderState newState() {
            return new BlockRenderState();
        }

        @Override
        protected void extract(Shelf blockEntity, BlockRenderState state, BlockRenderContext context) {
        }

        @Override
        protected void render(BlockRenderState state, PoseStack poseStack, MultiBufferSource buffer, Camera camera) {
            // The four corners span x and y from 0 to 1 at z = 0, which is the block's north face.
            // A colour of −1 has every bit set, which is opaque white.
            VertexConsumer front = buffer.getBuffer(RenderType.entitySolid(FRONT));
            front.addVertex(poseStack.last(), 0, 0, 0).setColor(-1);
            front.addVertex(poseStack.last(), 1, 0, 0).setColor(-1);
            front.addVertex(poseStack.last(), 1, 1, 0).setColor(-1);
            front.addVertex(poseStack.last(), 0, 1, 0).setColor(-1);
        }
    }

    /**
     * Averages the vertices. An empty list divides by zero and yields NaN in each component.
     */
    private static Vector3f centre(List<BufferBuilder.Vertex> vertices) {
        Vector3f sum = new Vector3f();
        for (BufferBuilder.Vertex vertex : vertices) sum.add(vertex.x, vertex.y, vertex.z);
        return sum.div(vertices.size());
    }

    /** Asserts a drawn point, drawn relative to the camera, is at the world position. */
    private static void assertAt(float x, float y, float z, Vector3f at) {
        // start(null) is called only to reach the shared client's camera. The message suppliers
        // build their text only when an assertion fails.
        Vec3 camera = ExampleHost.start(null).minecraft.gameRenderer.getMainCamera().getPosition();
        assertEquals(x, at.x + camera.x, 1e-4, () -> "x of " + at);
        assertEquals(y, at.y + camera.y, 1e-4, () -> "y of " + at);
        assertEquals(z, at.z + camera.z, 1e-4, () -> "z of " + at);
    }

    @Test
    void aRegisteredRendererDrawsItsBlockAndLayersTurnedToTheBlocksFacing() {
        ExampleHost host = ExampleHost.start(null);
        Item apple = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("blockrender_test", "apple"), new Item());
        Item jar = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("blockrender_test", "jar"), new Item());
        List<ItemDisplayContext> jars = new ArrayList<>();
        // The jar's own renderer only records the display context it was called with, which shows
        // that it ran and how.
        ItemRendererRegistry.register(() -> jar, (stack, display, poseStack, buffers, light, overlay) -> jars.add(display));
        BlockEntityType<Shelf> type = new BlockEntityType<>();
        // Sets up horizontal facing with four layers. The apple sits at (0.5, 1, 0), the top of
        // the north edge. The jar is drawn in the FIXED display context. A label reads "Apples". A
        // child shelf is drawn by a plain ShelfRenderer, lifted one block up.
        BlockEntityRendererRegistry.register(() -> type, context -> new ShelfRenderer(context)
            .facing(Facing.HORIZONTAL)
            .layer(ItemLayer.<Shelf, BlockRenderState>of(shelf -> new ItemStack(apple)).at(0.5F, 1.0F, 0.0F))
            .layer(ItemLayer.<Shelf, BlockRenderState>of(shelf -> new ItemStack(jar)).display(ItemDisplayContext.FIXED))
            .layer(LabelLayer.<Shelf, BlockRenderState>of(shelf -> Component.literal("Apples")))
            .layer(ChildLayer.<Shelf, BlockRenderState, Shelf, BlockRenderState>of(new ShelfRenderer(context), shelf -> shelf.child)
                .place((state, pose) -> pose.translate(0.0F, 1.0F, 0.0F))));
        // Forge hands the registered providers to the game with the renderer registration event.
        ModList.get().getModContainerById("coolcatcore").orElseThrow().getEventBus().post(new EntityRenderersEvent.RegisterRenderers());

        BlockPos pos = new BlockPos(2, 0, 3);
        // Facing east turns the north face a quarter turn about the block's vertical centre line.
        Shelf shelf = new Shelf(type, pos, new Block().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        host.minecraft.level.setBlockEntity(shelf);
        try {
            host.frame();
            // The quad's centre is (0.5, 0.5, 0) in block space. Turned from north to east, z = 0
            // becomes x = 1, giving (1, 0.5, 0.5). At block (2, 0, 3) that is (3, 0.5, 3.5).
            MultiBufferSource.BufferSource buffers = host.minecraft.renderBuffers().bufferSource();
            // The north-face quad now faces east, on the block's east side.
            assertAt(3.0F, 0.5F, 3.5F, centre(buffers.vertices(RenderType.entitySolid(FRONT))));
            // The item on the north edge turned onto the east edge.
            RenderType appleSprite = RenderType.itemEntityTranslucentCull(ResourceLocation.fromNamespaceAndPath("blockrender_test", "textures/item/apple.png"));
            // The apple at (0.5, 1, 0) turns to (1, 1, 0.5), which is (3, 1, 3.5) in the world.
            assertAt(3.0F, 1.0F, 3.5F, centre(buffers.vertices(appleSprite)));
            // The mod's own item renderer draws its item.
            assertEquals(List.of(ItemDisplayContext.FIXED), jars);
            // The label floats over the block.
            assertFalse(buffers.vertices(RenderType.text(ResourceLocation.withDefaultNamespace("font/default"))).isEmpty());

            // The child shares the shelf's position and state; the child layer places it, not its
            // own position.
            shelf.child = new Shelf(type, pos, shelf.getBlockState());
            host.frame();
            List<BufferBuilder.Vertex> fronts = buffers.vertices(RenderType.entitySolid(FRONT));
            // Four vertices come from the shelf's own quad and four from the child, drawn after
            // it, hence the subList(4, 8) below.
            assertEquals(8, fronts.size());
            // The child (upright on its own) draws in the host's turned pose, one block up.
            assertAt(3.0F, 1.5F, 3.5F, centre(fronts.subList(4, 8)));
        } finally {
            // Removing the block entity keeps it out of frames drawn later on the shared host.
            host.minecraft.level.removeBlockEntity(pos);
        }
    }

    private static ShelfRenderer renderer() {
        ExampleHost host = ExampleHost.start(null);
        return new ShelfRenderer(new BlockEntityRendererProvider.Context(host.minecraft.getBlockEntityRenderDispatcher(),
            host.minecraft.getItemRenderer(), host.minecraft.font));
    }

    private static Shelf shelf(BlockState state) {
        // A fresh block entity type at the origin, so camera distances are measured from the block
        // centre (0.5, 0.5, 0.5).
        return new Shelf(new BlockEntityType<>(), BlockPos.ZERO, state);
    }

    private static BlockRenderState extracted(BlockRenderer<Shelf, BlockRenderState> renderer, Shelf shelf, double distance) {
        BlockRenderState state = renderer.createUnpooledState();
        // A partial tick of 0, with the camera exactly distance blocks east of the block centre.
        renderer.extractRenderState(shelf, state, 0.0F, new Vec3(0.5 + distance, 0.5, 0.5));
        return state;
    }

    @Test
    void theFacingComesFromTheBlockStateAsTheModeAllows() {
        BlockState block = new Block().defaultBlockState();
        Shelf east = shelf(block.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        Shelf up = shelf(block.setValue(BlockStateProperties.FACING, Direction.UP));
        Shelf west = shelf(block.setValue(BlockStateProperties.FACING, Direction.WEST));

        // A renderer with no facing mode ignores the block state: it stays NORTH and is not posed.
        BlockRenderState upright = extracted(renderer(), east, 0);
        assertEquals(Direction.NORTH, upright.facing);
        assertFalse(upright.posed);
        assertEquals(Direction.EAST, extracted(renderer().facing(Facing.HORIZONTAL), east, 0).facing);
        assertTrue(extracted(renderer().facing(Facing.HORIZONTAL), east, 0).posed);
        // The west shelf sets FACING rather than HORIZONTAL_FACING, yet HORIZONTAL mode still
        // turns it west.
        assertEquals(Direction.WEST, extracted(renderer().facing(Facing.HORIZONTAL), west, 0).facing);
        // UP is not a horizontal direction, so HORIZONTAL mode falls back to NORTH, while ALL
        // accepts it. A state with neither property gives NORTH.
        assertEquals(Direction.NORTH, extracted(renderer().facing(Facing.HORIZONTAL), up, 0).facing);
        assertEquals(Direction.UP, extracted(renderer().facing(Facing.ALL), up, 0).facing);
        assertEquals(Direction.NORTH, extracted(renderer().facing(Facing.ALL), shelf(block), 0).facing);
    }

    @Test
    void detailBandsGrowWithTheReachAndDropCoarserLayers() {
        // A one-element array lets the anonymous layer count its extract calls.
        int[] extracted = new int[1];
        BlockRenderLayer<Shelf, BlockRenderState, Object> fine = new BlockRenderLayer<>() {
            @Override public Object newState() { return new Object(); }
            @Override public void extract(Shelf blockEntity, BlockRenderState state, Object layer, BlockRenderContext context) { extracted[0]++; }
            @Override public void submit(BlockRenderState state, Object layer, PoseStack pose, MultiBufferSource buffer, Camera camera) { }
            // A FULL-only layer is extracted only while the block is in the FULL band.
            @Override public int detail() { return Detail.FULL; }
        };
        ShelfRenderer renderer = renderer();
        // A reach of 2 doubles each band limit: FULL runs to 16 blocks and MINIMAL to 64.
        renderer.detail(Detail.FULL, 8).detail(Detail.MINIMAL, 32).reach(shelf -> 2).layer(fine);
        Shelf shelf = shelf(new Block().defaultBlockState());

        // At 10 blocks, under 16, the level is FULL and the fine layer is extracted once.
        assertEquals(Detail.FULL, extracted(renderer, shelf, 10).detail);
        assertEquals(1, extracted[0]);
        // The unset middle band is skipped; beyond the last band the level is one past it.
        assertEquals(Detail.MINIMAL, extracted(renderer, shelf, 20).detail);
        // At 70 blocks the block is past MINIMAL's 64. At 20 and at 70 the fine layer is not
        // extracted, so the count stays at 1.
        assertEquals(3, extracted(renderer, shelf, 70).detail);
        assertEquals(1, extracted[0]);
        // A renderer with no bands stays at FULL however far away the camera is.
        assertEquals(Detail.FULL, extracted(renderer(), shelf, 500).detail);
        // A negative detail level is refused.
        assertThrows(IllegalArgumentException.class, () -> renderer().detail(-1, 4));
    }

    @Test
    void boundsStartAsTheBlockAndDecideCullingAndOffScreenDrawing() {
        ExampleHost host = ExampleHost.start(null);
        Shelf shelf = shelf(new Block().defaultBlockState());
        ShelfRenderer plain = renderer();
        ShelfRenderer tall = renderer();
        // The box starts as the unit block, and this callback raises its top to 3 blocks.
        tall.bounds((blockEntity, box) -> box.maxY = 3);
        // A box inside its block needs no off-screen drawing. The taller box does, unless
        // offScreen(false) turns that off.
        assertFalse(plain.shouldRenderOffScreen(shelf));
        assertTrue(tall.shouldRenderOffScreen(shelf));
        assertFalse(tall.offScreen(false).shouldRenderOffScreen(shelf));

        // With hitboxes shown, the state carries the bounds. They are switched off again in
        // finally, because the dispatcher is shared.
        host.minecraft.getEntityRenderDispatcher().setRenderHitBoxes(true);
        try {
            BlockRenderState state = extracted(tall, shelf, 0);
            assertTrue(state.showBounds);
            assertEquals(0, state.minX);
            assertEquals(1, state.maxX);
            assertEquals(3, state.maxY);
        } finally {
            host.minecraft.getEntityRenderDispatcher().setRenderHitBoxes(false);
        }
        // Beyond the view distance, scaled by the reach, the block is not drawn.
        assertTrue(plain.viewDistance(10).shouldRender(shelf, new Vec3(9, 0.5, 0.5)));
        // The limit of 10 stays set on plain: 11 is 10.5 blocks from the centre and too far, while
        // 9 is 8.5 blocks and near enough. A reach of 2 widens the limit to 20.
        assertFalse(plain.shouldRender(shelf, new Vec3(11, 0.5, 0.5)));
        assertTrue(plain.reach(blockEntity -> 2).shouldRender(shelf, new Vec3(11, 0.5, 0.5)));
    }
}

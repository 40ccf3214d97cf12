// Stand-in for the game's MultiBufferSource (net.minecraft.client.renderer): BufferSource records what is drawn into it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        /** Buffers being filled, one per render type, in the order first asked for. */
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        /** Buffers ended (drawn), in the order they were ended. */
        private final List<BufferBuilder> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return open.computeIfAbsent(renderType, BufferBuilder::new);
        }

        public void endBatch() {
            drawn.addAll(open.values());
            open.clear();
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = open.remove(renderType);
            if (builder != null) drawn.add(builder);
        }

        /** What was drawn since the last {@link #clear}: one buffer per batch, with its render type and vertices. */
        public List<BufferBuilder> drawn() {
            return Collections.unmodifiableList(drawn);
        }

        /** Every vertex drawn under {@code renderType} since the last {@link #clear}, still open ones included. */
        public List<BufferBuilder.Vertex> vertices(RenderType renderType) {
            List<BufferBuilder.Vertex> all = new ArrayList<>();
            for (BufferBuilder builder : drawn) if (builder.renderType() == renderType) all.addAll(builder.vertices());
            BufferBuilder builder = open.get(renderType);
            if (builder != null) all.addAll(builder.vertices());
            return all;
        }

        /** Every vertex drawn since the last {@link #clear}, still open ones included. */
        public List<BufferBuilder.Vertex> vertices() {
            List<BufferBuilder.Vertex> all = new ArrayList<>();
            for (BufferBuilder builder : drawn) all.addAll(builder.vertices());
            for (BufferBuilder builder : open.values()) all.addAll(builder.vertices());
            return all;
        }

        /** Forgets what was recorded: the host's frame starts with this. */
        public void clear() {
            open.clear();
            drawn.clear();
        }
    }
}

// Stands in for the host's MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder builder) {
        return new BufferSource(builder);
    }

    VertexConsumer getBuffer(RenderType type);

    /** A recording buffer: each render type's consumer counts the vertices it receives. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, CountingConsumer> pending = new LinkedHashMap<>();
        private final Map<RenderType, Long> drawn = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Minecraft ends the previous shared-buffer batch when another type is asked for; this
            // stub keeps every type's consumer pending until endBatch.
            return pending.computeIfAbsent(type, t -> new CountingConsumer());
        }

        public void endLastBatch() {
            endBatch();
        }

        public void endBatch() {
            for (RenderType type : pending.keySet().toArray(new RenderType[0])) {
                endBatch(type);
            }
        }

        /**
         * Where Minecraft draws the finished batch, this stub only adds its vertex count to drawn,
         * and to the frame's record when this is another source; nothing is drawn.
         */
        public void endBatch(RenderType type) {
            CountingConsumer consumer = pending.remove(type);
            if (consumer != null && consumer.vertices > 0) {
                drawn.merge(type, consumer.vertices, Long::sum);
                if (frame != null && frame != this) frame.drawn.merge(type, consumer.vertices, Long::sum);
            }
        }

        /** The frame's buffers, which also count what other buffer sources draw during the frame (null: none). */
        public static BufferSource frame;

        /** Vertices drawn (ended batches) for each render type, in first-drawn order. */
        public Map<RenderType, Long> drawn() {
            return drawn;
        }

        public long vertices(RenderType type) {
            CountingConsumer consumer = pending.get(type);
            return drawn.getOrDefault(type, 0L) + (consumer == null ? 0 : consumer.vertices);
        }

        public long quads(RenderType type) {
            return vertices(type) / 4;
        }

        public void clearRecord() {
            drawn.clear();
        }
    }

    /** Counts the vertices given to it; the vertex data itself is dropped. */
    final class CountingConsumer implements VertexConsumer {
        long vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public long vertices() {
            return vertices;
        }
    }
}

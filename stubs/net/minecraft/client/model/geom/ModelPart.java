// Stand-in for the game's ModelPart (net.minecraft.client.model.geom): a posed node of boxes that draws its quads into
// a VertexConsumer. It carries what CoolCatLib's ModelPart mixins add (BendablePart, ModelPartAccessor), and calls
// LimbBend where their compile hook would.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.BendablePart;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.LimbBend;
import net.lannetra.coolcatcanvas.internal.mixin.client.armature.ModelPartAccessor;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart implements BendablePart, ModelPartAccessor {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    private float bend;
    private float bendDirection;
    private float bendStart;
    private float bendEnd;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose initialPose) {
        this.initialPose = initialPose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void copyFrom(ModelPart part) {
        xScale = part.xScale;
        yScale = part.yScale;
        zScale = part.zScale;
        xRot = part.xRot;
        yRot = part.yRot;
        zRot = part.zRot;
        x = part.x;
        y = part.y;
        z = part.z;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        // A missing child throws IllegalArgumentException here, where the game's ModelPart throws
        // NoSuchElementException with the same message.
        if (child == null) throw new IllegalArgumentException("Can't find part " + name);
        return child;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay) {
        render(poseStack, buffer, light, overlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        compile(poseStack.last(), buffer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, light, overlay, color);
        poseStack.popPose();
    }

    private void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
        // CoolCatLib's ModelPartMixin: a bent part draws through LimbBend instead.
        if (bend != 0.0F) {
            LimbBend.draw(this, pose, buffer, light, overlay, color);
            return;
        }
        Matrix4f matrix = pose.pose();
        Vector3f normal = new Vector3f();
        Vector4f at = new Vector4f();
        for (Cube cube : cubes) {
            for (Polygon polygon : cube.polygons) {
                pose.transformNormal(polygon.normal, normal);
                for (Vertex vertex : polygon.vertices) {
                    matrix.transform(at.set(vertex.pos.x() / 16.0F, vertex.pos.y() / 16.0F, vertex.pos.z() / 16.0F, 1.0F));
                    buffer.addVertex(at.x(), at.y(), at.z(), color, vertex.u, vertex.v, overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    @Override
    public void coolcatlib$setBend(float amount, float direction, float start, float end) {
        bend = amount;
        bendDirection = direction;
        bendStart = start;
        bendEnd = end;
    }

    @Override
    public float coolcatlib$bendAmount() {
        return bend;
    }

    @Override
    public float coolcatlib$bendDirection() {
        return bendDirection;
    }

    @Override
    public float coolcatlib$bendStart() {
        return bendStart;
    }

    @Override
    public float coolcatlib$bendEnd() {
        return bendEnd;
    }

    @Override
    public List<Cube> coolcatlib$cubes() {
        return cubes;
    }

    @Override
    public Map<String, ModelPart> coolcatlib$children() {
        return children;
    }

    /** A box of six quads, in model pixels. */
    public static final class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        /** A box from (x, y, z) of the given size; each face takes the whole texture. */
        public Cube(float x, float y, float z, float width, float height, float depth) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + width;
            maxY = y + height;
            maxZ = z + depth;
            Vector3f a = new Vector3f(minX, minY, minZ), b = new Vector3f(maxX, minY, minZ);
            Vector3f c = new Vector3f(maxX, maxY, minZ), d = new Vector3f(minX, maxY, minZ);
            Vector3f e = new Vector3f(minX, minY, maxZ), f = new Vector3f(maxX, minY, maxZ);
            Vector3f g = new Vector3f(maxX, maxY, maxZ), h = new Vector3f(minX, maxY, maxZ);
            polygons = new Polygon[]{
                new Polygon(new Vector3f[]{f, e, a, b}, new Vector3f(0, -1, 0)),
                new Polygon(new Vector3f[]{c, d, h, g}, new Vector3f(0, 1, 0)),
                new Polygon(new Vector3f[]{b, a, d, c}, new Vector3f(0, 0, -1)),
                new Polygon(new Vector3f[]{e, f, g, h}, new Vector3f(0, 0, 1)),
                new Polygon(new Vector3f[]{a, e, h, d}, new Vector3f(-1, 0, 0)),
                new Polygon(new Vector3f[]{f, b, c, g}, new Vector3f(1, 0, 0))
            };
        }
    }

    /** One quad of a cube and its facing. */
    public static final class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        Polygon(Vector3f[] corners, Vector3f normal) {
            this.vertices = new Vertex[]{
                new Vertex(corners[0], 1.0F, 0.0F), new Vertex(corners[1], 0.0F, 0.0F),
                new Vertex(corners[2], 0.0F, 1.0F), new Vertex(corners[3], 1.0F, 1.0F)
            };
            this.normal = normal;
        }
    }

    /** A quad corner in model pixels, with its texture coordinates. */
    public static final class Vertex {
        public final Vector3f pos;
        public final float u;
        public final float v;

        public Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }
    }
}

/*
 * Checks that OBJ model files are read, cached by resource id, split into named parts and drawn as
 * triangles. Parsing is tried on inline text to show how faces are fanned, how missing normals are
 * worked out from winding, and how bad lines are reported. The model has to be submitted with a
 * pose, a buffer source, a render type and packed light; each triangle comes out as four vertices.
 */
package net.lannetra.coolcatcanvas.api.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.lannetra.example.ExampleHost;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ObjModelTest {
    private static final ResourceLocation SIGN = ResourceLocation.fromNamespaceAndPath("canvas_test", "models/sign.obj");

    @Test
    void anObjFileIsReadOnceByIdAndDrawsItsTriangles() {
        ExampleHost.start(null);
        ObjModel sign = ObjModels.get(SIGN);
        // Asking again for the same id gives the same cached instance instead of a fresh read.
        assertSame(sign, ObjModels.get(SIGN));
        assertEquals(List.of("board", "post"), sign.parts().stream().map(ObjModel.Part::name).toList());
        assertEquals(3, sign.triangles());

        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        RenderType type = RenderType.solid();
        PoseStack pose = new PoseStack();
        // The shift along x shows up in the drawn positions, so the pose is applied to each
        // vertex.
        pose.translate(10, 0, 0);
        sign.submit(pose, buffers, type, 0xF000F0);
        List<BufferBuilder.Vertex> drawn = buffers.vertices(type);
        // Each triangle goes out as a quad whose last corner repeats.
        assertEquals(12, drawn.size());
        assertEquals(10f, drawn.getFirst().x);
        assertEquals(1f, drawn.getFirst().v);
        assertEquals(1f, drawn.getFirst().normalZ);
        // The packed light passed to submit reaches each vertex unchanged.
        assertEquals(0xF000F0, drawn.getFirst().light);
    }

    @Test
    void facesAreFannedIntoTrianglesAndFacesWithoutNormalsGetTheirWindingsNormal() {
        // The four-corner face fans into two triangles and the last face adds one, making three in
        // all.
        ObjModel model = ObjModel.parse("v 0 0 0\nv 1 0 0\nv 1 0 1\nv 0 0 1\nv 0 1 0\nf 1 4 3 2\nf 1 2 5\n");
        assertEquals(3, model.triangles());
        BufferBuilder out = new BufferBuilder(null);
        model.render(new PoseStack().last(), out, 0, 0, -1);
        BufferBuilder.Vertex fanned = out.vertices().getFirst();
        // The square lies in the y 0 plane, and its winding 1, 4, 3, 2 gives the cross product (0,
        // 0, 1) x (1, 0, 1) = (0, 1, 0), so the normal points up.
        assertEquals(1f, fanned.normalY, 1e-6);
        // At four vertices per triangle, index 8 is the first corner of the third triangle, the
        // face 1 2 5.
        BufferBuilder.Vertex upright = out.vertices().get(8);
        // That face runs along x and then y, so its normal is x crossed with y, the +z axis.
        assertEquals(1f, upright.normalZ, 1e-6);
    }

    @Test
    void badInputIsRefusedWithItsLineAndAMissingFileIsEmpty() {
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> ObjModel.parse("v 0 0 0\nv 1 0 zero\n"));
        // The message names the line that failed, here the second, whose last coordinate is not a
        // number.
        assertTrue(bad.getMessage().startsWith("line 2 "), bad.getMessage());
        // A face that names vertices 2 and 3 when only one vertex exists is refused.
        assertThrows(IllegalArgumentException.class, () -> ObjModel.parse("v 0 0 0\nf 1 2 3\n"));
        // Vertices with no face and a comment line give an empty model instead of an error.
        assertTrue(ObjModel.parse("# nothing\nv 0 0 0\n").isEmpty());

        ExampleHost.start(null);
        // A resource that does not exist gives the shared empty model, not an exception.
        assertSame(ObjModel.EMPTY, ObjModels.get(ResourceLocation.fromNamespaceAndPath("canvas_test", "models/none.obj")));
    }
}

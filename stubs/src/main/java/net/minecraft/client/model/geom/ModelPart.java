// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A baked model part: its cubes, its named children and its pose. Nothing is drawn. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1f;
    public float f_233554_ = 1f;
    public float f_233555_ = 1f;
    public boolean f_104207_ = true;
    /** Set: the part's own cubes are not drawn, its children still are. */
    public boolean f_233556_;
    private final List<Cube> f_104212_;
    private final Map<String, ModelPart> f_104213_;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.f_104212_ = cubes;
        this.f_104213_ = children;
    }

    /** The child of that name; throws when there is none. */
    public ModelPart m_171324_(String name) {
        ModelPart child = f_104213_.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    /** The current pose. */
    public PartPose m_233566_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    /** Sets the current pose. */
    public void m_233560_(PartPose pose) {
        m_104227_(pose.x, pose.y, pose.z);
        m_171327_(pose.xRot, pose.yRot, pose.zRot);
    }

    /** Back to the initial pose, scale 1. */
    public void m_233569_() {
        m_233560_(initialPose);
        f_233553_ = 1f;
        f_233554_ = 1f;
        f_233555_ = 1f;
    }

    /** This part and all parts below it. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), f_104213_.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** Draws the part and its children: nothing is drawn here. */
    public void m_104306_(PoseStack ps, VertexConsumer vc, int light, int overlay, float r, float g, float b, float a) {
    }

    public PartPose m_171308_() {
        return initialPose;
    }

    public void m_171322_(PartPose pose) {
        initialPose = pose;
    }

    /** Moves the top of the stack to this part's pivot (pixels to blocks) and turns it (Z, then Y, then X). */
    public void m_104299_(PoseStack ps) {
        PoseStack.Pose top = ps.m_85850_();
        top.m_252922_().translate(f_104200_ / 16f, f_104201_ / 16f, f_104202_ / 16f);
        if (f_104203_ != 0f || f_104204_ != 0f || f_104205_ != 0f) {
            Quaternionf q = new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_);
            top.m_252922_().rotate(q);
            top.m_252943_().rotate(q);
        }
    }

    /** A box of six faces; corners are shared between faces. */
    public static final class Cube {
        private final Polygon[] f_104341_;

        /** Box at (x, y, z) of size (w, h, d), grown by (gx, gy, gz); UVs laid out from (u, v). */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d,
                    float gx, float gy, float gz, boolean mirror, float texW, float texH) {
            float x0 = x - gx;
            float y0 = y - gy;
            float z0 = z - gz;
            float x1 = x + w + gx;
            float y1 = y + h + gy;
            float z1 = z + d + gz;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            Vector3f p000 = new Vector3f(x0, y0, z0);
            Vector3f p100 = new Vector3f(x1, y0, z0);
            Vector3f p110 = new Vector3f(x1, y1, z0);
            Vector3f p010 = new Vector3f(x0, y1, z0);
            Vector3f p001 = new Vector3f(x0, y0, z1);
            Vector3f p101 = new Vector3f(x1, y0, z1);
            Vector3f p111 = new Vector3f(x1, y1, z1);
            Vector3f p011 = new Vector3f(x0, y1, z1);
            // Box layout: top row holds the two caps, the row below the four sides.
            float ua = u;
            float ub = u + d;
            float uc = u + d + w;
            float ud = u + d + w + w;
            float ue = u + d + w + d;
            float uf = u + d + w + d + w;
            float va = v;
            float vb = v + d;
            float vc = v + d + h;
            f_104341_ = new Polygon[]{
                new Polygon(new Vector3f[]{p101, p001, p000, p100}, ub, va, uc, vb, texW, texH, mirror, Direction.DOWN),
                new Polygon(new Vector3f[]{p110, p010, p011, p111}, uc, vb, ud, va, texW, texH, mirror, Direction.UP),
                new Polygon(new Vector3f[]{p000, p001, p011, p010}, ua, vb, ub, vc, texW, texH, mirror, Direction.WEST),
                new Polygon(new Vector3f[]{p100, p000, p010, p110}, ub, vb, uc, vc, texW, texH, mirror, Direction.NORTH),
                new Polygon(new Vector3f[]{p101, p100, p110, p111}, uc, vb, ue, vc, texW, texH, mirror, Direction.EAST),
                new Polygon(new Vector3f[]{p001, p101, p111, p011}, ue, vb, uf, vc, texW, texH, mirror, Direction.SOUTH),
            };
        }
    }

    /** One quad face: four vertices and the face normal. */
    public static final class Polygon {
        private final Vertex[] f_104359_;
        private final Vector3f f_104360_;

        Polygon(Vector3f[] corners, float u0, float v0, float u1, float v1, float texW, float texH,
                boolean mirror, Direction face) {
            Vertex[] vs = {
                new Vertex(corners[0], u1 / texW, v0 / texH),
                new Vertex(corners[1], u0 / texW, v0 / texH),
                new Vertex(corners[2], u0 / texW, v1 / texH),
                new Vertex(corners[3], u1 / texW, v1 / texH),
            };
            Vector3f normal = new Vector3f(face.m_122429_(), face.m_122430_(), face.m_122431_());
            if (mirror) {
                // Mirrored along x: reverse the winding and flip the x of the normal.
                for (int i = 0; i < vs.length / 2; i++) {
                    Vertex t = vs[i];
                    vs[i] = vs[vs.length - 1 - i];
                    vs[vs.length - 1 - i] = t;
                }
                normal.mul(-1f, 1f, 1f);
            }
            this.f_104359_ = vs;
            this.f_104360_ = normal;
        }
    }

    /** A corner (position in pixels, shared between faces) with its texture coordinates. */
    public static final class Vertex {
        private final Vector3f f_104371_;

        Vertex(Vector3f pos, float u, float v) {
            this.f_104371_ = pos;
        }
    }
}

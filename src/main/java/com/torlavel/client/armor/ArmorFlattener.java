package com.torlavel.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlavel.TorlaVelMod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Flattens armor models: the cubes of every visible descendant of a top-level
 * humanoid part are baked, through the posed matrices, into the part itself.
 * Model internals are reached by reflection; on any failure the original model is used.
 */
@OnlyIn(Dist.CLIENT)
public final class ArmorFlattener {

    /** The seven named parts of {@link net.minecraft.client.model.HumanoidModel}. */
    private static final String[] PARTS = {"head", "hat", "body",
            "right_arm", "left_arm", "right_leg", "left_leg"};

    // Reflection handles (initialized on first flatten).
    private static Field cubePolygons;   // Cube.polygons    (f_104341_) : Polygon[]
    /**
     * Reflection handles below are filled by init() and stay set for the session.
     */
    private static Field polyVertices;   //   Polygon.vertices (f_104359_) : Vertex[]
    private static Field polyNormal;     //   Polygon.normal   (f_104360_) : Vector3f
    private static Field vertexPos;      //   Vertex.pos       (f_104371_) : Vector3f
    private static Field partCubes;      // ModelPart.cubes    (f_104212_) : List<Cube>
    private static Field partChildren;   // ModelPart.children (f_104213_) : Map<String, ModelPart>
    /**
     * Sticky: once set, every later flatten returns the source model.
     */
    private static boolean failed;
    /**
     * null means the isLoaded check has not run yet.
     */
    private static Boolean epicFight;

    private ArmorFlattener() {
    }

    /**
     * Is the current render requested by <b>Epic Fight</b>'s own renderer?
     *
     * <p>Checked by class name on the call stack (top 48 frames), only when the
     * mod is loaded; the {@code isLoaded} result is cached.
     */
    public static boolean calledByEpicFight() {
        if (epicFight == null) {
            epicFight = ModList.get().isLoaded("epicfight");
        }
        if (!epicFight) {
            return false;
        }
        // Walks only the top 48 frames, so an Epic Fight frame deeper than that is not seen.
        return StackWalker.getInstance().walk(s -> s.limit(48)
                .anyMatch(f -> f.getClassName().startsWith("yesman.epicfight")));
    }

    /** Fresh flattened {@link HumanoidModel} or the source model if failure. */
    public static HumanoidModel<LivingEntity> flatten(HumanoidModel<LivingEntity> src) {
        ModelPart root = flatRoot(src);
        return root == null ? src : new HumanoidModel<>(root);
    }

    private static ModelPart flatRoot(HumanoidModel<LivingEntity> src) {
        if (failed || !init()) {
            return null;
        }
        try {
            Map<String, ModelPart> top = new HashMap<>();
            // Order must match PARTS, which names each flattened part.
            ModelPart[] parts = {src.f_102808_, src.f_102809_, src.f_102810_,
                    src.f_102811_, src.f_102812_, src.f_102813_, src.f_102814_};
            for (int i = 0; i < PARTS.length; i++) {
                top.put(PARTS[i], flatPart(parts[i]));
            }
            // The root holds no cubes of its own; its only children are the seven flattened parts.
            return new ModelPart(List.of(), top);
        } catch (Exception e) {
            // Any failure disables flattening for all later models, not just this one.
            failed = true;
            TorlaVelMod.LOGGER.warn("[Armure] Aplatissement du modèle impossible ({}), "
                    + "modèle d'origine utilisé.", e.toString());
            return null;
        }
    }

    /**
     * Builds a {@link Dual} from a flattened copy of one model and a plain second
     * model; returns the plain model if flattening fails.
     */
    public static HumanoidModel<LivingEntity> dual(Supplier<HumanoidModel<LivingEntity>> make) {
        // make is called twice. Flattening moves the shared cubes in place, so the plain model
        // must not share cubes with the flattened one.
        HumanoidModel<LivingEntity> plain = make.get();
        ModelPart root = flatRoot(make.get());
        return root == null ? plain : new Dual(root, plain);
    }

    /** Depth of {@code RenderLivingEvent.Pre} dispatch currently running. */
    static final int[] IN_PRE_RENDER = {0};

    /**
     * Opens the window before any other {@code RenderLivingEvent.Pre} handler and
     * closes it after all of them (canceled events included).
     */
    @Mod.EventBusSubscriber(modid = "torlavel", value = Dist.CLIENT)
    public static final class PreRenderWindow {

        private PreRenderWindow() {
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void open(RenderLivingEvent.Pre<?, ?> e) {
            // Raised first among Pre handlers and lowered last in close, so Dual sees a positive
            // depth throughout Pre dispatch.
            IN_PRE_RENDER[0]++;
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public static void close(RenderLivingEvent.Pre<?, ?> e) {
            // Guards against a close with no matching open, which would otherwise make the depth
            // negative.
            if (IN_PRE_RENDER[0] > 0) {
                IN_PRE_RENDER[0]--;
            }
        }

        /** Reset safety net at the start of every frame. */
        @SubscribeEvent
        public static void frame(net.minecraftforge.event.TickEvent.RenderTickEvent e) {
            if (e.phase == net.minecraftforge.event.TickEvent.Phase.START) {
                // Clears any depth left by a missed close, so Dual cannot stay hidden past one
                // frame.
                IN_PRE_RENDER[0] = 0;
            }
        }
    }

    /**
     * {@link #dual}'s model: draws the plain model outside a pre-render window
     * unless called by Epic Fight, nothing otherwise.
     */
    public static final class Dual extends HumanoidModel<LivingEntity> {

        private final HumanoidModel<LivingEntity> plain;

        Dual(ModelPart root, HumanoidModel<LivingEntity> plain) {
            super(root);
            this.plain = plain;
        }

        @Override
        public void m_7695_(PoseStack ps, com.mojang.blaze3d.vertex.VertexConsumer vc, int light,
                            int overlay, float r, float g, float b, float a) {
            if (IN_PRE_RENDER[0] <= 0 && !calledByEpicFight()) {
                // Copy this model's pose onto the plain model and draw it.
                m_102872_(plain);
                plain.m_7695_(ps, vc, light, overlay, r, g, b, a);
                return;
            }
            // Inside the window or under Epic Fight: nothing is drawn.
        }
    }

    /**
     * Copy of the part holding its own cubes plus those of all visible descendants,
     * baked into the part's space (cubes are shared with the source and mutated).
     */
    private static ModelPart flatPart(ModelPart p) throws Exception {
        @SuppressWarnings("unchecked")
        List<ModelPart.Cube> cubes = new ArrayList<>((List<ModelPart.Cube>) partCubes.get(p));
        // Identity stack, so descendants are baked relative to p itself. p's own pose is copied
        // onto out below instead.
        PoseStack ps = new PoseStack();
        collectChildren(p, ps, cubes);
        ModelPart out = new ModelPart(cubes, Map.of());
        out.m_233560_(p.m_233566_());
        out.m_171322_(p.m_171308_());
        out.f_104207_ = p.f_104207_;
        out.f_233556_ = p.f_233556_;
        return out;
    }

    private static void collectChildren(ModelPart parent, PoseStack ps,
                                        List<ModelPart.Cube> out) throws Exception {
        for (String name : childNames(parent)) {
            ModelPart c = parent.m_171324_(name);
            // An invisible child skips its whole subtree, grandchildren included.
            if (!c.f_104207_) {
                continue;                        // branch disabled in the source: not flattened
            }
            // Push/pop around each child, so grandchildren get parent × child transforms and
            // siblings do not see each other's.
            ps.m_85836_();
            c.m_104299_(ps);                     // child's translation, rotation and scale
            // When this flag is set, the child's own cubes are skipped but its children are still
            // visited.
            if (!c.f_233556_) {
                Matrix4f m = ps.m_85850_().m_252922_();
                Matrix3f n = ps.m_85850_().m_252943_();
                for (ModelPart.Cube cube : (List<ModelPart.Cube>) partCubes.get(c)) {
                    transform(cube, m, n);
                    out.add(cube);
                }
            }
            collectChildren(c, ps, out);
            ps.m_85849_();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> childNames(ModelPart p) throws Exception {
        Map<String, ModelPart> ch = (Map<String, ModelPart>) partChildren.get(p);
        // Copy of the keys, taken before the children are walked.
        return new ArrayList<>(ch.keySet());
    }

    /**
     * Moves the cube's vertices in place by the posed matrix (each shared vertex
     * once) and rotates and re-quantizes its face normals.
     */
    private static void transform(ModelPart.Cube cube, Matrix4f m,
                                  Matrix3f n) throws Exception {
        Object polys = cubePolygons.get(cube);
        Vector3f tmp = new Vector3f();
        // Identity set: distinct vertices at equal positions must each move, while one vertex
        // object shared by faces moves once.
        java.util.Set<Vector3f> done =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        int len = java.lang.reflect.Array.getLength(polys);
        for (int i = 0; i < len; i++) {
            Object poly = java.lang.reflect.Array.get(polys, i);
            // 1) POSITIONS: corners shared between faces are moved once; the matrix
            // works in block units, the vertices in pixels.
            Object verts = polyVertices.get(poly);
            int vl = java.lang.reflect.Array.getLength(verts);
            for (int j = 0; j < vl; j++) {
                Vector3f pos = (Vector3f) vertexPos.get(java.lang.reflect.Array.get(verts, j));
                if (done.add(pos)) {
                    // Example: with a 0.5 block x translation, x = 8 px becomes 0.5 + 0.5 = 1.0
                    // block, stored as 16 px.
                    m.transformPosition(tmp.set(pos.x / 16f, pos.y / 16f, pos.z / 16f));
                    pos.set(tmp.x * 16f, tmp.y * 16f, tmp.z * 16f);
                }
            }
            // 2) NORMAL: rotation + snap to the nearest axis direction.
            Vector3f normal = (Vector3f) polyNormal.get(poly);
            n.transform(normal);
            Direction d = Direction.m_122372_(normal.x(), normal.y(), normal.z());
            // Snapping keeps normals unit-length axis vectors even if the matrix scales.
            normal.set(d.m_122429_(), d.m_122430_(), d.m_122431_());
        }
    }

    private static boolean init() {
        // Non-null means every handle was found, since a failure resets this field to null.
        if (cubePolygons != null) {
            return true;
        }
        try {
            partCubes = ObfuscationReflectionHelper.findField(ModelPart.class, "f_104212_");
            partChildren = ObfuscationReflectionHelper.findField(ModelPart.class, "f_104213_");
            cubePolygons = ObfuscationReflectionHelper.findField(ModelPart.Cube.class, "f_104341_");
            // The polygon and vertex classes are reached through the array field types rather than
            // by name.
            Class<?> poly = cubePolygons.getType().getComponentType();
            polyVertices = ObfuscationReflectionHelper.findField(poly, "f_104359_");
            polyNormal = ObfuscationReflectionHelper.findField(poly, "f_104360_");
            vertexPos = ObfuscationReflectionHelper.findField(
                    polyVertices.getType().getComponentType(), "f_104371_");
            return true;
        } catch (Exception e) {
            failed = true;
            cubePolygons = null;
            TorlaVelMod.LOGGER.warn("[Armure] Réflexion des modèles impossible ({}), "
                    + "modèles d'armure non aplatis.", e.toString());
            return false;
        }
    }

}

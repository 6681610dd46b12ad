package com.torlavel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlavel.TorlaVelMod;
import com.torlavel.entity.SiegeEngineEntity;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Rendu des engins de siège (catapulte / baliste) : structures animées
 * pilotées par un modèle data-driven (models/siege/*.json),
 * peintes depuis l'atlas siege_engines.png. Le niveau (l1/l2/l3) et la variante
 * choisissent le modèle ; tir/rechargement/visée pilotent les groupes.
 */
public class SiegeEngineRenderer extends EntityRenderer<SiegeEngineEntity> {
    private static final ResourceLocation ATLAS =
            new ResourceLocation("torlavel", "textures/entity/siege_engines.png");
    private static final int ATLAS_SIZE = 64;
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Groupe du modèle (pièces en px, échelle modèle→monde = 16 px/bloc). */
    private static final class Group {
        String name;
        String parent; // nom du parent (peut être null)
        float[] pivot = new float[3];
        float[] rot = new float[3]; // X,Y,Z par défaut
        final List<Group> children = new ArrayList<>();
        final List<Part> parts = new ArrayList<>();
    }
    private static final class Part {
        float[] from = new float[3]; float[] to = new float[3];
        int tu; int tv; boolean glow;
    }
    private static final class Anchor { String group; float[] pos = new float[3]; }
    private static final class Str { String from, to; float width = 0.8f; int tu, tv; }
    private static final class Model {
        float sx, sz;
        float armLoaded = 14f, armFired = -24f; // posture montée (repli) / tirée — animations
        final Set<String> pilotHidden = new HashSet<>(); // groupes masqués quand on est ce pilote
        final Map<String, Anchor> anchors = new HashMap<>();
        final List<Str> strings = new ArrayList<>();
        final Map<String, Group> groups = new LinkedHashMap<>(); // ordre de déclaration
        final List<Group> roots = new ArrayList<>();
    }
    /**
     * Keyed by model name; this class never removes entries.
     */
    private static final Map<String, Model> CACHE = new HashMap<>();

    /**
     * Missing or short arrays keep def for the absent components, and any elements past the third
     * are ignored.
     */
    private static float[] readFloats(JsonElement e, float def) {
        float[] out = {def, def, def};
        if (e != null && e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < 3 && i < a.size(); i++) out[i] = a.get(i).getAsFloat();
        }
        return out;
    }

    @SuppressWarnings("deprecation")
    private static Model load(String name) {
        Model cached = CACHE.get(name);
        if (cached != null) return cached;
        Model m = new Model();
        try (Reader r = Minecraft.m_91087_().m_91098_()
                .m_215597_(new ResourceLocation("torlavel", "models/siege/" + name + ".json"))) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            // Only the X and Z sizes are used, for centering.
            float[] size = readFloats(o.get("size_px"), 0f); m.sx = size[0]; m.sz = size[2];
            // Groups keep declaration order. Parents are linked in a second pass, so a child may
            // be declared before its parent. A parent name that is not found makes the group a
            // root.
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("groups").entrySet()) {
                JsonObject g = e.getValue().getAsJsonObject();
                Group gr = new Group();
                gr.name = e.getKey();
                gr.pivot = readFloats(g.get("pivot"), 0f);
                gr.rot = readFloats(g.get("rotation"), 0f);
                gr.parent = g.has("parent") && !g.get("parent").isJsonNull() ? g.get("parent").getAsString() : null;
                m.groups.put(gr.name, gr);
            }
            // Lier les enfants à leur parent + identifier les racines
            for (Group g : m.groups.values()) {
                Group p = g.parent != null ? m.groups.get(g.parent) : null;
                if (p != null) p.children.add(g); else m.roots.add(g);
            }
            JsonObject tiles = o.getAsJsonObject("tile_uv");
            // Paramètres des animations "fire" (montée/tirée) pour le rechargement de la catapulte
            if (o.has("animations") && o.getAsJsonObject("animations").has("fire")) {
                JsonObject fire = o.getAsJsonObject("animations").getAsJsonObject("fire");
                // At least two values are needed; otherwise the defaults of 14 and −24 stay.
                if (fire.has("arm.rotation.x") && fire.get("arm.rotation.x").isJsonArray()
                        && fire.getAsJsonArray("arm.rotation.x").size() >= 2) {
                    m.armLoaded = fire.getAsJsonArray("arm.rotation.x").get(0).getAsFloat();
                    m.armFired  = fire.getAsJsonArray("arm.rotation.x").get(1).getAsFloat();
                }
            }
            if (o.has("pilot_hidden_groups"))
                for (JsonElement g : o.getAsJsonArray("pilot_hidden_groups")) m.pilotHidden.add(g.getAsString());
            if (o.has("anchors")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("anchors").entrySet()) {
                JsonObject ao = e.getValue().getAsJsonObject();
                Anchor an = new Anchor(); an.group = ao.get("group").getAsString(); an.pos = readFloats(ao.get("pos"), 0f);
                m.anchors.put(e.getKey(), an);
            }
            if (o.has("dynamic_strings")) for (JsonElement se : o.getAsJsonArray("dynamic_strings")) {
                JsonObject so = se.getAsJsonObject();
                Str st = new Str(); st.from = so.get("from").getAsString(); st.to = so.get("to").getAsString();
                if (so.has("width_px")) st.width = so.get("width_px").getAsFloat();
                JsonArray uv = tiles.getAsJsonArray(so.has("texture") ? so.get("texture").getAsString() : "cyan");
                // A missing texture name falls back to UV (0,0).
                st.tu = uv != null ? uv.get(0).getAsInt() : 0; st.tv = uv != null ? uv.get(1).getAsInt() : 0;
                m.strings.add(st);
            }
            for (JsonElement pe : o.getAsJsonArray("parts")) {
                JsonObject po = pe.getAsJsonObject();
                // Parts that name an unknown group are dropped.
                Group g = m.groups.get(po.get("group").getAsString()); if (g == null) continue;
                Part p = new Part(); p.from = readFloats(po.get("from"), 0f); p.to = readFloats(po.get("to"), 0f);
                JsonArray uv = tiles.getAsJsonArray(po.get("texture").getAsString());
                p.tu = uv != null ? uv.get(0).getAsInt() : 0; p.tv = uv != null ? uv.get(1).getAsInt() : 0;
                p.glow = po.has("glow") && po.get("glow").getAsBoolean();
                g.parts.add(p);
            }
        } catch (Exception ex) {
            // A failed load is not cached, so every later call tries to read the file again. The
            // null result makes the render call draw nothing.
            TorlaVel.LOG("Modèle d'engin illisible : " + name + " (" + ex.getMessage() + ")"); return null;
        }
        CACHE.put(name, m);
        TorlaVelMod.LOGGER.info("[Faille] Modèle d'engin chargé : {} ({} groupes, {} cordes, {} ancres).",
                name, m.groups.size(), m.strings.size(), m.anchors.size());
        return m;
    }

    private static final class TorlaVel { static void LOG(String s) { TorlaVelMod.LOGGER.error("[Faille] {}", s); } }

    // ---------- Animation (tir / rechargement / visée) ----------
    private static final class Anim {
        final Map<String, float[]> rot = new HashMap<>(); // groupe -> rotation X,Y,Z (degrés)
        final Map<String, float[]> tr = new HashMap<>();  // groupe -> translation x,y,z (px modèle)
        final Set<String> hidden = new HashSet<>();
    }
    /**
     * t is clamped to [0, 1], so callers may pass values outside that range.
     */
    private static float lerp(float a, float b, float t) { return a + (b - a) * Math.max(0f, Math.min(1f, t)); }

    private static Anim animate(SiegeEngineEntity e, float partial, Model model) {
        Anim a = new Anim();
        // Adding the partial tick keeps every animation smooth between ticks.
        long now = e.m_9236_().m_46467_();
        float t = (float) (now - e.fireTick()) + partial;        // ticks depuis le dernier tir
        // Clamped to at least 1 because rt is used as a divisor at 178, 193 and 209.
        int rt = Math.max(1, e.reloadTicks());
        // The catapult returns here, so none of the ballista groups are driven for it.
        if (!e.isBallista()) {
            // Catapulte : le BRAS pivote d'un mouvement réaliste — chargé (tête en haut) →
            // coup de fouet vers l'avant (effet fronde) + recul du contrepoids → retour.
            a.rot.put("turret", new float[]{0, -e.aimYaw(), 0});
            float ld = model.armLoaded, fr = model.armFired; // chargé (repli) → tiré
            float armX;
            // A negative t means the fire tick lies ahead of the clock; it is shown as at rest.
            if (t < 0 || t >= rt) armX = ld;                    // au repos
            else if (t < 10) {                                  // tir (~0,5 s)
                armX = lerp(ld, fr, t / 10f);                   // fouet VERS L'AVANT
                if (t >= 2) a.hidden.add("ammo");               // le projectile est parti
            } else if (t < 16) {                                // recul du contrepoids (ressort)
                // The arm springs back by up to 4°, with the peak at t = 13.
                armX = fr + 4f * (float) Math.sin(Math.PI * (t - 10) / 6.0);
                a.hidden.add("ammo");
            } else if (t < rt - 10) {                           // remontée mécanique du bras
                float p = (t - 16f) / Math.max(1f, rt - 26f);
                // The arm climbs in 16 discrete steps rather than smoothly. With rt = 60 this
                // stage covers t 16..50, and p = 0.5 puts the arm 8/16 of the way back. When rt ≤
                // 26 the stage is empty, and the max(1, …) prevents division by zero.
                armX = fr + (ld - fr) * (float) (Math.floor(p * 16) / 16.0); // saccadé (crank)
                a.hidden.add("ammo");
            } else armX = ld;                                   // bras remonté, en attente du prochain tir
            a.rot.put("arm", new float[]{armX, 0, 0});
            return a;
        }
        // Baliste : la tourelle PIVOTE vers la cible (yaw), l'arme bascule selon la visée (pitch).
        a.rot.put("turret", new float[]{0, -e.aimYaw(), 0});
        a.rot.put("weapon", new float[]{e.aimPitch(), 0, 0});
        float rp = (float) (now - e.reloadStart()) + partial; // ticks depuis le DÉBUT du rechargement
        // A reloadStart at or below −1000 never counts as reloading.
        boolean inReload = e.reloadStart() > -1000L && rp >= 0 && rp < rt;
        float wr = 0f, wl = 0f; // déploiement des ailes (degrés)
        if (inReload) {
            // En rechargement : les ailes se replient puis se redéploient (arc de cercle).
            float fold = (float) Math.sin(Math.PI * rp / rt);
            wr = -35f * fold; wl = 35f * fold;
            a.rot.put("halo", new float[]{0, ((now % 30L) + partial) * 12f, 0}); // halo tourne sur lui-même
            if (rp < rt * 0.85f) a.hidden.add("bolt");       // on charge un projectile
        } else if (t >= 0 && t < 10) {
            // Coup de feu : bref battement des ailes et départ du carreau.
            float s = (float) Math.sin(Math.PI * t / 10.0);
            wr = -12f * s; wl = 12f * s;                 // ailes se déploient puis se replient
            if (t < 2) a.hidden.add("bolt");             // le carreau part
            else if (t < 8) a.tr.put("bolt", new float[]{0, 0, -10f * (1f - (t - 2) / 6f)}); // mini-recul
        }
        a.rot.put("wing_r", new float[]{0, wr, 0});
        a.rot.put("wing_l", new float[]{0, wl, 0});
        // Corde : encochée quand prête/chargée, tirée (décochée) juste après le tir puis retirée
        // pendant le rechargement. Translation le long de l'axe Z du groupe "string".
        float nock;
        // Moves from 20 px at the start of the reload to 0 at the end.
        if (inReload) nock = 20f * (1f - rp / rt);       // se retire progressivement vers l'arrière
        else if (e.ammo() <= 0) nock = 20f;              // à vide : pas encochée
        else if (t >= 0 && t < 2) nock = 20f * t / 2f;   // relâchée juste après le coup de feu
        else if (t >= 2 && t < 12) nock = 20f * (1f - (t - 2) / 10f); // retour en place après le tir
        else nock = 0f;                                  // chargée : en place
        a.tr.put("string", new float[]{0, 0, nock});
        if (e.ammo() <= 0 && !inReload) a.hidden.add("bolt"); // aucun carreau à encocher
        return a;
    }

    // Le modèle (l1/l2/l3 et variante de niveau 3) est choisi selon le type d'engin
    // (catapulte/baliste), son niveau et sa variante ; les JSON sont dans models/siege/.
    private static String modelName(SiegeEngineEntity e) {
        int lv = e.engineLevel();
        int v = e.variant();
        if (e.isBallista()) {
            if (lv >= 3 && v >= 1) return "celestial_ballista_l3_"
                    + new String[]{"seraphic", "solar", "judgement"}[Math.min(2, v - 1)];
            return "celestial_ballista_l" + (lv >= 2 ? 2 : 1);
        }
        if (lv >= 3 && v >= 1) return "catapult_tower_l3_"
                + new String[]{"infernal", "fragmentation", "trebuchet"}[Math.min(2, v - 1)];
        return "catapult_tower_l" + (lv >= 2 ? 2 : 1);
    }

    public SiegeEngineRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0f;
    }

    @Override
    public ResourceLocation m_5478_(SiegeEngineEntity entity) { return ATLAS; }

    @Override
    public boolean m_5523_(SiegeEngineEntity e, Frustum frustum, double x, double y, double z) { return true; }

    @Override
    public void m_7392_(SiegeEngineEntity e, float yaw, float partial, PoseStack ps, MultiBufferSource buf, int light) {
        Model m = load(modelName(e));
        if (m == null) return;
        Anim a = animate(e, partial, m); // état animé (rotations / visibilités)
        // Pilote de la baliste en vue à la première personne : masquer les groupes qui gêneraient la vue.
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (e.isBallista() && me != null && me.m_20202_() == e
                && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) a.hidden.addAll(m.pilotHidden);
        // Le pivot du modèle est au centre X/Z, au sol : décaler en conséquence.
        VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(ATLAS));
        ps.m_85836_();
        // size_px is in model pixels; halving and dividing by 16 gives blocks. With sx = 32 the
        // model shifts −1 block in X.
        ps.m_85837_(-m.sx / 32.0, 0, -m.sz / 32.0);
        // Inverse de la pose racine : ramène les ancres calculées dans l'espace du modèle.
        Matrix4f rootInv = new Matrix4f(ps.m_85850_().m_252922_()).invert();
        Map<String, float[]> anchors = new HashMap<>(); // nom → position (espace racine)
        for (Group g : m.roots) renderGroup(g, ps, vc, light, a, m, rootInv, anchors);
        // Strings are drawn only after every group, because anchors are filled in while the tree
        // is walked. An anchor on a hidden group is never recorded, so any string using it is
        // skipped.
        for (Str st : m.strings) { // cordes tendues entre deux ancres
            float[] p0 = anchors.get(st.from), p1 = anchors.get(st.to);
            if (p0 != null && p1 != null) ribbon(ps.m_85850_(), vc, p0, p1, st);
        }
        ps.m_85849_();
        super.m_7392_(e, yaw, partial, ps, buf, light);
    }

    /** Rend un groupe (rotation + pièces) puis ses enfants (qui héritent de sa transformation). */
    private static void renderGroup(Group g, PoseStack ps, VertexConsumer vc, int light, Anim a,
                                    Model m, Matrix4f rootInv, Map<String, float[]> anchors) {
        // Hiding a group also hides its whole subtree and the anchors attached to it.
        if (a.hidden.contains(g.name)) return;
        ps.m_85836_();
        float[] t = a.tr.get(g.name);
        // Applied before the pivot rotation, so the offset is in the parent's frame and is not
        // turned by this group's own rotation.
        if (t != null) ps.m_85837_(t[0] / 16.0, t[1] / 16.0, t[2] / 16.0); // translation (px → u)
        // Rotation du groupe autour de son pivot (animation ou repos), ordre Z·Y·X (Minecraft).
        float[] r = a.rot.getOrDefault(g.name, g.rot);
        ps.m_85837_(g.pivot[0] / 16.0, g.pivot[1] / 16.0, g.pivot[2] / 16.0);
        // rotationZYX takes Z, Y, X angles in that order, so r is passed in reverse.
        ps.m_252781_(new Quaternionf().rotationZYX(
                (float) Math.toRadians(r[2]), (float) Math.toRadians(r[1]), (float) Math.toRadians(r[0])));
        ps.m_85837_(-g.pivot[0] / 16.0, -g.pivot[1] / 16.0, -g.pivot[2] / 16.0);
        PoseStack.Pose pose = ps.m_85850_(); // défini après translation/rotation → transform local
        for (Part p : g.parts) cube(pose, vc, p, p.glow ? FULL_BRIGHT : light);
        // Ancres dont le groupe de rattachement est CE groupe → position (espace racine)
        // pour attacher la corde aux deux bouts.
        for (Map.Entry<String, Anchor> en : m.anchors.entrySet()) {
            if (!en.getValue().group.equals(g.name)) continue;
            float[] ap = en.getValue().pos;
            Vector4f v = new Vector4f(ap[0] / 16f, ap[1] / 16f, ap[2] / 16f, 1f);
            pose.m_252922_().transform(v);   // espace de rendu
            rootInv.transform(v);            // espace racine
            anchors.put(en.getKey(), new float[]{v.x * 16f, v.y * 16f, v.z * 16f});
        }
        for (Group c : g.children) renderGroup(c, ps, vc, light, a, m, rootInv, anchors); // enfants → héritent
        ps.m_85849_();
    }

    /** Ruban à deux faces croisées (X) entre deux points (espace modèle, px) — corde. */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer vc, float[] a, float[] b, Str st) {
        float dx = b[0]-a[0], dy = b[1]-a[1], dz = b[2]-a[2];
        // Points closer than 0.01 px would give an undefined direction, so no ribbon is drawn.
        float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz); if (len < 0.01f) return;
        dx /= len; dy /= len; dz /= len;
        // Vecteur latéral (perpendiculaire à Y et à la direction)
        float n1x = dy*0 - dz*1, n1y = dz*0 - dx*0, n1z = dx*1 - dy*0;
        float nl = (float) Math.sqrt(n1x*n1x + n1y*n1y + n1z*n1z);
        if (nl < 0.001f) { n1x = 1; n1y = 0; n1z = 0; nl = 1; }
        n1x /= nl; n1y /= nl; n1z /= nl;
        // Second vecteur perpendiculaire (direction × n1)
        float n2x = dy*n1z - dz*n1y, n2y = dz*n1x - dx*n1z, n2z = dx*n1y - dy*n1x;
        float h = st.width / 2f;
        // Only the inner 4 × 4 px of the tile, offsets 6 to 10, is sampled. For tu = 16, u runs
        // from 22/64 to 26/64.
        float u0 = (st.tu+6)/64f, u1 = (st.tu+10)/64f, v0 = (st.tv+6)/64f, v1 = (st.tv+10)/64f;
        float[][] axes = {{n1x*h, n1y*h, n1z*h}, {n2x*h, n2y*h, n2z*h}};
        for (float[] ax : axes) {
            // Two quads crossed along perpendicular axes keep the string visible from any side.
            // They are always full-bright with a fixed up normal.
            vertex(pose, vc, FULL_BRIGHT, a[0]-ax[0], a[1]-ax[1], a[2]-ax[2], u0, v0, 0, 1, 0);
            vertex(pose, vc, FULL_BRIGHT, a[0]+ax[0], a[1]+ax[1], a[2]+ax[2], u1, v0, 0, 1, 0);
            vertex(pose, vc, FULL_BRIGHT, b[0]+ax[0], b[1]+ax[1], b[2]+ax[2], u1, v1, 0, 1, 0);
            vertex(pose, vc, FULL_BRIGHT, b[0]-ax[0], b[1]-ax[1], b[2]-ax[2], u0, v1, 0, 1, 0);
        }
    }

    private static void cube(PoseStack.Pose pose, VertexConsumer vc, Part p, int light) {
        float x0 = Math.min(p.from[0], p.to[0]), x1 = Math.max(p.from[0], p.to[0]);
        float y0 = Math.min(p.from[1], p.to[1]), y1 = Math.max(p.from[1], p.to[1]);
        float z0 = Math.min(p.from[2], p.to[2]), z1 = Math.max(p.from[2], p.to[2]);
        float w = x1-x0, h = y1-y0, d = z1-z0;
        // Each call gives an origin corner, a U and V direction, a size in px and a normal. This
        // one starts at (x1, y1, z1) and runs along −X and −Y, facing +Z.
        face(pose, vc, p, light, x1,y1,z1, -1,0,0, 0,-1,0, w,h, 0,0,1);
        face(pose, vc, p, light, x0,y1,z0,  1,0,0, 0,-1,0, w,h, 0,0,-1);
        face(pose, vc, p, light, x1,y1,z1,  0,0,-1, 0,-1,0, d,h, 1,0,0);
        face(pose, vc, p, light, x0,y1,z0,  0,0,1, 0,-1,0, d,h, -1,0,0);
        face(pose, vc, p, light, x0,y1,z0,  1,0,0, 0,0,1, w,d, 0,1,0);
        face(pose, vc, p, light, x0,y0,z1,  1,0,0, 0,0,-1, w,d, 0,-1,0);
    }

    // Quad pavé en tuiles de 16 px : chaque tuile reprend tout son motif au lieu d'être étirée.
    // Repère face : coin(u,v) = O + u*U + v*V, normale N (dimensions a/b en px modèle).
    private static void face(PoseStack.Pose pose, VertexConsumer vc, Part p, int light,
                             float ox, float oy, float oz, float ux, float uy, float uz,
                             float vx, float vy, float vz, float a, float b, float nx, float ny, float nz) {
        // Zero-size faces are skipped. A part that is flat on one axis therefore draws only its
        // two large faces.
        if (a <= 0 || b <= 0) return;
        // Faces are tiled in 16 px steps. A 40 px side gives tiles of 16, 16 and 8. The 1e-4
        // margin keeps float error from adding a sliver tile.
        for (float u0 = 0; u0 < a - 1e-4f; u0 += 16f)
            for (float v0 = 0; v0 < b - 1e-4f; v0 += 16f) {
                float du = Math.min(16f, a - u0), dv = Math.min(16f, b - v0);
                // Every tile starts at (tu, tv). A partial tile samples only du × dv px, so the
                // texture is cut off rather than squeezed.
                float uA = p.tu / 64f, uB = (p.tu + du) / 64f, vA = p.tv / 64f, vB = (p.tv + dv) / 64f;
                vertex(pose, vc, light, ox+ux*u0 + vx*v0, oy+uy*u0 + vy*v0, oz+uz*u0 + vz*v0, uA, vA, nx, ny, nz);
                vertex(pose, vc, light, ox+ux*(u0+du) + vx*v0, oy+uy*(u0+du) + vy*v0, oz+uz*(u0+du) + vz*v0, uB, vA, nx, ny, nz);
                vertex(pose, vc, light, ox+ux*(u0+du) + vx*(v0+dv), oy+uy*(u0+du) + vy*(v0+dv), oz+uz*(u0+du) + vz*(v0+dv), uB, vB, nx, ny, nz);
                vertex(pose, vc, light, ox+ux*u0 + vx*(v0+dv), oy+uy*u0 + vy*(v0+dv), oz+uz*u0 + vz*(v0+dv), uA, vB, nx, ny, nz);
            }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light,
                               float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Coordinates are divided by 16 only here, so every caller passes model pixels.
        vc.m_252986_(pose.m_252922_(), x / 16f, y / 16f, z / 16f)
          .m_6122_(255, 255, 255, 255)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(light)
          .m_252939_(pose.m_252943_(), nx, ny, nz)
          .m_5752_();
    }
}

/*
 * Builds and drives a humanoid armor model whose detail pieces appear by equipment slot, tier and
 * branch. createBodyLayer defines the part tree, and the constructor pulls from that tree the leg
 * sub-groups and every part listed in STAGED, storing the latter in stagedParts in table order.
 * forSlot sets per-slot flags on the bones and leg sub-groups. forStage calls forSlot and then
 * sets each staged part's flag from the tier and branch. texture and glowTexture are static and
 * only map a tier and branch to sheet locations; they share no state with the model instance.
 */
package com.torlavel.client.armor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Humanoid rift armor model. Custom detail parts live under an "armor" group on each bone (and under
 * "leggings" / "boots" on the legs), and are looked up by name path for per-slot and staged visibility.
 *
 * <p>{@link #texture} picks the sheet for a tier/branch; {@link #glowTexture} gives the matching
 * emissive sheet, if any.
 */
public class RiftArmorModel extends HumanoidModel<LivingEntity> {

    /**
     * Layer location with namespace "torlavel", path "rift_armor" and layer name "main".
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new net.minecraft.resources.ResourceLocation("torlavel", "rift_armor"), "main");

    /**
     * Ordinals double as bit positions in the branch masks: BASE is bit 1, BLESSED is 2 and
     * CORRUPTED is 4. Masks are built from ordinal(), so reordering the constants keeps them
     * consistent, but a new constant would also need adding to ALL.
     */
    public enum Branch { BASE, BLESSED, CORRUPTED }

    /** Staged detail piece: visible once tier >= minTier, for branches in branchMask (1<<Branch.ordinal()). */
    private record Staged(String[] path, int minTier, int branchMask) {}

    // branch masks for the staged-visibility table
    private static final int ALL = (1 << Branch.BASE.ordinal()) | (1 << Branch.BLESSED.ordinal()) | (1 << Branch.CORRUPTED.ordinal());
    /**
     * ALL evaluates to 7; BLS is 2 and COR is 4.
     */
    private static final int BLS = 1 << Branch.BLESSED.ordinal();
    /**
     * COR marks corrupted-only pieces, such as the chorn horns and the spine spikes.
     */
    private static final int COR = 1 << Branch.CORRUPTED.ordinal();
    /**
     * NOT_COR is 7 & ~4 = 3, so BASE and BLESSED both match it. The plain horns use it, so they
     * never show on CORRUPTED.
     */
    private static final int NOT_COR = ALL & ~COR;
    /**
     * Index i of this table pairs with index i of stagedParts, which the constructor fills in this
     * same order, so entries must not be reordered without rebuilding that list. Each path starts
     * at a root child and must name parts that createBodyLayer actually defines. Parts absent from
     * the table, such as pd1_r or shard_r2, never have their flag set by forStage.
     */
    private static final Staged[] STAGED = {
        new Staged(new String[]{"head","armor","crest0"}, 3, ALL),
        new Staged(new String[]{"head","armor","crest1"}, 2, ALL),
        new Staged(new String[]{"head","armor","crest2"}, 3, ALL),
        new Staged(new String[]{"head","armor","horn_r"}, 3, NOT_COR),
        new Staged(new String[]{"head","armor","horn_l"}, 3, NOT_COR),
        new Staged(new String[]{"head","armor","crown"}, 1, BLS),
        new Staged(new String[]{"head","armor","crown","cr0"}, 1, BLS),
        new Staged(new String[]{"head","armor","crown","cr1"}, 1, BLS),
        new Staged(new String[]{"head","armor","crown","cr2"}, 1, BLS),
        new Staged(new String[]{"head","armor","crown","cr3"}, 1, BLS),
        new Staged(new String[]{"head","armor","crown","cr4"}, 1, BLS),
        new Staged(new String[]{"head","armor","crown","cr5"}, 1, BLS),
        new Staged(new String[]{"head","armor","crown","cr6"}, 1, BLS),
        new Staged(new String[]{"head","armor","chorn_r"}, 1, COR),
        new Staged(new String[]{"head","armor","chorn_r","chorn_r2"}, 1, COR),
        new Staged(new String[]{"head","armor","chorn_l"}, 1, COR),
        new Staged(new String[]{"head","armor","chorn_l","chorn_l2"}, 1, COR),
        new Staged(new String[]{"body","armor","pec_r"}, 2, ALL),
        new Staged(new String[]{"body","armor","pec_l"}, 2, ALL),
        new Staged(new String[]{"body","armor","shard_r"}, 3, ALL),
        new Staged(new String[]{"body","armor","shard_l"}, 3, ALL),
        new Staged(new String[]{"body","armor","spine0"}, 1, COR),
        new Staged(new String[]{"body","armor","spine1"}, 1, COR),
        new Staged(new String[]{"body","armor","spine2"}, 1, COR),
        new Staged(new String[]{"right_arm","armor","pd2_r"}, 2, ALL),
        new Staged(new String[]{"right_arm","armor","spk1_r"}, 2, ALL),
        new Staged(new String[]{"right_arm","armor","spk2_r"}, 3, ALL),
        new Staged(new String[]{"right_arm","armor","spk3_r"}, 3, ALL),
        new Staged(new String[]{"right_arm","armor","fin_r"}, 3, ALL),
        new Staged(new String[]{"left_arm","armor","pd2_l"}, 2, ALL),
        new Staged(new String[]{"left_arm","armor","spk1_l"}, 2, ALL),
        new Staged(new String[]{"left_arm","armor","spk2_l"}, 3, ALL),
        new Staged(new String[]{"left_arm","armor","spk3_l"}, 3, ALL),
        new Staged(new String[]{"left_arm","armor","fin_l"}, 3, ALL),
        new Staged(new String[]{"right_leg","leggings","knee_r"}, 2, ALL),
        new Staged(new String[]{"right_leg","boots","ankle_r"}, 3, ALL),
        new Staged(new String[]{"left_leg","leggings","knee_l"}, 2, ALL),
        new Staged(new String[]{"left_leg","boots","ankle_l"}, 3, ALL),
    };

    // leg sub-groups, toggled separately so leggings and boots can render on their own
    private final ModelPart rightLeggings;
    /**
     * Right and left leg sub-groups are held apart from the bones so LEGS and FEET can show one
     * group and hide the other on the same leg.
     */
    private final ModelPart leftLeggings;
    private final ModelPart rightBoots;
    private final ModelPart leftBoots;

    /**
     * Parts resolved from STAGED paths, kept parallel to that table so forStage can index both
     * arrays with one counter.
     */
    private final List<ModelPart> stagedParts = new ArrayList<>();

    /**
     * Expects the root built from createBodyLayer, since every STAGED path and every
     * leggings/boots lookup must exist in it.
     */
    public RiftArmorModel(ModelPart root) {
        super(root);
        // The leggings and boots groups are children of f_102813_ and f_102814_, matching the
        // right_leg and left_leg children defined in createBodyLayer.
        this.rightLeggings = f_102813_.m_171324_("leggings");
        this.leftLeggings = f_102814_.m_171324_("leggings");
        this.rightBoots = f_102813_.m_171324_("boots");
        this.leftBoots = f_102814_.m_171324_("boots");
        // Resolves each STAGED entry once at construction, so forStage does no name lookups per
        // frame.
        for (Staged s : STAGED) {
            // The walk starts at the root rather than at a bone field, which is why every path
            // begins with a root child name such as "head" or "right_leg".
            ModelPart p = root;
            // Each path element is resolved with m_171324_ against the part reached so far. For
            // example, {"head","armor","crown","cr3"} takes four steps down from the root.
            for (String n : s.path()) p = p.m_171324_(n);
            // The add order follows STAGED, which keeps the list aligned with the table's indices.
            stagedParts.add(p);
        }
    }

    /** Armor sheet for the branch; BASE uses the cracked sheet at tier 1 and below. */
    public static net.minecraft.resources.ResourceLocation texture(int tier, Branch branch) {
        // BLESSED and CORRUPTED ignore the tier. The default arm handles BASE, where tier 1, 0 or
        // any negative value picks the cracked sheet. For example, texture(2, BASE) gives
        // torlavel:textures/models/armor/rift_armor.png.
        String n = switch (branch) {
            case BLESSED -> "rift_armor_blessed";
            case CORRUPTED -> "rift_armor_corrupted";
            default -> tier <= 1 ? "rift_armor_cracked" : "rift_armor";
        };
        return new net.minecraft.resources.ResourceLocation("torlavel", "textures/models/armor/" + n + ".png");
    }

    /** Emissive companion texture, or null if this branch/tier has no glow. */
    public static net.minecraft.resources.ResourceLocation glowTexture(int tier, Branch branch) {
        // Returns null for exactly the case where texture picks the cracked sheet, so callers must
        // check for null before drawing a glow layer. BLESSED and CORRUPTED always get a glow
        // sheet, whatever the tier.
        if (branch == Branch.BASE && tier <= 1) return null;
        // Past the guard, the default arm only sees BASE at tier 2 or above.
        String n = switch (branch) {
            case BLESSED -> "rift_armor_blessed_glow";
            case CORRUPTED -> "rift_armor_corrupted_glow";
            default -> "rift_armor_glow";
        };
        return new net.minecraft.resources.ResourceLocation("torlavel", "textures/models/armor/" + n + ".png");
    }

    /** Shows only the parts for one slot. Call before rendering that slot. */
    public RiftArmorModel forSlot(EquipmentSlot slot) {
        // Called before any per-slot flag is set, so the assignments in the switch come afterwards
        // and decide the flags for the parts they touch.
        m_8009_(false);
        switch (slot) {
            // HEAD sets only f_102808_.
            case HEAD -> f_102808_.f_104207_ = true;
            // CHEST sets three parts together, the body and both arm bones under the names
            // f_102810_, f_102811_ and f_102812_.
            case CHEST -> {
                f_102810_.f_104207_ = true;
                f_102811_.f_104207_ = true;
                f_102812_.f_104207_ = true;
            }
            // LEGS and FEET share the two leg bones. Each case therefore sets both leg sub-groups
            // explicitly, so a model reused across slots never keeps the other slot's group
            // switched on.
            case LEGS -> {
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
                rightLeggings.f_104207_ = true;
                leftLeggings.f_104207_ = true;
                // Boots are turned off here so leggings can render alone on the leg bones.
                rightBoots.f_104207_ = false;
                leftBoots.f_104207_ = false;
            }
            case FEET -> {
                f_102813_.f_104207_ = true;        // legs bear the boots; keep the bones visible
                f_102814_.f_104207_ = true;
                // The mirror of LEGS: only the boots groups stay on.
                rightLeggings.f_104207_ = false;
                leftLeggings.f_104207_ = false;
                rightBoots.f_104207_ = true;
                leftBoots.f_104207_ = true;
            }
            // Slots such as the hand slots match no case, so they keep whatever m_8009_(false)
            // left.
            default -> {}
        }
        // Returns this so a caller can chain the model straight into rendering.
        return this;
    }

    /** {@link #forSlot}, then show each staged-detail piece only once the tier reaches it and the
     *  branch is in its mask. Non-BASE branches count as full tier. */
    public RiftArmorModel forStage(EquipmentSlot slot, int tier, Branch branch) {
        // Runs first so the staged assignments below come last and win for every part listed in
        // STAGED.
        forSlot(slot);
        // The branch's bit, to test against each entry's mask: BASE gives 1, BLESSED 2 and
        // CORRUPTED 4.
        int bit = 1 << branch.ordinal();
        // Only BASE uses the tier it is given; BLESSED and CORRUPTED are treated as tier 3, so
        // every tier check passes for them.
        int t = branch == Branch.BASE ? tier : 3;
        for (int i = 0; i < STAGED.length; i++) {
            Staged s = STAGED[i];
            // A part is shown only when both the tier test and the mask test pass. For example,
            // with BASE at tier 2 (bit 1, t 2), crest1 (min 2, ALL) is shown and crest0 (min 3) is
            // hidden, and the crown stays hidden because 1 & 2 is 0. With CORRUPTED (bit 4, t 3),
            // horn_r is hidden because 4 & 3 is 0, while chorn_r shows.
            stagedParts.get(i).f_104207_ = t >= s.minTier() && (s.branchMask() & bit) != 0;
        }
        return this;
    }

    /**
     * The seven root children carry the names the HumanoidModel super constructor reads. All the
     * cubes hang from the nested "armor", "leggings" and "boots" groups, so STAGED paths and the
     * constructor's lookups depend on these exact names.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The hat part has no cubes and exists only so the expected child is present.
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        {
            // The head bone itself is empty; its cubes live in the "armor" child, so slot and
            // staged flags can act on the group and its pieces separately.
            PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            // The base helmet cubes sit on the armor group itself and have no STAGED entry of
            // their own.
            PartDefinition armor_head = head.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.5f, -8.5f, -4.5f, 9.0f, 9.0f, 9.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171514_(214, 26).m_171488_(-4.5f, -6.2f, -5.3f, 9.0f, 1.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171514_(54, 26).m_171488_(-3.5f, -2.6f, -5.1f, 7.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, -0.1f, 0.0f)).m_171514_(88, 0).m_171488_(-4.5f, -0.8f, -4.0f, 9.0f, 2.0f, 8.0f, new CubeDeformation(-0.1f, -0.2f, 0.0f)), PartPose.f_171404_);
            armor_head.m_171599_("crest0", CubeListBuilder.m_171558_().m_171514_(8, 26).m_171488_(-1.0f, -3.0f, -1.0f, 2.0f, 3.0f, 2.0f, new CubeDeformation(-0.2f, 0.0f, -0.2f)), PartPose.m_171423_(0.0f, -8.3f, -2.2f, -0.15f, 0.0f, 0.0f));
            armor_head.m_171599_("crest1", CubeListBuilder.m_171558_().m_171514_(220, 18).m_171488_(-1.0f, -5.0f, -1.0f, 2.0f, 5.0f, 2.0f, new CubeDeformation(-0.1f, 0.0f, -0.1f)), PartPose.m_171423_(0.0f, -8.3f, 0.3f, -0.5f, 0.0f, 0.0f));
            armor_head.m_171599_("crest2", CubeListBuilder.m_171558_().m_171514_(228, 18).m_171488_(-1.0f, -4.0f, -1.0f, 2.0f, 4.0f, 2.0f, new CubeDeformation(-0.35f, 0.0f, -0.35f)), PartPose.m_171423_(0.0f, -7.6f, 3.2f, -1.0f, 0.0f, 0.0f));
            armor_head.m_171599_("horn_r", CubeListBuilder.m_171558_().m_171514_(70, 26).m_171488_(-1.0f, -1.0f, -1.0f, 2.0f, 2.0f, 2.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171514_(16, 26).m_171488_(-0.5f, -4.5f, -0.5f, 1.0f, 4.0f, 1.0f, new CubeDeformation(0.05f, 0.0f, 0.05f)), PartPose.m_171423_(-4.4f, -6.4f, -0.3f, -0.35f, 0.0f, -0.75f));
            armor_head.m_171599_("horn_l", CubeListBuilder.m_171558_().m_171514_(70, 26).m_171480_().m_171488_(-1.0f, -1.0f, -1.0f, 2.0f, 2.0f, 2.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171555_(false).m_171514_(16, 26).m_171480_().m_171488_(-0.5f, -4.5f, -0.5f, 1.0f, 4.0f, 1.0f, new CubeDeformation(0.05f, 0.0f, 0.05f)).m_171555_(false), PartPose.m_171423_(4.4f, -6.4f, -0.3f, -0.35f, 0.0f, 0.75f));
            // The crown group has no cubes of its own, but it has its own STAGED entry next to its
            // seven children.
            PartDefinition crown = armor_head.m_171599_("crown", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, -4.6f, 5.0f, 0.15f, 0.0f, 0.0f));
            // The seven spikes fan out on a circle of radius 6.2 around the crown origin, each
            // tilted by its angle from straight up, given as its last argument. For example, cr1
            // uses -0.83: 6.2·sin 0.83 ≈ 4.575 and 6.2·cos 0.83 ≈ 4.184, which give its x of
            // -4.575 and y of -4.184.
            crown.m_171599_("cr0", CubeListBuilder.m_171558_().m_171514_(176, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(-5.884f, -1.955f, 0.0f, 0.0f, 0.0f, -1.25f));
            crown.m_171599_("cr1", CubeListBuilder.m_171558_().m_171514_(180, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(-4.575f, -4.184f, 0.0f, 0.0f, 0.0f, -0.83f));
            crown.m_171599_("cr2", CubeListBuilder.m_171558_().m_171514_(184, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(-2.528f, -5.661f, 0.0f, 0.0f, 0.0f, -0.42f));
            // cr3 is the middle spike with angle 0, so it sits straight up at y = -6.2 and is one
            // unit taller than the rest.
            crown.m_171599_("cr3", CubeListBuilder.m_171558_().m_171514_(78, 26).m_171488_(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171419_(0.0f, -6.2f, 0.0f));
            crown.m_171599_("cr4", CubeListBuilder.m_171558_().m_171514_(188, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(2.528f, -5.661f, 0.0f, 0.0f, 0.0f, 0.42f));
            crown.m_171599_("cr5", CubeListBuilder.m_171558_().m_171514_(192, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(4.575f, -4.184f, 0.0f, 0.0f, 0.0f, 0.83f));
            crown.m_171599_("cr6", CubeListBuilder.m_171558_().m_171514_(196, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(5.884f, -1.955f, 0.0f, 0.0f, 0.0f, 1.25f));
            // chorn_r2 is a child of chorn_r, offset -4.7 along it. Both have STAGED entries with
            // the same COR mask, so they appear together.
            PartDefinition chorn_r = armor_head.m_171599_("chorn_r", CubeListBuilder.m_171558_().m_171514_(82, 26).m_171488_(-1.0f, -1.0f, -1.0f, 2.0f, 2.0f, 2.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)).m_171514_(236, 18).m_171488_(-1.0f, -5.0f, -1.0f, 2.0f, 4.0f, 2.0f, new CubeDeformation(-0.1f, 0.0f, -0.1f)), PartPose.m_171423_(-4.2f, -6.6f, 0.2f, -0.25f, 0.0f, -1.05f));
            chorn_r.m_171599_("chorn_r2", CubeListBuilder.m_171558_().m_171514_(244, 18).m_171488_(-0.5f, -5.0f, -0.5f, 1.0f, 5.0f, 1.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)), PartPose.m_171423_(0.0f, -4.7f, 0.0f, -0.45f, 0.0f, 0.85f));
            // The left horn mirrors the right: same offsets, x and last angle with their signs
            // flipped, and each cube wrapped between m_171480_() and m_171555_(false).
            PartDefinition chorn_l = armor_head.m_171599_("chorn_l", CubeListBuilder.m_171558_().m_171514_(82, 26).m_171480_().m_171488_(-1.0f, -1.0f, -1.0f, 2.0f, 2.0f, 2.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)).m_171555_(false).m_171514_(236, 18).m_171480_().m_171488_(-1.0f, -5.0f, -1.0f, 2.0f, 4.0f, 2.0f, new CubeDeformation(-0.1f, 0.0f, -0.1f)).m_171555_(false), PartPose.m_171423_(4.2f, -6.6f, 0.2f, -0.25f, 0.0f, 1.05f));
            chorn_l.m_171599_("chorn_l2", CubeListBuilder.m_171558_().m_171514_(244, 18).m_171480_().m_171488_(-0.5f, -5.0f, -0.5f, 1.0f, 5.0f, 1.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)).m_171555_(false), PartPose.m_171423_(0.0f, -4.7f, 0.0f, -0.45f, 0.0f, -0.85f));
        }

        {
            // The body bone is empty, like the head; every chest cube is under its "armor" child.
            PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            // Base chest cubes that show whenever the chest slot does, with no tier or branch
            // test.
            PartDefinition armor_body = body.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(36, 0).m_171488_(-5.0f, -0.7f, -3.0f, 10.0f, 5.0f, 6.0f, new CubeDeformation(-0.2f, -0.2f, -0.1f)).m_171514_(20, 26).m_171488_(-0.5f, 0.2f, -3.45f, 1.0f, 4.0f, 1.0f, new CubeDeformation(-0.05f, 0.0f, -0.1f)).m_171514_(90, 26).m_171488_(-1.2f, 3.9f, -3.45f, 1.0f, 3.0f, 1.0f, new CubeDeformation(-0.05f, 0.0f, -0.1f)).m_171514_(94, 26).m_171488_(-0.2f, 6.6f, -3.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(-0.1f, 0.0f, -0.15f)).m_171514_(0, 18).m_171488_(-4.5f, 3.9f, -3.0f, 9.0f, 2.0f, 6.0f, new CubeDeformation(-0.05f, -0.15f, -0.15f)).m_171514_(30, 18).m_171488_(-4.5f, 5.5f, -3.0f, 9.0f, 2.0f, 6.0f, new CubeDeformation(-0.2f, -0.15f, -0.25f)).m_171514_(60, 18).m_171488_(-4.5f, 7.1f, -3.0f, 9.0f, 2.0f, 6.0f, new CubeDeformation(-0.35f, -0.15f, -0.35f)).m_171514_(90, 18).m_171488_(-4.5f, 8.8f, -3.0f, 9.0f, 2.0f, 6.0f, new CubeDeformation(-0.3f, -0.25f, -0.3f)).m_171514_(200, 26).m_171488_(-1.0f, 9.0f, -3.6f, 2.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, -0.2f, -0.1f)).m_171514_(24, 26).m_171488_(-4.4f, 10.4f, -2.95f, 4.0f, 4.0f, 1.0f, new CubeDeformation(-0.15f, 0.0f, -0.25f)).m_171514_(34, 26).m_171488_(0.4f, 10.4f, -2.95f, 4.0f, 4.0f, 1.0f, new CubeDeformation(-0.15f, 0.0f, -0.25f)).m_171514_(98, 26).m_171488_(-4.0f, 10.4f, 1.95f, 8.0f, 3.0f, 1.0f, new CubeDeformation(-0.1f, 0.0f, -0.25f)), PartPose.f_171404_);
            armor_body.m_171599_("pec_r", CubeListBuilder.m_171558_().m_171514_(44, 26).m_171488_(-2.2f, -0.3f, -0.5f, 4.0f, 4.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, -0.15f)), PartPose.m_171423_(-2.4f, 0.2f, -3.0f, 0.0f, 0.22f, 0.0f));
            armor_body.m_171599_("pec_l", CubeListBuilder.m_171558_().m_171514_(44, 26).m_171480_().m_171488_(-1.8f, -0.3f, -0.5f, 4.0f, 4.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, -0.15f)).m_171555_(false), PartPose.m_171423_(2.4f, 0.2f, -3.0f, 0.0f, -0.22f, 0.0f));
            // shard_r has a STAGED entry (tier 3), but its child shard_r2 does not, so forStage
            // never sets shard_r2's own flag.
            PartDefinition shard_r = armor_body.m_171599_("shard_r", CubeListBuilder.m_171558_().m_171514_(116, 26).m_171488_(-1.5f, -0.5f, -1.5f, 3.0f, 1.0f, 3.0f, new CubeDeformation(-0.2f, 0.0f, -0.2f)).m_171514_(120, 18).m_171488_(-1.0f, -6.0f, -1.0f, 2.0f, 6.0f, 2.0f, new CubeDeformation(-0.15f, 0.0f, -0.15f)), PartPose.m_171423_(-2.2f, 3.2f, 3.0f, -0.65f, 0.0f, -0.35f));
            shard_r.m_171599_("shard_r2", CubeListBuilder.m_171558_().m_171514_(128, 26).m_171488_(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(0.9f, -0.2f, 0.2f, 0.0f, 0.0f, 0.45f));
            PartDefinition shard_l = armor_body.m_171599_("shard_l", CubeListBuilder.m_171558_().m_171514_(116, 26).m_171480_().m_171488_(-1.5f, -0.5f, -1.5f, 3.0f, 1.0f, 3.0f, new CubeDeformation(-0.2f, 0.0f, -0.2f)).m_171555_(false).m_171514_(120, 18).m_171480_().m_171488_(-1.0f, -6.0f, -1.0f, 2.0f, 6.0f, 2.0f, new CubeDeformation(-0.15f, 0.0f, -0.15f)).m_171555_(false), PartPose.m_171423_(2.2f, 3.2f, 3.0f, -0.65f, 0.0f, 0.35f));
            shard_l.m_171599_("shard_l2", CubeListBuilder.m_171558_().m_171514_(128, 26).m_171480_().m_171488_(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171555_(false), PartPose.m_171423_(-0.9f, -0.2f, 0.2f, 0.0f, 0.0f, -0.45f));
            // The three spine spikes step down the back by 2.6 (y 1.5, 4.1, 6.7) with equal tilt,
            // and shrink from 3 to 2 to 1 units tall.
            armor_body.m_171599_("spine0", CubeListBuilder.m_171558_().m_171514_(132, 26).m_171488_(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)), PartPose.m_171423_(0.0f, 1.5f, 3.0f, -0.9f, 0.0f, 0.0f));
            armor_body.m_171599_("spine1", CubeListBuilder.m_171558_().m_171514_(206, 26).m_171488_(-0.5f, -2.5f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)), PartPose.m_171423_(0.0f, 4.1f, 3.0f, -0.9f, 0.0f, 0.0f));
            armor_body.m_171599_("spine2", CubeListBuilder.m_171558_().m_171514_(234, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 1.0f, 1.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)), PartPose.m_171423_(0.0f, 6.7f, 3.0f, -0.9f, 0.0f, 0.0f));
        }

        {
            // The right arm bone is placed at (-5, 2, 0), and the left arm mirrors it at (5, 2,
            // 0).
            PartDefinition right_arm = root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0f, 2.0f, 0.0f));
            PartDefinition armor_right_arm = right_arm.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(150, 0).m_171488_(-3.5f, 2.0f, -2.5f, 5.0f, 4.0f, 5.0f, new CubeDeformation(-0.2f, 0.0f, -0.1f)).m_171514_(128, 18).m_171488_(-4.0f, 5.4f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.4f, 0.0f, -0.3f)).m_171514_(170, 0).m_171488_(-3.5f, 7.0f, -2.5f, 5.0f, 4.0f, 5.0f, new CubeDeformation(-0.1f, 0.0f, -0.1f)).m_171514_(152, 18).m_171488_(-4.0f, 10.2f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.3f, -0.2f, -0.3f)), PartPose.f_171404_);
            // pd1_r is the only shoulder plate without a STAGED entry; pd2_r and the spikes are
            // staged at tiers 2 and 3.
            armor_right_arm.m_171599_("pd1_r", CubeListBuilder.m_171558_().m_171514_(122, 0).m_171488_(-3.5f, -1.8f, -3.5f, 7.0f, 3.0f, 7.0f, new CubeDeformation(-0.1f, 0.0f, -0.2f)), PartPose.m_171423_(-1.0f, -1.0f, 0.0f, 0.0f, 0.0f, -0.18f));
            armor_right_arm.m_171599_("pd2_r", CubeListBuilder.m_171558_().m_171514_(176, 18).m_171488_(-3.0f, -0.3f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.2f, -0.2f, -0.35f)), PartPose.m_171423_(-1.6f, 1.0f, 0.0f, 0.0f, 0.0f, -0.32f));
            armor_right_arm.m_171599_("spk1_r", CubeListBuilder.m_171558_().m_171514_(248, 18).m_171488_(-1.0f, -4.0f, -1.0f, 2.0f, 4.0f, 2.0f, new CubeDeformation(-0.1f, 0.0f, -0.1f)), PartPose.m_171423_(-2.6f, -2.4f, 0.2f, 0.0f, 0.0f, -0.55f));
            armor_right_arm.m_171599_("spk2_r", CubeListBuilder.m_171558_().m_171514_(136, 26).m_171488_(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(-2.0f, -2.2f, -2.0f, 0.45f, 0.0f, -0.4f));
            armor_right_arm.m_171599_("spk3_r", CubeListBuilder.m_171558_().m_171514_(210, 26).m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(-2.4f, -2.2f, 2.2f, -0.5f, 0.0f, -0.45f));
            // fin_r sits lower on the arm at y 8.5 and is staged at tier 3.
            armor_right_arm.m_171599_("fin_r", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171488_(-1.0f, -1.5f, -1.5f, 1.0f, 3.0f, 3.0f, new CubeDeformation(0.0f, 0.0f, -0.2f)), PartPose.m_171423_(-3.4f, 8.5f, 0.0f, 0.0f, 0.0f, 0.25f));
        }

        {
            PartDefinition left_arm = root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0f, 2.0f, 0.0f));
            // Every left-arm cube repeats a right-arm cube with the same m_171514_ pair, wrapped
            // between m_171480_() and m_171555_(false), with its x origin shifted so the cube sits
            // on the opposite side.
            PartDefinition armor_left_arm = left_arm.m_171599_("armor", CubeListBuilder.m_171558_().m_171514_(150, 0).m_171480_().m_171488_(-1.5f, 2.0f, -2.5f, 5.0f, 4.0f, 5.0f, new CubeDeformation(-0.2f, 0.0f, -0.1f)).m_171555_(false).m_171514_(128, 18).m_171480_().m_171488_(-2.0f, 5.4f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.4f, 0.0f, -0.3f)).m_171555_(false).m_171514_(170, 0).m_171480_().m_171488_(-1.5f, 7.0f, -2.5f, 5.0f, 4.0f, 5.0f, new CubeDeformation(-0.1f, 0.0f, -0.1f)).m_171555_(false).m_171514_(152, 18).m_171480_().m_171488_(-2.0f, 10.2f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.3f, -0.2f, -0.3f)).m_171555_(false), PartPose.f_171404_);
            armor_left_arm.m_171599_("pd1_l", CubeListBuilder.m_171558_().m_171514_(122, 0).m_171480_().m_171488_(-3.5f, -1.8f, -3.5f, 7.0f, 3.0f, 7.0f, new CubeDeformation(-0.1f, 0.0f, -0.2f)).m_171555_(false), PartPose.m_171423_(1.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.18f));
            armor_left_arm.m_171599_("pd2_l", CubeListBuilder.m_171558_().m_171514_(176, 18).m_171480_().m_171488_(-3.0f, -0.3f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.2f, -0.2f, -0.35f)).m_171555_(false), PartPose.m_171423_(1.6f, 1.0f, 0.0f, 0.0f, 0.0f, 0.32f));
            armor_left_arm.m_171599_("spk1_l", CubeListBuilder.m_171558_().m_171514_(248, 18).m_171480_().m_171488_(-1.0f, -4.0f, -1.0f, 2.0f, 4.0f, 2.0f, new CubeDeformation(-0.1f, 0.0f, -0.1f)).m_171555_(false), PartPose.m_171423_(2.6f, -2.4f, 0.2f, 0.0f, 0.0f, 0.55f));
            armor_left_arm.m_171599_("spk2_l", CubeListBuilder.m_171558_().m_171514_(136, 26).m_171480_().m_171488_(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171555_(false), PartPose.m_171423_(2.0f, -2.2f, -2.0f, 0.45f, 0.0f, 0.4f));
            armor_left_arm.m_171599_("spk3_l", CubeListBuilder.m_171558_().m_171514_(210, 26).m_171480_().m_171488_(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171555_(false), PartPose.m_171423_(2.4f, -2.2f, 2.2f, -0.5f, 0.0f, 0.45f));
            armor_left_arm.m_171599_("fin_l", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171480_().m_171488_(0.0f, -1.5f, -1.5f, 1.0f, 3.0f, 3.0f, new CubeDeformation(0.0f, 0.0f, -0.2f)).m_171555_(false), PartPose.m_171423_(3.4f, 8.5f, 0.0f, 0.0f, 0.0f, -0.25f));
        }

        {
            // The right leg bone is at (-1.9, 12, 0), and the left at (1.9, 12, 0).
            PartDefinition right_leg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9f, 12.0f, 0.0f));
            // The leggings cubes span roughly y -0.4 to 9.8 on the leg.
            PartDefinition leggings_right_leg = right_leg.m_171599_("leggings", CubeListBuilder.m_171558_().m_171514_(68, 0).m_171488_(-2.5f, -0.4f, -2.5f, 5.0f, 6.0f, 5.0f, new CubeDeformation(0.0f, -0.4f, 0.0f)).m_171514_(190, 0).m_171488_(-3.0f, 4.65f, -3.15f, 6.0f, 3.0f, 6.0f, new CubeDeformation(-0.35f, -0.35f, -0.2f)).m_171514_(200, 18).m_171488_(-2.5f, 6.8f, -2.5f, 5.0f, 3.0f, 5.0f, new CubeDeformation(-0.1f, -0.2f, -0.1f)), PartPose.f_171404_);
            leggings_right_leg.m_171599_("knee_r", CubeListBuilder.m_171558_().m_171514_(140, 26).m_171488_(-0.5f, -2.5f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)), PartPose.m_171423_(0.0f, 5.8f, -3.1f, 0.7f, 0.0f, 0.0f));
            // The boots cubes start at y 9.2, below most of the leggings, in a separate group so
            // forSlot can toggle boots apart from leggings.
            PartDefinition boots_right_leg = right_leg.m_171599_("boots", CubeListBuilder.m_171558_().m_171514_(214, 0).m_171488_(-3.0f, 9.2f, -3.0f, 6.0f, 3.0f, 6.0f, new CubeDeformation(-0.4f, -0.25f, -0.3f)).m_171514_(144, 26).m_171488_(-2.5f, 10.35f, -4.2f, 5.0f, 2.0f, 2.0f, new CubeDeformation(0.0f, -0.25f, -0.3f)).m_171514_(158, 26).m_171488_(-2.5f, 10.55f, -5.35f, 5.0f, 2.0f, 2.0f, new CubeDeformation(-0.2f, -0.45f, -0.45f)), PartPose.f_171404_);
            // ankle_r is a child of the boots group, so its STAGED path runs through "boots"
            // rather than "armor".
            boots_right_leg.m_171599_("ankle_r", CubeListBuilder.m_171558_().m_171514_(172, 26).m_171488_(-0.5f, -2.5f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)), PartPose.m_171423_(-2.6f, 10.2f, 0.3f, -0.3f, 0.0f, -0.5f));
        }

        {
            // The left leg repeats the right leg's groups and cubes, mirrored, with the sign of
            // each part's x offset and rotation flipped.
            PartDefinition left_leg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9f, 12.0f, 0.0f));
            PartDefinition leggings_left_leg = left_leg.m_171599_("leggings", CubeListBuilder.m_171558_().m_171514_(68, 0).m_171480_().m_171488_(-2.5f, -0.4f, -2.5f, 5.0f, 6.0f, 5.0f, new CubeDeformation(0.0f, -0.4f, 0.0f)).m_171555_(false).m_171514_(190, 0).m_171480_().m_171488_(-3.0f, 4.65f, -3.15f, 6.0f, 3.0f, 6.0f, new CubeDeformation(-0.35f, -0.35f, -0.2f)).m_171555_(false).m_171514_(200, 18).m_171480_().m_171488_(-2.5f, 6.8f, -2.5f, 5.0f, 3.0f, 5.0f, new CubeDeformation(-0.1f, -0.2f, -0.1f)).m_171555_(false), PartPose.f_171404_);
            leggings_left_leg.m_171599_("knee_l", CubeListBuilder.m_171558_().m_171514_(140, 26).m_171480_().m_171488_(-0.5f, -2.5f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.1f, 0.0f, 0.1f)).m_171555_(false), PartPose.m_171423_(0.0f, 5.8f, -3.1f, 0.7f, 0.0f, 0.0f));
            PartDefinition boots_left_leg = left_leg.m_171599_("boots", CubeListBuilder.m_171558_().m_171514_(214, 0).m_171480_().m_171488_(-3.0f, 9.2f, -3.0f, 6.0f, 3.0f, 6.0f, new CubeDeformation(-0.4f, -0.25f, -0.3f)).m_171555_(false).m_171514_(144, 26).m_171480_().m_171488_(-2.5f, 10.35f, -4.2f, 5.0f, 2.0f, 2.0f, new CubeDeformation(0.0f, -0.25f, -0.3f)).m_171555_(false).m_171514_(158, 26).m_171480_().m_171488_(-2.5f, 10.55f, -5.35f, 5.0f, 2.0f, 2.0f, new CubeDeformation(-0.2f, -0.45f, -0.45f)).m_171555_(false), PartPose.f_171404_);
            boots_left_leg.m_171599_("ankle_l", CubeListBuilder.m_171558_().m_171514_(172, 26).m_171480_().m_171488_(-0.5f, -2.5f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, 0.0f)).m_171555_(false), PartPose.m_171423_(2.6f, 10.2f, 0.3f, -0.3f, 0.0f, 0.5f));
        }

        // Every m_171514_ pair in this method has its first value below 256 and its second below
        // 64, the two numbers passed here with the mesh.
        return LayerDefinition.m_171565_(mesh, 256, 64);
    }
}

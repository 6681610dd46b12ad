/*
 * Defines the geometry and per-frame animation of a mob model whose body carries a chain of five
 * shell segments, a head, a belly, four legs, a tail and three hidden crystal clusters.
 * createBodyLayer builds the part tree once, and the constructor looks up the parts it animates by
 * the names used there, so the two must stay in sync. On each frame, m_6973_ reads the entity's
 * state and progress through FailleAnimated and turns them into one curl amount from 0 to 1.
 * Walking, head tracking, shell poses, part scales and body height are all blended from that
 * amount.
 */
package com.torlavel.client;

import com.torlavel.entity.FailleAnimated;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Geodon model: segmented shell body, four legs and a tail.
 * Supports curling via {@link FailleAnimated}: while curled the head, belly and
 * legs shrink away, the shell segments roll up into a ball and the tail folds in.
 */
@OnlyIn(Dist.CLIENT)
public class GeodonModel<T extends Mob> extends HierarchicalModel<T> {
	/**
	 * The renderer looks up this location to build the model, so the layer returned by
	 * createBodyLayer has to be registered under it.
	 */
	public static final ModelLayerLocation MODEL_LAYER =
			new ModelLayerLocation(new ResourceLocation("torlavel", "geodon"), "main");

	private final ModelPart root;
	private final ModelPart body, belly, head, tail;
	/**
	 * Shell segments in chain order, with shell[0] nearest the head; each is a child of the one
	 * before, so whatever is set on one segment carries every later segment and the tail with it.
	 */
	private final ModelPart[] shell = new ModelPart[5];
	private final ModelPart[] legs = new ModelPart[4];
	// crystal parts shown once the shell ruptures
	private final ModelPart[] crack = new ModelPart[3];

	/** Per-segment neutral pitch, and the pitch each segment rolls to at full curl. */
	private static final float[] DOME = {0.38F, -0.18F, -0.20F, -0.24F, -0.26F};
	/**
	 * Indexed like shell: at cur 0 a segment takes its DOME value plus breathing, and at cur 1 its
	 * CURL value. Because the segments are nested, the four 1.05 values add up along the chain,
	 * which closes the shell into a ball.
	 */
	private static final float[] CURL = {-1.00F, 1.05F, 1.05F, 1.05F, 1.05F};

	public GeodonModel(ModelPart root) {
		this.root = root;
		body = root.m_171324_("body");
		belly = body.m_171324_("belly");
		head = body.m_171324_("head");

		// Walks down the nested chain: shell0 is looked up on body, shell1 on shell0, and so on,
		// mirroring how createBodyLayer attaches them.
		ModelPart seg = body;
		for (int i = 0; i < 5; i++) {
			seg = seg.m_171324_("shell" + i);
			shell[i] = seg;
		}
		tail = shell[4].m_171324_("tail");
		// crack0 to crack2 are attached to shell1 to shell3, so crack[i] comes from shell[i + 1].
		for (int i = 0; i < 3; i++) crack[i] = shell[i + 1].m_171324_("crack" + i);

		// This order differs from the one in createBodyLayer: legs[0] is leg_lf, legs[1] leg_lb,
		// legs[2] leg_rf and legs[3] leg_rb, and the animation relies on these indices.
		String[] names = {"leg_lf", "leg_lb", "leg_rf", "leg_rb"};
		for (int i = 0; i < 4; i++) legs[i] = body.m_171324_(names[i]);
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.m_171576_();

		// The body holds no cubes itself; it is a pivot 22 units down from which every other part
		// hangs, and m_6973_ moves it to sink and spin the whole model.
		PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 22.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// pale underside
		body.m_171599_("belly", CubeListBuilder.m_171558_().m_171514_(0, 0)
				.m_171481_(-11.0F, -9.0F, -16.0F, 22.0F, 14.0F, 32.0F),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// 5 shell segments, each hanging off the previous so the chain can roll up
		PartDefinition parent = body;
		// Per-segment texture and width tables; they are symmetric, so the first and last segments
		// share a texture offset and a 22-unit width, and the middle segment is widest at 28.
		int[] texU = {0, 182, 108, 182, 0};
		int[] texV = {46, 0, 0, 0, 46};
		int[] rimU = {152, 78, 0, 78, 152};
		float[] widths = {22.0F, 26.0F, 28.0F, 26.0F, 22.0F};
		float[] pitches = {0.38F, -0.1463F, -0.1636F, -0.2344F, -0.2903F};
		for (int i = 0; i < 5; i++) {
			// Segment 0 is placed relative to body, 6 up and 14 toward the front. Every later
			// segment sits 8 units behind its parent, and each cube is 9 deep, so neighbouring
			// segments overlap by one unit.
			PartPose pose = i == 0
					? PartPose.m_171423_(0.0F, -6.0F, -14.0F, pitches[0], 0.0F, 0.0F)
					: PartPose.m_171423_(0.0F, 0.0F, 8.0F, pitches[i], 0.0F, 0.0F);
			// Each segment gets an 11-high dome cube plus a 3-high rim cube that is two units
			// wider, textured at (rimU, 66).
			PartDefinition seg = parent.m_171599_("shell" + i, CubeListBuilder.m_171558_()
					.m_171514_(texU[i], texV[i])
					.m_171481_(-widths[i] / 2, -10.0F, 0.0F, widths[i], 11.0F, 9.0F)
					.m_171514_(rimU[i], 66)
					.m_171481_(-widths[i] / 2 - 1, -2.0F, 0.0F, widths[i] + 2, 3.0F, 9.0F),
					pose);
			// Advancing parent here is what makes the segments nested rather than siblings.
			parent = seg;

			// Segments 1 to 3 each get three spikes: a larger one in the centre and two smaller
			// ones 5 units to each side, tilted outward by 0.35. The three sets differ only in
			// forward tilt, which is -0.15, 0 and 0.15.
			if (i == 1) {
				// spike crowns on the middle three segments
				seg.m_171599_("shell1_c0", CubeListBuilder.m_171558_()
						.m_171514_(90, 78).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)
						.m_171514_(118, 78).m_171481_(-1.0F, -11.0F, -1.0F, 2.0F, 5.0F, 2.0F)
						.m_171514_(142, 78).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 3.0F, 2.0F),
						PartPose.m_171423_(-5.0F, -10.0F, 4.0F, -0.15F, 0.0F, -0.35F));
				seg.m_171599_("shell1_c1", CubeListBuilder.m_171558_()
						.m_171514_(0, 78).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
						.m_171514_(106, 78).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
						.m_171514_(134, 78).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
						PartPose.m_171423_(0.0F, -10.0F, 4.0F, -0.15F, 0.0F, 0.0F));
				seg.m_171599_("shell1_c2", CubeListBuilder.m_171558_()
						.m_171514_(90, 78).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)
						.m_171514_(118, 78).m_171481_(-1.0F, -11.0F, -1.0F, 2.0F, 5.0F, 2.0F)
						.m_171514_(142, 78).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 3.0F, 2.0F),
						PartPose.m_171423_(5.0F, -10.0F, 4.0F, -0.15F, 0.0F, 0.35F));
			}
			if (i == 2) {
				seg.m_171599_("shell2_c0", CubeListBuilder.m_171558_()
						.m_171514_(90, 78).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)
						.m_171514_(118, 78).m_171481_(-1.0F, -11.0F, -1.0F, 2.0F, 5.0F, 2.0F)
						.m_171514_(142, 78).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 3.0F, 2.0F),
						PartPose.m_171423_(-5.0F, -10.0F, 4.0F, 0.0F, 0.0F, -0.35F));
				seg.m_171599_("shell2_c1", CubeListBuilder.m_171558_()
						.m_171514_(0, 78).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
						.m_171514_(106, 78).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
						.m_171514_(134, 78).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
						PartPose.m_171423_(0.0F, -10.0F, 4.0F, 0.0F, 0.0F, 0.0F));
				seg.m_171599_("shell2_c2", CubeListBuilder.m_171558_()
						.m_171514_(90, 78).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)
						.m_171514_(118, 78).m_171481_(-1.0F, -11.0F, -1.0F, 2.0F, 5.0F, 2.0F)
						.m_171514_(142, 78).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 3.0F, 2.0F),
						PartPose.m_171423_(5.0F, -10.0F, 4.0F, 0.0F, 0.0F, 0.35F));
			}
			if (i == 3) {
				seg.m_171599_("shell3_c0", CubeListBuilder.m_171558_()
						.m_171514_(90, 78).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)
						.m_171514_(118, 78).m_171481_(-1.0F, -11.0F, -1.0F, 2.0F, 5.0F, 2.0F)
						.m_171514_(142, 78).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 3.0F, 2.0F),
						PartPose.m_171423_(-5.0F, -10.0F, 4.0F, 0.15F, 0.0F, -0.35F));
				seg.m_171599_("shell3_c1", CubeListBuilder.m_171558_()
						.m_171514_(0, 78).m_171481_(-2.5F, -7.0F, -2.5F, 5.0F, 7.0F, 5.0F)
						.m_171514_(106, 78).m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 6.0F, 3.0F)
						.m_171514_(134, 78).m_171481_(-1.0F, -17.0F, -1.0F, 2.0F, 4.0F, 2.0F),
						PartPose.m_171423_(0.0F, -10.0F, 4.0F, 0.15F, 0.0F, 0.0F));
				seg.m_171599_("shell3_c2", CubeListBuilder.m_171558_()
						.m_171514_(90, 78).m_171481_(-2.0F, -6.0F, -2.0F, 4.0F, 6.0F, 4.0F)
						.m_171514_(118, 78).m_171481_(-1.0F, -11.0F, -1.0F, 2.0F, 5.0F, 2.0F)
						.m_171514_(142, 78).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 3.0F, 2.0F),
						PartPose.m_171423_(5.0F, -10.0F, 4.0F, 0.15F, 0.0F, 0.35F));
			}
			if (i == 4) {
				// the tail hangs off the last shell segment and folds in when curled
				seg.m_171599_("tail", CubeListBuilder.m_171558_()
						.m_171514_(134, 46).m_171481_(-5.0F, -4.0F, 0.0F, 10.0F, 6.0F, 10.0F)
						.m_171514_(218, 66).m_171481_(-3.0F, -3.0F, 9.0F, 6.0F, 4.0F, 8.0F),
						PartPose.m_171423_(0.0F, -3.0F, 8.0F, -0.35F, 0.0F, 0.0F));
			}
			// The crack index runs from 0 to 2 for segments 1 to 3, and the last rotation comes
			// out as -0.30, 0 and 0.30, fanning the three clusters apart.
			if (i >= 1 && i <= 3) {
				// crystals bulging out as the geode rupture opens (hidden until cur > 0.9)
				seg.m_171599_("crack" + (i - 1), CubeListBuilder.m_171558_()
						.m_171514_(174, 46).m_171481_(-3.0F, -8.0F, -3.0F, 6.0F, 8.0F, 6.0F)
						.m_171514_(52, 78).m_171481_(-2.0F, -15.0F, -2.0F, 4.0F, 7.0F, 4.0F)
						.m_171514_(126, 78).m_171481_(-1.0F, -20.0F, -1.0F, 2.0F, 5.0F, 2.0F),
						PartPose.m_171423_(0.0F, 0.0F, 8.0F, -0.80F, 0.0F, -0.30F + (i - 1) * 0.30F));
			}
		}

		// wedge head with snout
		body.m_171599_("head", CubeListBuilder.m_171558_()
				.m_171514_(90, 46).m_171481_(-6.0F, -5.0F, -10.0F, 12.0F, 9.0F, 10.0F)
				.m_171514_(198, 46).m_171481_(-7.0F, -7.0F, -9.0F, 14.0F, 4.0F, 9.0F)
				.m_171514_(68, 78).m_171481_(-3.0F, -2.0F, -15.0F, 6.0F, 5.0F, 5.0F)
				// eye patches
				.m_171514_(150, 78).m_171481_(-6.5F, -4.0F, -8.0F, 1.0F, 2.0F, 3.0F)
				.m_171514_(150, 78).m_171481_(5.5F, -4.0F, -8.0F, 1.0F, 2.0F, 3.0F),
				PartPose.m_171423_(0.0F, -2.0F, -16.0F, 0.1F, 0.0F, 0.0F));

		// legs: skin + hooves
		String[] names = {"leg_rf", "leg_rb", "leg_lf", "leg_lb"};
		// Legs sit at x ±8 and z ±9 from the body pivot; with these names, negative x is the r
		// side and negative z the f side.
		float[] lx = {-8.0F, -8.0F, 8.0F, 8.0F};
		float[] lz = {-9.0F, 9.0F, -9.0F, 9.0F};
		for (int i = 0; i < 4; i++) {
			body.m_171599_(names[i], CubeListBuilder.m_171558_()
					.m_171514_(62, 46).m_171481_(-3.5F, 0.0F, -3.5F, 7.0F, 13.0F, 7.0F)
					.m_171514_(20, 78).m_171481_(-4.0F, 11.0F, -5.0F, 8.0F, 3.0F, 8.0F),
					PartPose.m_171423_(lx[i], 4.0F, lz[i], 0.0F, 0.0F, 0.0F));
		}

		// 256 by 128 is the texture size that the UV offsets above are laid out for.
		return LayerDefinition.m_171565_(mesh, 256, 128);
	}

	@Override
	public ModelPart m_142109_() {
		return root;
	}

	// --- rolling animation ---------------------------------------------

	private static float smooth(float t) {
		// Smoothstep: the input is clamped to 0..1 and then mapped to 3t² - 2t³, so the curve
		// starts and ends flat. For t = 0.25 the result is 0.0625 * 2.5 = 0.15625; for t = 0.5 it
		// is 0.5.
		t = Mth.m_14036_(t, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	private static void scale(ModelPart part, float s) {
		part.f_233553_ = s;
		part.f_233554_ = s;
		part.f_233555_ = s;
	}

	@Override
	public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch) {
		// Applied to every part under root before anything is assigned; the += on head further
		// down builds on whatever this call leaves in place.
		root.m_171331_().forEach(ModelPart::m_233569_);
		// The whole model is drawn at half the size its cubes are defined at.
		scale(root, 0.5F);

		// An entity that does not implement FailleAnimated keeps state 0 and progress 0, which
		// gives cur 0: no curling, no rupture, and the attack pulse is still allowed.
		int state = 0;
		float fp = 0.0F;
		if (entity instanceof FailleAnimated fa) {
			state = fa.failleState();
			fp = Mth.m_14036_(fa.failleProgress(ageInTicks), 0.0F, 1.0F);
		}
		// amt reaches its cap of 1 once limbSwingAmount is 2/3 or more.
		float t = limbSwing * 0.6F;
		float amt = Math.min(1.0F, limbSwingAmount * 1.5F);
		// curl amount: rolls up over the first third of state 1,
		// unrolls over the last 15% of state 2
		float cur = state == 1 ? smooth(fp * 3.0F)
				: state == 2 ? 1.0F - smooth((fp - 0.85F) / 0.15F) : 0.0F;

		// walk cycle fades out as the legs pull into the shell
		float w = Mth.m_14031_(t) * 0.6F * amt * (1.0F - cur);
		// cur is 0 outside states 1 and 2. In state 1 it reaches 1 at a third of the progress; for
		// example, fp 0.2 gives smooth(0.6) = 0.648. In state 2 it stays at 1 until fp 0.85,
		// because the negative argument clamps to 0, and then falls: fp 0.925 gives 1 -
		// smooth(0.5) = 0.5. legs[0] (lf) and legs[3] (rb) share w while legs[1] (lb) and legs[2]
		// (rf) take -w, so diagonal legs move together.
		legs[0].f_104203_ = w;
		legs[3].f_104203_ = w;
		legs[1].f_104203_ = -w;
		legs[2].f_104203_ = -w;

		// head tracking, suppressed while curled
		head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F) * 0.5F * (1.0F - cur);
		// Degrees are turned into radians before scaling; at cur 1 both head terms drop to zero.
		head.f_104203_ += headPitch * ((float) Math.PI / 180F) * 0.3F * (1.0F - cur);

		// shell: a little breathing when up, a fully packed dome when rolled
		for (int i = 0; i < 5; i++) {
			// Each segment's phase is offset by its index, so the sine ripples along the shell; at
			// cur 1 the breathing term is zero.
			float breath = 0.04F * Mth.m_14031_(ageInTicks * 0.3F + i) * (1.0F - cur);
			// Linear blend from the breathing DOME value at cur 0 to CURL at cur 1; for example,
			// at cur 0.5 segment 1 sits near (-0.18 + 1.05) / 2 = 0.435, ignoring breathing.
			shell[i].f_104203_ = Mth.m_14179_(cur, DOME[i] + breath, CURL[i]);
		}
		// The tail goes from -0.35, the value createBodyLayer gives it, to 1.2 at full curl.
		tail.f_104203_ = Mth.m_14179_(cur, -0.35F, 1.2F);

		// head, belly and legs shrink away inside the ball
		float hide = 1.0F - 0.99F * cur;
		// Since hide = 1 - 0.99 * cur, these parts shrink to 1% of their size at full curl rather
		// than to zero.
		scale(head, hide);
		scale(belly, hide);
		for (ModelPart l : legs) {
			scale(l, hide);
		}

		// sink while curled; spin the ball while rolling up
		body.f_104201_ = 22.0F + cur * (state == 2 ? 8.0F : 4.0F);
		// At full curl the body sinks 4 units in state 1 and 8 in state 2, giving 26 or 30 instead
		// of 22. Only state 1 spins it, by an angle that grows with ageInTicks and is scaled by
		// cur; in other states this assignment is skipped.
		if (state == 1) {
			body.f_104203_ = ageInTicks * 0.6F * cur;
		}

		// crystals show once the shell ruptures
		boolean ruptured = state == 2 && cur > 0.9F;
		// ruptured holds only in state 2 while cur is above 0.9. That runs from the start of the
		// state until fp is about 0.88, after which the clusters hide again as the ball unrolls.
		for (ModelPart c : crack) {
			c.f_104207_ = ruptured;
		}

		// attack comes from the model's inherited field and is used only in state 0, so a curled
		// or ruptured entity shows no pulse.
		float attack = this.f_102608_;
		if (attack > 0.0F && state == 0) {
			// attack pulse: head lunges forward and dips
			float pulse = Mth.m_14031_(attack * (float) Math.PI);
			// pulse = sin(attack * π) rises from 0 to 1 at attack 0.5 and falls back again. At its
			// peak the head's f_104202_ drops by 4 and its value set above gains 0.5, while the
			// front legs, legs[0] (lf) and legs[2] (rf), lose 0.5.
			head.f_104202_ -= 4.0F * pulse;
			head.f_104203_ += 0.5F * pulse;
			body.f_104203_ = 0.18F * pulse;
			legs[0].f_104203_ -= 0.5F * pulse;
			legs[2].f_104203_ -= 0.5F * pulse;
		}
	}

}

package com.torlavel.entity;

import com.torlavel.horde.rift.RiftIslets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Brise-pont — monstre qui escalade les ponts de la Faille, rejoint le segment qui lui est assigné
 * et le ronge, tout en se battant comme un monstre ordinaire quand il n'a pas de pont.
 */
public class BrisePont extends Monster {

    /** Mastication en cours (le serveur bascule ce bit, le client l'anime). */
    private static final EntityDataAccessor<Boolean> GNAW =
            SynchedEntityData.m_135353_(BrisePont.class, EntityDataSerializers.f_135035_);

    /**
     * Dust colours as RGB in 0 to 1 with a particle scale. ORANGE marks gnawing and CYAN marks a
     * doubled hit.
     */
    private static final DustParticleOptions ORANGE = new DustParticleOptions(new Vector3f(1.0F, 0.45F, 0.1F), 1.2F);
    private static final DustParticleOptions CYAN = new DustParticleOptions(new Vector3f(0.27F, 0.95F, 1.0F), 1.4F);

    /**
     * -1 means no bridge. Anchoring in aiStep needs segment of 0 or more.
     */
    public int isletKind = -1;
    public int segment = -1;

    /**
     * Both stay null until startClimb. The climb branch in tick runs only when both are set.
     */
    private Vec3 climbFrom, climbTo;
    /** Ticks écoulés de la remontée, -1 = pas en remontée. */
    private int climbTicks = -1;
    /**
     * t = climbTicks / climbLen, so 30 ticks is one and a half seconds at 20 ticks per second.
     */
    private int climbLen = 30;
    /** Niveau du deck du pont ; tomber plus de 4 blocs en dessous le tue. */
    private int deckY = Integer.MIN_VALUE;
    /**
     * Counts down only while gnawing. It is set to 30 after each bite.
     */
    private int biteCd = 0;
    /** Fenêtre post-knockback pendant laquelle il ne se raccroche pas au pont. */
    private int unhooked = 0;
    /** Le bloc à ronger. null tant qu'aucun pont ne lui a été assigné. */
    private BlockPos gnawAt;
    /** Délai avant de réclamer à nouveau un pont après une libération. */
    private int seekCd = 0;
    /** Ticks passés à rejoindre son pont ; au-delà de 400 il l'abandonne. */
    private int seekTicks = 0;

    /** Interpolation de l'animation de mastication (client). */
    private float gnawO, gnawV;

    public BrisePont(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)   // Santé
                .m_22268_(Attributes.f_22284_, 4.0)    // Armure
                .m_22268_(Attributes.f_22281_, 5.0)    // Dégâts d'attaque
                .m_22268_(Attributes.f_22279_, 0.28)   // Vitesse de déplacement
                .m_22268_(Attributes.f_22277_, 16.0)   // Portée de suivi
                .m_22268_(Attributes.f_22278_, 0.0);   // Aucune résistance au recul
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // GNAW must be registered with its default here before gnawing() or setGnawing() touch it.
        this.f_19804_.m_135372_(GNAW, false);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Fighting and strolling are gated by busy() both to start and to continue. Float and look
        // goals stay active even when busy.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, false) {
            @Override
            public boolean m_8036_() {
                return !BrisePont.this.busy() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !BrisePont.this.busy() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean m_8036_() {
                return !BrisePont.this.busy() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !BrisePont.this.busy() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Target goals are gated only on start, so a target already held is not dropped here.
        // assignBridge and the seek step clear it instead.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
            @Override
            public boolean m_8036_() {
                return !BrisePont.this.busy() && super.m_8036_();
            }
        });
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true) {
            @Override
            public boolean m_8036_() {
                return !BrisePont.this.busy() && super.m_8036_();
            }
        });
    }

    /** Tant qu'il mâche, grimpe ou a un pont à ronger, il ne se bat pas ni ne divague. */
    public boolean busy() {
        // gnawAt is set by both assignBridge and startClimb, so busy() stays true until
        // releaseBridge.
        return this.gnawing() || this.climbing() || this.gnawAt != null;
    }

    /** "Consigne" serveur : ce Brise-pont ronge ce segment de pont. Il y va, s'ancre et mâche. */
    public void assignBridge(int kind, int seg, BlockPos at) {
        this.isletKind = kind;
        this.segment = seg;
        this.gnawAt = at;
        // The fall-death line follows this: a deck at Y 64 kills below Y 60.
        this.deckY = at.m_123342_();
        this.seekTicks = 0;
        // Oublie toute cible de combat : il va ronger, pas chasser.
        this.m_6710_(null);
    }

    /** Annule la consigne et attend avant d'en réclamer une autre. */
    public void releaseBridge() {
        this.isletKind = -1;
        this.segment = -1;
        this.gnawAt = null;
        this.deckY = Integer.MIN_VALUE;
        this.setGnawing(false);
        // The seek step lowers this by 20 every 20 ticks, so 100 means about 100 ticks before the
        // next claim.
        this.seekCd = 100;
    }

    public boolean gnawing() {
        return this.f_19804_.m_135370_(GNAW);
    }

    public void setGnawing(boolean value) {
        this.f_19804_.m_135381_(GNAW, value);
    }

    /** Amplitude de mastication interpolée (client). */
    public float gnawAmount(float partialTick) {
        return Mth.m_14179_(partialTick, this.gnawO, this.gnawV);
    }

    /** Lance une remontée scriptée (serveur) de `from` à `to`. */
    public void startClimb(Vec3 from, Vec3 to, int deck) {
        this.climbFrom = from;
        this.climbTo = to;
        // Keeps busy() true during and after the climb, at deck height.
        this.gnawAt = BlockPos.m_274561_(to.f_82479_, deck, to.f_82481_);
        this.climbTicks = 0;
        this.climbLen = 30;
        this.deckY = deck; // niveau du deck à rejoindre
        this.m_20242_(true);
        this.f_19794_ = true; // traverse les blocs pendant la remontée
        // Snaps to the start with pitch reset to 0.
        this.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, this.m_146908_(), 0.0F);
    }

    /** Court déplacement scripté vers `to`, au même niveau de deck. */
    public void hopTo(Vec3 to) {
        // Reuses the current deckY, so a deck must already be set by assignBridge or startClimb.
        this.startClimb(this.m_20182_(), to, this.deckY);
        this.climbLen = 12; // décalage court, animation plus rapide
        this.setGnawing(false); // se déplace d'abord, mâche après son arrivée.
    }

    public boolean climbing() {
        return this.climbTicks >= 0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client : interpolation de l'animation de mastication.
        if (this.m_9236_().f_46443_) {
            this.gnawO = this.gnawV;
            this.gnawV = Mth.m_14121_(this.gnawV, this.gnawing() ? 1.0F : 0.0F, 0.15F);
            return;
        }
        ServerLevel level = (ServerLevel) this.m_9236_();

        // Remontée scriptée : passe avant tout le reste.
        if (this.climbTicks >= 0 && this.climbFrom != null && this.climbTo != null) {
            this.climbTicks++;
            // With climbLen 30, height finishes at t 0.7 (tick 21). Sideways movement runs from t
            // 0.6 to 1 (ticks 18 to 30), so it rises before stepping over the edge.
            float t = Math.min(1.0F, this.climbTicks / (float) this.climbLen);
            // Monte d'abord, puis se décale vers la cible en fin de course.
            double ye = Math.min(1.0, t / 0.7);
            double xzFrac = Math.max(0.0, (t - 0.6) / 0.4);
            double x = Mth.m_14139_(xzFrac, this.climbFrom.f_82479_, this.climbTo.f_82479_);
            double z = Mth.m_14139_(xzFrac, this.climbFrom.f_82481_, this.climbTo.f_82481_);
            double y = Mth.m_14139_(ye, this.climbFrom.f_82480_, this.climbTo.f_82480_);
            // Position is written directly every tick. The return below skips the fall check, the
            // seeking and the bites during a climb.
            this.m_6034_(x, y, z);
            this.m_20256_(Vec3.f_82478_); // pas de vitesse résiduelle pendant l'escalade.
            if (this.climbTicks % 4 == 0) {
                level.m_5594_(null, this.m_20183_(), SoundEvents.f_12435_, SoundSource.HOSTILE, 0.6F, 0.7F);
            }
            // It passed through blocks while climbing, so unstuck lifts it out before it resumes
            // normal collision.
            if (t >= 1.0F) {
                this.climbTicks = -1;
                this.m_20242_(false);
                this.f_19794_ = false;
                this.unstuck();
                this.setGnawing(true); // commence à mâcher dès l'arrivée.
            }
            return;
        }

        if (this.f_19797_ % 10 == 0) {
            this.unstuck();
        }
        // Tombé sous le pont : il meurt.
        if (this.deckY != Integer.MIN_VALUE && this.m_20186_() < this.deckY - 4) {
            level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 30, 0.4, 0.4, 0.4, 0.2);
            // Float.MAX_VALUE is above the threshold in the hurt override, so this hit is never
            // doubled.
            this.m_6469_(this.m_269291_().m_269341_(), Float.MAX_VALUE);
            return;
        }

        // Réservation / (re)consigne de pont.
        if (!this.gnawing() && this.f_19797_ % 20 == 0) {
            if (this.gnawAt == null) {
                // Pas de consigne : réclame un pont une fois le délai écoulé.
                if (this.seekCd > 0) {
                    this.seekCd -= 20;
                } else {
                    RiftIslets.claimBridge(this);
                }
            } else {
                // Consigne mais pas encore sur place : se dirige vers le pont.
                double dist = Math.hypot(this.m_20185_() - (this.gnawAt.m_123341_() + 0.5),
                        this.m_20189_() - (this.gnawAt.m_123343_() + 0.5));
                // Pathing stops inside 2.8 blocks, while aiStep anchors within 3.0, so the two
                // ranges overlap. During the unhooked window it is not pulled back.
                if (dist > 2.8 && this.unhooked <= 0) {
                    this.m_6710_(null);
                    this.m_21573_().m_26519_(this.gnawAt.m_123341_() + 0.5, this.gnawAt.m_123342_() + 1,
                            this.gnawAt.m_123343_() + 0.5, 1.1);
                    // Abandonne le pont s'il n'arrive pas à l'atteindre.
                    this.seekTicks += 20;
                    // 400 ticks is 20 seek checks without arriving.
                    if (this.seekTicks > 400) {
                        this.releaseBridge();
                    }
                }
            }
        }

        if (this.gnawing()) {
            // Ancré sur le pont : ne monte pas, n'avance pas.
            this.m_20334_(0.0, Math.min(0.0, this.m_20184_().f_82480_), 0.0);
            this.m_21573_().m_26573_();
            if (this.f_19797_ % 5 == 0) {
                level.m_8767_(ORANGE, this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 3, 0.5, 0.05, 0.5, 0.01);
            }
            if (this.f_19797_ % 12 == 0) {
                level.m_5594_(null, this.m_20183_(), SoundEvents.f_11998_, SoundSource.HOSTILE, 0.5F, 0.6F);
            }
            // Mord le joueur tout proche pendant qu'il mâche.
            if (this.biteCd > 0) {
                this.biteCd--;
            } else {
                // Bites only players within 2.3 blocks that pass both checks.
                Player near = level.m_45930_(this, 2.3);
                if (near != null && !near.m_5833_() && !near.m_7500_()) {
                    this.m_6674_(InteractionHand.MAIN_HAND);
                    this.m_7327_(near);
                    this.biteCd = 30;
                }
            }
        }
    }

    /** Petit recalage anti-blocage : remonte jusqu'à 6 blocs vers la première place libre. */
    private void unstuck() {
        if (this.m_9236_().m_45786_(this)) {
            return;
        }
        // Tries offsets from 1 to 6 blocks upward and takes the first free one. If none is free,
        // the position stays unchanged.
        for (int s = 1; s <= 6; s++) {
            if (this.m_9236_().m_45756_(this, this.m_20191_().m_82386_(0.0, s, 0.0))) {
                this.m_6034_(this.m_20185_(), this.m_20186_() + s, this.m_20189_());
                return;
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // Ce type de dégâts est ignoré : il se décoince à la place.
        if (src.m_276093_(DamageTypes.f_268612_)) {
            this.unstuck();
            return false;
        }

        Entity att = src.m_7639_();
        // No doubling for damage without an attacker, on the client, or at huge amounts.
        if (att != null && !this.m_9236_().f_46443_ && amount < 1.7014117E38F) {
            // Un coup venant de derrière ou par le haut double les dégâts.
            Vec3 facing = Vec3.m_82498_(0.0F, this.m_146908_());
            Vec3 to = att.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // Horizontal only. A dot product below -0.3 means the attacker is more than about 107
            // degrees off its facing. Near-zero offsets are skipped so a zero vector is never
            // normalised.
            boolean behind = to.m_82556_() > 1.0E-4 && facing.m_82526_(to.m_82541_()) < -0.3;
            // Also counts a direct source other than the attacker, such as a projectile, falling
            // faster than 0.3 per tick.
            boolean above = att.m_20186_() > this.m_20186_() + 1.6
                    || (src.m_7640_() != null && src.m_7640_() != att && src.m_7640_().m_20184_().f_82480_ < -0.3);
            if (behind || above) {
                // Doubled before the superclass applies armour: 6 becomes 12.
                amount *= 2.0F;
                ((ServerLevel) this.m_9236_()).m_8767_(CYAN, this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(), 12, 0.3, 0.2, 0.3, 0.05);
                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.0F, 1.4F);
            }
        }
        return super.m_6469_(src, amount);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        // Climb positions are scripted, so knockback would be overwritten anyway.
        if (this.climbing()) return; // aucun recul pendant la remontée.
        if (this.gnawing()) {
            this.setGnawing(false); // le coup le décroche du pont.
        }
        // Counted down in aiStep. While above 0 it neither re-paths nor re-anchors.
        this.unhooked = 12;        // ne se raccroche pas pendant le dégagement.
        // Recul amplifié par rapport à un monstre ordinaire.
        super.m_147240_(strength * 1.8, x, z);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (this.unhooked > 0) {
            this.unhooked--;
        } else if (!this.gnawing() && !this.climbing() && this.m_20096_() && this.segment >= 0 && this.gnawAt != null
                && Math.hypot(this.m_20185_() - (this.gnawAt.m_123341_() + 0.5), this.m_20189_() - (this.gnawAt.m_123343_() + 0.5)) <= 3.0
                && Math.abs(this.m_20186_() - (this.gnawAt.m_123342_() + 1)) < 1.5) {
            // Arrivé au pont réservé : s'y ancre et mâche.
            this.m_21573_().m_26573_();
            this.seekTicks = 0;
            this.setGnawing(true);
        }
    }

    // Jamais retiré pour éloignement.
    public boolean m_6785_(double distance) {
        return false;
    }

    // Pas de dégâts de chute.
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12432_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_144245_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_144050_;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(SoundEvents.f_12435_, 0.15F, 1.2F);
    }
}

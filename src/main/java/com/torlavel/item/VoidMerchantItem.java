/*
 * Implements every Void Merchant consumable as one Item class whose behaviour is chosen by its
 * Kind. The drinkable kinds (FIOLE, RESISTANCE, FORCE) only start a 24-tick use in m_7203_, and
 * their effect and consumption happen in m_5922_ when the use finishes. The other usable kinds act
 * at once on the server through recall, RiftIslets.kitRepair, watch or reroll. They cost one item
 * and apply a 20-tick cooldown only when their action reports success. Elixirs keep their state in
 * the stack tag as "ws_charges" and "ws_level", and a missing key reads as full charges and level
 * I.
 */
package com.torlavel.item;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Consommables du Marchand du Néant.
 *  - Fiole de Néant : soigne 16 PV d'un coup. Consomme 1.
 *  - Élixirs Résistance / Force : 3 charges, 1 charge par prise ; niveau I..III
 *    (durée et puissance de l'effet).
 *  - Pierre de rappel : téléporte près de l'autel en défense active, ou au point de
 *    rappel en conquête.
 *  - Kit de pont, lanterne de vigie, relance de bénédiction : consommés à l'usage.
 *  - Kit d'engin : le clic droit affiche son mode d'emploi.
 */
public class VoidMerchantItem extends Item {

    public enum Kind {
        FIOLE, RESISTANCE, FORCE, RAPPEL, KIT_PONT, KIT_ENGIN, VIGIE, RELANCE
    }

    /**
     * Fixed at construction; every behavioural switch in the class reads it.
     */
    private final Kind kind;

    public VoidMerchantItem(Kind kind) {
        // m_41487_ receives 1 for elixirs, whose charges live in the per-stack tag, 16 for RELANCE
        // and RAPPEL, and 64 for the rest; m_41497_ gives RARE to RELANCE only.
        super(new Properties()
                .m_41487_(kind == Kind.RESISTANCE || kind == Kind.FORCE ? 1
                        : kind == Kind.RELANCE || kind == Kind.RAPPEL ? 16 : 64)
                .m_41497_(kind == Kind.RELANCE ? Rarity.RARE : Rarity.UNCOMMON));
        this.kind = kind;
    }

    /** Élixir de bataille (Résistance/Force). */
    public static boolean isElixir(ItemStack st) {
        // Matches any stack whose item is a VoidMerchantItem of kind RESISTANCE or FORCE.
        return st.m_41720_() instanceof VoidMerchantItem v
                && (v.kind == Kind.RESISTANCE || v.kind == Kind.FORCE);
    }

    /** Charges max d'un élixir (une fiole neuve est pleine). */
    public static final int MAX_CHARGES = 3;
    /** Niveau max d'un élixir (I = 2′, II = 4′, III = 6′). */
    public static final int MAX_LEVEL = 3;

    public static int charges(ItemStack st) {
        // Stored values are clamped to 0..MAX_CHARGES, so 5 reads as 3 and -2 reads as 0; a stack
        // without the key counts as full.
        return st.m_41782_() && st.m_41783_().m_128441_("ws_charges")
                ? Math.max(0, Math.min(MAX_CHARGES, st.m_41783_().m_128451_("ws_charges")))
                : MAX_CHARGES;
    }

    /** Niveau de l'élixir (défaut I). */
    public static int level(ItemStack st) {
        return st.m_41782_() && st.m_41783_().m_128441_("ws_level")
                ? Math.max(1, Math.min(MAX_LEVEL, st.m_41783_().m_128451_("ws_level"))) : 1;
    }

    public static void setLevel(ItemStack st, int lv) {
        if (lv <= 1) { if (st.m_41782_()) st.m_41783_().m_128473_("ws_level"); }
        else st.m_41784_().m_128405_("ws_level", Math.min(MAX_LEVEL, lv));
    }

    /** Élixirs : à charges et à niveau. */
    private boolean elixir() { return kind == Kind.RESISTANCE || kind == Kind.FORCE; }

    private static String roman(int n) { return n == 3 ? "III" : n == 2 ? "II" : "I"; }

    @Override
    public net.minecraft.network.chat.Component m_7626_(ItemStack st) {
        net.minecraft.network.chat.Component base = super.m_7626_(st);
        return (elixir() && level(st) > 1)
                ? net.minecraft.network.chat.Component.m_237113_(base.getString() + " " + roman(level(st)))
                : base;
    }

    @Override
    public boolean m_142522_(ItemStack st) {
        // The bar appears only on elixirs that have spent at least one charge.
        return elixir() && charges(st) < MAX_CHARGES;
    }

    @Override
    public int m_142158_(ItemStack st) {
        // Scales charges onto 0..13: 2 charges give round(8.67) = 9, 1 gives round(4.33) = 4, and
        // 0 gives 0.
        return Math.round(13f * charges(st) / MAX_CHARGES);
    }

    @Override
    public int m_142159_(ItemStack st) {
        return kind == Kind.FORCE ? 0xE8503A : 0x6FA8E8;
    }

    public Kind kind() { return kind; }

    /** Consommable à boire (clic maintenu). */
    private boolean drink() {
        return kind == Kind.FIOLE || kind == Kind.RESISTANCE || kind == Kind.FORCE;
    }

    @Override
    public UseAnim m_6164_(ItemStack st) { return drink() ? UseAnim.DRINK : UseAnim.NONE; }

    @Override
    public int m_8105_(ItemStack st) { return drink() ? 24 : 0; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p,
                                                      InteractionHand hand) {
        ItemStack st = p.m_21120_(hand);
        // Drinkables are never shrunk here, so a stack is not charged twice, once on the click and
        // again when the use completes.
        if (drink()) {
            // Élixirs/fiole : consommés en clic maintenu (charges/stack) via le finissant.
            p.m_6672_(hand);
            return InteractionResultHolder.m_19096_(st);
        }
        // The kit's how-to message is sent only from the server side; the stack is returned as is
        // and never consumed.
        if (kind == Kind.KIT_ENGIN) {
            if (!level.f_46443_) p.m_5661_(
                    net.minecraft.network.chat.Component.m_237113_(
                            com.torlavel.i18n.WSLang.t("item.kit_engin.how")), true);
            return InteractionResultHolder.m_19098_(st);
        }
        // The remaining actions need a ServerPlayer, so the client side, or any other Player type,
        // returns without acting or consuming.
        if (level.f_46443_ || !(p instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(st);
        }
        // Drinkables and KIT_ENGIN have already returned, so default only covers kinds with no
        // action, which are never consumed.
        boolean used = switch (kind) {
            case RAPPEL -> recall(sp);
            case KIT_PONT -> com.torlavel.horde.rift.RiftIslets.kitRepair(sp);
            case VIGIE -> watch(sp);
            case RELANCE -> reroll(sp);
            default -> false;
        };
        // A failed action, such as a recall with no active target, keeps the item and sets no
        // cooldown.
        if (!used) return InteractionResultHolder.m_19100_(st);
        // Per the creative note below, m_7500_ exempts the player from losing the item; the
        // 20-tick cooldown is applied either way.
        if (!sp.m_7500_()) st.m_41774_(1);
        sp.m_36335_().m_41524_(this, 20);
        return InteractionResultHolder.m_19096_(st);
    }

    @Override
    public ItemStack m_5922_(ItemStack st, Level level, LivingEntity e) {
        // Effects, particles and sound are applied only on the server, while the charge or stack
        // bookkeeping below runs on both sides.
        if (!level.f_46443_) {
            switch (kind) {
                case FIOLE -> { e.m_5634_(16.0f);
                    ((ServerLevel) level).m_8767_(ParticleTypes.f_123771_, e.m_20185_(),
                            e.m_20186_() + 1.0, e.m_20189_(), 20, 0.4, 0.6, 0.4, 0.05); }
                // Duration is 2400 ticks per level and amplifier is level - 1, so a level II
                // elixir gives 4800 ticks (4 minutes at 20 ticks per second) at amplifier 1,
                // matching the 2 * lv minutes in the tooltip.
                case RESISTANCE -> e.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, 2400 * level(st), level(st) - 1));
                case FORCE -> e.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_, 2400 * level(st), level(st) - 1));
                default -> { }
            }
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_144243_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
        }
        if (e instanceof Player p && p.m_7500_()) return st; // créatif : pas de décompte
        if (elixir()) {
            // A fresh elixir with no tag reads 3 charges and is written back as 2; with 1 charge
            // left, left is 0 and the single-item stack is shrunk away instead of storing 0.
            int left = charges(st) - 1; // Résistance comme Force : 1 charge par prise
            if (left <= 0) st.m_41774_(1);
            else st.m_41784_().m_128405_("ws_charges", left);
        } else {
            st.m_41774_(1);
        }
        return st;
    }

    /** Pierre de rappel : autour de l'autel (session de défense active), sinon échec. */
    private static boolean recall(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel l = p.m_284548_();
        // En conquête : vers le point de rappel tant que la course tourne.
        if (com.torlavel.horde.conquest.ConquestManager.inDim(p)) {
            net.minecraft.core.BlockPos d =
                    com.torlavel.horde.conquest.ConquestRun.recallPoint();
            // Teleport needs both a recall point and the RUN phase; otherwise the player sees the
            // failure message and keeps the stone.
            if (d != null && com.torlavel.horde.conquest.ConquestManager.phase()
                    == com.torlavel.horde.conquest.ConquestManager.Phase.RUN) {
                // Particles are spawned at the departure spot, since the player's coordinates are
                // read before m_8999_ moves them.
                l.m_8767_(ParticleTypes.f_123760_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 40, 0.4, 0.8, 0.4, 0.5);
                // Targets the block centre (+0.5 on x and z) and keeps the player's current yaw
                // and pitch.
                p.m_8999_(l, d.m_123341_() + 0.5, d.m_123342_(), d.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
                p.f_19789_ = 0;
                l.m_5594_(null, d, SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
                return true;
            }
            p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t("item.pierre_rappel.fail")), true);
            return false;
        }
        net.minecraft.core.BlockPos m = com.torlavel.altar.AltarDefense.sessionPos();
        // Requires a session position that AltarDefense reports active for this level's dimension
        // id string.
        if (m == null || !com.torlavel.altar.AltarDefense.isActiveAt(l.m_46472_().m_135782_().toString(), m)) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t("item.pierre_rappel.fail")), true);
            return false;
        }
        // Cherche un emplacement libre (2 blocs d'air sur un sol solide) en anneaux de rayon 3 à 6.
        net.minecraft.core.BlockPos dest = null;
        // Rings are tried from radius 3 outwards in 16 steps of π/8, for example r = 3 and a = 4
        // give offset (0, 3); the inner break only leaves the y scan, and the dest == null
        // conditions stop the outer loops.
        for (int r = 3; r <= 6 && dest == null; r++)
            for (int a = 0; a < 16 && dest == null; a++) {
                int x = m.m_123341_() + (int) Math.round(Math.cos(a * Math.PI / 8) * r);
                int z = m.m_123343_() + (int) Math.round(Math.sin(a * Math.PI / 8) * r);
                // Scans from 4 blocks above the altar's y down to 4 below, so the highest fitting
                // spot in that column wins.
                for (int y = m.m_123342_() + 4; y >= m.m_123342_() - 4; y--) {
                    net.minecraft.core.BlockPos b = new net.minecraft.core.BlockPos(x, y, z);
                    if (l.m_8055_(b).m_60795_() && l.m_8055_(b.m_7494_()).m_60795_()
                            && l.m_8055_(b.m_7495_()).m_60804_(l, b.m_7495_())) { dest = b; break; }
                }
            }
        // When no ring cell qualifies, the fallback is m.m_6630_(2), with no further clearance
        // check.
        if (dest == null) dest = m.m_6630_(2);
        l.m_8767_(ParticleTypes.f_123760_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                40, 0.4, 0.8, 0.4, 0.5);
        p.m_8999_(l, dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5,
                p.m_146908_(), p.m_146909_());
        p.f_19789_ = 0;
        // These second particles use the player's post-teleport coordinates, marking the arrival
        // point.
        l.m_8767_(ParticleTypes.f_123789_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                40, 0.4, 0.8, 0.4, 0.1);
        l.m_5594_(null, dest, SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
        return true;
    }

    /** Vigie : fait briller les monstres dans un rayon de 96 blocs. */
    private static boolean watch(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel l = p.m_284548_();
        int n = 0;
        // The area is the player's block grown by 96 on every side, a cube rather than a sphere,
        // and only living mobs that implement Enemy are affected.
        for (Mob m : l.m_6443_(Mob.class,
                new net.minecraft.world.phys.AABB(p.m_20183_()).m_82400_(96),
                mob -> mob.m_6084_() && mob instanceof net.minecraft.world.entity.monster.Enemy)) {
            // Each match gets a 600-tick effect at amplifier 0, with both trailing flags false.
            m.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 600, 0, false, false));
            n++;
        }
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_11736_,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.6f);
        l.m_8767_(ParticleTypes.f_175827_, p.m_20185_(), p.m_20186_() + 1.5, p.m_20189_(),
                30, 1.5, 1.0, 1.5, 0.05);
        // The affected-mob count n is shown to the player, and the method returns true even when n
        // is 0, so the lantern is consumed anyway.
        p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                com.torlavel.i18n.WSLang.t("item.lanterne_vigie.used", n)), true);
        return true;
    }

    /** Relance : +1 relance de bénédiction. */
    private static boolean reroll(ServerPlayer p) {
        // Always succeeds, so each use spends one item for one reroll.
        com.torlavel.horde.benediction.RogueUpgradeManager.addRerolls(p, 1);
        p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                com.torlavel.i18n.WSLang.t("item.relance_benediction.used")), true);
        p.m_9236_().m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_12275_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    @Override
    public void m_7373_(ItemStack st, @Nullable net.minecraft.world.level.Level lvl,
                        java.util.List<Component> tip,
                        net.minecraft.world.item.TooltipFlag flag) {
        if (elixir()) {
            int lv = level(st);
            net.minecraft.world.effect.MobEffect eff =
                    kind == Kind.FORCE ? MobEffects.f_19600_ : MobEffects.f_19606_;
            // The line gets the effect's name, the roman level and 2 * lv as its minute count, for
            // example "II" with 4 for a level-2 elixir.
            tip.add(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t("item.elixir.tip",
                            eff.m_19482_().getString(), roman(lv), 2 * lv))
                    .m_130940_(ChatFormatting.GRAY));
            tip.add(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t("item.elixir.charges", charges(st), MAX_CHARGES))
                    .m_130940_(ChatFormatting.AQUA));
            // The combine hint names the next level, and it is omitted at MAX_LEVEL.
            if (lv < MAX_LEVEL)
                tip.add(net.minecraft.network.chat.Component.m_237113_(
                        com.torlavel.i18n.WSLang.t("item.elixir.combine", roman(lv + 1)))
                        .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            // Non-elixirs use a key built from id(), for example VIGIE reads
            // "item.lanterne_vigie.tip".
            String key = "item." + id() + ".tip";
            tip.add(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t(key)).m_130940_(ChatFormatting.GRAY));
        }
    }

    public String id() {
        // The switch covers all eight kinds, and its strings are the ids inserted into the
        // "item.<id>.tip" tooltip keys.
        return switch (kind) {
            case FIOLE -> "fiole_neant";
            case RESISTANCE -> "elixir_resistance";
            case FORCE -> "elixir_force";
            case RAPPEL -> "pierre_rappel";
            case KIT_PONT -> "kit_pont";
            case KIT_ENGIN -> "kit_engin";
            case VIGIE -> "lanterne_vigie";
            case RELANCE -> "relance_benediction";
        };
    }
}

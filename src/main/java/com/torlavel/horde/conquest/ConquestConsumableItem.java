/*
 * Implements one item class shared by ten conquest consumables, branching on its Kind for tooltip,
 * stack size, rarity and behaviour. Right-click use either shows a hint (transfusion, lockpick),
 * starts a loot compass through useCompass, or runs apply and then consumes one item and sets a
 * short cooldown. Transfusion instead acts through the entity-interaction hook on another player.
 * A loot compass becomes a fresh stack tagged with target coordinates, dimension and expiry:
 * inventoryTick deletes that stack once it expires or its chest is opened, while the static
 * COMPASS_TRACK map, advanced by tick and emptied by reset, draws a particle trail for each
 * tracking player. Smoke bombs stamp an expiry time on mobs, which smoked reads back.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModEffects;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** 10 种版图消耗品的统一外壳。每种的效果见 {@link #apply}。 */
public class ConquestConsumableItem extends Item {

    public enum Kind {
        WHETSTONE,      // 磨刀石
        MANA_CRYSTAL,   // 法力水晶：魔力注入
        RUNIC_INK,      // 符文墨水：清空法术冷却
        SMOKE_BOMB,     // 烟雾弹：周围敌人致盲、减速并丢失目标
        TRANSFUSION,    // 输血袋：给同队注血
        REPAIR_KIT,     // 补修包：护甲耐久回填
        HOLY_OIL,       // 圣油
        WAR_SCORE,      // 战功
        LOOT_COMPASS,   // 战利品罗盘：粒子标最近箱
        LOCKPICK        // 撬锁器
    }

    /**
     * Fixed per instance; every override below branches on it.
     */
    public final Kind kind;

    /**
     * NBT keys on a loot compass stack: target block coordinates, dimension id and the game time
     * tracking ends. The presence of ws_loot_until is what marks a compass as active in every
     * check below.
     */
    private static final String T_X = "ws_loot_x";
    private static final String T_Y = "ws_loot_y";
    private static final String T_Z = "ws_loot_z";
    private static final String T_DIM = "ws_loot_dim";
    private static final String T_UNTIL = "ws_loot_until";

    /**
     * Loot compasses stack to 4 and every other kind to 16; runic ink and war score are rare, the
     * rest uncommon.
     */
    public ConquestConsumableItem(Kind kind) {
        super(new Item.Properties()
                .m_41487_(kind == Kind.LOOT_COMPASS ? 4 : 16)
                .m_41497_(kind == Kind.RUNIC_INK || kind == Kind.WAR_SCORE ? Rarity.RARE : Rarity.UNCOMMON));
        this.kind = kind;
    }

    /**
     * Translation key root, e.g. SMOKE_BOMB gives conquest.item.smoke_bomb; the tooltip and other
     * messages append suffixes to it.
     */
    private String key() {
        return "conquest.item." + kind.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The translated tip may hold several lines separated by newline characters, and each
        // becomes its own gray tooltip line.
        for (String l : WSLang.t(key() + ".tip").split("\n"))
            tip.add(Component.m_237113_(l).m_130940_(ChatFormatting.GRAY));
    }

    /* ========================== 输血袋：给人用 ========================== */

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        // Only transfusion acts on entities, and only on a player other than the user; anything
        // else passes so normal handling continues.
        if (kind != Kind.TRANSFUSION || !(target instanceof Player mate) || mate == user)
            return InteractionResult.PASS;
        // The client only reports success; health moves on the server alone.
        if (user.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // Cost is capped at 8 health and keeps the user at 2 or more. At 20 health give is 8, at 6
        // it is 4, and at 2 or less it is 0, so the transfer is refused.
        float give = Math.min(8f, user.m_21223_() - 2f);
        if (give <= 0f) {
            user.m_5661_(WSLang.c("conquest.item.transfusion.weak"), true);
            return InteractionResult.FAIL;
        }
        user.f_19802_ = 0; // recent hurt frames neither waive nor cut the price
        // If the self-damage is rejected the heal is skipped, except with instant-build (creative)
        // abilities, where the target is healed anyway.
        if (!user.m_6469_(user.m_269291_().m_269425_(), give) && !user.m_150110_().f_35937_)    // 抽自己最多 4 心
            return InteractionResult.FAIL;
        mate.m_5634_(give);
        ((ServerLevel) user.m_9236_()).m_8767_(ParticleTypes.f_123750_,
                mate.m_20185_(), mate.m_20186_() + 2, mate.m_20189_(), 6, 0.4, 0.3, 0.4, 0);
        user.m_9236_().m_5594_(null, mate.m_20183_(), SoundEvents.f_11772_, SoundSource.PLAYERS, 1f, 1.4f);
        // The message reports whole hearts, truncated: give 8 shows 4, give 3 shows 1.
        mate.m_213846_(WSLang.c("conquest.item.transfusion.got", user.m_7755_().getString(), (int) (give / 2f)));
        // Creative users keep the item; everyone else spends one per transfusion.
        if (!user.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    /* ========================== 使用 ========================== */

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        ItemStack self = user.m_21120_(hand);
        // 给人用的不在使用动作里耗
        if (kind == Kind.TRANSFUSION || kind == Kind.LOCKPICK) {
            user.m_5661_(WSLang.c(kind == Kind.LOCKPICK
                    ? "conquest.item.lockpick.how" : "conquest.item.transfusion.how"), true);
            return InteractionResultHolder.m_19098_(self);
        }
        // Client side and non-server players get a sided result; every effect below runs on the
        // server only.
        if (level.f_46443_ || !(user instanceof ServerPlayer sp)) return InteractionResultHolder.m_19092_(self, level.f_46443_);
        if (kind == Kind.LOOT_COMPASS) return useCompass(sp, hand, self);
        // apply returns false after telling the player why, and the item is then kept with no
        // cooldown.
        if (!apply(sp)) return InteractionResultHolder.m_19100_(self);
        if (!user.m_150110_().f_35937_) self.m_41774_(1);
        // 20-tick (one second) cooldown on this item after a successful use.
        sp.m_36335_().m_41524_(this, 20);
        return InteractionResultHolder.m_19096_(self);
    }

    /**
     * Runs one kind's effect on the server and reports whether it took; on false nothing is
     * consumed. Kinds handled before this call fall to default and return false.
     */
    private boolean apply(ServerPlayer p) {
        ServerLevel sl = p.m_284548_();
        switch (kind) {
            case WHETSTONE -> {
                // 1800 ticks, 90 seconds, amplifier 0, non-ambient with visible particles and
                // icon.
                p.m_7292_(new MobEffectInstance(ModEffects.WHETTED.get(), 1800, 0, false, true, true));
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_11998_, SoundSource.PLAYERS, 1f, 1.2f);
            }
            case MANA_CRYSTAL -> {
                // Mana and cooldown effects depend on ConquestIrons; when it reports unavailable,
                // the item is refused and kept.
                if (!ConquestIrons.available()) {
                    p.m_5661_(WSLang.c("conquest.item.need_irons"), true);
                    return false;
                }
                ConquestIrons.addMana(p, 150f);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_144050_, SoundSource.PLAYERS, 1.2f, 0.8f);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.5f, 1.2f);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.9f, 1.6f);
                sl.m_8767_(ParticleTypes.f_123809_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 60, 0.5, 0.8, 0.5, 0.8);
                sl.m_8767_(ParticleTypes.f_175827_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 20, 0.6, 0.6, 0.6, 0.05);
            }
            case RUNIC_INK -> {
                if (!ConquestIrons.available()) {
                    p.m_5661_(WSLang.c("conquest.item.need_irons"), true);
                    return false;
                }
                ConquestIrons.clearCooldowns(p);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.5f, 0.7f);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1.2f, 1.1f);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_12644_, SoundSource.PLAYERS, 0.5f, 1.8f);
                sl.m_8767_(ParticleTypes.f_123809_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 80, 0.5, 0.8, 0.5, 1.2);
                sl.m_8767_(ParticleTypes.f_123745_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 16, 0.4, 0.5, 0.4, 0.03);
            }
            case SMOKE_BOMB -> {
                // Hits living Enemy mobs inside the player's box grown by 6 blocks on each side.
                // Any current target is dropped so the mob loses the player.
                for (Mob m : sl.m_6443_(Mob.class, p.m_20191_().m_82400_(6.0), x -> x instanceof Enemy && x.m_6084_())) {
                    if (m.m_5448_() != null) m.m_6710_(null);
                    m.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
                    m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                    // 记下烟雾失效的时刻，见 smoked()
                    m.getPersistentData().m_128356_("ws_smoked", sl.m_46467_() + 80);
                }
                // The user gets an 80-tick effect with hidden particles but a shown icon, matching
                // the mobs' 80-tick duration.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 80, 0, false, false, true));
                sl.m_8767_(ParticleTypes.f_123777_, p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), 60, 2.5, 0.8, 2.5, 0.02);
                sl.m_8767_(ParticleTypes.f_123755_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 80, 3.0, 1.0, 3.0, 0.05);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1.2f, 0.7f);
            }
            case REPAIR_KIT -> {
                boolean any = false;
                // Checks the four armor slots only; held items are not repaired.
                for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    ItemStack a = p.m_6844_(s);
                    if (a.m_41763_() && a.m_41768_()) {
                        // Subtracts a quarter of max durability from the damage value, never below
                        // 0: with max 240, damage 100 becomes 40 and damage 30 becomes 0.
                        a.m_41721_(Math.max(0, a.m_41773_() - a.m_41776_() / 4));
                        any = true;
                    }
                }
                // When no armor piece was damaged, the kit is kept.
                if (!any) {
                    p.m_5661_(WSLang.c("conquest.item.repair_kit.none"), true);
                    return false;
                }
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.7f, 1.3f);
            }
            case HOLY_OIL -> {
                // 2400 ticks, two minutes.
                p.m_7292_(new MobEffectInstance(ModEffects.HOLY_OIL.get(), 2400, 0, false, true, true));
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_11769_, SoundSource.PLAYERS, 1f, 1f);
                sl.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 20, 0.3, 0.5, 0.3, 0.02);
            }
            case WAR_SCORE -> {
                // ConquestStandards.warScore does the work and returns false when it does not
                // apply, which keeps the item.
                if (!ConquestStandards.warScore(p)) {
                    p.m_5661_(WSLang.c("conquest.item.war_score.only"), true);
                    return false;
                }
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 1f, 1.2f);
                p.m_5661_(WSLang.c("conquest.item.war_score.ready"), true);
            }
            default -> { return false; }
        }
        return true;
    }

    /* ========================== 战利品罗盘 ========================== */

    private InteractionResultHolder<ItemStack> useCompass(ServerPlayer p, InteractionHand hand, ItemStack self) {
        ServerLevel sl = p.m_284548_();
        // 已有目标：只报距离
        if (self.m_41782_() && self.m_41783_().m_128441_(T_UNTIL)) {
            BlockPos held = new BlockPos(self.m_41783_().m_128451_(T_X), self.m_41783_().m_128451_(T_Y), self.m_41783_().m_128451_(T_Z));
            // Whole blocks, from the square root of the squared distance and truncated: an offset
            // of 3, 4, 0 gives 5.
            p.m_5661_(WSLang.c("conquest.item.loot_compass.on", (int) Math.sqrt(held.m_123331_(p.m_20183_()))), true);
            return InteractionResultHolder.m_19090_(self);
        }

        BlockPos best = nearestChest(p);
        // With no eligible container in range, nothing is consumed.
        if (best == null) { p.m_5661_(WSLang.c("conquest.item.loot_compass.none"), true); return InteractionResultHolder.m_19100_(self); }

        // The tracking tag goes on a fresh single stack rather than on the used one; because their
        // tags differ, it does not merge with plain compasses.
        ItemStack newStack = new ItemStack(this);
        CompoundTag tag = newStack.m_41784_();
        tag.m_128405_(T_X, best.m_123341_());
        tag.m_128405_(T_Y, best.m_123342_());
        tag.m_128405_(T_Z, best.m_123343_());
        tag.m_128359_(T_DIM, sl.m_46472_().m_135782_().toString());
        // Expires 1200 ticks (one minute) after use; the same time is stored in the server-side
        // Track.
        tag.m_128356_(T_UNTIL, sl.m_46467_() + 1200L);
        if (!p.m_150110_().f_35937_) self.m_41774_(1);
        // If using one emptied the hand, the tagged stack takes its place; otherwise it goes into
        // the inventory, or is dropped when that is full.
        if (self.m_41619_()) p.m_21008_(hand, newStack);
        else if (!p.m_150109_().m_36054_(newStack)) p.m_36176_(newStack, false);
        // 服务端记录追踪，由 tick 画粒子，到期或目标已开时清除
        COMPASS_TRACK.put(p.m_20148_(),
                new Track(best, sl.m_46467_() + 1200L, sl.m_46472_()));
        sl.m_5594_(null, p.m_20183_(), SoundEvents.f_12107_, SoundSource.PLAYERS, 1f, 1f);
        p.m_5661_(WSLang.c("conquest.item.loot_compass.on", (int) Math.sqrt(best.m_123331_(p.m_20183_()))), true);
        // Returns whatever is now in the hand, which is the new compass when the old stack ran
        // out.
        return InteractionResultHolder.m_19096_(p.m_21120_(hand));
    }

    public static GlobalPos lootTarget(ItemStack stack) {
        // Returns null for stacks that are not active compasses, and below for a dimension id that
        // cannot be parsed; otherwise returns a dimension-qualified position.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(T_UNTIL)) return null;
        ResourceLocation dim = ResourceLocation.m_135820_(stack.m_41783_().m_128461_(T_DIM));
        if (dim == null) return null;
        return GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                new BlockPos(stack.m_41783_().m_128451_(T_X), stack.m_41783_().m_128451_(T_Y), stack.m_41783_().m_128451_(T_Z)));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // Runs only on the server, for active compasses, on every tenth game tick.
        if (kind != Kind.LOOT_COMPASS || level.f_46443_ || !stack.m_41782_()
                || !stack.m_41783_().m_128441_(T_UNTIL) || level.m_46467_() % 10 != 0) return;
        BlockPos t = new BlockPos(stack.m_41783_().m_128451_(T_X), stack.m_41783_().m_128451_(T_Y),
                stack.m_41783_().m_128451_(T_Z));
        // The opened-chest check needs the holder's run, so a compass not held by a server player
        // expires only by time.
        ConquestStandards.Run run = holder instanceof ServerPlayer sp ? ConquestStandards.run(sp) : null;
        if (level.m_46467_() > stack.m_41783_().m_128454_(T_UNTIL)
                || (run != null && run.chests.contains(t))) {
            // Setting the count to 0 empties the stack, so it vanishes from its slot.
            stack.m_41764_(0);   // 目标已开/超时 → 罗盘消失.
            if (holder instanceof ServerPlayer sp)
                sp.m_5661_(WSLang.c("conquest.item.loot_compass.done"), true);
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Active compasses render with the enchantment glint.
        return kind == Kind.LOOT_COMPASS && stack.m_41782_() && stack.m_41783_().m_128441_(T_UNTIL);
    }

    /* ===================== 追踪状态：服务端粒子 ===================== */

    private record Track(BlockPos target, long until, ResourceKey<Level> dim) {}
    /**
     * Server-side trail state keyed by player UUID, so a player has at most one Track and a new
     * compass replaces the old trail. useCompass adds entries, tick prunes them and reset clears
     * them.
     */
    private static final java.util.Map<java.util.UUID, Track> COMPASS_TRACK =
            new java.util.HashMap<>();

    /**
     * Searches the 7x7 loaded chunks around the player for loot containers not yet opened in the
     * player's run. Empty ones are skipped unless ConquestChests tracks them.
     */
    private static BlockPos nearestChest(ServerPlayer p) {
        ServerLevel sl = p.m_284548_();
        ConquestStandards.Run run = ConquestStandards.run(p);
        BlockPos best = null;
        // Squared-distance bound, so only containers strictly closer than 48 blocks qualify: one
        // 30 blocks away (900 < 2304) can win, one 50 away cannot.
        double bd = 48.0 * 48.0;
        // Chunk coordinates: block x and z shifted right by 4, since a chunk is 16 blocks wide.
        int cx = p.m_20183_().m_123341_() >> 4, cz = p.m_20183_().m_123343_() >> 4;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            // Unloaded chunks are skipped instead of being loaded.
            if (!sl.m_7232_(cx + dx, cz + dz)) continue;
            for (var be : sl.m_6325_(cx + dx, cz + dz).m_62954_().values()) {
                if (!(be instanceof RandomizableContainerBlockEntity)) continue;
                BlockPos pos = be.m_58899_();
                if (run != null && run.chests.contains(pos)) continue;
                if (be instanceof Container c && c.m_7983_() && !ConquestChests.tracked(pos)) continue; // 未追踪的空箱不标.
                double d = pos.m_123331_(p.m_20183_());
                // Keeps an immutable copy of the nearest position found so far.
                if (d < bd) { bd = d; best = pos.m_7949_(); }
            }
        }
        return best;
    }

    /** 逐 tick：从胸口沿目标方向铺粒子（最多 8 格，强制显示）；玩家离线、到期或目标已开时移除追踪. */
    static void tick(MinecraftServer server) {
        // Quick exit when no compass is being tracked.
        if (COMPASS_TRACK.isEmpty()) return;
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, Track>> it =
                COMPASS_TRACK.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.util.UUID, Track> e = it.next();
            // The lookup yields null for offline players, which removes their entry below.
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            Track t = e.getValue();
            ConquestStandards.Run run = p == null ? null : ConquestStandards.run(p);
            if (p == null || p.m_284548_().m_46467_() > t.until
                    || (run != null && run.chests.contains(t.target))) {
                it.remove(); continue;
            }
            // No trail while the player is in another dimension than the target.
            if (!p.m_284548_().m_46472_().equals(t.dim)) continue;
            // The trail starts 1.2 blocks above the player's feet and aims at the centre of the
            // target block.
            net.minecraft.world.phys.Vec3 from = p.m_20182_().m_82520_(0, 1.2, 0);
            net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.m_82512_(t.target);
            net.minecraft.world.phys.Vec3 d = to.m_82546_(from);
            double len = d.m_82553_();
            // Under 1.5 blocks away no trail is drawn, but the entry stays until it expires or the
            // chest is opened.
            if (len < 1.5) continue;          // 已贴身.
            d = d.m_82541_();
            // One particle every half block, from 1 block out up to but not including 8 blocks or
            // the target distance. At distance 5 that is s = 1 to 4.5, eight particles; at
            // distance 20 it stops at 7.5, fourteen particles.
            for (double s = 1; s < Math.min(len, 8.0); s += 0.5) {
                // Sent only to this player, with the long-distance flag set.
                net.minecraft.world.phys.Vec3 v = from.m_82549_(d.m_82490_(s));
                p.m_284548_().m_8624_(p, net.minecraft.core.particles.ParticleTypes.f_175828_,
                        true, v.f_82479_, v.f_82480_, v.f_82481_, 1, 0, 0, 0, 0);
            }
        }
    }

    public static void reset() {
        // Drops every trail at once.
        COMPASS_TRACK.clear();
    }

    /* 给各钩子埋的零散查询 */
    static boolean smoked(Mob m) {
        // True while the stamped expiry is later than the current game time. A mob never smoked
        // has no key, reads 0 and counts as not smoked.
        return m.getPersistentData().m_128454_("ws_smoked") > m.m_9236_().m_46467_();
    }

    static boolean holyTarget(LivingEntity t) {
        // Compares the entity's MobType with one fixed vanilla category.
        return t.m_6336_() == MobType.f_21641_;
    }

    static AABB around(Player p, double r) {
        // The player's bounding box, grown by r in both directions on every axis.
        return p.m_20191_().m_82400_(r);
    }
}

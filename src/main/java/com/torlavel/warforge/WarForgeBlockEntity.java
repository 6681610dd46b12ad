/*
 * Tracks the item placed in the forge, who placed it, and a timed phase machine that moves from
 * IDLE or HOLD through FORGING and RESULT and back. startForging records the cost and enters
 * FORGING; serverTick then plays three hammer hits and, once FORGE_TICKS have passed, finish asks
 * WarForge.upgrade for a result, refunding the online owner when there is none. A result switches
 * to RESULT, where revealTick stages rings, sounds and messages by rarity before the phase settles
 * after RESULT_TICKS. Every phase change stamps the game time and pushes the entity data to
 * clients, using the same tag that is saved and loaded.
 */
package com.torlavel.warforge;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Synced state for the war forge: the stored item, its owner, the current
 * phase and the cost paid for the running upgrade.
 */
public class WarForgeBlockEntity extends BlockEntity {
    /**
     * Phase codes are stored as plain ints in the "phase" tag; busy() treats FORGING and RESULT as
     * locked.
     */
    public static final int IDLE = 0, HOLD = 1, FORGING = 2, RESULT = 3;
    /**
     * Age in ticks at which finish runs; every entry of HITS must stay below it for all three hits
     * to play.
     */
    public static final int FORGE_TICKS = 30;
    /**
     * RESULT lasts this long; the reveal's final stamp at age 6 * rarity + 6 has to land before
     * it, e.g. age 24 for rarity 3.
     */
    public static final int RESULT_TICKS = 40;

    /**
     * Ages within FORGING at which a hammer hit plays; index i sets the pitch, giving 0.8, 0.9 and
     * 1.0.
     */
    private static final int[] HITS = {6, 16, 26};

    private ItemStack stored = ItemStack.f_41583_;
    /**
     * UUID of whoever last put an item or started forging; null once the forge is emptied.
     */
    private UUID owner;
    private int phase = IDLE;
    /**
     * Game time when the current phase began; serverTick derives each phase's age from it.
     */
    private long phaseStart;
    /**
     * Packed 0xRRGGBB taken from RARITY_COLOR for the last result; white until then, or when the
     * tag has no color.
     */
    private int color = 0xFFFFFF;
    private int paid; // cost charged up front for the current upgrade
    private int revealRarity = -1; // rarity being revealed this cycle; -1 = idle
    /**
     * Result text shown in the final chat message and, for higher tiers, as the subtitle.
     */
    private Component revealText;

    public WarForgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WAR_FORGE.get(), pos, state);
    }

    /**
     * Returns the same stack as stored().
     */
    public ItemStack display() {
        return stored;
    }

    public ItemStack stored() {
        return stored;
    }

    public int phase() {
        return phase;
    }

    public long phaseStart() {
        return phaseStart;
    }

    public int color() {
        return color;
    }

    /**
     * Also blocks put() and the block's menu.
     */
    public boolean busy() {
        return phase == FORGING || phase == RESULT;
    }

    /**
     * Anyone may take when the forge is empty or unowned; otherwise only the owner's UUID matches,
     * or a player for whom m_7500_() holds.
     */
    public boolean canTake(Player p) {
        return stored.m_41619_() || owner == null || owner.equals(p.m_20148_()) || p.m_7500_();
    }

    public void put(ItemStack stack, Player by) {
        // Ignored while busy so the item being upgraded cannot be replaced.
        if (busy()) {
            return;
        }
        stored = stack.m_41777_();
        // Emptying clears the owner; a non-empty put with a null player keeps the previous owner.
        owner = stored.m_41619_() ? null : (by != null ? by.m_20148_() : owner);
        setPhase(stored.m_41619_() ? IDLE : HOLD);
    }

    /**
     * Records the cost paid and starts the hammer sequence. If the upgrade
     * then yields nothing, the cost is refunded.
     */
    public void startForging(ServerPlayer p, int cost) {
        // Forging replaces the owner, so refunds and reveal messages go to the player who started
        // it.
        owner = p.m_20148_();
        paid = cost;
        setForgingState(true);
        setPhase(FORGING);
    }

    private void setForgingState(boolean on) {
        if (f_58857_ == null) {
            return;
        }
        BlockState st = m_58900_();
        // m_61138_ skips states that lack the property; the value is written only when it changes,
        // which avoids a redundant block update.
        if (st.m_61138_(WarForgeBlock.FORGING) && st.m_61143_(WarForgeBlock.FORGING) != on) {
            f_58857_.m_7731_(f_58858_, st.m_61124_(WarForgeBlock.FORGING, on), 3);
        }
    }

    private void setPhase(int newPhase) {
        phase = newPhase;
        // Without a level the start time falls back to 0.
        phaseStart = f_58857_ != null ? f_58857_.m_46467_() : 0;
        sync();
    }

    private void sync() {
        // Marks the entity changed, then on a level with f_46443_ clear sends a block update so
        // clients receive the entity data.
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, WarForgeBlockEntity be) {
        // Only FORGING and RESULT do timed work; IDLE and HOLD return at once.
        if (be.phase != FORGING && be.phase != RESULT) {
            return;
        }
        long age = level.m_46467_() - be.phaseStart;
        // The cast relies on WarForgeBlock attaching this ticker only when f_46443_ is clear.
        ServerLevel sl = (ServerLevel) level;
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 1.3;
        double cz = pos.m_123343_() + 0.5;

        if (be.phase == FORGING) {
            for (int i = 0; i < HITS.length; i++) {
                if (age == HITS[i]) {
                    sl.m_5594_(null, pos, SoundEvents.f_11671_, SoundSource.BLOCKS,
                            0.8f, 0.8f + i * 0.1f);
                    sl.m_8767_(ParticleTypes.f_123756_, cx, cy, cz, 4, 0.15, 0.05, 0.15, 0);
                    sl.m_8767_(ParticleTypes.f_175830_, cx, cy, cz, 14, 0.25, 0.1, 0.25, 0.25);
                    sl.m_8767_(ParticleTypes.f_123797_, cx, cy, cz, 8, 0.2, 0.1, 0.2, 0.3);
                }
            }
            // Uses >= so finish runs once age reaches 30; finish changes the phase, so it does not
            // repeat.
            if (age >= FORGE_TICKS) {
                be.finish(sl);
            }
            return;
        }

        // RESULT: staged rarity reveal, then settle back to HOLD (or IDLE when empty).
        if (be.revealRarity >= 0) {
            // revealRarity drops to -1 after the final stamp, so later ticks in RESULT skip this.
            be.revealTick(sl, age);
        }
        if (age >= RESULT_TICKS) {
            // After 40 ticks the forge goes back to HOLD if it still has an item, IDLE if not.
            be.setPhase(be.stored.m_41619_() ? IDLE : HOLD);
        }
    }

    private void finish(ServerLevel sl) {
        // The property is cleared first, so forging particles stop whether or not the upgrade
        // yields anything.
        setForgingState(false);
        // p is null when there is no owner or the lookup finds no such player online; the refund
        // is then skipped.
        ServerPlayer p = owner == null ? null : sl.m_7654_().m_6846_().m_11259_(owner);
        // An empty forge counts as no result.
        WarForge.Result r = stored.m_41619_() ? null : WarForge.upgrade(stored, sl.m_213780_());
        if (r == null) {
            if (p != null && paid > 0) {
                WarForge.refund(p, paid); // no upgrade possible; refund the cost
            }
            // paid is zeroed on both paths, so a later finish cannot refund the same cost again.
            paid = 0;
            setPhase(stored.m_41619_() ? IDLE : HOLD);
            return;
        }
        // The cost is kept once the upgrade succeeds.
        paid = 0;
        // r.rarity() indexes RARITY_COLOR here and in revealTick, so it must be within that array.
        color = WarForge.RARITY_COLOR[r.rarity()];
        revealRarity = r.rarity();
        revealText = r.text();
        setPhase(RESULT); // starts the staged reveal
    }

    private DustParticleOptions dust(int rgb, float size) {
        // Unpacks 0xRRGGBB into channels from 0 to 1, e.g. 0xFF8000 gives 1.0, about 0.502 and
        // 0.0.
        return new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f), size);
    }

    private void ring(ServerLevel sl, int rgb, double radius, double y) {
        DustParticleOptions d = dust(rgb, 1.4f);
        // 24 points, 15 degrees apart, around the block centre at the given radius and height.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2 * i / 24;
            sl.m_8767_(d, f_58858_.m_123341_() + 0.5 + Math.cos(a) * radius, f_58858_.m_123342_() + y,
                    f_58858_.m_123343_() + 0.5 + Math.sin(a) * radius, 1, 0, 0.02, 0, 0);
        }
    }

    /**
     * Staged reveal: one ring per rarity tier up to the result, each at a
     * higher pitch, then a final burst scaled by rarity. Tier 2 and above also
     * show a title to the owner when nearby.
     */
    private void revealTick(ServerLevel sl, long age) {
        // r also sets the timing: ring k plays at age 2 + 6k and the final stamp at 2 + 6r + 4, so
        // r = 2 gives rings at 2, 8 and 14 and the stamp at 18.
        int r = revealRarity;
        BlockPos pos = f_58858_;
        double cx = pos.m_123341_() + 0.5, cz = pos.m_123343_() + 0.5;

        // tier rings appear in order, one every 6 ticks
        for (int k = 0; k <= r; k++) {
            if (age == 2 + k * 6) {
                // Radius grows 0.15 and pitch 0.25 per tier: tier 0 uses 0.5 and 0.7, tier 3 uses
                // 0.95 and 1.45.
                ring(sl, WarForge.RARITY_COLOR[k], 0.5 + k * 0.15, 1.45);
                sl.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.1f, 0.7f + 0.25f * k);
            }
        }

        // final stamp, after the last ring
        if (age != 2 + r * 6 + 4) {
            return;
        }
        // Cleared before the effects so serverTick stops calling this method.
        revealRarity = -1;
        ServerPlayer p = owner == null ? null : sl.m_7654_().m_6846_().m_11259_(owner);
        int rgb = WarForge.RARITY_COLOR[r];
        ring(sl, rgb, 0.9, 1.5);
        sl.m_5594_(null, pos, SoundEvents.f_12275_, SoundSource.BLOCKS, 0.8f, 1.0f + r * 0.15f);

        // The tier blocks are cumulative, so a higher rarity plays every lower block too; the
        // burst count is 12 + 8r, e.g. 36 at r = 3.
        if (r >= 1) { // tier 1+: extra sound and a particle burst
            sl.m_5594_(null, pos, SoundEvents.f_144050_, SoundSource.BLOCKS, 1.0f, 1.2f);
            sl.m_8767_(ParticleTypes.f_123810_, cx, pos.m_123342_() + 1.6, cz, 12 + r * 8, 0.3, 0.4, 0.3, 0.05);
        }
        if (r >= 2) { // tier 2+: a rising spiral
            DustParticleOptions d = dust(rgb, 1.2f);
            for (int i = 0; i < 36; i++) {
                // Each point turns 0.55 rad while the radius shrinks from 0.7 to 0.28 and the
                // height climbs from 1.2 to 4.35.
                double a = i * 0.55, rad = 0.7 - i * 0.012;
                sl.m_8767_(d, cx + Math.cos(a) * rad, pos.m_123342_() + 1.2 + i * 0.09, cz + Math.sin(a) * rad, 1, 0, 0, 0, 0);
            }
            sl.m_5594_(null, pos, SoundEvents.f_11887_, SoundSource.BLOCKS, 1.2f, 0.9f);
        }
        if (r >= 3) { // tier 3+: tall beam, particle clouds and a sound for the owner
            DustParticleOptions d = dust(rgb, 2.0f);
            // One particle spot every 0.4 from 1.2 up to just under 14 above the block.
            for (double y = 1.2; y < 14; y += 0.4) {
                sl.m_8767_(d, cx, pos.m_123342_() + y, cz, 2, 0.08, 0.1, 0.08, 0);
            }
            sl.m_8767_(ParticleTypes.f_123767_, cx, pos.m_123342_() + 1.8, cz, 60, 0.4, 0.6, 0.4, 0.5);
            sl.m_8767_(ParticleTypes.f_123815_, cx, pos.m_123342_() + 2.5, cz, 40, 0.5, 0.8, 0.5, 0.15);
            sl.m_5594_(null, pos, SoundEvents.f_11934_, SoundSource.BLOCKS, 1.2f, 1.0f);
            if (p != null) {
                p.m_6330_(SoundEvents.f_12496_, SoundSource.MASTER, 0.7f, 1.1f);
            }
        }
        // The messages need the owner online; the world effects above have already played.
        if (p == null) {
            return;
        }
        // Empty text when revealText is missing.
        String txt = revealText != null ? revealText.getString() : "";
        p.m_5661_(Component.m_237113_(WSLang.t("warforge.ready", txt)), false);
        // The title needs r >= 2 and an m_20275_ value to the block centre under 1024; the timing
        // packet (4, 30, 10) goes first, then the per-tier key such as warforge.jackpot.3, then
        // the result text as subtitle.
        if (r >= 2 && p.m_20275_(cx, pos.m_123342_(), cz) < 1024) {
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(4, 30, 10));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237113_(WSLang.t("warforge.jackpot." + r))));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(txt)));
        }
    }

    /**
     * Gives the stored item back to its owner, or drops it above the forge
     * when the owner is not online.
     */
    public void returnToOwner(ServerLevel sl) {
        if (stored.m_41619_()) {
            return;
        }
        // The forge's slot is cleared before the hand-off, so the piece is held in only one place.
        ItemStack piece = stored;
        stored = ItemStack.f_41583_;
        ServerPlayer p = owner == null ? null : sl.m_7654_().m_6846_().m_11259_(owner);
        if (p != null) {
            // When m_36054_ returns false the stack goes through m_36176_ instead.
            if (!p.m_150109_().m_36054_(piece)) {
                p.m_36176_(piece, false);
            }
            p.m_5661_(Component.m_237113_(WSLang.t("warforge.returned")), false);
        } else {
            // With no online owner, an item entity is spawned 1.2 above the block centre.
            sl.m_7967_(new ItemEntity(sl, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.2,
                    f_58858_.m_123343_() + 0.5, piece));
        }
        // Owner and phase reset so the forge accepts a new item.
        owner = null;
        setPhase(IDLE);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // "display" is omitted when the slot is empty; loading treats a missing key as empty.
        if (!stored.m_41619_()) {
            tag.m_128365_("display", stored.m_41739_(new CompoundTag()));
        }
        if (owner != null) {
            tag.m_128362_("owner", owner);
        }
        tag.m_128405_("phase", phase);
        tag.m_128356_("start", phaseStart);
        tag.m_128405_("color", color);
        // paid is saved so a forge reloaded during FORGING can still refund it when finish runs.
        tag.m_128405_("paid", paid);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        stored = tag.m_128441_("display") ? ItemStack.m_41712_(tag.m_128469_("display")) : ItemStack.f_41583_;
        owner = tag.m_128403_("owner") ? tag.m_128342_("owner") : null;
        phase = tag.m_128451_("phase");
        phaseStart = tag.m_128454_("start");
        // A missing color falls back to white.
        color = tag.m_128441_("color") ? tag.m_128451_("color") : 0xFFFFFF;
        paid = tag.m_128451_("paid");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // The client update tag is the full saved tag, so clients see the item, owner, phase,
        // start time, color and paid.
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from this entity and carries its m_5995_ tag.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // AABB(pos) is the unit block, and growing it by 1, 2, 1 makes a block at y 64 span y 62
        // to 67 and three blocks across in x and z.
        return new AABB(f_58858_).m_82377_(1, 2, 1);
    }
}

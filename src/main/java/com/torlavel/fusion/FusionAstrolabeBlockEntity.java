/*
 * Holds the astrolabe's seven slots and runs its fuse and separate animations as a small state
 * machine keyed by anim. startFuse or startSeparate records the start game time, sets the block
 * ACTIVE and sends a block event. serverTick then emits particles and sounds each tick and, at one
 * exact tick, moves items between slots before finish() resets everything. Clients never read anim
 * from synced tags: the block event sets their anim and item snapshot, and clientTick clears it.
 * Slot changes go through changed(), which marks the entity dirty and pushes an update to clients.
 */
package com.torlavel.fusion;

import com.torlavel.fx.ShowFx;
import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block entity + server logic for the Fusion Astrolabe.
 * <p>
 * Slots: 0 Shape · 1 Colours · 2 Catalyst · 3 Result ·
 * 4 Fused input (one fused relic) · 5 extracted Shape · 6 extracted Colours.
 */
public class FusionAstrolabeBlockEntity extends BlockEntity {

    /**
     * SIZE must stay one past the last slot index; it sizes the container and the save and load
     * lists.
     */
    public static final int SHAPE = 0, COLOURS = 1, CATALYST = 2, RESULT = 3, FUSED = 4,
            OUT_A = 5, OUT_B = 6, SIZE = 7;

    /** Animation timings, in ticks since the animation started. */
    public static final int FUSE_CONTACT = 32, FUSE_END = 52, SEP_OUT = 36, SEP_END = 52;

    /**
     * Any slot change in this container is saved and synced to clients through changed().
     */
    public final SimpleContainer items = new SimpleContainer(SIZE) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            FusionAstrolabeBlockEntity.this.changed();
        }
    };

    /** Animation: 0 idle · 1 fuse · 2 separate. */
    private int anim;
    /**
     * Game time at which the current animation began; serverTick measures elapsed ticks from it.
     */
    private long animStart;
    /** Slot id stored on the relic the pending fuse creates. */
    private String pendingSlot = "";

    /** Client animation snapshot (set from the block event; never read from tags). */
    public ItemStack animA = ItemStack.f_41583_, animB = ItemStack.f_41583_,
            animFused = ItemStack.f_41583_;

    public FusionAstrolabeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FUSION_ASTROLABE.get(), pos, state);
    }

    public boolean busy() {
        return anim != 0;
    }

    public int anim() {
        return anim;
    }

    public long animStart() {
        return animStart;
    }

    public ItemStack get(int slot) {
        return items.m_8020_(slot);
    }

    // ---- server-side entry points ----

    public void startFuse(String slotId) {
        if (f_58857_ == null) return;
        // Null is stored as the empty string; the value is written onto the relic at the contact
        // tick.
        this.pendingSlot = slotId == null ? "" : slotId;
        begin(1);
    }

    public void startSeparate() {
        begin(2);
    }

    /**
     * Starting while an animation runs restarts it from the current tick with the new type.
     */
    private void begin(int type) {
        anim = type;
        animStart = f_58857_.m_46467_();
        setActive(true);
        // Block event id 1 carries the type as its value; the block forwards it to the block-event
        // handler below on each client, where the item snapshot is taken.
        f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), 1, type);
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.8f, 1.6f);
        changed();
    }

    private void setActive(boolean on) {
        if (f_58857_ == null) return;
        BlockState s = m_58900_();
        if (s.m_61138_(FusionAstrolabeBlock.ACTIVE)
                && s.m_61143_(FusionAstrolabeBlock.ACTIVE) != on) {
            // Writes only when the property exists and differs, so redundant calls cause no block
            // update; flag 3 notifies neighbours and clients.
            f_58857_.m_7731_(f_58858_, s.m_61124_(FusionAstrolabeBlock.ACTIVE, on), 3);
        }
    }

    // ---- server tick: the whole show ----

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  FusionAstrolabeBlockEntity be) {
        if (be.anim == 0) return;
        // The block installs this ticker only for the server side, so the level is a ServerLevel
        // here.
        ServerLevel sl = (ServerLevel) level;
        long t = level.m_46467_() - be.animStart;
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_() + 0.875, cz = pos.m_123343_() + 0.5;

        if (be.anim == 1) { // ---------------- FUSE ----------------
            // Build-up particles appear every second tick and grow in count: 1 at t=0, 7 at t=30.
            if (t < FUSE_CONTACT && t % 2 == 0) {
                int n = 1 + (int) (t / 5);
                sl.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, n, 0.35, 0.25, 0.35, 0.02);
                sl.m_8767_(ParticleTypes.f_123771_, cx, cy, cz, n, 0.35, 0.25, 0.35, 0.02);
            }
            // Exact equality makes the transfer run once; if either input is empty nothing is
            // fused, but the burst effects still play.
            if (t == FUSE_CONTACT) {
                ItemStack a = be.items.m_8020_(SHAPE), b = be.items.m_8020_(COLOURS);
                if (!a.m_41619_() && !b.m_41619_()) {
                    // The slot id chosen at startFuse is stored on the new relic.
                    ItemStack fused = FusedRelic.create(ModItems.FUSED_RELIC.get(), a, b, be.pendingSlot);
                    be.items.m_6836_(SHAPE, ItemStack.f_41583_);
                    be.items.m_6836_(COLOURS, ItemStack.f_41583_);
                    be.items.m_6836_(RESULT, fused);
                }
                wave(sl, pos);
                sl.m_8767_(ParticleTypes.f_123747_, cx, cy, cz, 1, 0, 0, 0, 0);
                sl.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.4f, 1.0f);
                ShowFx.later(4, () -> sl.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.2f, 1.2f));
            }
            // FUSE_END is 52, so the effects end 20 ticks after contact.
            if (t >= FUSE_END) be.finish();

        } else { // ---------------- SEPARATE ----------------
            // The count rises from 2 at t=0 to 6 at t=34.
            if (t < SEP_OUT && t % 2 == 0) {
                sl.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 2 + (int) (t / 8), 0.3, 0.2, 0.3, 0.03);
            }
            if (t == 8) {
                sl.m_8767_(ParticleTypes.f_123747_, cx, cy, cz, 1, 0, 0, 0, 0);
                sl.m_5594_(null, pos, SoundEvents.f_144050_, SoundSource.BLOCKS, 1.2f, 0.8f);
            }
            // Separation happens only if the fused slot still holds a relic with fusion data; the
            // relic slot is emptied after its components are copied out.
            if (t == SEP_OUT) { // parts come out intact
                ItemStack f = be.items.m_8020_(FUSED);
                if (FusedRelic.isFused(f)) {
                    be.items.m_6836_(OUT_A, FusedRelic.shape(f));
                    be.items.m_6836_(OUT_B, FusedRelic.colours(f));
                    be.items.m_6836_(FUSED, ItemStack.f_41583_);
                }
                wave(sl, pos);
                sl.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.2f, 0.8f);
            }
            if (t >= SEP_END) be.finish();
        }
    }

    /** Three widening rings of particles around the block. */
    private static void wave(ServerLevel sl, BlockPos pos) {
        for (int ring = 0; ring < 3; ring++) {
            // Radii are 9/16, 12/16 and 15/16 of a block, with 20 points each, 18 degrees apart.
            double r = (9 + ring * 3) / 16.0;
            for (int i = 0; i < 20; i++) {
                double ang = Math.PI * 2 * i / 20;
                sl.m_8767_(ParticleTypes.f_123810_,
                        pos.m_123341_() + 0.5 + Math.cos(ang) * r,
                        pos.m_123342_() + 0.55,
                        pos.m_123343_() + 0.5 + Math.sin(ang) * r,
                        1, 0, 0.01, 0, 0.01);
            }
        }
    }

    private void finish() {
        // Clearing anim lets serverTick return early again; pendingSlot is reset so a later fuse
        // cannot reuse it.
        anim = 0;
        pendingSlot = "";
        setActive(false);
        changed();
    }

    // ---- block event ----

    @Override
    public boolean m_7531_(int id, int value) {
        // Only event id 1 is handled; other ids go to the default handling.
        if (id != 1) return super.m_7531_(id, value);
        anim = value;
        // Uses this side's own game time, so the client's clock drives its animation.
        animStart = f_58857_ != null ? f_58857_.m_46467_() : 0L;
        if (value == 1) {
            // Fuse snapshot: copies of the two inputs from the client's synced slots, plus a
            // preview relic with an empty slot id, or an empty preview when either input is
            // missing.
            animA = items.m_8020_(SHAPE).m_41777_();
            animB = items.m_8020_(COLOURS).m_41777_();
            animFused = (!animA.m_41619_() && !animB.m_41619_())
                    ? FusedRelic.create(ModItems.FUSED_RELIC.get(), animA, animB, "")
                    : ItemStack.f_41583_;
        } else {
            // Separate snapshot: a copy of the fused input and the components read from it.
            animFused = items.m_8020_(FUSED).m_41777_();
            animA = FusedRelic.shape(animFused);
            animB = FusedRelic.colours(animFused);
        }
        return true;
    }

    /** Client-side fallback: ends the animation a few ticks after it should have finished. */
    public void clientTick() {
        // Because loading ignores anim on the client, this is what returns it to idle: 5 ticks
        // past the end, after tick 57 for either animation.
        if (anim != 0 && f_58857_ != null
                && f_58857_.m_46467_() - animStart > (anim == 1 ? FUSE_END : SEP_END) + 5) {
            anim = 0;
        }
    }

    // ---- persistence + sync ----

    private void changed() {
        // Marks the entity for saving; on the server, flag 2 sends clients the update packet built
        // below.
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        NonNullList<ItemStack> list = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        for (int i = 0; i < SIZE; i++) list.set(i, items.m_8020_(i));
        // true writes the item list even when every slot is empty, so the load below clears slots
        // emptied since the last sync.
        ContainerHelper.m_18976_(tag, list, true);
        tag.m_128405_("Anim", anim);
        tag.m_128356_("AnimStart", animStart);
        tag.m_128359_("Slot", pendingSlot);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        NonNullList<ItemStack> list = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, list);
        // Every slot is overwritten, defaulting to empty, so no stale stack survives a sync.
        for (int i = 0; i < SIZE; i++) items.m_6836_(i, list.get(i));
        // The client takes its animation state from the block event, not from tags.
        if (f_58857_ == null || !f_58857_.f_46443_) {
            anim = tag.m_128451_("Anim");
            animStart = tag.m_128454_("AnimStart");
            pendingSlot = tag.m_128461_("Slot");
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // The update tag is the full save, including the anim fields, which clients then skip when
        // loading.
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Inflates the block box by half a block sideways and one block vertically, so rendering
        // that extends past the block is not culled.
        return new AABB(f_58858_).m_82377_(0.5, 1.0, 0.5);
    }
}

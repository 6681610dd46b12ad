package com.torlavel.horde.roulette;

import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block entity for the roulette chest. Stores the chest color as an RGB int
 * and a style document; it has no inventory slots.
 */
public class RouletteChestBlockEntity extends BaseContainerBlockEntity {

    // ─── Data ───
    /** RGB color (0xRRGGBB), or -1 = not yet assigned. */
    private int color = -1;

    // ─── Animation state (sent in the update tag) ───
    private long animStart = -1L;        // start time; -1 = idle
    private int  animGive = 0;
    private int  animColor = 0xFFFFFF;
    private ItemStack animStack = ItemStack.f_41583_;

    // ─── Render interpolation (client only; never synced) ───
    private float lidAngle = 0f;
    private long lidNanos = 0L;

    /** JSON-serialised {@link RouletteStyle}, or "" = use defaults derived
     *  from the color. Saved and synced as a string. */
    private String style = "";
    private RouletteStyle parsed = null;   // cached parse of style

    public RouletteChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ROULETTE_CHEST.get(), pos, state);
    }

    public int getColor() { return color; }

    /** Starts the chest animation and syncs it to clients. */
    public void startAnim(long startGameTime, int givePos, int accentColor, ItemStack give) {
        this.animStart = startGameTime;
        this.animGive = givePos;
        this.animColor = accentColor;
        // A null argument becomes the empty stack, so animStack is never null when the update tag
        // reads it.
        this.animStack = (give == null) ? ItemStack.f_41583_ : give;
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public void clearAnim() {
        // If the animation is already idle, return without an update, so repeated calls cost
        // nothing.
        if (animStart < 0) return;               // nothing to clear — no sync
        this.animStart = -1L;
        this.animStack = ItemStack.f_41583_;
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public long animStart()    { return animStart; }
    public int  animGive()     { return animGive; }
    public int  animColor()    { return animColor; }
    public ItemStack animStack() { return animStack; }

    /** Advance the lid toward {@code target} using real (frame) time so the
     *  open/close speed is independent of the call rate; the time step is
     *  capped at 0.1 s and the angle clamps at the target. */
    public float animateLid(float target, float maxStep) {
        // The first call after construction has no previous timestamp, so dt is 0 and the lid does
        // not jump. After a stall, the 0.1 s cap limits the move to maxStep * 0.1. For example, at
        // maxStep 90 and 16 ms per frame, the step is 1.44.
        long now = System.nanoTime();
        float dt = (lidNanos == 0L) ? 0f : Math.min(0.1f, (now - lidNanos) / 1_000_000_000f);
        lidNanos = now;
        float step = maxStep * dt;
        if (lidAngle < target) lidAngle = Math.min(target, lidAngle + step);
        else if (lidAngle > target) lidAngle = Math.max(target, lidAngle - step);
        return lidAngle;
    }

    /** JSON {@link RouletteStyle} document, or blank for the color defaults. */
    public void setStyle(String json) {
        if (json == null) json = "";
        if (json.equals(style)) return;
        style = json;
        parsed = null;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /** Parsed (cached) style sheet. Falls back to color defaults when unset. */
    public RouletteStyle style() {
        if (parsed == null) {
            // The accent comes from the assigned color, or failing that from the custom name, or
            // failing that from 0x3DDC84. It is only used when no style JSON is set.
            int accent = color >= 0 ? color : (m_7770_() != null
                    ? RouletteKeyItem.colorForName(m_7770_().getString()) : 0x3DDC84);
            // The result is cached until setStyle or a load resets parsed to null.
            parsed = style.isEmpty() ? RouletteStyle.defaults(accent) : RouletteStyle.fromJson(style);
        }
        return parsed;
    }

    /** Chests scaled above 1 get a render box grown to match their size. */
    @Override
    public AABB getRenderBoundingBox() {
        double s = style().scale;
        if (s <= 1.0) return super.getRenderBoundingBox();
        // For example, a scale of 2 grows the box by 2 blocks on X and Z and extends it 16 blocks
        // upward.
        return new AABB(f_58858_).m_82377_(s, 0, s).m_82363_(0, 8 * s, 0);
    }

    public void setColor(int argb) {
        // Compare before storing, so setting the same color again does not mark the entity dirty
        // or send an update.
        if (argb == color) return;          // unchanged: skip the sync
        this.color = argb;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    // ─── Persistence + sync ───

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The color is written even when it is -1. The style is written only when it is non-empty.
        tag.m_128405_("RouletteColor", color);
        if (!style.isEmpty()) tag.m_128359_("RouletteStyle", style);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key loads as -1, which means the color is unassigned.
        this.color = tag.m_128441_("RouletteColor") ? tag.m_128451_("RouletteColor") : -1;
        this.style = tag.m_128461_("RouletteStyle");
        this.parsed = null;
        // The save method never writes the animation keys, so after a load from disk the animation
        // starts idle. In the update tag the keys appear only while an animation runs. An idle tag
        // therefore resets clients to -1, and this is how clearAnim reaches them.
        this.animStart = tag.m_128441_("RouletteAnimStart") ? tag.m_128454_("RouletteAnimStart") : -1L;
        this.animGive = tag.m_128451_("RouletteAnimGive");
        this.animColor = tag.m_128441_("RouletteAnimColor") ? tag.m_128451_("RouletteAnimColor") : 0xFFFFFF;
        // The stack is left out of the tag when it is empty, so a missing key restores the empty
        // stack.
        this.animStack = tag.m_128441_("RouletteAnimStack")
                ? ItemStack.m_41712_(tag.m_128469_("RouletteAnimStack")) : ItemStack.f_41583_;
    }

    @Override
    public void m_58638_(Component name) {
        super.m_58638_(name);
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    public CompoundTag m_5995_() { // update tag: saved data plus any running animation
        CompoundTag t = m_187482_();
        if (animStart >= 0) {
            t.m_128356_("RouletteAnimStart", animStart);
            t.m_128405_("RouletteAnimGive", animGive);
            t.m_128405_("RouletteAnimColor", animColor);
            if (!animStack.m_41619_()) t.m_128365_("RouletteAnimStack", animStack.m_41739_(new CompoundTag()));
        }
        return t;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        super.onDataPacket(net, pkt);
        rerender();
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        rerender();
    }

    private void rerender() {
        // This only runs on the client side, after synced data has been applied.
        if (f_58857_ != null && f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 8);
        }
    }

    // ─── Container — intentionally empty (no slots) ───

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("block.torlavel.roulette_chest");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inv) {
        return null;
    }

    /**
     * The chest has zero slots, so every slot accessor returns the empty stack and writes are
     * ignored.
     */
    @Override public int m_6643_() { return 0; }

    @Override public boolean m_7983_() { return true; }

    @Override public ItemStack m_8020_(int slot) { return ItemStack.f_41583_; }

    @Override public ItemStack m_7407_(int slot, int count) { return ItemStack.f_41583_; }

    @Override public ItemStack m_8016_(int slot) { return ItemStack.f_41583_; }

    @Override public void m_6836_(int slot, ItemStack stack) { }

    @Override public boolean m_6542_(Player player) { return true; }

    @Override public void m_6211_() { }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}

package com.torlavel.horde.conquest;

import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.AABB;

/**
 * Persistent state of a planted standard: its banner ({@link #banner} ordinal), {@link #level} and
 * {@link #design}, saved to NBT and synced to the client for rendering.
 */
public class StandardBannerBlockEntity extends BlockEntity
{
    /** {@link ConquestBanner} ordinal. */
    public int banner;
    /** Standard level, at least 1. */
    public int level = 1;
    /** The banner's visual design. */
    public BannerDesign design = BannerDesign.defaults();

    public StandardBannerBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.STANDARD_BANNER.get(), pos, state);
    }

    public ConquestBanner bannerType()
    {
        ConquestBanner[] vals = ConquestBanner.values();
        // An out-of-range ordinal is clamped instead of throwing. For example, -3 gives the first
        // banner and 99 gives the last.
        return vals[Math.max(0, Math.min(vals.length - 1, banner))];
    }

    /** Place a standard and stamp it with its player's current banner, level and design. */
    public static void place(ServerLevel level, BlockPos pos, ServerPlayer player)
    {
        // Face the flag toward the placing player, like a vanilla banner.
        float yaw = player.m_146908_() + 180f;
        // The yaw turned by 180 degrees is mapped to one of the 16 rotation steps.
        BlockState state = ModBlocks.STANDARD_BANNER.get().m_49966_()
                .m_61124_(StandardBannerBlock.ROTATION, RotationSegment.m_246374_(yaw));
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(pos, state, 3);
        // Stamping happens only if the placed block actually produced this block entity.
        if (level.m_7702_(pos) instanceof StandardBannerBlockEntity be)
        {
            ConquestBanner t = ConquestStandards.bannerOf(player);
            if (t == null) t = ConquestProfile.chosen(player);   // no standard yet → the banner the player chose
            be.banner = t.ordinal();
            be.level = ConquestProfile.rank(player, t);
            be.design = ConquestProfile.design(player, t);
            // The block is marked changed and the update is resent, so clients render the stamped
            // banner, level and design.
            be.m_6596_();
            level.m_7260_(pos, state, state, 3);
        }
    }

    public static boolean is(BlockState state)
    {
        // Also true for two vanilla blocks, not only the standard.
        return state.m_60713_(ModBlocks.STANDARD_BANNER.get()) || state.m_60713_(Blocks.f_50428_)
                || state.m_60713_(Blocks.f_50414_);
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        tag.m_128405_("Banner", banner);
        tag.m_128405_("Level", level);
        tag.m_128365_("Design", design.toNbt());
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        // The banner ordinal is not clamped here. bannerType() clamps it when read.
        banner = tag.m_128451_("Banner");
        // A missing or zero level loads as 1, which keeps the at-least-1 rule.
        level = Math.max(1, tag.m_128451_("Level"));
        design = BannerDesign.fromNbt(tag.m_128469_("Design"));
    }

    @Override   // sync to client on chunk load and on change
    public CompoundTag m_5995_() { return m_187482_(); }

    @Override
    public Packet<ClientGamePacketListener> m_58483_()
    {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Widen the render box so the tall flag isn't culled. */
    @Override
    public AABB getRenderBoundingBox()
    {
        // The box reaches one block out on each side and two blocks higher, covering x-1..x+2 and
        // y..y+3.
        return new AABB(f_58858_).m_82377_(1.0, 0.0, 1.0).m_82363_(0.0, 2.0, 0.0);
    }
}

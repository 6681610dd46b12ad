/*
 * Tells the client which vestige target to track: a has flag plus a dimension id and a block
 * position, queued and passed to the client vestige state only on the client side.
 */
package com.torlavel.network;

import com.torlavel.client.VestigeClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class VestigeTargetPacket {
    public final boolean has;
    public final ResourceLocation dim;
    public final BlockPos pos;

    public VestigeTargetPacket(boolean has, ResourceLocation dim, BlockPos pos) {
        this.has = has; this.dim = dim; this.pos = pos;
    }

    public void encode(FriendlyByteBuf buf) {
        // has, dim and pos are always written and read together, even when has is false, so the
        // dimension and position fields need values either way.
        buf.writeBoolean(has);
        buf.m_130085_(dim);
        buf.m_130064_(pos);
    }

    public static VestigeTargetPacket decode(FriendlyByteBuf buf) {
        return new VestigeTargetPacket(buf.readBoolean(), buf.m_130281_(), buf.m_130135_());
    }

    public static void handle(VestigeTargetPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> VestigeClient.set(pkt.has, pkt.dim, pkt.pos)));
        ctx.get().setPacketHandled(true);
    }
}

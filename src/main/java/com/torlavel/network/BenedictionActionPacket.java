/*
 * Client-to-server action from the Benediction card screen. A one-byte type selects which
 * RogueUpgradeManager call the server makes for the sending player. The string argument goes to
 * reroll, ban and takeExtra and is ignored for the summary request.
 */
package com.torlavel.network;

import com.torlavel.horde.benediction.RogueUpgradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: player action in the Benediction card screen — reroll, ban,
 *  summary request or extra draw. {@code arg} carries the action's argument (empty when none). */
public class BenedictionActionPacket {
    public static final byte REROLL = 0;
    public static final byte BAN = 1;
    public static final byte SUMMARY = 2;
    /** Extra Benediction draw. */
    public static final byte EXTRA = 3;

    private final byte type;
    private final String arg;

    public BenedictionActionPacket(byte type, String arg) {
        this.type = type;
        // A null argument becomes the empty string, so encode always has a string to write.
        this.arg = arg == null ? "" : arg;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        // The 1200 passed here must match the 1200 that decode passes when reading the same
        // string.
        buf.m_130072_(arg, 1200);
    }

    public static BenedictionActionPacket decode(FriendlyByteBuf buf) {
        return new BenedictionActionPacket(buf.readByte(), buf.m_130136_(1200));
    }

    public static void handle(BenedictionActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            // A type code outside 0 to 3 matches no branch, so such a packet is acknowledged but
            // has no effect.
            if (pkt.type == REROLL) RogueUpgradeManager.reroll(p, pkt.arg);
            else if (pkt.type == BAN) RogueUpgradeManager.ban(p, pkt.arg);
            else if (pkt.type == SUMMARY) RogueUpgradeManager.sendSummary(p);
            else if (pkt.type == EXTRA) RogueUpgradeManager.takeExtra(p, pkt.arg);
        });
        ctx.get().setPacketHandled(true);
    }
}

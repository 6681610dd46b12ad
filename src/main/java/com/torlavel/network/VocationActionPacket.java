/*
 * Sends a vocation command from client to server: an action code, a role id and a talent or
 * ultimate id. On the main thread the role id is resolved. For any action other than SYNC with a
 * known role, the matching vocation call runs, and a failure is shown to the player as a message.
 * Every packet with a sender ends with a fresh sync back to that player.
 */
package com.torlavel.network;

import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.vocation.VocationSync;
import com.torlavel.horde.kingdom.vocation.Vocations;
import com.torlavel.i18n.WSLang;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server vocation command. The server re-validates the role and replies with a fresh sync. */
public class VocationActionPacket {
    public static final int SYNC = 0;      // also used as an explicit "resend me my data"
    public static final int BUY = 1;
    public static final int ULTIMATE = 2;
    public static final int RESET = 3;

    public final int action;
    public final String role;
    public final String id;

    public VocationActionPacket(int action, String role, String id) {
        this.action = action;
        this.role = role;
        this.id = id;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        // The 32 and 64 limits must match the ones decode passes when reading role and id.
        buf.m_130072_(role, 32);
        buf.m_130072_(id, 64);
    }

    public static VocationActionPacket decode(FriendlyByteBuf buf) {
        return new VocationActionPacket(buf.m_130242_(), buf.m_130136_(32), buf.m_130136_(64));
    }

    public static void handle(VocationActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;
            KingdomRoles.Role r = KingdomRoles.Role.byId(pkt.role);
            // An unknown role skips the action without any message, but the sync below still goes
            // out.
            if (pkt.action != SYNC && r != null) {
                Vocations.Result res = switch (pkt.action) {
                    case BUY -> Vocations.buyTalent(p, r, pkt.id);
                    case ULTIMATE -> Vocations.chooseUltimate(p, r, pkt.id);
                    case RESET -> Vocations.reset(p, r);
                    // Action codes outside 1 to 3 yield UNKNOWN, which is then reported like any
                    // other failure.
                    default -> Vocations.Result.UNKNOWN;
                };
                if (res != Vocations.Result.OK)
                    p.m_5661_(WSLang.c("voc.res." + res.name().toLowerCase(java.util.Locale.ROOT)), true);
            }
            // The flag is true only for an explicit SYNC request.
            VocationSync.send(p, pkt.action == SYNC);
        });
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Holds both messages of the engine sheet exchange. Sheet carries one engine entity's level,
 * variant, costs, ammo and health to the client, which shows it through EngineSheetScreen. Action
 * carries a clicked button back with an entity int, and the server hands it with the sending
 * player to RiftManager.engineSheetAction.
 */
package com.torlavel.network;

import com.torlavel.client.EngineSheetScreen;
import com.torlavel.horde.rift.RiftManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Engine sheet packets: server -> client "here's the sheet" and client -> server "I clicked this". */
public final class EngineSheetPackets {
    private EngineSheetPackets() {}

    /** What the sheet shows for one engine entity. */
    public static class Sheet {
        /**
         * All eleven ints travel in declaration order, one after another, with no count or tag
         * between them.
         */
        public final int entity, kind, level, variant, upCost, varCost, have;
        public final int ammo;
        public final int hp, maxHp, repairCost;

        public Sheet(int entity, int kind, int level, int variant, int upCost, int varCost, int have,
                     int ammo, int hp, int maxHp, int repairCost) {
            this.entity = entity; this.kind = kind; this.level = level; this.variant = variant;
            this.upCost = upCost; this.varCost = varCost; this.have = have;
            this.ammo = ammo; this.hp = hp; this.maxHp = maxHp;
            this.repairCost = repairCost;
        }

        /**
         * This write order is the constructor argument order decode relies on; the two must change
         * together.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entity); buf.m_130130_(kind);
            buf.m_130130_(level); buf.m_130130_(variant);
            buf.m_130130_(upCost); buf.m_130130_(varCost); buf.m_130130_(have);
            buf.m_130130_(ammo);
            buf.m_130130_(hp); buf.m_130130_(maxHp); buf.m_130130_(repairCost);
        }

        public static Sheet decode(FriendlyByteBuf buf) {
            // Eleven reads, evaluated left to right, so each value lands in the field it was
            // written from.
            return new Sheet(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        public static void handle(Sheet pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> EngineSheetScreen.show(pkt)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client -> server: a button clicked on the sheet. */
    public static class Action {
        public final int entity;
        public final String action;

        public Action(int entity, String action) {
            this.entity = entity;
            // Null becomes an empty string so encode always has text to write.
            this.action = action == null ? "" : action;
        }

        public void encode(FriendlyByteBuf buf) {
            // Action names are bounded at 16 characters, the same bound decode reads with.
            buf.m_130130_(entity); buf.m_130072_(action, 16);
        }

        public static Action decode(FriendlyByteBuf buf) {
            return new Action(buf.m_130242_(), buf.m_130136_(16));
        }

        public static void handle(Action pkt, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                // Runs on the server thread; messages without a sending player are dropped.
                if (p != null) RiftManager.engineSheetAction(p, pkt.entity, pkt.action);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

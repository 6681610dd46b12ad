/*
 * Sends a player's objective carnet from server to client. openFor turns each CarnetObjectives
 * state into an Obj, splitting the objective's rewards into parallel item and count lists, and
 * sends the packet to that player alone. On the client, handle opens CarnetScreen with the decoded
 * list on the main thread. encode and decode must walk each Obj's fields in the same order, with
 * the reward pairs nested between pr and icon.
 */
package com.torlavel.network;

import com.torlavel.carnet.CarnetConfig;
import com.torlavel.carnet.CarnetObjectives;
import com.torlavel.client.CarnetScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Objectives carnet: open the screen + fill it. */
public class CarnetPacket {

    /**
     * items and counts are parallel lists, so entry i of each describes the same reward.
     */
    public record Obj(String id, long progress, long threshold, boolean done, int pr,
                      List<String> items, List<Integer> counts, String icon) {}

    public final List<Obj> objectives;

    public CarnetPacket(List<Obj> objectives) {
        this.objectives = objectives;
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(objectives.size());
        for (Obj o : objectives) {
            b.m_130070_(o.id());
            b.m_130103_(o.progress());
            b.m_130103_(o.threshold());
            b.writeBoolean(o.done());
            b.m_130130_(o.pr());
            // Only the size of items is written. counts must hold at least that many entries, or
            // counts.get throws while encoding.
            b.m_130130_(o.items().size());
            for (int i = 0; i < o.items().size(); i++) {
                b.m_130070_(o.items().get(i));
                b.m_130130_(o.counts().get(i));
            }
            b.m_130070_(o.icon());
        }
    }

    public static CarnetPacket decode(FriendlyByteBuf b) {
        int n = b.m_130242_();
        List<Obj> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String id = b.m_130277_();
            long prog = b.m_130258_();
            long thr = b.m_130258_();
            boolean done = b.readBoolean();
            int pr = b.m_130242_();
            int k = b.m_130242_();
            List<String> items = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            for (int j = 0; j < k; j++) {
                items.add(b.m_130277_());
                counts.add(b.m_130242_());
            }
            // The icon read sits inside the constructor call, after the reward loop, to match
            // encode writing the icon last.
            out.add(new Obj(id, prog, thr, done, pr, items, counts, b.m_130277_()));
        }
        return new CarnetPacket(out);
    }

    public static void handle(CarnetPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CarnetScreen.open(pkt.objectives)));
        ctx.get().setPacketHandled(true);
    }

    /** Server-side: build the packet of the player's objective states and send it to the player. */
    public static void openFor(ServerPlayer p) {
        List<Obj> list = new ArrayList<>();
        for (CarnetObjectives.State s : CarnetObjectives.states(p)) {
            CarnetConfig.Objective o = s.objective();
            List<String> items = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            // Each reward is split into its item and count so that the Obj carries only strings
            // and integers, not the config's reward type.
            for (CarnetConfig.Reward r : o.items()) {
                items.add(r.item());
                counts.add(r.count());
            }
            list.add(new Obj(o.id(), s.progress(), o.threshold(), s.done(), o.pr(), items, counts, o.icon()));
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new CarnetPacket(list));
    }
}

/*
 * Carries the Conquest HUD state from server to client, where handle passes the whole packet to
 * ConquestHud.receive on the client only. encode and decode handle the eleven fields in
 * constructor order. hide() builds the packet that turns the HUD off, and progress() turns cur and
 * max into a bar fill.
 */
package com.torlavel.network;

import com.torlavel.client.ConquestHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Conquest HUD state: title, objective line, progress, lives and the
 * down state. {@code show=false} hides it.
 */
public class ConquestHudPacket {
    public final boolean show;
    public final String title;
    public final String objective;
    public final int state;
    public final int cur;
    public final int max;
    public final int lives;
    public final int maxLives;
    /** Local player is down. */
    public final boolean down;
    public final int relief;
    public final int loot;

    public ConquestHudPacket(final boolean show, final String title,
                             final String objective, final int state,
                             final int cur, final int max, final int lives,
                             final int maxLives, final boolean down,
                             final int relief, final int loot) {
        this.show = show;
        this.title = title;
        this.objective = objective;
        this.state = state;
        this.cur = cur;
        this.max = max;
        this.lives = lives;
        this.maxLives = maxLives;
        this.down = down;
        this.relief = relief;
        this.loot = loot;
    }

    public static ConquestHudPacket hide() {
        // Apart from show, every field is zero, false or an empty string, so encode has non-null
        // strings to write.
        return new ConquestHudPacket(false, "", "", 0, 0, 0, 0, 0, false, 0, 0);
    }

    /** Fill fraction clamped to [0,1]; full when max is not positive. */
    public float progress() {
        // For example, cur 3 and max 4 give 0.75, cur 6 and max 4 clamp to 1.0, and a negative cur
        // clamps to 0.0. A max of 0 or below returns 1.0 without dividing. The float cast avoids
        // integer division, which would give 0 for 3/4.
        return max <= 0 ? 1.0f : Math.max(0.0f, Math.min(1.0f, cur / (float) max));
    }

    public void encode(final FriendlyByteBuf buf) {
        buf.writeBoolean(show);
        // title and objective use different numbers, 256 and 512; decode must pass the same ones
        // in the same order.
        buf.m_130072_(title, 256);
        buf.m_130072_(objective, 512);
        buf.m_130130_(state);
        buf.m_130130_(cur);
        buf.m_130130_(max);
        buf.m_130130_(lives);
        buf.m_130130_(maxLives);
        buf.writeBoolean(down);
        buf.m_130130_(relief);
        buf.m_130130_(loot);
    }

    public static ConquestHudPacket decode(final FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so the reads follow encode's order:
        // show, title, objective, the five ints, down, relief and loot.
        return new ConquestHudPacket(buf.readBoolean(), buf.m_130136_(256),
                buf.m_130136_(512), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(final ConquestHudPacket pkt,
                              final Supplier<NetworkEvent.Context> ctx) {
        // ConquestHud.receive runs only on a client distribution, inside queued work, while the
        // packet is marked handled straight away.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ConquestHud.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}

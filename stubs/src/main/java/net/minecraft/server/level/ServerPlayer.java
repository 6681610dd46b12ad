// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;

/** A player on the server: its connection, game mode, the chat it receives, teleports and menus. */
public class ServerPlayer extends Player {
    /** A line this player received: in chat, or above the hotbar. */
    public record Received(Component text, boolean actionBar) {}

    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    private final List<Received> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** The player who owns this (integrated) server is an operator, of level 4. */
    @Override
    public boolean m_20310_(int level) {
        return f_8924_.m_7779_(m_36316_()) && level <= 4;
    }

    // ─── game mode ───

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** Changes the game mode and the abilities that go with it; false when it already was that one. */
    public boolean m_143403_(GameType type) {
        if (!f_8941_.m_143473_(type)) return false;
        boolean creative = type == GameType.CREATIVE;
        boolean spectator = type == GameType.SPECTATOR;
        m_150110_().f_35937_ = creative;
        m_150110_().f_35934_ = creative || spectator;
        m_150110_().f_35935_ = spectator || creative && m_150110_().f_35935_;
        return true;
    }

    // ─── places ───

    /**
     * Moves the player to a place of a level; into another level only if EntityTravelToDimensionEvent
     * is not cancelled, then PlayerChangedDimensionEvent follows.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (level != from) {
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
            m_8127_();
            from.removeEntity(this);
            setLevel(level);
            m_7678_(x, y, z, yRot, xRot);
            level.m_7967_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        } else {
            m_8127_();
            m_7678_(x, y, z, yRot, xRot);
        }
        m_5616_(yRot);
    }

    /** What the player looks at, up to a distance: the first block on the way, else a miss. */
    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 eye = m_146892_();
        Vec3 end = eye.m_82549_(m_20154_().m_82490_(distance));
        return m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ─── experience ───

    public void m_9174_(int levels) {
        f_36078_ = Math.max(0, levels);
    }

    /** Sets the points within the current level. */
    public void m_8985_(int points) {
        f_36080_ = Math.max(0f, Math.min(1f, (float) points / m_36323_()));
    }

    // ─── menus ───

    /** Opens a menu (as Forge's NetworkHooks does); the id of the open one. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        NetworkHooks.openScreen(this, provider);
        return f_36096_ != f_36095_ ? OptionalInt.of(f_36096_.f_38840_) : OptionalInt.empty();
    }

    /** Closes the open menu, back to the player's own; the client's screen of that menu closes with it. */
    public void m_6915_() {
        if (f_36096_ == f_36095_) return;
        int id = f_36096_.f_38840_;
        f_36096_.m_6877_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
        f_36096_ = f_36095_;
        Minecraft mc = Minecraft.m_91087_();
        if (this == SimpleChannel.localPlayer() && mc.f_91080_ instanceof AbstractContainerScreen<?> s && s.m_6262_().f_38840_ == id) {
            mc.f_91074_.f_36096_ = mc.f_91074_.f_36095_;
            mc.m_91152_(null);
        }
    }

    // ─── names (Forge) ───

    /** Names are worked out on each call here, so nothing is cached to refresh. */
    public void refreshDisplayName() {
    }

    public void refreshTabListName() {
    }

    // ─── chat ───

    @Override
    public void m_213846_(Component message) {
        synchronized (received) {
            received.add(new Received(message, false));
        }
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        synchronized (received) {
            received.add(new Received(message, actionBar));
        }
    }

    /** Everything received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }
}

/*
 * Drives a ritual launcher block that binds one conquest horde, lets a player pick a difficulty,
 * then plays a timed launch sequence before handing nearby players to ConquestManager. A
 * right-click enters use, which unbinds, opens the AltarManager bind screen, or sends the
 * difficulty screen from openLaunch; the client's choice comes back through startFromMenu.
 * startFromMenu records horde, difficulty and opener, sets ACTIVE and fires block event 1 so
 * clients start their own animation clock. serverTick plays sounds and particles keyed to the
 * elapsed tick, calls embark at EMBARK and clears launching at END.
 */
package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarManager;
import com.torlavel.altar.HordeModRequirements;
import com.torlavel.config.ModConfig;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.difficulty.Difficulty;
import com.torlavel.horde.difficulty.HordeProgress;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.OpenAltarConfirmScreenPacket;
import com.torlavel.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

/** Ritual launcher BLOCK ENTITY – carries the rise animation for all clients. */
public class ConquestLauncherBlockEntity extends BlockEntity {

    // launch timeline (ticks)
    public static final int CHARGE0 = 4, CHARGE_GAP = 4;   // 4 blasts
    /**
     * Pillar k breaks at tick 20 + 5k, so at 20, 25, 30 and 35; the charge blasts above fall at 4,
     * 8, 12 and 16.
     */
    public static final int BREAK0 = 20, BREAK_GAP = 5;    // the four outer pillars shatter
    /**
     * The rise sound plays here and again 4 ticks later; the ground flash ring starts growing from
     * this tick.
     */
    public static final int RISE = 40;                     // core ring begins
    /**
     * Ticks after animStart: flash and cloud at 72, embark at 78, regrow sounds at 92 + 6k (92,
     * 98, 104, 110), and launching ends at 130.
     */
    public static final int FLASH = 72, EMBARK = 78, DESCEND = 92, REGROW_GAP = 6, END = 130;

    /**
     * The ring drawn in serverTick uses this; embark picks players with its own 6.5 distance.
     */
    public static final double RADIUS = 6.0; // radius of the boundary particle ring
    /** Outer pillar XZ offsets. */
    public static final double[][] POSTS = {{1.6, 1.6}, {14.4, 1.6}, {1.6, 14.4}, {14.4, 14.4}};

    /**
     * True on the server from an accepted launch until tick END; clients set it from block event 1
     * or the update tag and clear it after 135 ticks.
     */
    private boolean launching;
    /**
     * Game time when the launch started; serverTick and clientTick measure elapsed ticks from it.
     */
    private long animStart;
    /**
     * UUID of the launching player; embark looks them up and falls back to the first team member.
     */
    private UUID opener;
    /**
     * Difficulty id chosen at launch, saved and synced; empty until the first launch.
     */
    private String difficulty = "";
    /**
     * Horde chosen at launch and read by embark.
     */
    private String hordeName = "";

    public ConquestLauncherBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONQUEST_LAUNCHER.get(), pos, state);
    }

    public boolean launching() { return launching; }
    public long animStart() { return animStart; }

    /** First conquest horde entry, or null (used as a fallback when the stored horde is not found). */
    private static HordeConfigMultiData conquestHorde() {
        // Returns the first non-null entry flagged as conquest, in config list order; a missing
        // config or list yields null.
        ModConfig cfg = TorlaVelMod.getConfig();
        if (cfg == null || cfg.hordeConfigMulti == null) return null;
        for (HordeConfigMultiData h : cfg.hordeConfigMulti)
            if (h != null && h.configData != null && h.configData.isConquest()) return h;
        return null;
    }

    /**
     * The launcher is a BINDING altar: a bound conquest horde shows its difficulty
     * picker, which launches the ritual; an unbound (or non-conquest-bound) one
     * shows the shared bind screen.
     */
    void use(ServerPlayer p) {
        // Only the server handles use; while a conquest is running the player just gets its status
        // lines.
        if (!(f_58857_ instanceof ServerLevel l)) return;
        if (ConquestManager.active()) {
            for (Component c : ConquestManager.status(l.m_7654_())) p.m_213846_(c);
            return;
        }
        // Clicks during the launch animation are ignored.
        if (launching) return;

        // Sneak-use twice by the same player (within 5 s) to unbind.
        if (p.m_6144_() && !bound.isEmpty()) {
            // Window of 100 ticks: a first sneak-click at tick 1000 and a second at 1100 unbinds,
            // while a second at 1101 only restarts the prompt with unbindAt = 1101.
            long now = l.m_46467_();
            if (p.m_20148_().equals(unbindBy) && now - unbindAt <= 100) {
                String old = bound;
                setBound("");
                // Clearing unbindBy makes the next sneak-click start a fresh confirm.
                unbindBy = null;
                l.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_11794_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.2F, 0.8F);
                p.m_213846_(WSLang.c("conquest.launcher.unbound", WSLang.t(old)));
            } else {
                unbindBy = p.m_20148_();
                unbindAt = now;
                p.m_5661_(WSLang.c("conquest.launcher.unbind_confirm", WSLang.t(bound)), true);
            }
            return;
        }

        // A bound name counts only if the config still has it and it is a conquest horde.
        HordeConfigMultiData h = bound.isEmpty() ? null : TorlaVelMod.getConfig().findHorde(bound);
        if (h != null && h.configData != null && h.configData.isConquest()) {
            openLaunch(p); // bound → straight to the difficulty step
        } else {
            if (!bound.isEmpty()) setBound(""); // retired from the list → treat as unbound
            AltarManager.openBindScreen(p, f_58858_, true); // unbound → bind first
        }
    }

    /** Difficulty step for the bound horde: Launch after PRESSING your difficulty. */
    public void openLaunch(ServerPlayer p) {
        ModConfig cfg = TorlaVelMod.getConfig();
        // Does nothing when unbound or the horde is gone; use checks the conquest flag before
        // calling this.
        HordeConfigMultiData h = (cfg == null || bound.isEmpty()) ? null : cfg.findHorde(bound);
        if (h == null) return;
        List<OpenAltarConfirmScreenPacket.Variant> variants = new ArrayList<>();
        // A single variant for the bound horde is sent; the screen's choice returns through
        // startFromMenu.
        variants.add(AltarManager.variantOf(p, h, WSLang.t(h.hordeName)));
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new OpenAltarConfirmScreenPacket(f_58858_, h.hordeName, variants));
    }

    /**
     * Horde name this altar is bound to; setBound maps null to "", so isEmpty checks stay valid.
     */
    private String bound = "";
    /**
     * Player and tick of the first sneak-click in the two-step unbind, kept in memory only.
     */
    private UUID unbindBy;
    private long unbindAt;

    /** Bound conquest horde name ("" = none yet — right-click binds a horde). */
    public String bound() { return bound; }

    /** Bind (server): set and mark changed (unbind passes ""). */
    public void setBound(String name) {
        // Normalising null to "" keeps every later isEmpty check safe from a null field.
        this.bound = name == null ? "" : name;
        m_6596_();
    }

    /** The launch a specific CLIENT screen requested: chosen horde+difficulty. */
    public void startFromMenu(net.minecraft.server.level.ServerPlayer p,
                              HordeConfigMultiData h, String diffId) {
        // The request comes from a client screen, so every gate is rechecked here; a request while
        // launching is dropped.
        if (!(f_58857_ instanceof ServerLevel l) || launching) return;
        if (ConquestManager.active()) {
            for (Component c : ConquestManager.status(l.m_7654_())) p.m_213846_(c);
            return;
        }
        if (h == null || h.configData == null || !h.configData.isConquest()) {
            p.m_5661_(WSLang.c("conquest.launcher.no_horde"), true);
            return;
        }
        // Range, progress, required-mod and difficulty gates before the ritual starts.
        if (p.m_20238_(f_58858_.m_252807_()) > 100) return;
        // A locked horde blocks the launch unless the m_7500_ check passes; explain tells the
        // player why.
        if (!com.torlavel.horde.difficulty.HordeProgress.unlocked(p, h)
                && !p.m_7500_()) {
            com.torlavel.horde.difficulty.HordeProgress.explain(p, h);
            return;
        }
        if (!HordeModRequirements.allInstalled(HordeModRequirements.of(h))) {
            p.m_5661_(WSLang.c("conquest.launcher.mods"), true);
            return;
        }
        // An unknown or disallowed id falls back to the horde's default, so such a request still
        // launches at the default instead of failing.
        java.util.List<Difficulty> allowed =
                new java.util.ArrayList<>(Difficulty.allowed(h.configData.difficulties));
        Difficulty cur = Difficulty.byId(diffId);
        if (cur == null || !allowed.contains(cur))
            cur = Difficulty.defaultFor(h.configData.difficulties);
        // ConquestManager.canLaunch is the last gate; no launcher state changes before it passes.
        if (!ConquestManager.canLaunch(p)) return;

        // Recorded before the block event so serverTick and embark see the chosen horde and
        // difficulty.
        hordeName = h.hordeName;
        difficulty = cur.id;
        launching = true;
        animStart = l.m_46467_();
        opener = p.m_20148_();
        // ACTIVE stays true until serverTick reaches END.
        l.m_7731_(f_58858_, m_58900_().m_61124_(ConquestLauncherBlock.ACTIVE, true), 3);
        // Block event id 1 reaches m_7531_ below, which starts the animation clock on each
        // receiver.
        l.m_7696_(f_58858_, m_58900_().m_60734_(), 1, 0);
        l.m_5594_(null, f_58858_, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.4F, 1.0F);
        for (ServerPlayer o : l.m_6907_())
            if (o.m_20238_(f_58858_.m_252807_()) < 1024)
                o.m_5661_(WSLang.c("conquest.launcher.gather", p.m_36316_().getName(),
                        WSLang.t("difficulty." + cur.id)), true);
        m_6596_();
    }

    /**
     * Runs each tick but does nothing unless launching; effects key off exact tick values so each
     * fires once per launch.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ConquestLauncherBlockEntity be) {
        if (!be.launching || !(level instanceof ServerLevel l)) return;
        long t = l.m_46467_() - be.animStart;
        // Block centre in X and Z, block base in Y.
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_(), cz = pos.m_123343_() + 0.5;

        // k indexes the four blasts, the four POSTS pillars and the four regrow sounds; blast
        // pitch rises 0.9, 1.15, 1.4, 1.65.
        for (int k = 0; k < 4; k++) {
            if (t == CHARGE0 + CHARGE_GAP * k)
                l.m_5594_(null, pos, SoundEvents.f_276532_, SoundSource.BLOCKS, 1.0F, 0.9F + 0.25F * k);

            if (t == BREAK0 + BREAK_GAP * k) { // that pillar's stone heaves apart
                l.m_5594_(null, pos, SoundEvents.f_11794_, SoundSource.BLOCKS, 1.2F, 0.8F);
                l.m_5594_(null, pos, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.5F, 0.5F);
                // Maps a POSTS offset into the block: (1.6 + 8) / 32 = 0.3 and (14.4 + 8) / 32 =
                // 0.7, so the bursts sit at the 0.3/0.7 corners.
                double mx = pos.m_123341_() + (POSTS[k][0] + 8) / 32.0;
                double mz = pos.m_123343_() + (POSTS[k][1] + 8) / 32.0;
                l.m_8767_(ParticleTypes.f_175830_, mx, cy + 1.1, mz, 14, 0.15, 0.2, 0.15, 0.15);
                l.m_8767_(ParticleTypes.f_123810_, mx, cy + 1.1, mz, 6, 0.1, 0.15, 0.1, 0.05);
            }

            if (t == DESCEND + REGROW_GAP * k)
                l.m_5594_(null, pos, SoundEvents.f_11745_, SoundSource.BLOCKS, 1.0F, 1.0F);
        }

        if (t == RISE)
            l.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.4F, 0.8F);
        if (t == RISE + 4)
            l.m_5594_(null, pos, SoundEvents.f_11886_, SoundSource.BLOCKS, 0.35F, 1.2F);

        // Every fourth tick before EMBARK, 48 particles at RADIUS; the phase term t * 0.02 turns
        // the ring 0.08 rad between draws.
        if (t < EMBARK && t % 4 == 0) { // rotating boundary ring
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI * 2 / 48 + t * 0.02;
                l.m_8767_(ParticleTypes.f_123745_, cx + Math.cos(a) * RADIUS, cy + 0.15, cz + Math.sin(a) * RADIUS,
                        1, 0, 0.02, 0, 0);
            }
        }
        if (t >= RISE && t < 96 && t % 2 == 0) { // the expanding ground flash
            // Radius grows from 10/16 = 0.625 at tick 40 to 40/16 = 2.5 at tick 90 and holds until
            // the last draw at tick 94.
            double r = (10.0 + 30.0 * Math.min(1.0, (t - RISE) / 50.0)) / 16.0;
            for (int i = 0; i < 28; i++) {
                double a = i * Math.PI * 2 / 28;
                l.m_8767_(ParticleTypes.f_175827_, cx + Math.cos(a) * r, cy + 0.3, cz + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
        }
        if (t == FLASH) { // the flash
            l.m_8767_(ParticleTypes.f_123747_, cx, cy + 1.5, cz, 1, 0, 0, 0, 0);
            l.m_5594_(null, pos, SoundEvents.f_12287_, SoundSource.BLOCKS, 0.25F, 1.6F);
            l.m_5594_(null, pos, SoundEvents.f_144050_, SoundSource.BLOCKS, 1.2F, 0.7F);
        }
        // Eight puffs, on even ticks 72 through 86.
        if (t >= FLASH && t < FLASH + 16 && t % 2 == 0) { // billowing cloud above the core
            l.m_8767_(ParticleTypes.f_123810_, cx, cy + 1.5, cz, 10, 0.8, 0.8, 0.8, 0.12);
        }

        // Runs once per launch, at tick 78, before the ring particles stop.
        if (t == EMBARK) be.embark(l);

        // Clears launching, resets ACTIVE and marks the change; clients stop on their own in
        // clientTick.
        if (t >= END) {
            be.launching = false;
            l.m_7731_(pos, state.m_61124_(ConquestLauncherBlock.ACTIVE, false), 3);
            be.m_6596_();
        }
    }

    /** The team embarks: the players inside the ring this instant are taken. */
    private void embark(ServerLevel l) {
        ModConfig cfg = TorlaVelMod.getConfig();
        // Falls back to the first conquest horde when the stored name is empty or no longer found.
        HordeConfigMultiData h = (cfg == null || hordeName.isEmpty()) ? null : cfg.findHorde(hordeName);
        if (h == null) h = conquestHorde();
        List<ServerPlayer> team = new ArrayList<>();
        // Candidates come from a box 7 out horizontally and 4 vertically, then must pass both
        // state checks and stand within 6.5 of the centre, which cuts the box corners.
        for (ServerPlayer p : l.m_45976_(ServerPlayer.class,
                new AABB(f_58858_).m_82377_(7, 4, 7)))
            if (!p.m_5833_() && p.m_6084_() && p.m_20182_().m_82554_(f_58858_.m_252807_()) <= 6.5)
                team.add(p);
        // The opener must still be in the server's player list; otherwise the first team member
        // launches.
        ServerPlayer who = opener == null ? null : l.m_7654_().m_6846_().m_11259_(opener);
        if (who == null && !team.isEmpty()) who = team.get(0);
        if (h != null && !team.isEmpty() && who != null) {
            Difficulty d = Difficulty.byId(difficulty);
            if (d == null) d = Difficulty.defaultFor(h.configData.difficulties);
            // Difficulty reaches ConquestManager through a static field that must be set before
            // launch reads it.
            ConquestManager.difficulty = d;
            if (!ConquestManager.launch(who, l, h, team)) // launch refused
                l.m_5594_(null, f_58858_, SoundEvents.f_11748_, SoundSource.BLOCKS, 1F, 0.5F); // fizzle cue
        } else {
            // No horde, nobody in the ring, or no one to launch as: only the fizzle plays.
            l.m_5594_(null, f_58858_, SoundEvents.f_11748_, SoundSource.BLOCKS, 1F, 0.5F); // fizzle cue
        }
    }

    @Override
    public boolean m_7531_(int id, int param) {
        // Only event 1 is handled here; any other id goes to the superclass.
        if (id != 1) return super.m_7531_(id, param);
        this.launching = true;
        // Uses the receiver's own clock so its animation lines up with the server's elapsed ticks.
        this.animStart = f_58857_ != null ? f_58857_.m_46467_() : 0L;
        return true;
    }

    public void clientTick() {
        // Clients never see END, so launching clears after 135 ticks, a little past END at 130.
        if (launching && f_58857_ != null && f_58857_.m_46467_() - animStart > 135) launching = false;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only difficulty and binding go into save data; launching and animStart are not written.
        tag.m_128359_("Difficulty", difficulty);
        tag.m_128359_("Bound", bound);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        difficulty = tag.m_128461_("Difficulty");
        bound = tag.m_128461_("Bound");
        // AnimStart is written only by the update tag, so this branch runs on client sync and not
        // when loading saved data.
        if (tag.m_128441_("AnimStart")) { // client: replicate launching from the server clock
            launching = tag.m_128471_("Launching");
            animStart = tag.m_128454_("AnimStart");
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The sync tag adds the launching flag and start tick so a client loading mid-launch
        // resumes at the right point.
        CompoundTag t = super.m_5995_();
        t.m_128359_("Difficulty", difficulty);
        t.m_128379_("Launching", launching);
        t.m_128356_("AnimStart", animStart);
        return t;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from this entity's update tag.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Keep the tall pillar columns + beams in frustum from ANY approach. */
    @Override
    public AABB getRenderBoundingBox() {
        // Covers the block grown by one on each horizontal side and extended 8 blocks upward.
        return new AABB(f_58858_).m_82377_(1, 0, 1).m_82363_(0, 8, 0);
    }
}

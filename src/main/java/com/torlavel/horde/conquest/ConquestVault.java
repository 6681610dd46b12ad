package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.VaultPackets;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.network.PacketDistributor;

/**
 * Le trésor de la forteresse : une porte verrouillée devant le coffre des gardiens.
 * Le clic sur la porte ouvre côté client le mini-jeu de crochetage ; le résultat est
 * vérifié côté serveur (porte, distance, gardiens) avant d’ouvrir ou de sonner l’alarme.
 */
public final class ConquestVault {
    private ConquestVault() {}

    private static final Random RNG = new Random();

    /** Plan du trésor de la forteresse, ou null. */
    private static int[] plan(ConquestFortress f) {
        return f == null ? null : f.gen.vault;
    }

    /** Pose les blocs du trésor : la porte (bas + haut) et le coffre des gardiens. */
    static void onFortress(ServerLevel l, ConquestFortress f) {
        opened = false;
        GUARDS.clear();
        int[] v = plan(f);
        if (v == null) return;
        Direction toRoom = Direction.m_122372_(-v[9], 0f, -v[10]);

        BlockPos d0 = f.world(v[0], v[1], v[2]);
        BlockState door = Blocks.f_50166_.m_49966_()
                .m_61124_(DoorBlock.f_52726_, toRoom)
                .m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT)
                .m_61124_(DoorBlock.f_52727_, false);
        l.m_7731_(d0, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 18);
        l.m_7731_(d0.m_7494_(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 18);

        BlockPos c = f.world(v[3], v[4], v[5]);
        l.m_7731_(c, Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, toRoom), 3);
        if (l.m_7702_(c) instanceof Container ct) {
            ConquestLoot.fill(ct, f.n, ConquestLoot.Chest.GUARDIAN, RNG);
        }
    }

    /** Bas de la porte ; null sans plan de trésor. */
    static BlockPos door(ConquestFortress f) {
        int[] v = plan(f);
        return v == null ? null : f.world(v[0], v[1], v[2]);
    }

    /** Étage du trésor (-1 sans plan). */
    static int floor(ConquestFortress f) {
        int[] v = plan(f);
        return v == null ? -1 : v[6];
    }

    /** Gardiens appelés par l’alarme et encore en vie : tant qu’il y en a, la porte reste fermée. */
    private static final List<UUID> GUARDS = new ArrayList<>();

    private static boolean guardsAlive(ServerLevel l) {
        GUARDS.removeIf(id -> {
            Entity e = l.m_8791_(id);
            return e == null || !e.m_6084_();
        });
        return !GUARDS.isEmpty();
    }

    /** Clic serveur sur la porte (bas ou haut) : ouvre l’interface de serrure. */
    static boolean click(ServerPlayer p, ConquestFortress f, BlockPos pos) {
        BlockPos d0 = door(f);
        if (d0 == null || !(pos.equals(d0) || pos.equals(d0.m_7494_()))) return false;
        if (opened) return true;                 // porte déjà ouverte : le clic la traverse
        if (guardsAlive(p.m_284548_())) {        // les gardiens défendent leur coffre — pas de crochetage en combat
            p.m_5661_(WSLang.c("conquest.vault.guards"), true);
            return true;
        }
        boolean pick = hasLockpick(p);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new VaultPackets.Open(d0, pick));
        p.m_284548_().m_5594_(null, d0, SoundEvents.f_11744_, SoundSource.BLOCKS,
                0.8f, 1.4f);
        return true;
    }

    private static boolean hasLockpick(ServerPlayer p) {
        var inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_150930_(ModItems.LOCKPICK.get())) return true;
        return false;
    }

    private static boolean opened;

    /**
     * Résultat du mini-jeu de crochetage, vérifié côté serveur. Succès : la porte disparaît
     * et un crochet est consommé (hors créatif). Échec : l’alarme appelle des gardiens près
     * de la sortie (3 à partir de la forteresse 10, 2 sinon).
     */
    public static void result(ServerPlayer p, BlockPos pos, boolean ok) {
        ConquestFortress f = ConquestRun.fortress();
        BlockPos d0 = door(f);
        ServerLevel l = p.m_284548_();
        if (d0 == null || !d0.equals(pos) || opened
                || p.m_20275_(d0.m_123341_() + .5, d0.m_123342_(), d0.m_123343_() + .5) > 64.0
                || guardsAlive(l)) return;

        if (ok) {
            opened = true;
            if (hasLockpick(p) && !p.m_7500_()) {
                var inv = p.m_150109_();
                for (int i = 0; i < inv.m_6643_(); i++)
                    if (inv.m_8020_(i).m_150930_(ModItems.LOCKPICK.get())) {
                        inv.m_8020_(i).m_41774_(1);
                        break;
                    }
            }
            l.m_7731_(d0.m_7494_(), net.minecraft.world.level.block.Blocks.f_50016_
                    .m_49966_(), 18);
            l.m_7731_(d0, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            l.m_5594_(null, d0, SoundEvents.f_12056_, SoundSource.BLOCKS, 1f, 0.7f);
            l.m_5594_(null, d0, SoundEvents.f_12275_, SoundSource.BLOCKS, 0.6f, 1.6f);
            l.m_8767_(ParticleTypes.f_175828_, d0.m_123341_() + .5,
                    d0.m_123342_() + 1, d0.m_123343_() + .5, 30, .4, .8, .4, .2);
            for (ServerPlayer o : l.m_6907_())
                o.m_213846_(WSLang.c("conquest.vault.opened", p.m_36316_().getName()));
            ConquestChronicle.event("treasure", "chronicle.ev.vault",
                    p.m_36316_().getName(), f.n);
            return;
        }
        int[] v = plan(f);
        BlockPos out = f.world(v[7], v[1], v[8]);
        l.m_5594_(null, d0, SoundEvents.f_11699_, SoundSource.BLOCKS, 2f, 0.6f);
        l.m_5594_(null, d0, SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE,
                1.5f, 1.6f);
        int n = f.n >= 10 ? 3 : 2;
        GUARDS.addAll(ConquestRun.vaultGuards(l, out, n));
        for (ServerPlayer o : l.m_6907_())
            o.m_213846_(WSLang.c("conquest.vault.alarm", p.m_36316_().getName()));
    }

    /** Nouvelle descente : oublie l’ouverture et les gardiens. */
    public static void reset() {
        opened = false;
        GUARDS.clear();
    }

    /** Position de la porte du trésor ({étage + 1, x, y, z}), ou null sans plan. */
    public static int[] where() {
        ConquestFortress f = ConquestRun.fortress();
        BlockPos d = door(f);
        return d == null ? null : new int[] { floor(f) + 1, d.m_123341_(), d.m_123342_(), d.m_123343_() };
    }

    /** Un crochet neuf. */
    static ItemStack lockpick() {
        return new ItemStack(ModItems.LOCKPICK.get());
    }
}

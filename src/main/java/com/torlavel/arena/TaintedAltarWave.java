/*
 * Runs a one-time monster wave at a located altar arena and tracks it until the area is clear.
 * Every 20 game ticks, each server player's tick locates the arena piece around them and turns its
 * blueprint markers into world positions. It then reads two per-run flags in the shared
 * ChapelGuardians.Data. The first nearby player claims the start flag and spawns tagged mobs,
 * lights the obelisks and baits the marked utility blocks. Later checks claim the open flag once
 * no tagged mob is alive, then darken the obelisks and may clear the chest. Tagged mobs also get a
 * configurable shard drop.
 */
package com.torlavel.arena;

import com.torlavel.config.RulesConfig;
import com.torlavel.craft.CraftUtilityBlockEntity;
import com.torlavel.entity.StoneBrute;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModEntities;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Autel Souillé : vague rituelle déclenchée à l'approche du déclencheur.
 *
 * Au premier passage, des monstres (parfois un Gardien de pierre) sortent des
 * points d'apparition corrompus, les obélisques s'allument et les blocs
 * utilitaires marqués passent en mode appât. Quand plus aucun monstre du rituel
 * n'est vivant à proximité, la victoire éteint les obélisques et peut dégager
 * le coffre. L'état par run est conservé dans ChapelGuardians.Data.
 */
public class TaintedAltarWave {

    public static final String ARENA_ID = "autel_souille";
    private static final String TAG = "ws_altar_ritual";
    private static final double RADIUS = 16.0;

    // Clés (xor l'id du run) dans ChapelGuardians.Data.
    private static final long KEY_START = 0x7E57A17A5L; // run réveillé
    private static final long KEY_OPEN = 0xBE17E55L;    // vague repoussée

    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(1.00f, 0.30f, 0.78f), 1.3f);

    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent e) {
        // Only the end phase of a server-side player tick continues.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)) return;
        if (player.m_5833_()) return; // le spectateur ne déclenche jamais
        ServerLevel level = player.m_284548_();
        // Work happens on one tick out of 20 of level time, and never on Peaceful.
        if (level.m_46467_() % 20 != 0 || level.m_46791_() == Difficulty.PEACEFUL) return;

        ChapelGuardians.Found found = ChapelGuardians.locate(level, player.m_20183_(), ARENA_ID);
        if (found == null) return;
        var pc = found.piece();
        Rotation rot = pc.rotation();
        // The blueprint markers are rotated and offset into world positions, keyed by marker name.
        Map<String, List<BlockPos>> m = found.bp().worldMarkers(pc.ox(), pc.oz(), pc.y0(), rot);
        List<BlockPos> trig = m.getOrDefault("trigger", List.of());
        if (trig.isEmpty()) return;
        BlockPos trig0 = trig.get(0);

        // Both flags derive from the same run key, XORed with different constants, so each run has
        // its own start and open entries.
        long key = found.start().m_163625_().m_45588_();
        ChapelGuardians.Data data = ChapelGuardians.Data.get(level);
        // A run that has been won is skipped before any particles or mob searches happen.
        if (data.has(key ^ KEY_OPEN)) return; // déjà tenu

        // Passing the player's own height cancels the vertical term, so the second test is
        // horizontal distance squared. For example, dx=10 and dz=12 give 244 ≤ 256 (near), while
        // dx=12 and dz=12 give 288 (not near).
        boolean near = Math.abs(player.m_20186_() - trig0.m_123342_()) <= 8.0
                && player.m_20275_(trig0.m_123341_() + 0.5, player.m_20186_(), trig0.m_123343_() + 0.5) <= 256.0;

        if (!data.has(key ^ KEY_START)) {
            // Awakening happens only when the claim call returns true. The method returns in both
            // cases, so victory is tested no earlier than the next 20-tick check.
            if (near && data.claim(key ^ KEY_START)) {
                awaken(level, player, m, found, pc, rot);
            }
            return;
        }

        // Vague en cours : particules au-dessus des obélisques.
        for (BlockPos ob : m.getOrDefault("obelisks", List.of())) {
            level.m_8767_(PINK, ob.m_123341_() + 0.5, ob.m_123342_() + 2.4, ob.m_123343_() + 0.5, 8, 0.2, 0.5, 0.2, 0.02);
            level.m_8767_(ParticleTypes.f_123810_, ob.m_123341_() + 0.5, ob.m_123342_() + 2.6, ob.m_123343_() + 0.5, 1, 0.1, 0.2, 0.1, 0.02);
        }
        // Victory is only evaluated while a player stands near the trigger.
        if (!near) return;
        // Victoire : plus aucun monstre du rituel vivant à proximité.
        boolean alive = !level.m_6443_(Mob.class,
                new AABB(trig0).m_82400_(60.0),
                mob -> mob.m_6084_() && mob.m_19880_().contains(TAG)).isEmpty();
        // The box extends 60 blocks around the trigger, so tagged mobs that wander far from the
        // altar still count as alive.
        if (!alive && data.claim(key ^ KEY_OPEN)) {
            victory(level, player, m);
        }
    }

    /** Drops de la vague souillée — chance configurable, doublée pour le Gardien. */
    @SubscribeEvent
    public void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof Mob mob)) return;
        if (!mob.m_19880_().contains(TAG) || mob.m_9236_().f_46443_) return;
        // The config value is a percentage, doubled for the StoneBrute. A roll in 0–99 below it
        // adds one shard: config 15 gives 15% for normal mobs and 30% for the brute.
        int chance = RulesConfig.altarShardChance() * (mob instanceof StoneBrute ? 2 : 1);
        if (mob.m_217043_().m_188503_(100) >= chance) return;
        e.getDrops().add(new ItemEntity(mob.m_9236_(), mob.m_20185_(), mob.m_20186_() + 0.3, mob.m_20189_(),
                new ItemStack(ModItems.TAINT_SHARD.get())));
    }

    // =========================================================================
    // RÉVEIL — la vague rituelle + le mode appât
    // =========================================================================

    private static void awaken(ServerLevel level, ServerPlayer player, Map<String, List<BlockPos>> m,
                               ChapelGuardians.Found found, ArenaPiece pc, Rotation rot) {
        List<BlockPos> spawns = new ArrayList<>(m.getOrDefault("corrupted_spawns", List.of()));
        if (spawns.isEmpty()) return;
        // The shuffle is seeded from the level's random source, so the order of spawn points
        // varies per awakening.
        Collections.shuffle(spawns, new Random(level.f_46441_.m_188505_()));
        // For example, a config size of 6 gives 9 on Hard. On Easy it gives round(4.5)=5. A size
        // of 0 still yields one mob.
        Difficulty diff = level.m_46791_();
        // Taille de la vague : valeur de config × facteur de difficulté.
        int size = Math.max(1, Math.round(RulesConfig.altarWaveSize()
                * (diff == Difficulty.EASY ? 0.75f : diff == Difficulty.HARD ? 1.5f : 1.0f)));
        // The brute roll is made once per wave.
        boolean brute = level.f_46441_.m_188500_() < switch (diff) {
            case EASY -> 0.20;
            case HARD -> 0.55;
            default -> 0.35;
        };
        for (int i = 0; i < size; i++) {
            // With fewer points than mobs, the points are reused in turn: 3 points and 5 mobs use
            // points 0,1,2,0,1.
            BlockPos at = spawns.get(i % spawns.size());
            // When the roll succeeds, only the first mob becomes the brute.
            EntityType<? extends Mob> type = (brute && i == 0) ? ModEntities.STONE_BRUTE.get() : ModEntities.ROOTLING.get();
            Mob mob = type.m_20615_(level);
            if (mob == null) continue;
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0);
            mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            mob.m_21530_();
            // The tag is what both the drop handler and the victory search look for.
            mob.m_20049_(TAG);
            mob.m_6710_(player);
            level.m_7967_(mob);
            level.m_8767_(ParticleTypes.f_123746_, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5, 8, 0.3, 0.5, 0.3, 0.02);
        }
        // Obélisques : un bloc de lumière au sommet.
        for (BlockPos ob : m.getOrDefault("obelisks", List.of())) {
            BlockPos fv = ob.m_6630_(2);
            // The light block is placed only into air two blocks above each obelisk, so existing
            // blocks are never overwritten.
            if (level.m_8055_(fv).m_60795_()) {
                level.m_7731_(fv, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 12), 3);
            }
            level.m_8767_(PINK, ob.m_123341_() + 0.5, ob.m_123342_() + 1.5, ob.m_123343_() + 0.5, 30, 0.3, 0.8, 0.3, 0.05);
        }
        // Mode APPÂT sur les blocs utilitaires marqués 'A', ~40 s.
        for (BlockPos a : found.bp().cellsOf('A', pc.ox(), pc.oz(), pc.y0(), rot)) {
            if (level.m_7702_(a) instanceof CraftUtilityBlockEntity ut) {
                // Bait lasts until the current game time plus 800 ticks.
                ut.activateBait(level.m_46467_() + 800);
            }
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215750_, SoundSource.HOSTILE, 1.5f, 0.6f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 2.0f, 0.7f);
        player.m_5661_(Component.m_237113_(WSLang.t("ruin.altar.wave")), true);
    }

    // =========================================================================
    // VICTOIRE — obélisques éteints, coffre dégagé (selon config)
    // =========================================================================

    private static void victory(ServerLevel level, ServerPlayer player, Map<String, List<BlockPos>> m) {
        // Les obélisques s'éteignent : le bloc de lumière est retiré.
        for (BlockPos ob : m.getOrDefault("obelisks", List.of())) {
            BlockPos fv = ob.m_6630_(2);
            // Only a light block is removed, which leaves anything placed there since the
            // awakening untouched.
            if (level.m_8055_(fv).m_60713_(Blocks.f_152480_)) {
                level.m_7731_(fv, Blocks.f_50016_.m_49966_(), 3);
            }
            level.m_8767_(ParticleTypes.f_123762_, ob.m_123341_() + 0.5, ob.m_123342_() + 2.2, ob.m_123343_() + 0.5,
                    12, 0.2, 0.4, 0.2, 0.02);
        }
        // Coffre : dégagé si la config le permet.
        boolean open = RulesConfig.altarOpenOnVictory();
        List<BlockPos> chest = m.getOrDefault("chest", List.of());
        if (open && !chest.isEmpty()) {
            // Only the first chest marker is used.
            BlockPos cover = chest.get(0).m_7494_(); // le bloc posé sur le coffre
            if (!level.m_8055_(cover).m_60795_()) {
                // The cover is destroyed without drops.
                level.m_46961_(cover, false);
                level.m_8767_(ParticleTypes.f_123746_, cover.m_123341_() + 0.5, cover.m_123342_() + 0.5, cover.m_123343_() + 0.5,
                        25, 0.3, 0.4, 0.3, 0.05);
            }
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.BLOCKS, 1.5f, 0.7f);
        // The message follows the config flag alone, even when there is no chest marker or no
        // cover was removed.
        player.m_5661_(Component.m_237113_(WSLang.t(open ? "ruin.altar.done_open" : "ruin.altar.done")), true);
    }
}

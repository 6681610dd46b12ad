/*
 * Once per second, on the end phase of each non-spectator server player's tick and outside
 * peaceful difficulty, finds the chapelle structure around the player and turns its blueprint
 * markers into world positions using the piece's origin and rotation. Two independent triggers are
 * then checked. Crossing the graveyard trigger box or the widened entrance box rings the bell and
 * raises the graveyard dead. Coming near the main chest wakes the nave guards. Each trigger is
 * stored once per chapel in Data under the structure start's chunk key, so it fires at most once
 * even across restarts, and either can fire before the other.
 */
package com.torlavel.arena;

import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Les gardiens de la Chapelle. Chaque seconde, pour chaque joueur
 * non spectateur, on retrouve la Chapelle qui l'entoure et on lit
 * ses marqueurs dans le blueprint résolu.
 *
 * Franchir l'entrée (ou la zone de déclenchement du cimetière) fait
 * sonner la cloche et lève les morts du cimetière ; s'approcher du
 * coffre principal réveille les gardes de la nef. Chaque réveil n'a
 * lieu qu'une fois par Chapelle, mémorisé en SavedData.
 */
public class ChapelGuardians
{
    /**
     * Looked up in the torlavel namespace by locate.
     */
    public static final String ARENA_ID = "chapelle";

    /** Une épine dans le monde : la structure, la pièce, le blueprint. */
    public record Found(StructureStart start, ArenaPiece piece,
                        ArenaBlueprint bp) {}

    /**
     * Retrouve la structure {@code structureId} (espace torlavel)
     * qui contient {@code pos}, avec sa pièce d'Arène et son blueprint ;
     * null si rien n'est trouvé.
     */
    public static Found locate(ServerLevel level, BlockPos pos, String structureId)
    {
        // A structure id that is not registered yields null rather than an exception, so callers
        // only need the null check.
        Structure structure = level.m_9598_()
            .m_175515_(Registries.f_256944_)
            .m_7745_(new ResourceLocation("torlavel", structureId));
        if (structure == null) return null;
        StructureStart start = level.m_215010_()
            .m_220494_(pos, structure);
        // An invalid start means the position lies in no instance of this structure.
        if (!start.m_73603_()) return null;
        // Only the first ArenaPiece counts: if its blueprint fails to load, null is returned
        // without trying later pieces.
        for (var pp : start.m_73602_())
        {
            if (pp instanceof ArenaPiece p)
            {
                ArenaBlueprint bp = ArenaBlueprint.load(p.arena());
                return bp == null ? null
                    : new Found(start, p, bp);
            }
        }
        return null;
    }

    private static boolean inBox(List<BlockPos> pts, int grow, BlockPos p)
    {
        if (pts == null || pts.isEmpty()) return false;
        // The box spans only the first and last marker points, so any points in between are
        // ignored; with a single point it is one block.
        var bb = BoundingBox.m_162375_(pts.get(0),
            pts.get(pts.size() - 1));
        // The box is inflated by grow on every side, e.g. entrance points (10,64,10) and
        // (12,66,10) grown by 2 cover x 8–14, y 62–68, z 8–12.
        if (grow > 0) bb = bb.m_191961_(grow);
        return bb.m_71051_(p);
    }

    // ── Guettes (toutes les 20 ticks, par joueur non spectateur) ─────

    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent e)
    {
        if (e.phase != TickEvent.Phase.END
            || !(e.player instanceof ServerPlayer p)
            || p.m_5833_()) return;
        ServerLevel level = p.m_284548_();
        // The check uses the level's game time, not a per-player counter, so every player is
        // checked on the same tick.
        if (level.m_46467_() % 20 != 0) return;
        // pas de réveil en difficulté paisible
        if (level.m_46791_() == Difficulty.PEACEFUL) return;

        Found found = locate(level, p.m_20183_(), ARENA_ID);
        if (found == null) return;
        StructureStart start = found.start();
        ArenaPiece piece = found.piece();
        ArenaBlueprint bp = found.bp();
        Rotation rot = piece.rotation();

        Data data = Data.get(level);
        // The chunk position of the structure start, packed into a long, identifies one chapel in
        // both Data sets.
        long pk = start.m_163625_().m_45588_();
        boolean enter = data.done.contains(pk);
        boolean chest = data.nave.contains(pk);
        // Nothing is left to trigger once both wakes are recorded, so marker resolution is
        // skipped.
        if (enter && chest) return;

        Map<String, List<BlockPos>> mk =
            bp.worldMarkers(piece.ox(), piece.oz(), piece.y0(), rot);
        BlockPos pl = p.m_20183_();

        // 1. Franchir l'entrée réveille le parvis
        if (!enter
            && (inBox(mk.get("trigger_graveyard"), 0, pl)
                || inBox(mk.get("entrance"), 2, pl)))
        {
            // The key is recorded and marked dirty before the mobs spawn, so later ticks inside
            // the box do not repeat the wake.
            data.done.add(pk);
            data.m_77762_();
            awakenEntry(level, p, mk);
        }

        // 2. S'approcher du coffre de la nef réveille ses gardes
        List<BlockPos> chestPts = mk.getOrDefault("chest_main", List.of());
        // Only the first chest_main point is measured, and the player must be within 6 blocks of
        // it; a blueprint without that marker never wakes the nave.
        if (!chest && !chestPts.isEmpty() && chestPts.get(0).m_123314_(pl, 6.0))
        {
            data.nave.add(pk);
            data.m_77762_();
            awakenChapel(level, p, mk);
        }
    }

    private static void awakenEntry(ServerLevel level, ServerPlayer p,
                                    Map<String, List<BlockPos>> mk)
    {
        List<BlockPos> bells = mk.getOrDefault("bell", List.of());
        // Without a bell marker the sound plays at the player instead.
        BlockPos bell = bells.isEmpty() ? p.m_20183_()
            : bells.get(0);
        level.m_5594_(null, bell, SoundEvents.f_11699_, SoundSource.BLOCKS,
            4f, 0.7f);
        level.m_5594_(null, bell, SoundEvents.f_11700_, SoundSource.BLOCKS,
            3f, 0.6f);

        List<BlockPos> spawns = new ArrayList<>(
            mk.getOrDefault("guardian_spawns_graveyard", List.of()));
        // The shuffle is seeded from the level's random source, so the graveyard spots chosen vary
        // from one wake to the next.
        Collections.shuffle(spawns, new Random(level.f_46441_.m_188505_()));
        // Between 4 and 6 dead rise, capped by the available markers: with 5 markers and a roll of
        // 2 the target is 6, so 5 spawn.
        int n = Math.min(spawns.size(), 4 + level.f_46441_.m_188503_(3));
        for (int i = 0; i < n; i++)
        {
            BlockPos at = spawns.get(i);
            // deux morts sur trois en zombies ; un sur trois reçoit
            // en plus un plastron.
            Mob m = spawn(level, p, at,
                level.f_46441_.m_188503_(3) != 0);
            // The chestplate roll is skipped when spawning failed, so a null mob is never
            // equipped; the item is picked by a coin flip and drops with 5% chance.
            if (m != null && level.f_46441_.m_188503_(3) == 0)
            {
                boolean yellow = level.f_46441_.m_188499_();
                m.m_8061_(EquipmentSlot.CHEST,
                    new ItemStack(yellow ? Items.f_42477_
                        : Items.f_42465_));
                m.m_21409_(EquipmentSlot.CHEST, 0.05f);
            }
            level.m_8767_(ParticleTypes.f_123746_,
                at.m_123341_() + 0.5, at.m_123342_() + 0.3,
                at.m_123343_() + 0.5, 8, 0.3, 0.4, 0.3, 0.03);
            level.m_8767_(new BlockParticleOption(
                    ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                at.m_123341_() + 0.5, at.m_123342_() + 0.1,
                at.m_123343_() + 0.5, 20, 0.4, 0.1, 0.4, 0.1);
        }
        p.m_5661_(Component.m_237113_(WSLang.t("ruin.chapel.guardians")), true);
    }

    private static void awakenChapel(ServerLevel level, ServerPlayer p,
                                     Map<String, List<BlockPos>> mk)
    {
        // Every nave marker gets one guard of the non-zombie type, without shuffling or a cap.
        for (BlockPos at : mk.getOrDefault("guardian_spawns_nave", List.of()))
        {
            Mob m = spawn(level, p, at, false);
            if (m == null) continue;
            m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            m.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42465_));
            m.m_21409_(EquipmentSlot.MAINHAND, 0.05f);
            m.m_21409_(EquipmentSlot.CHEST, 0.05f);
            // The max-health attribute is raised first and current health set afterwards, so the
            // guard starts at the full 36 instead of keeping its old value.
            AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
            if (hp != null)
            {
                hp.m_22100_(36.0);
                m.m_21153_(36.0f);
            }
            level.m_8767_(ParticleTypes.f_123745_,
                at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                at.m_123343_() + 0.5, 12, 0.3, 0.5, 0.3, 0.02);
        }
        // The alert sound plays at the player, not at the guards.
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_12423_,
            SoundSource.HOSTILE, 2.0f, 0.6f);
        p.m_5661_(Component.m_237113_(
            WSLang.t("ruin.chapel.nave")), true);
    }

    private static Mob spawn(ServerLevel level, ServerPlayer p, BlockPos at,
                             boolean zombie)
    {
        // The flag picks the entity type; creation can fail, and null is then passed back so
        // callers skip the gear.
        Mob m = (Mob) (zombie ? EntityType.f_20501_ : EntityType.f_20524_)
            .m_20615_(level);
        if (m == null) return null;
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(),
            at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
        // The spawn setup runs before the helmet and weapon below, so that gear replaces whatever
        // the setup gave.
        m.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        m.m_8061_(EquipmentSlot.HEAD, new ItemStack(
            level.f_46441_.m_188499_() ? Items.f_42468_ : Items.f_42464_));
        m.m_21409_(EquipmentSlot.HEAD, 0.05f);
        // One zombie in three also gets a main-hand weapon, on top of the helmet every spawned mob
        // receives.
        if (zombie && level.f_46441_.m_188503_(3) == 0)
        {
            m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            m.m_21409_(EquipmentSlot.MAINHAND, 0.05f);
        }
        m.m_21530_();
        // The mob is aimed at the triggering player before it is added to the level.
        m.m_6710_(p);
        level.m_7967_(m);
        return m;
    }

    /** Réveils déjà joués, par Chapelle — en SavedData, ils survivent
     *  aux redémarrages. */
    public static class Data extends SavedData
    {
        /**
         * done holds chapels whose entrance wake has played; nave holds chapels whose chest wake
         * has played.
         */
        private final Set<Long> done = new HashSet<>();
        private final Set<Long> nave = new HashSet<>();

        public static Data get(ServerLevel level)
        {
            // Fetched through the server rather than this level, so one instance under
            // "torlavel_chapels" serves every level.
            return level.m_7654_().m_129783_().m_8895_().m_164861_(
                Data::load, Data::new, "torlavel_chapels");
        }

        /**
         * Only the entrance set is consulted; nave keys are not seen here.
         */
        public boolean has(long key)
        {
            return done.contains(key);
        }

        /**
         * Returns false for a key already present and marks the data dirty only when a new key is
         * added, so a caller can use the result to run an action exactly once.
         */
        public boolean claim(long key)
        {
            if (!done.add(key)) return false;
            m_77762_();
            return true;
        }

        static Data load(CompoundTag tag)
        {
            Data d = new Data();
            // Type 4 is the NBT long tag id, so only long entries are read from each list.
            for (Tag t : tag.m_128437_("done", 4))
                d.done.add(((LongTag) t).m_7046_());
            for (Tag t : tag.m_128437_("nave", 4))
                d.nave.add(((LongTag) t).m_7046_());
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag)
        {
            ListTag done = new ListTag();
            // Both sets are written back as long lists under the same names load reads.
            for (long pk : this.done) done.add(LongTag.m_128882_(pk));
            tag.m_128365_("done", done);
            ListTag nave = new ListTag();
            for (long pk : this.nave) nave.add(LongTag.m_128882_(pk));
            tag.m_128365_("nave", nave);
            return tag;
        }
    }
}

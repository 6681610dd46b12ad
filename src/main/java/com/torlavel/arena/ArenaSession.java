package com.torlavel.arena;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.horde.roulette.RouletteChestSpawner;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.i18n.WSLang;
import com.torlavel.vestige.VestigeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Animation vivante d'une partie lancée depuis un autel d'arène : herses de la crypte, braseros
 * d'âmes, stèles, entrées, bassins de magma, particules et sons propres à l'arène, et coffre de
 * récompense à la victoire.
 *
 * <p>Singleton (une partie à la fois). Les marqueurs reviennent de l'empreinte sauvegardée
 * ({@link ArenaBlueprint#worldMarkers}), orientés et posés selon l'ancrage de l'autel.</p>
 */
public final class ArenaSession
{
    private static ArenaSession cur = null;

    private final ServerLevel level;
    private final BlockPos altar;          // position de l'autel
    private final ArenaBlueprint bp;
    private final Map<String, List<BlockPos>> markers;
    private final List<BlockPos> gate = new ArrayList<>(); // cellules 'I' = herse de la crypte
    private final List<BlockPos> fires;    // positions de feu initiales (rallumage des flammes)
    private final List<BlockPos> magma;    // positions magma initiales (refroidissement des bassins)
    private final BlockPos center;
    private boolean gateOpen = false;
    private boolean bossLit = false;
    private int braziersOff = 0;
    private int lastWave = -1;

    private ArenaSession(ServerLevel level, BlockPos altar, ArenaBlueprint bp, int ox, int oz, int y0, Rotation rot)
    {
        this.level = level;
        this.altar = altar;
        this.bp = bp;
        this.markers = bp.worldMarkers(ox, oz, y0, rot);
        int[] d = bp.size(rot);
        // The center is the middle of the rotated footprint, rounded down: a side 21 blocks wide
        // puts it 10 blocks in from the origin.
        this.center = new BlockPos(ox + d[0] / 2, y0, oz + d[1] / 2);
        BlockPos g = marker("crypt_gate");
        if (g != null)
        {
            // Only 'I' cells within 4 blocks of the crypt_gate marker, on both horizontal axes,
            // belong to the gate. Other 'I' cells in the blueprint are never opened or closed.
            for (BlockPos p : bp.cellsOf('I', ox, oz, y0, rot))
                if (Math.abs(p.m_123341_() - g.m_123341_()) <= 4 && Math.abs(p.m_123343_() - g.m_123343_()) <= 4)
                    gate.add(p);
        }
        // ancrage feu : les feux de l'empreinte sont retrouvés pour le rallumage.
        this.fires = bp.cellsOfBlock(Blocks.f_50083_, ox, oz, y0, rot);
        // ancrage magma : les bassins sont retrouvés au refroidissement de la victoire.
        this.magma = bp.cellsOfBlock(Blocks.f_50450_, ox, oz, y0, rot);
    }

    private BlockPos marker(String name)
    {
        List<BlockPos> l = markers.get(name);
        // Only the first entry is used; an absent or empty list gives null.
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    private BlockPos firstMarker(String... names)
    {
        for (String n : names)
        {
            BlockPos p = marker(n);
            if (p != null) return p;
        }
        return null;
    }

    // ───────────────────────── cycle ─────────────────────────

    /** Lance l'animation pour l'arène recopiée sous cet autel. */
    public static void begin(ServerLevel level, BlockPos altarPos)
    {
        // Clearing first means a failed start leaves no stale session behind. This covers a
        // missing altar entity, no arena id, or a missing or kingdom blueprint.
        cur = null;
        if (!(level.m_7702_(altarPos) instanceof AltarBlockEntity ab) || ab.arenaId() == null) return;
        ArenaBlueprint bp = ArenaBlueprint.load(ab.arenaId());
        if (bp == null || bp.kingdom()) return;
        ArenaSession s = new ArenaSession(level, altarPos, bp, ab.arenaOx(), ab.arenaOz(), ab.arenaY0(),
                Rotation.values()[Math.max(0, Math.min(3, ab.arenaRot()))]);
        // The gate is shut, every brazier relit and missing fires restored before the session
        // becomes current, so the arena starts from its resting state.
        s.closeGate();
        s.relight();
        s.rekindle();
        cur = s;
        com.torlavel.TorlaVelMod.LOGGER.info("[Arènes] Partie lancée dans « {} » (autel {}).", bp.id, altarPos.m_123344_());
    }

    /** Fin de partie : tout remet en veille (idempotent). */
    public static void end()
    {
        // The session is cleared before teardown, so active() already reports false. A second call
        // finds null and returns.
        ArenaSession s = cur;
        cur = null;
        if (s == null) return;
        s.bossLit = false;
        s.closeGate();
        s.relight();
        s.rekindle();
    }

    /** true si une partie d'animation d'arène est en cours. */
    public static boolean active() { return cur != null; }

    // ───────────────────────── spawn ─────────────────────────

    /**
     * Choisit un point d'apparition animé pour un mob. Renvoie null si la session ne couvre pas ce
     * lieu, ou si rien de libre n'est trouvé.
     */
    public static BlockPos pick(ServerLevel level, BlockPos center, int radius, EntityType<?> type)
    {
        ArenaSession s = cur;
        if (s == null || !s.owns(level, center)) return null;
        return s.pickMob(type);
    }

    /**
     * Spot du boss : marqueur boss_spawn, sinon crypt_spawn puis portal_spawn ; ouvre la herse et
     * allume la lueur du boss. null → le boss choisit au hasard.
     */
    public static BlockPos pickBoss(ServerLevel level, BlockPos center, int radius, EntityType<?> type)
    {
        ArenaSession s = cur;
        if (s == null || !s.owns(level, center)) return null;
        BlockPos base = s.firstMarker("boss_spawn", "crypt_spawn", "portal_spawn");
        // With zero offsets only the anchor itself is tested. If it is not free, null is returned
        // before the gate opens or the glow starts.
        BlockPos p = base == null ? null : s.spotNear(base, type, 0, 0);
        if (p == null) return null;
        s.openGate();
        s.bossLit = true;
        // The arena's own effect plays only when a real boss_spawn marker exists. A fallback
        // anchor uses the crypt effect.
        s.effect(p, s.marker("boss_spawn") != null ? s.spawnKind() : 0);
        // brèche infernale : grande colonne de particules qui jaillit au sol.
        if (s.bp.id.equals("breche_infernale"))
        {
            s.level.m_8767_(ParticleTypes.f_123760_, p.m_123341_() + 0.5, p.m_123342_() + 1.5, p.m_123343_() + 0.5, 240, 1.2, 1.8, 1.2, 0.6);
            s.level.m_5594_(null, p, SoundEvents.f_11860_, SoundSource.HOSTILE, 0.8F, 0.7F);
        }
        return p;
    }

    private boolean owns(ServerLevel l, BlockPos c)
    {
        // A request belongs to this session only on the same level and within 3 blocks of the
        // altar on both horizontal axes. Anything else gets null, so the caller picks its own
        // spot.
        return l == level && Math.abs(c.m_123341_() - altar.m_123341_()) <= 3 && Math.abs(c.m_123343_() - altar.m_123343_()) <= 3;
    }

    private BlockPos pickMob(EntityType<?> type)
    {
        RandomSource r = level.m_213780_();
        int wc = ArenaSettings.cryptWeight();
        int wg = ArenaSettings.graveWeight();
        int we = ArenaSettings.entranceWeight();
        int total = wc + wg + we;
        if (total <= 0) return null;
        for (int attempt = 0; attempt < 6; attempt++)
        {
            // The roll falls in [0, total). With weights 3, 5 and 2, rolls 0–2 pick the crypt, 3–7
            // the graves and 8–9 the entrances. Each of the six attempts rolls again, so a blocked
            // source can give way to another.
            int roll = r.m_188503_(total);
            BlockPos p;
            int kind;
            if (roll < wc)
            {   // crypte : autour de la stèle d'ancrage si posée
                BlockPos base = firstMarker("crypt_spawn", "portal_spawn", "boss_spawn");
                // The kind follows whichever marker the anchor came from, in the same order as
                // firstMarker: crypt gives 0, portal gives 3, otherwise the arena's effect.
                kind = marker("crypt_spawn") != null ? 0 : marker("portal_spawn") != null ? 3 : spawnKind();
                p = base == null ? null : spotNear(base, type, 2, 1);
            }
            else if (roll < wc + wg)
            {   // tombes, failles ou points génériques selon l'arène
                // Graves take precedence over rifts, and rifts over generic spawns. The effect
                // kind follows the list used.
                String list = markers.containsKey("grave_spawns") ? "grave_spawns"
                            : markers.containsKey("rift_spawns") ? "rift_spawns" : "spawns";
                kind = list.equals("grave_spawns") ? 1 : list.equals("rift_spawns") ? 4 : spawnKind();
                p = fromList(list, type);
            }
            else
            {   // entrées (ou pourtour si aucune)
                kind = 2;
                // Without entrance markers, the ring near the arena edge is used.
                p = markers.containsKey("entrances") ? fromList("entrances", type) : edgeSpot(type);
            }
            if (p == null) continue;
            // openGate ignores repeat calls, so every crypt or portal arrival can call it.
            if (kind == 0 || kind == 3) openGate(); // ces arrivées ouvrent la herse de la crypte
            effect(p, kind);
            return p;
        }
        return null;
    }

    /** Point dégagé autour d'une ancre (la base lui-même si elle est libre). */
    private BlockPos spotNear(BlockPos base, EntityType<?> type, int dx, int dz)
    {
        RandomSource r = level.m_213780_();
        for (int i = 0; i < 8; i++)
        {
            BlockPos c = i == 0 || dx == 0 && dz == 0 ? base
                       : base.m_7918_(r.m_188503_(2 * dx + 1) - dx, 0, r.m_188503_(2 * dz + 1) - dz);
            BlockPos ok = free(c, type);
            if (ok != null) return ok;
        }
        return null;
    }

    private BlockPos fromList(String name, EntityType<?> type)
    {
        List<BlockPos> l = markers.get(name);
        if (l == null || l.isEmpty()) return null;
        RandomSource r = level.m_213780_();
        for (int i = 0; i < 4; i++)
        {
            // Four random picks, which may repeat, since the list is not shuffled.
            BlockPos ok = free(l.get(r.m_188503_(l.size())), type);
            if (ok != null) return ok;
        }
        return null;
    }

    /** Pourtour de secours : point aléatoire en bordure. */
    private BlockPos edgeSpot(EntityType<?> type)
    {
        RandomSource r = level.m_213780_();
        // The ring lies 2.5 blocks inside the arena radius, one block above the center level.
        // Angles are random, so up to 8 different points are tried.
        double rad = bp.radius() - 2.5;
        for (int i = 0; i < 8; i++)
        {
            double a = r.m_188500_() * Math.PI * 2;
            BlockPos c = new BlockPos(center.m_123341_() + (int) Math.round(Math.cos(a) * rad),
                    center.m_123342_() + 1,
                    center.m_123343_() + (int) Math.round(Math.sin(a) * rad));
            BlockPos ok = free(c, type);
            if (ok != null) return ok;
        }
        return null;
    }

    /** Pied debout : sol solide, deux blocs vides, pas d'eau (sauf aquatique), loin des bassins de lave, et libre d'entité. */
    private BlockPos free(BlockPos p, EntityType<?> type)
    {
        // Any spot within 3 blocks, on both horizontal axes, of a lava-pool marker is refused
        // before the height search starts.
        for (int i = 0; i < markers.getOrDefault("lava_pools", List.of()).size(); i++)
        {   // on ne pose pas un mob dans un bassin de magma.
            BlockPos lp = markers.get("lava_pools").get(i);
            if (Math.abs(lp.m_123341_() - p.m_123341_()) <= 3 && Math.abs(lp.m_123343_() - p.m_123343_()) <= 3) return null;
        }
        // Heights are tried nearest first (same level, then down, then up), so a mob lands on the
        // closest floor within two blocks of the mark. A null type skips the entity-space check,
        // which the reward chest relies on.
        for (int dy : new int[]{0, -1, -2, 1, 2})
        {
            BlockPos q = p.m_6630_(dy);
            if (level.m_8055_(q.m_7495_()).m_280296_()                          // sol solide
                && level.m_8055_(q).m_60812_(level, q).m_83281_()               // 2 blocs vides
                && level.m_8055_(q.m_7494_()).m_60812_(level, q.m_7494_()).m_83281_()
                && (bp.aquatic() || level.m_6425_(q).m_76178_())                // eau permise seulement si aquatique
                && (type == null || level.m_45772_(type.m_20585_(q.m_123341_() + 0.5, q.m_123342_(), q.m_123343_() + 0.5))))
                return q;
        }
        return null;
    }

    /** Effet d'apparition propre à l'arène : 5 à 9 selon l'arène, 2 par défaut. */
    private int spawnKind()
    {
        return switch (bp.id)
        {
            case "ilot_du_neant" -> 5;
            case "recif_englouti" -> 6;
            case "temple_de_re" -> 7;
            case "bastion_de_givre" -> 8;
            case "cercle_des_arcanes" -> 9;
            default -> 2;
        };
    }

    private void effect(BlockPos p, int kind)
    {
        double x = p.m_123341_() + 0.5, y = p.m_123342_() + 0.2, z = p.m_123343_() + 0.5;
        // Kind 2, and any other value without a case, plays nothing.
        switch (kind)
        {
            case 0 -> // apparition crypte
            {
                level.m_8767_(ParticleTypes.f_123746_, x, y + 0.5, z, 10, 0.4, 0.5, 0.4, 0.02);
                level.m_5594_(null, p, SoundEvents.f_12404_, SoundSource.HOSTILE, 0.8F, 0.7F);
            }
            case 1 -> // émergence des tombes
            {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50599_.m_49966_()), x, y, z, 24, 0.3, 0.15, 0.3, 0.05);
                level.m_5594_(null, p, SoundEvents.f_12406_, SoundSource.HOSTILE, 1.0F, 0.7F);
                level.m_5594_(null, p, SoundEvents.f_12598_, SoundSource.HOSTILE, 0.6F, 0.6F);
            }
            case 3 -> // apparition portail
            {
                level.m_8767_(ParticleTypes.f_123760_, x, y + 1.0, z, 40, 0.6, 1.0, 0.6, 0.5);
                level.m_5594_(null, p, SoundEvents.f_12288_, SoundSource.HOSTILE, 0.35F, 1.4F);
            }
            case 4 -> // émergence d'une faille
            {
                level.m_8767_(ParticleTypes.f_123756_, x, y + 0.3, z, 14, 0.3, 0.2, 0.3, 0.1);
                level.m_8767_(ParticleTypes.f_123755_, x, y + 0.5, z, 8, 0.3, 0.4, 0.3, 0.03);
                level.m_5594_(null, p, SoundEvents.f_12031_, SoundSource.HOSTILE, 0.8F, 0.6F);
            }
            case 5 ->
            {
                level.m_8767_(ParticleTypes.f_123760_, x, y + 1.0, z, 50, 0.5, 1.0, 0.5, 0.6);
                level.m_5594_(null, p, SoundEvents.f_11852_, SoundSource.HOSTILE, 0.8F, 0.7F);
            }
            case 6 ->
            {
                level.m_8767_(ParticleTypes.f_123769_, x, y + 0.6, z, 40, 0.4, 0.5, 0.4, 0.2);
                level.m_8767_(ParticleTypes.f_123795_, x, y + 0.4, z, 20, 0.3, 0.3, 0.3, 0.1);
                level.m_5594_(null, p, SoundEvents.f_11816_, SoundSource.HOSTILE, 0.9F, 0.7F);
            }
            case 7 ->
            {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49992_.m_49966_()), x, y + 0.5, z, 30, 0.4, 0.4, 0.4, 0.08);
                level.m_5594_(null, p, SoundEvents.f_12442_, SoundSource.HOSTILE, 1.0F, 0.5F);
                level.m_5594_(null, p, SoundEvents.f_12043_, SoundSource.HOSTILE, 0.6F, 0.6F);
            }
            case 8 ->
            {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()), x, y + 0.4, z, 30, 0.4, 0.3, 0.4, 0.1);
                level.m_8767_(ParticleTypes.f_175821_, x, y + 0.6, z, 20, 0.4, 0.5, 0.4, 0.05);
                level.m_5594_(null, p, SoundEvents.f_11983_, SoundSource.HOSTILE, 0.8F, 0.7F);
            }
            case 9 ->
            {
                level.m_8767_(ParticleTypes.f_123809_, x, y + 1.0, z, 50, 0.5, 0.8, 0.5, 0.8);
                level.m_5594_(null, p, SoundEvents.f_11862_, SoundSource.HOSTILE, 0.8F, 1.0F);
            }
            default -> { }
        }
    }

    // ───────────────────────── abri ─────────────────────────

    /**
     * true si le joueur est à quelques blocs d'une stèle-abri de la session en cours, et à couvert
     * (sous l'eau ou sans vue du ciel).
     */
    public static boolean isSheltered(ServerLevel lvl, ServerPlayer p)
    {
        ArenaSession s = cur;
        if (s == null || s.level != lvl) return false;
        List<BlockPos> sh = s.markers.get("shelters");
        if (sh == null || sh.isEmpty()) return false;
        if (!p.m_20072_() && lvl.m_45527_(p.m_20183_().m_7494_())) return false; // en plein ciel et hors d'eau, l'abri ne fait rien
        for (BlockPos b : sh)
        {
            double dx = p.m_20185_() - (b.m_123341_() + 0.5), dz = p.m_20189_() - (b.m_123343_() + 0.5);
            // 25.0 is 5 squared: the player must be within 5 blocks horizontally of a shelter
            // marker's center and within 6 blocks vertically.
            if (dx * dx + dz * dz <= 25.0 && Math.abs(p.m_20186_() - b.m_123342_()) <= 6) return true;
        }
        return false;
    }

    // ───────────────────────── herse & ambiance ─────────────────────────

    private void openGate()
    {
        // This runs once per session until closeGate resets the flag. Only cells still holding
        // bars are cleared, and the sound plays at the first gate cell.
        if (gateOpen || gate.isEmpty() || !ArenaSettings.gateOpens()) return;
        gateOpen = true;
        for (BlockPos p : gate)
            if (level.m_8055_(p).m_60713_(Blocks.f_50183_))
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3); // barres → air
        level.m_5594_(null, gate.get(0), SoundEvents.f_12012_, SoundSource.BLOCKS, 1.4F, 0.6F);
    }

    private void closeGate()
    {
        gateOpen = false;
        boolean changed = false;
        for (BlockPos p : gate)
        {
            // Only air cells are refilled, so a block placed in the opening stays. The sound plays
            // only if at least one bar came back.
            if (level.m_46749_(p) && level.m_8055_(p).m_60795_())
            {
                level.m_7731_(p, Blocks.f_50183_.m_49966_(), 3); // air → barres
                changed = true;
            }
        }
        if (changed) level.m_5594_(null, gate.get(0), SoundEvents.f_12011_, SoundSource.BLOCKS, 1.2F, 0.7F);
    }

    /** Éteint les `off` premiers braseros d'âmes, allume les autres. */
    private void setBraziers(int off)
    {
        List<BlockPos> l = markers.getOrDefault("soul_braziers", List.of());
        for (int i = 0; i < l.size(); i++)
        {
            BlockPos p = l.get(i);
            BlockState st = level.m_8055_(p);
            // Cells that no longer carry the lit property are skipped. Only a changed state is
            // written, so the sound plays only when a brazier actually goes out.
            if (!st.m_61138_(CampfireBlock.f_51227_)) continue;
            boolean lit = i >= off;
            if (st.m_61143_(CampfireBlock.f_51227_) != lit)
            {
                level.m_7731_(p, st.m_61124_(CampfireBlock.f_51227_, lit), 3);
                if (!lit) level.m_5594_(null, p, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.8F, 0.8F);
            }
        }
        // The count is recorded even when cells were skipped, so onTick does not rewrite until the
        // target count changes.
        braziersOff = off;
    }

    private void relight() { setBraziers(0); }

    /**
     * Rallume les feux de l'arène qui ont disparu : ne pose que sur un bloc d'air où le feu peut
     * tenir.
     */
    private void rekindle()
    {
        if (!ArenaSettings.firesRekindle()) return;
        for (BlockPos p : fires)
        {
            // Only air cells where the fire block can survive get one; anything else in the spot
            // is kept.
            if (!level.m_46749_(p) || !level.m_8055_(p).m_60795_()) continue;
            BlockState fire = Blocks.f_50083_.m_49966_();
            if (fire.m_60710_(level, p)) level.m_7731_(p, fire, 3);
        }
    }

    // ───────────────────────── ambiance périodique ─────────────────────────

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e)
    {
        ArenaSession s = cur;
        // This runs once a second, every 20 server ticks, at the end of the tick.
        if (s == null || e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 20 != 0) return;
        // lueur du boss éveillé
        if (s.bossLit)
        {
            BlockPos b = s.marker("boss_spawn");
            if (b != null)
            {
                s.level.m_8767_(ParticleTypes.f_123760_, b.m_123341_() + 0.5, b.m_123342_() + 1.2, b.m_123343_() + 0.5, 50, 1.0, 1.6, 1.0, 0.5);
                // grondement lointain
                if (e.getServer().m_129921_() % 100 == 0)
                    s.level.m_5594_(null, b, SoundEvents.f_12286_, SoundSource.AMBIENT, 0.5F, 0.8F);
            }
        }
        // The boss glow above still shows when no horde is running; only the wave-based work stops
        // here.
        if (!HordeManager.get().isRunning()) return;
        int wave = HordeManager.get().getCurrentWave();
        // lastWave starts at -1, so the first running tick always rekindles.
        if (wave != s.lastWave)
        {
            s.lastWave = wave;       // rallumage des feux tombés (une fois par vague)
            s.rekindle();
        }
        if (!ArenaSettings.braziersFade()) return;
        // les braseros s'éteignent au rythme des vagues
        int total = HordeManager.get().getTotalWavesCount();
        int n = s.markers.getOrDefault("soul_braziers", List.of()).size();
        if (total <= 0 || n == 0) return;
        // The share of braziers put out follows the share of waves reached, rounded down. With 4
        // braziers over 10 waves, wave 3 gives 3*4/10 = 1 out and wave 10 gives all 4. The min
        // stops a wave number above the total from going past the list.
        int off = Math.min(n, wave * n / total);
        if (off != s.braziersOff) s.setBraziers(off);
    }

    // ───────────────────────── victoire : coffre de récompense ─────────────────────────

    /**
     * Victoire : vestiges des joueurs proches, braseros rallumés, bassins de magma refroidis (45 %),
     * et coffre de récompense posé après un délai. Un coffre par autel d'arène (drapeau
     * {@code arenaRewarded}).
     */
    public static void onVictory(MinecraftServer server)
    {
        ArenaSession s = cur;
        if (s == null) return;
        for (ServerPlayer pl : server.m_6846_().m_11314_())
            VestigeRegistry.claimNear(pl, 0, s.altar, 120, s.bp.id);
        s.bossLit = false;
        // The boss glow is dropped and all braziers relit before the optional steps, so this
        // happens even when no chest is placed.
        s.relight();

        // les bassins de magma refroidissent en partie.
        if (ArenaSettings.magmaCools())
        {
            RandomSource r = s.level.m_213780_();
            // nextInt(100) < 45 keeps the values 0 to 44, so each cell that still holds magma
            // cools with a 45 % chance. Cells already changed are skipped.
            for (BlockPos p : s.magma)
                if (s.level.m_46749_(p) && s.level.m_8055_(p).m_60713_(Blocks.f_50450_) && r.m_188503_(100) < 45)
                    s.level.m_7731_(p, Blocks.f_50730_.m_49966_(), 3); // magma refroidi
        }

        if (!ArenaSettings.rewardChest()) return;
        if (!(s.level.m_7702_(s.altar) instanceof AltarBlockEntity ab) || ab.arenaRewarded()) return;
        String chestName = ArenaSettings.rewardChestName(s.bp.id);
        RouletteChestConfig cfg = RouletteChestRegistry.getByChestName(chestName);
        // The reward marker is tried first, then the spawn anchors in this order.
        BlockPos at = s.firstMarker("reward", "crypt_spawn", "portal_spawn", "boss_spawn");
        if (cfg == null || at == null)
        {
            TorlaVelMod.LOGGER.warn("[Arènes] Coffre de récompense « {} » introuvable : aucun coffre posé.", chestName);
            return;
        }
        // The flag is set before the delayed placement. A later victory at this altar never
        // schedules another chest, even if this placement fails.
        ab.setArenaRewarded(true); // une fois par autel, même si la pose échoue
        ServerLevel lvl = s.level;
        BlockPos spot = s.free(at, null);
        // If no standing spot is found around the marker, the marker itself is used.
        BlockPos chestPos = spot != null ? spot : at;
        // 100 ticks is 5 seconds at the standard 20 ticks per second.
        DelayedActionScheduler.schedule(server, 100, () -> // 5 s plus tard
        {
            RouletteChestSpawner.placePermanent(lvl, chestPos, cfg);
            lvl.m_8767_(ParticleTypes.f_123810_, chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 1.0,
                    chestPos.m_123343_() + 0.5, 30, 0.4, 0.6, 0.4, 0.03);
            lvl.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 1.0F, 0.8F);
            // The distance is compared squared, so only players within 96 blocks of the chest get
            // the message.
            for (ServerPlayer p : lvl.m_6907_())
                if (p.m_20275_(chestPos.m_123341_(), chestPos.m_123342_(), chestPos.m_123343_()) < 96 * 96)
                    p.m_5661_(Component.m_237113_(WSLang.t("arena.reward_chest")), false);
        }, "arena reward chest");
    }
}

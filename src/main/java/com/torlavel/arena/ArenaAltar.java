package com.torlavel.arena;

import com.torlavel.altar.AltarBlock;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.altar.AltarManager;
import com.torlavel.altar.AltarRecipes;
import com.torlavel.altar.AltarStore;
import com.torlavel.altar.MonolithParts;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Liaison monolithe ↔ arène : l'autel posé au marqueur {@code monolith} porte la référence
 * de son arène, d'où sont tirés portes et marché.
 */
public final class ArenaAltar {
    private ArenaAltar() {}

    /**
     * Installe le monolithe au marqueur {@code monolith} de l'arène et lui attache la
     * référence de l'arène (id, rotation, origine).
     */
    public static void install(WorldGenLevel level, ArenaBlueprint bp, int ox, int oz, int y0,
                                Rotation rot, BoundingBox clip) {
        // Only the first monolith marker is used.
        List<BlockPos> m = bp.worldMarkers(ox, oz, y0, rot).get("monolith");
        if (m == null || m.isEmpty()) return;
        BlockPos pos = m.get(0);
        // A null clip means no clipping, as in the command path.
        if (clip != null && !clip.m_71051_(pos)) return;
        // Si les étages sortiraient de la zone découpée, seul l'autel est posé ;
        // sinon l'autel et ses deux étages.
        if (clip != null && !clip.m_71051_(pos.m_6630_(2))) {
            // The altar placed alone keeps its default facing and gets no parts.
            level.m_7731_(pos, ModBlocks.ALTAR_RUNIC.get().m_49966_(), Block.UPDATE_CLIENTS);
        } else {
            // A null facing means the altar keeps its default facing, so the arena rotation does
            // not turn it.
            MonolithParts.place(level, pos, null, Block.UPDATE_CLIENTS);
        }
        if (level.m_7702_(pos) instanceof AltarBlockEntity be) {
            // The rotation is stored as an ordinal, which is why readers clamp it to 0..3 before
            // indexing Rotation.values().
            be.setArena(bp.id, rot.ordinal(), ox, y0, oz);
        }
    }

    /** Autel verrouillé selon l'AltarStore ou parce qu'il porte une arène. */
    public static boolean isLocked(ServerLevel level, BlockPos pos) {
        AltarStore.AltarEntry e = AltarStore.get(level.m_46472_().m_135782_().toString(), pos);
        // A locked store entry is enough on its own.
        if (e != null && e.locked) return true;
        BlockEntity be = level.m_7702_(pos);
        // Any altar carrying an arena id is locked, even with no store entry.
        return be instanceof AltarBlockEntity ab && ab.arenaId() != null;
    }

    /** Portes fixes d'une arène kingdom, dans le frame monde, ou null s'il n'y en a pas. */
    public static List<HordeConfigMultiData.KingdomSettings.GatePoint> kingdomGates(
            ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof AltarBlockEntity ab) || ab.arenaId() == null) return null;
        ArenaBlueprint bp = ArenaBlueprint.load(ab.arenaId());
        if (bp == null || !bp.kingdom()) return null;
        List<BlockPos> g = bp.worldMarkers(ab.arenaOx(), ab.arenaOz(), ab.arenaY0(),
                Rotation.values()[ Math.max(0, Math.min(3, ab.arenaRot()))])
                .get("fixed_gates");
        if (g == null || g.isEmpty()) return null;
        List<HordeConfigMultiData.KingdomSettings.GatePoint> out = new ArrayList<>();
        for (BlockPos p : g) {
            HordeConfigMultiData.KingdomSettings.GatePoint gp =
                    new HordeConfigMultiData.KingdomSettings.GatePoint();
            gp.x = p.m_123341_(); gp.y = p.m_123342_(); gp.z = p.m_123343_();
            gp.facing = "monolith";
            out.add(gp);
        }
        return out;
    }

    /** Marqueurs du marché d'une arène kingdom, frame monde+rotation, ou null. */
    public record Market(List<BlockPos> merchants, List<BlockPos> chestSpots,
                         List<String> chestNames, String calmKey) {}
    public static Market market(ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof AltarBlockEntity ab) || ab.arenaId() == null) return null;
        ArenaBlueprint bp = ArenaBlueprint.load(ab.arenaId());
        if (bp == null || !bp.kingdom()) return null;
        Map<String, List<BlockPos>> m = bp.worldMarkers(ab.arenaOx(), ab.arenaOz(), ab.arenaY0(),
                Rotation.values()[Math.max(0, Math.min(3, ab.arenaRot()))]);
        List<BlockPos> merchants = m.getOrDefault("merchant_spawns", List.of());
        List<BlockPos> chests = m.getOrDefault("roulette_chest_spawns", List.of());
        // null only when both lists are empty; a market with merchants but no chests, or the
        // reverse, is still returned.
        if (merchants.isEmpty() && chests.isEmpty()) return null;
        return new Market(merchants, chests, bp.marketChests(), bp.calmKey());
    }

    /**
     * Adopte le monolithe d'une arène : l'enregistre dans l'AltarStore, verrouillé sur la
     * horde de l'arène, avec son style. Un autel déjà verrouillé n'est pas retouché.
     */
    public static void adopt(ServerLevel level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof AltarBlockEntity ab) || ab.arenaId() == null) return;
        String dim = level.m_46472_().m_135782_().toString();
        AltarStore.AltarEntry entry = AltarStore.get(dim, pos);
        // A locked entry is left as is, so once adopted an altar is never re-adopted.
        if (entry != null && entry.locked) return;
        ArenaBlueprint bp = ArenaBlueprint.load(ab.arenaId());
        // Without a horde name nothing is registered and the altar stays unlocked.
        if (bp == null || bp.hordeName.isBlank()) return;
        // An existing unlocked entry is reused, keeping its other fields apart from those set
        // below.
        if (entry == null) {
            entry = new AltarStore.AltarEntry(bp.hordeName, dim,
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), AltarBlock.AltarType.HORDE_TRIGGER.name());
        } else {
            entry.hordeName = bp.hordeName;
        }
        entry.locked = true;
        entry.arenaId = ab.arenaId();
        entry.zoneRadius = 0;
        AltarRecipes.Style style = AltarRecipes.getStyle(bp.hordeName);
        if (style != null) {
            // The style is applied only if the horde defines one, and before the entry is
            // registered.
            AltarManager.applyStyle(level, pos, entry, style.dye(), style.particles);
        }
        AltarStore.register(entry);
    }
}

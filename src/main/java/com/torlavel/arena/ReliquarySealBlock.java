package com.torlavel.arena;

import com.torlavel.horde.roulette.KeyPouch;
import com.torlavel.horde.roulette.SealedKey;
import com.torlavel.i18n.WSLang;
import com.torlavel.vestige.VestigeRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.joml.Vector3f;

/**
 * Le Sceau du reliquaire.
 *
 * Clic droit : il s'OUVRE si le joueur tient une Clef scellée (consommée
 * hors créatif) ou en a une dans sa bourse. Clef ABSENTE : il reste
 * fermé (son, message).
 *
 * Ouverture en onde : tous les sceaux reliés disparaissent l'un après
 * l'autre selon leur distance au sceau portant LOCK.
 *
 * Aucune entité ne peut le détruire.
 */
public class ReliquarySealBlock extends Block
{
    /** Marque le sceau d'où part l'onde d'ouverture. */
    public static final BooleanProperty LOCK =
        BooleanProperty.m_61465_("lock");

    /** En cours d'ouverture. */
    public static final BooleanProperty OPENING =
        BooleanProperty.m_61465_("opening");

    /**
     * RGB components in 0..1 and a particle scale of 1.2.
     */
    private static final DustParticleOptions GOLD =
        new DustParticleOptions(new Vector3f(1.0f, 0.78f, 0.20f), 1.2f);
    private static final DustParticleOptions PINK =
        new DustParticleOptions(new Vector3f(1.0f, 0.30f, 0.78f), 1.2f);

    public ReliquarySealBlock(BlockBehaviour.Properties props)
    {
        super(props);
        // A placed seal starts closed and is not the wave centre unless its state says so.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(LOCK, false).m_61124_(OPENING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b)
    {
        b.m_61104_(LOCK, OPENING);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level,
                                    BlockPos pos, Entity entity)
    {
        // No mob or projectile can break it, only a player.
        return false;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level,
                                     BlockPos pos, Player p, InteractionHand hand,
                                     BlockHitResult hit)
    {
        // The client only acknowledges the click. Keys are checked and spent on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Déjà en cours d'ouverture : rien.
        if (state.m_61143_(OPENING))
            return InteractionResult.CONSUME;

        ItemStack held = p.m_21120_(hand);
        boolean opens = false;
        // A held key takes priority. The pouch is only used when the hand holds none, and a
        // creative player keeps the held key.
        if (SealedKey.is(held))
        {
            if (!p.m_150110_().f_35937_) held.m_41774_(1);
            opens = true;
        }
        else if (KeyPouch.takeSealed(p))
        {
            opens = true;
        }
        if (!opens)
        {
            p.m_5661_(Component.m_237113_(WSLang.t("reliquary_seal.locked")), true);
            level.m_5594_(null, pos, SoundEvents.f_12055_,
                SoundSource.BLOCKS, 0.7f, 0.6f);
            return InteractionResult.CONSUME;
        }

        // The cast holds because client-side calls returned above.
        open((ServerLevel) level, pos);
        // Vestige réclamé autour du sceau ouvert.
        if (p instanceof ServerPlayer sp)
            VestigeRegistry.claimNear(sp, 2, pos, 30, "reliquaire_scelle");
        p.m_5661_(Component.m_237113_(WSLang.t("reliquary_seal.opened")), true);
        return InteractionResult.CONSUME;
    }

    /** Ouverture en onde par BFS depuis un sceau ; le centre sonne. */
    private void open(ServerLevel level, BlockPos start)
    {
        // 1. La composante de sceaux reliés (96 au plus).
        List<BlockPos> comp = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(start);
        seen.add(start);
        // The cap stops the search after 96 seals. Any further connected seals stay closed.
        while (!q.isEmpty() && comp.size() < 96)
        {
            BlockPos cur = q.poll();
            comp.add(cur);
            for (Direction d : Direction.values())
            {
                BlockPos nb = cur.m_121945_(d);
                // Positions that are not seals are still marked seen, so each is tested once.
                // Links are through the six faces only.
                if (seen.add(nb) && level.m_8055_(nb).m_60713_(this))
                    q.add(nb);
            }
        }
        // 2. Le centre = le sceau portant LOCK ; le sceau cliqué si aucun.
        BlockPos center = start;
        // If several seals carry LOCK, the last one found is the centre.
        for (BlockPos p : comp)
            if (level.m_8055_(p).m_61143_(LOCK)) center = p;
        // 3. L'onde : chaque sceau s'anime selon sa distance au centre.
        for (BlockPos p : comp)
        {
            double d = Math.sqrt(p.m_123331_(center));
            level.m_7731_(p, level.m_8055_(p).m_61124_(OPENING, true), 2);
            // Delay is 2 ticks plus 4 per block of distance: the centre goes at 2, a seal 1 block
            // away at 6, 3 blocks away at 14. Flag 2 updates clients without neighbour updates.
            level.m_186460_(p, this, 2 + (int) Math.round(d * 4.0));
        }
        level.m_5594_(null, center, SoundEvents.f_11794_,
            SoundSource.BLOCKS, 1.2f, 0.6f);
        level.m_5594_(null, center, SoundEvents.f_276532_,
            SoundSource.BLOCKS, 1.5f, 0.8f);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos,
                          RandomSource rnd)
    {
        // Only seals set to opening by the wave disappear on their scheduled tick.
        if (!state.m_61143_(OPENING)) return;
        // Le sceau disparaît dans une poussière dorée et rose.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_8767_(GOLD, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
            pos.m_123343_() + 0.5, 14, 0.4, 0.4, 0.4, 0.03);
        level.m_8767_(PINK, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
            pos.m_123343_() + 0.5, 14, 0.4, 0.4, 0.4, 0.03);
        level.m_5594_(null, pos, SoundEvents.f_144242_,
            SoundSource.BLOCKS, 0.8f, 1.2f);
    }
}

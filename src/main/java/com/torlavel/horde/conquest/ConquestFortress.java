package com.torlavel.horde.conquest;

import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.mutator.Mutator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Une forteresse du parcours, ancrée aux coordonnées fournies. */
public final class ConquestFortress {

  public final int n;
  public final FortressGen gen;
  /** Coin min. */
  public final BlockPos origin;
  /** Structure placée. */
  public boolean built;
  /** Type de la salle de la carte retenue (défaut : combat). */
  public ConquestMap.Type type = ConquestMap.Type.COMBAT;
  /** Malédiction / bénédiction rattachée. */
  public Mutator curse;
  public long seed;
  /** Objectifs instanciés. */
  public List<FortressGen.Objective> objectives;

  public ConquestFortress(int n, FortressGen gen, BlockPos origin) {
    this.n = n;
    this.gen = gen;
    this.origin = origin;
  }

  /** Passe de coordonnées gabarit → monde. */
  public BlockPos world(int x, int y, int z) {
    // Template offsets are added to the min corner, so (0,0,0) is origin.
    return origin.m_7918_(x, y, z);
  }

  public BlockPos min() {
    return origin;
  }

  public BlockPos max() {
    // Inclusive corner: a size of 32 spans origin to origin + 31.
    return origin.m_7918_(gen.sizeX - 1, gen.sizeY - 1, gen.sizeZ - 1);
  }

  /** Extrémité du pont. */
  public BlockPos bridgeEnd() {
    return world(gen.bridgeX, gen.bridgeY, gen.bridgeZ);
  }

  /** Point d'arrivée à l'entrée, 12 blocs avant l'extrémité du pont. */
  public BlockPos arrivalPoint() {
    // The arrival point is 12 blocks toward negative Z from the bridge end, still in template
    // coordinates.
    return world(gen.bridgeX, gen.bridgeY, gen.bridgeZ - 12);
  }

  /** Marche du sommet. */
  public BlockPos summit() {
    return world(gen.summitX, gen.summitY, gen.summitZ);
  }

  /** Boîte logique du gabarit. */
  public AABB box() {
    BlockPos lo = min(), hi = max();
    // One is added to each max coordinate so the box covers the last block entirely: size 32 gives
    // a width of 32.
    return new AABB(lo.m_123341_(), lo.m_123342_(), lo.m_123343_(),
        hi.m_123341_() + 1, hi.m_123342_() + 1, hi.m_123343_() + 1);
  }

  /** Couloir du pont. */
  public AABB bridgeCorridor() {
    BlockPos end = bridgeEnd();
    // The corridor is 5 blocks wide and tall around the bridge end. It runs from the origin's Z to
    // 2 blocks past the end.
    return new AABB(end.m_123341_() - 2, end.m_123342_() - 2, origin.m_123343_(),
        end.m_123341_() + 3, end.m_123342_() + 3, end.m_123343_() + 2);
  }
}

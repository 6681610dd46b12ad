/*
 * Hands out the small extras of kingdom roles: bonusDrop throws coins and ingots on the ground,
 * scrapCrate credits random wood, stone and iron to KingdomTreasury, and raiderChest places a
 * stocked chest near a breached gate and tells the player where it is. One shared unseeded Random
 * sets every random amount.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.altar.AltarDefense;
import com.torlavel.i18n.WSLang;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Petits à-côtés des vocations : butin bonus au sol, caisse de ferraille et coffre de pillard du
 * Récupérateur.
 */
public final class KingdomRoleExtras {

    private KingdomRoleExtras() {}

    private static final Random RNG = new Random();

    /** Butin bonus au sol : pièces (monnaie de la partie), lingots de fer et d'or. */
    public static void bonusDrop(ServerLevel l, double x, double y, double z, int coins, int iron, int gold) {
        // A null level drops nothing, and a count of zero or less skips that item because drop's
        // loop never runs.
        if (l == null) return;
        drop(l, x, y, z, AltarDefense.currencyItem(), coins);
        drop(l, x, y, z, Items.f_42416_, iron);
        drop(l, x, y, z, Items.f_42417_, gold);
    }

    private static void drop(ServerLevel l, double x, double y, double z, Item item, int n) {
        // Splits n into stacks of at most 64, each a separate entity at the same point: n = 150
        // gives stacks of 64, 64 and 22.
        while (n > 0) {
            ItemStack st = new ItemStack(item, Math.min(n, 64));
            n -= st.m_41613_();
            ItemEntity ie = new ItemEntity(l, x, y + 0.5, z, st);
            ie.m_32010_(10);
            l.m_7967_(ie);
        }
    }

    /** Caisse de ferraille : un peu de bois, de pierre et de fer pour le trésor. */
    public static void scrapCrate(ServerPlayer p) {
        // Credits nothing while the treasury is off, and each reward call announces its own gain
        // separately.
        if (p == null || !KingdomTreasury.active()) return;
        // nextInt(5) is 0..4, so wood and stone get 6 to 10 each, and iron with nextInt(3) gets 1
        // to 3.
        KingdomTreasury.reward(KingdomTreasury.Res.WOOD, 6 + RNG.nextInt(5), "voc.reason.scrap_crate");
        KingdomTreasury.reward(KingdomTreasury.Res.STONE, 6 + RNG.nextInt(5), "voc.reason.scrap_crate");
        KingdomTreasury.reward(KingdomTreasury.Res.IRON, 1 + RNG.nextInt(3), "voc.reason.scrap_crate");
    }

    /** Coffre de pillard : posé près d'une porte ennemie ouverte, rempli de butin. */
    public static void raiderChest(ServerPlayer p) {
        ServerLevel l = KingdomManager.level();
        if (p == null || l == null) return;
        List<KingdomManager.GateView> gates = KingdomManager.gates();
        BlockPos near = null;
        // Uses the first gate in list order that is breached but not destroyed, or else the
        // player's own position.
        for (KingdomManager.GateView g : gates) if (g.breached() && !g.destroyed()) { near = g.pos(); break; }
        if (near == null) near = p.m_20183_();
        // nextInt(9) - 4 spans -4..4, which puts the chest in a 9×9 square around that point.
        int x = near.m_123341_() + RNG.nextInt(9) - 4, z = near.m_123343_() + RNG.nextInt(9) - 4;
        BlockPos at = new BlockPos(x, l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        l.m_7731_(at, Blocks.f_50087_.m_49966_(), 3);
        // Fills slots 0 to 3 only if the placed block holds a Container, and the coin count ranges
        // from 8 to 16.
        if (l.m_7702_(at) instanceof Container c) {
            c.m_6836_(0, new ItemStack(AltarDefense.currencyItem(), 8 + RNG.nextInt(9)));
            c.m_6836_(1, new ItemStack(Items.f_42412_, 16));
            c.m_6836_(2, new ItemStack(Items.f_42416_, 3 + RNG.nextInt(4)));
            c.m_6836_(3, new ItemStack(Items.f_42436_, 1));
        }
        p.m_213846_(WSLang.c("kingdom.raider_chest", KingdomObjectives.dir8(at.m_123341_(), at.m_123343_()),
                at.m_123341_(), at.m_123342_(), at.m_123343_()));
    }
}

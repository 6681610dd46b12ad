package com.torlavel.horde.conquest;

import com.torlavel.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Le carnet d'offrande du Colporteur.
 * <p>
 * Une boîte de 27 emplacements (3×9) au-dessus de l'inventaire du joueur, avec
 * les données de jauge synchronisées. L'offrande est pesée à la fermeture.
 */
public class ConquestNookMenu extends AbstractContainerMenu {
    /**
     * Box slots are menu slots 0 to 26, and the shift-click logic relies on that range.
     */
    public static final int SLOTS = 27;

    /** Jauge courante (compteur d'offrande). */
    public static final int D_GAUGE = 0;
    /** Total de la jauge vers le prochain tirage. */
    public static final int D_SIZE = 1;
    /** Palier courant (1-3). */
    public static final int D_LEVEL = 2;
    /** Total offert (palier du joueur). */
    public static final int D_TOTAL = 3;
    /** Seuil du prochain palier (0 si palier max atteint). */
    public static final int D_NEXT = 4;

    /**
     * Slots are 18 pixels apart: the last column sits at x = 8 + 8 × 18 = 152, and the box rows
     * sit at y = 52, 70 and 88.
     */
    public static final int GRID_X = 8;
    public static final int GRID_Y = 52;
    public static final int INV_Y = 136;
    public static final int HOTBAR_Y = 194;

    public final Container box;
    public final net.minecraft.world.inventory.ContainerData data;

    public ConquestNookMenu(int id, Inventory playerInv, Container box,
                            net.minecraft.world.inventory.ContainerData data) {
        super(ModMenus.CONQUEST_NOOK.get(), id);
        this.box = box;
        this.data = data;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(box, c + r * 9, GRID_X + c * 18, GRID_Y + r * 18));
        // Menu slots 27 to 53 map to player inventory slots 9 to 35, and menu slots 54 to 62 map
        // to the hotbar slots 0 to 8.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(playerInv, c + r * 9 + 9, GRID_X + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; c++)
            m_38897_(new Slot(playerInv, c, GRID_X + c * 18, HOTBAR_Y));
        m_38884_(data);
    }

    /** CÔTÉ CLIENT. */
    public static ConquestNookMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // The buffer is not read; the box contents and gauge values reach the client through slot
        // and data synchronisation.
        return new ConquestNookMenu(id, inv, new SimpleContainer(SLOTS),
                new net.minecraft.world.inventory.SimpleContainerData(5));
    }

    /** Nombre d'objets posés dans la boîte, pas encore pesés. */
    public int pending() {
        int count = 0;
        // Every item is counted, including those that will be refused on closing.
        for (int i = 0; i < SLOTS; i++) count += box.m_8020_(i).m_41613_();
        return count;
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        Slot s = f_38839_.get(slot);
        if (!s.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = s.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (slot < SLOTS) {
            // From the box, items go to the player slots, filling from the end; from the player,
            // they go into the box. Returning EMPTY stops repeated shift-click moves.
            if (!m_38903_(stack, SLOTS, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 0, SLOTS, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) s.m_5852_(ItemStack.f_41583_);
        else s.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_6084_();
    }

    /** Pèse l'offrande à la fermeture du carnet. */
    @Override
    public void m_6877_(Player player) {
        // Only a server player with a SimpleContainer box is weighed, so the client's copy closes
        // without effect.
        super.m_6877_(player);
        if (player instanceof ServerPlayer sp && box instanceof net.minecraft.world.SimpleContainer sc)
            ConquestNook.sacrifice(sp, sc);
    }
}

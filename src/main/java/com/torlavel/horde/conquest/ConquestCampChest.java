/*
 * Stores each player's 27-slot camp chest as a list tag in their persistent data and opens it as a
 * chest menu when a server player in the conquest dimension right-clicks one particular block
 * type. onUse cancels the click, loads the saved stacks into a fresh container, and that container
 * writes its slots back through save when the menu closes. Other code can read the stored stacks
 * with contents or wipe them with clear.
 */
package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The camp chest: a 27-slot box per player, opened by right-clicking the matching block inside
 * the conquest dimension. Its contents live in the player's persisted data, not in the world.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestCampChest {
    private ConquestCampChest() {}

    /**
     * Key of the item list inside the "PlayerPersisted" sub-tag; save replaces it whole and clear
     * removes it.
     */
    private static final String KEY = "ws_conquest_camp_chest";

    private static CompoundTag pers(Player player) {
        CompoundTag forge = player.getPersistentData();
        // Writing the sub-tag back keeps a newly created empty tag attached, so later writes
        // through it are kept.
        CompoundTag data = forge.m_128469_("PlayerPersisted");
        forge.m_128365_("PlayerPersisted", data);
        return data;
    }

    /** The stored contents, empty stacks skipped. */
    public static List<ItemStack> contents(Player player) {
        List<ItemStack> out = new ArrayList<>();
        // Slot positions are not kept: stacks come back in saved order, packed from slot 0.
        for (Tag t : pers(player).m_128437_(KEY, 10)) {
            ItemStack s = ItemStack.m_41712_((CompoundTag) t);
            if (!s.m_41619_()) out.add(s);
        }
        return out;
    }

    /** Empties the stored contents. */
    public static void clear(Player player) {
        pers(player).m_128473_(KEY);
    }

    private static void save(Player player, SimpleContainer chest) {
        ListTag list = new ListTag();
        for (int i = 0; i < chest.m_6643_(); i++) {
            // Only non-empty slots are written, so gaps between stacks vanish on the next open.
            if (!chest.m_8020_(i).m_41619_()) list.add(chest.m_8020_(i).m_41739_(new CompoundTag()));
        }
        pers(player).m_128365_(KEY, list);
    }

    /**
     * HIGH priority runs this before lower-priority listeners; ConquestChests ignores clicks
     * already cancelled here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        if (!ConquestManager.inDim(player)) return;
        if (!e.getLevel().m_8055_(e.getPos()).m_60713_(Blocks.f_50265_)) return;
        e.setCanceled(true);                              // this block opens the camp chest instead
        // The event fires once per hand; open only for the main hand.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;

        SimpleContainer chest = new SimpleContainer(27) {
            @Override
            public void m_5785_(Player viewer) {   // saves whenever the menu closes
                super.m_5785_(viewer);
                save(viewer, this);
            }
        };
        List<ItemStack> saved = contents(player);
        // The index is capped at 27 because the container has only 27 slots.
        for (int i = 0; i < saved.size() && i < 27; i++) chest.m_6836_(i, saved.get(i));
        player.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.m_39237_(id, inv, chest),
                WSLang.c("conquest.camp_chest")));
        e.getLevel().m_5594_(null, e.getPos(), SoundEvents.f_11889_, SoundSource.BLOCKS, 0.6F, 1.0F);
    }
}

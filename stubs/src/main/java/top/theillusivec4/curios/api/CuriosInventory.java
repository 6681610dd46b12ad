// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** The curio slots of one entity; a changed slot posts CurioChangeEvent. A curio used in hand goes to a free slot. */
final class CuriosInventory implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    CuriosInventory(LivingEntity wearer, Collection<ISlotType> types) {
        this.wearer = wearer;
        for (ISlotType t : types) curios.put(t.getIdentifier(), new StacksHandler(t.getIdentifier(), t.getSize()));
    }

    /** A right click with an item that fits a free slot equips one of it there, and the use ends (server side). */
    @SubscribeEvent
    public static void equipFromUse(PlayerInteractEvent.RightClickItem e) {
        // Any item that fits a free slot is equipped on right click here; in Curios an item is
        // equipped from use only when its curio's canEquipFromUse returns true, which it does not
        // by default.
        if (e.getLevel().f_46443_ || !CuriosApi.inventory(e.getEntity()).equip(e.getItemStack())) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Puts one of the stack in the first empty slot of the types it fits: CurioEquipEvent decides (DENY refuses,
     * ALLOW forces), else the item's canEquip. True if it went in.
     */
    private boolean equip(ItemStack stack) {
        for (String id : CuriosApi.getItemStackSlots(stack, false).keySet()) {
            ICurioStacksHandler h = curios.get(id);
            for (int i = 0; h != null && i < h.getSlots(); i++) {
                if (!h.getStacks().getStackInSlot(i).m_41619_()) continue;
                SlotContext ctx = new SlotContext(id, wearer, i, false, true);
                CurioEquipEvent event = new CurioEquipEvent(stack, ctx);
                MinecraftForge.EVENT_BUS.post(event);
                if (event.getResult() == Event.Result.DENY
                        || event.getResult() == Event.Result.DEFAULT && !CuriosApi.getCurio(stack).canEquip(ctx, stack)) continue;
                h.getStacks().setStackInSlot(i, stack.m_255036_(1));
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    /** [{Identifier, Stacks: [{Slot, id, Count, tag}]}] */
    @Override
    public ListTag saveInventory(boolean clear) {
        ListTag out = new ListTag();
        for (ICurioStacksHandler h : curios.values()) {
            ListTag stacks = new ListTag();
            IDynamicStackHandler s = h.getStacks();
            for (int i = 0; i < s.getSlots(); i++) {
                ItemStack st = s.getStackInSlot(i);
                if (st.m_41619_()) continue;
                CompoundTag t = st.m_41739_(new CompoundTag());
                t.m_128405_("Slot", i);
                stacks.add(t);
                if (clear) s.setStackInSlot(i, ItemStack.f_41583_);
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Identifier", h.getIdentifier());
            entry.m_128365_("Stacks", stacks);
            out.add(entry);
        }
        return out;
    }

    @Override
    public void loadInventory(ListTag data) {
        for (int i = 0; i < data.size(); i++) {
            CompoundTag entry = data.m_128728_(i);
            ICurioStacksHandler h = curios.get(entry.m_128461_("Identifier"));
            if (h == null) continue;
            ListTag stacks = entry.m_128437_("Stacks", 10);
            for (int j = 0; j < stacks.size(); j++) {
                CompoundTag t = stacks.m_128728_(j);
                int slot = t.m_128451_("Slot");
                if (slot >= 0 && slot < h.getSlots()) h.getStacks().setStackInSlot(slot, ItemStack.m_41712_(t));
            }
        }
    }

    private final class StacksHandler implements ICurioStacksHandler, IDynamicStackHandler {
        private final String identifier;
        private final NonNullList<ItemStack> stacks;

        StacksHandler(String identifier, int size) {
            this.identifier = identifier;
            // The slot count is fixed when the handler is made; Curios' dynamic stack handlers can
            // grow or shrink as slot modifiers change.
            this.stacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.size();
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks.get(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            ItemStack from = stacks.get(slot);
            stacks.set(slot, stack);
            if (!same(from, stack)) {
                // Posted at once on every change, on either side; Curios posts CurioChangeEvent
                // from its server-side living tick, after comparing each slot with its stack from
                // the previous tick.
                MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(wearer, identifier, slot, from, stack));
            }
        }

        private boolean same(ItemStack a, ItemStack b) {
            if (a.m_41619_() && b.m_41619_()) return true;
            return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_() && Objects.equals(a.m_41783_(), b.m_41783_());
        }
    }
}

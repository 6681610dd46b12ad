// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import com.google.common.collect.Multimap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Curio slots: the slot types, the items registered as curios, and each living entity's slots. Slot types,
 * the slots of each entity type and the items of each slot (tag {@code curios:<slot>}) come from the data
 * (CuriosData), read again for each new server. Curios' handlers (CuriosInventory) join the Forge bus when
 * this class is first used: the mod reaches it only when Curios is loaded.
 */
public final class CuriosApi {
    private static final Map<Item, ICurioItem> CURIOS = new IdentityHashMap<>();
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();
    private static final ICurioItem DEFAULT = new ICurioItem() { };
    private static CuriosData data;
    private static MinecraftServer dataServer;

    static {
        MinecraftForge.EVENT_BUS.register(CuriosInventory.class);
    }

    private CuriosApi() {
    }

    /** The data of the running server (read at the first need after it starts). */
    private static synchronized CuriosData data() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (data == null || dataServer != server) {
            data = new CuriosData(server);
            dataServer = server;
        }
        return data;
    }

    public static synchronized void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    /** The behaviour of a stack as a curio: its registered one, else the default. */
    static synchronized ICurioItem getCurio(ItemStack stack) {
        return stack.m_41619_() ? DEFAULT : CURIOS.getOrDefault(stack.m_41720_(), DEFAULT);
    }

    public static synchronized Map<String, ISlotType> getSlots(boolean client) {
        Map<String, ISlotType> out = new LinkedHashMap<>();
        data().sizes.forEach((id, size) -> out.put(id, new SlotType(id, size)));
        return Collections.unmodifiableMap(out);
    }

    /** The slot types a stack fits in. */
    public static synchronized Map<String, ISlotType> getItemStackSlots(ItemStack stack, boolean client) {
        Map<String, ISlotType> out = new LinkedHashMap<>();
        if (stack.m_41619_()) return out;
        for (ISlotType type : getSlots(client).values()) {
            if (data().items.getOrDefault(type.getIdentifier(), Set.of()).contains(stack.m_41720_())) out.put(type.getIdentifier(), type);
        }
        return out;
    }

    /** The modifiers a stack gives in a slot: the item's own, then what CurioAttributeModifierEvent listeners make of them. */
    public static Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = getCurio(stack).getAttributeModifiers(slotContext, uuid, stack);
        CurioAttributeModifierEvent event = new CurioAttributeModifierEvent(stack, slotContext, uuid, base);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return LazyOptional.empty();
        CuriosInventory inv = inventory(entity);
        return LazyOptional.of(() -> inv);
    }

    /** The entity's slots: the slot types that the data gives its entity type. */
    static synchronized CuriosInventory inventory(LivingEntity entity) {
        return INVENTORIES.computeIfAbsent(entity, e -> {
            Set<String> ids = data().entities.getOrDefault(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()), Set.of());
            List<ISlotType> types = new ArrayList<>();
            for (ISlotType type : getSlots(false).values()) if (ids.contains(type.getIdentifier())) types.add(type);
            return new CuriosInventory(e, types);
        });
    }

    private record SlotType(String getIdentifier, int getSize) implements ISlotType {
    }
}

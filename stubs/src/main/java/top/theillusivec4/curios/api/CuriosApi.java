// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import com.google.common.collect.Multimap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Curio slots: the slot types, the items registered as curios, and each living entity's slots. An
 * item fits the slot types whose item tag {@code curios:<slot>} holds it.
 */
public final class CuriosApi {
    private static final Map<String, ISlotType> SLOTS = new LinkedHashMap<>();
    private static final Map<Item, ICurioItem> CURIOS = new IdentityHashMap<>();
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();
    private static final ICurioItem DEFAULT = new ICurioItem() { };

    private CuriosApi() {
    }

    /**
     * Adds a slot type (in the game, slot types come from data packs); entities made after get it.
     * A type already there takes the larger size.
     */
    public static synchronized void registerSlotType(String identifier, int size) {
        ISlotType old = SLOTS.get(identifier);
        int n = old == null ? size : Math.max(size, old.getSize());
        SLOTS.put(identifier, new SlotType(identifier, n));
    }

    public static synchronized void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    /** The behaviour of a stack as a curio: its registered one, else the default. */
    private static synchronized ICurioItem getCurio(ItemStack stack) {
        return stack.m_41619_() ? DEFAULT : CURIOS.getOrDefault(stack.m_41720_(), DEFAULT);
    }

    public static synchronized Map<String, ISlotType> getSlots(boolean client) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(SLOTS));
    }

    /** The slot types a stack fits in. */
    public static synchronized Map<String, ISlotType> getItemStackSlots(ItemStack stack, boolean client) {
        Map<String, ISlotType> out = new LinkedHashMap<>();
        if (stack.m_41619_()) return out;
        for (ISlotType type : SLOTS.values()) {
            TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", type.getIdentifier()));
            if (ForgeRegistries.ITEMS.tags().getTag(tag).contains(stack.m_41720_())) out.put(type.getIdentifier(), type);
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
        CuriosInventory inv;
        synchronized (CuriosApi.class) {
            inv = INVENTORIES.computeIfAbsent(entity, e -> new CuriosInventory(e, SLOTS.values()));
        }
        return LazyOptional.of(() -> inv);
    }

    private record SlotType(String getIdentifier, int getSize) implements ISlotType {
    }
}

// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/** The potion of a stack, kept as its id under "Potion" in the stack's NBT. */
public final class PotionUtils {
    private PotionUtils() {
    }

    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("Potion")) return Potions.EMPTY;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Potion"));
        Potion p = id == null ? null : BuiltInRegistries.f_256980_.m_7745_(id);
        return p == null ? Potions.EMPTY : p;
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        var id = BuiltInRegistries.f_256980_.m_7981_(potion);
        if (potion == Potions.EMPTY || id == null) stack.m_41749_("Potion");
        else stack.m_41784_().m_128359_("Potion", id.toString());
        return stack;
    }

    /** The effects of the stack's potion, then its own ("CustomPotionEffects"). */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> out = new ArrayList<>(m_43579_(stack).m_43488_());
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            ListTag list = tag.m_128437_("CustomPotionEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (e != null) out.add(e);
            }
        }
        return out;
    }

    /** Adds effects of the stack's own, kept under "CustomPotionEffects". */
    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (effects.isEmpty()) return stack;
        CompoundTag tag = stack.m_41784_();
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        if (!tag.m_128425_("CustomPotionEffects", 9)) tag.m_128365_("CustomPotionEffects", list);
        for (MobEffectInstance e : effects) list.add(e.m_19555_(new CompoundTag()));
        return stack;
    }
}

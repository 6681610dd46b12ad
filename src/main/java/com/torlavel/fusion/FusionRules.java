package com.torlavel.fusion;

import com.torlavel.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Règles de fusion du Fusion Furnace, avec <b>repli sans Curios</b> : sans Curios,
 * rien n'est une relique et aucun slot commun n'est trouvé. Avec Curios, reliques et
 * compatibilité de slot commun (logique dans {@link FusionCurios}).
 */
public final class FusionRules {

    private FusionRules() {}

    /**
     * This must be true before FusionCurios is used, so the Curios API is only reached when it is
     * loaded.
     */
    public static boolean curios() { return ModList.get().isLoaded("curios"); }

    /** Vrai si {@code st} est une relique Curios (hors la fantôme). */
    public static boolean isRelic(ItemStack st, boolean client) {
        // Without Curios, or for an empty stack, the result is false. curios() is tested first so
        // FusionCurios is never called without Curios.
        return !st.isEmpty() && curios() && !FusionCurios.slots(st, client).isEmpty();
    }

    /** Un slot commun aux deux, ou {@code null}. Sans Curios : {@code null}. */
    public static String sameSlot(ItemStack a, ItemStack b, boolean client) {
        if (a.isEmpty() || b.isEmpty() || !curios()) return null;
        return FusionCurios.commonSlot(a, b, client);
    }

    /** Items différents (comparés par identifiant de registre). */
    public static boolean different(ItemStack a, ItemStack b) {
        // False when either stack is empty or the first item has no registry key.
        return !a.isEmpty() && !b.isEmpty()
                && BuiltInRegistries.ITEM.getKey(a.getItem()) != null
                && !BuiltInRegistries.ITEM.getKey(a.getItem())
                    .equals(BuiltInRegistries.ITEM.getKey(b.getItem()));
    }

    /** Aucun des deux n'est déjà une fusionnée. */
    public static boolean neverFused(ItemStack a, ItemStack b) {
        // Both stacks must be non-empty, and neither may already be a fused relic.
        return !a.isEmpty() && !b.isEmpty()
                && !FusedRelic.isFused(a) && !FusedRelic.isFused(b);
    }

    public static boolean isCatalyst(ItemStack st) {
        return st.is(ModItems.FUSION_CATALYST.get());
    }
}

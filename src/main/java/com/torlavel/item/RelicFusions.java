package com.torlavel.item;

import com.torlavel.registry.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/**
 * Fusions des reliques LÉGENDAIRES : deux reliques parentes donnent une légendaire qui porte les
 * effets de ses deux parentes, un niveau au-dessus du sien ({@link #parentLevel}).
 */
public final class RelicFusions {

    private RelicFusions() {}

    /** Deux parentes {@code a} + {@code b} → la légendaire {@code result}. */
    public record Fusion(Supplier<? extends Item> a, Supplier<? extends Item> b, Supplier<? extends Item> result) {}

    /** Dé + Sceau → Destin de la Faille ; Trophée + Cœur → Couronne du Titan. */
    public static List<Fusion> all() {
        return List.of(
                new Fusion(ModItems.DE_FAILLE, ModItems.SCEAU_TITAN, ModItems.DESTIN_FAILLE),
                new Fusion(ModItems.TROPHEE_TITAN, ModItems.COEUR_TITAN, ModItems.COURONNE_TITAN));
    }

    /** La fusion dont {@code result} est la légendaire, ou null. */
    public static Fusion ofResult(Item result) {
        if (result == null) return null;
        for (Fusion f : all()) if (f.result().get() == result) return f;
        return null;
    }

    /** Niveau auquel une légendaire de niveau {@code tier} porte ses parentes : un au-dessus (0 si non portée). */
    public static int parentLevel(int tier) {
        return tier <= 0 ? 0 : tier + 1;
    }
}

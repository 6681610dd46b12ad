package com.torlavel.registry;

import com.torlavel.horde.conquest.KnowledgeRecipe;
import com.torlavel.item.ElixirRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the mod's custom recipe serializers. */
public final class ModRecipes {

    private ModRecipes() {}

    /**
     * Entries use the torlavel namespace, so the ids become torlavel:elixir_combine and
     * torlavel:knowledge, and recipe JSON must name those.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "torlavel");

    /** Serializer for the elixir combining crafting recipe. */
    public static final RegistryObject<RecipeSerializer<ElixirRecipe>> ELIXIR_COMBINE =
            SERIALIZERS.register("elixir_combine",
                    () -> new SimpleCraftingRecipeSerializer<>(ElixirRecipe::new));

    /** Serializer for {@code torlavel:knowledge} recipes. */
    public static final RegistryObject<RecipeSerializer<KnowledgeRecipe>>
            KNOWLEDGE = SERIALIZERS.register("knowledge",
                    KnowledgeRecipe.Serializer::new);

    /**
     * Call with the mod event bus during mod construction; until registration fires,
     * ELIXIR_COMBINE and KNOWLEDGE hold no serializer.
     */
    public static void register(IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }
}

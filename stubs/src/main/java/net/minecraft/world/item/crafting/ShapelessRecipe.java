// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe that takes its ingredients in any order. */
public class ShapelessRecipe implements CraftingRecipe {
    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    /**
     * The id is not kept here, unlike Minecraft, whose recipe stores it.
     */
    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result,
                           NonNullList<Ingredient> ingredients) {
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public String m_6076_() {
        return group;
    }

    @Override
    public CraftingBookCategory m_245232_() {
        return category;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeSerializer.f_44077_;
    }

    /** Every ingredient takes exactly one distinct non-empty stack of the grid. */
    public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) stacks.add(grid.m_8020_(i));
        if (stacks.size() != ingredients.size()) return false;
        return assign(0, stacks, new boolean[stacks.size()]);
    }

    private boolean assign(int ing, List<ItemStack> stacks, boolean[] used) {
        if (ing == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (used[i] || !ingredients.get(ing).test(stacks.get(i))) continue;
            used[i] = true;
            if (assign(ing + 1, stacks, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return container instanceof CraftingContainer grid && m_5818_(grid, level);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width * height >= ingredients.size();
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            String group = json.has("group") ? json.get("group").getAsString() : "";
            CraftingBookCategory cat = CraftingBookCategory.byName(json.has("category") ? json.get("category").getAsString() : "misc");
            List<Ingredient> ings = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("ingredients")) {
                Ingredient ing = Ingredient.m_43917_(e);
                if (!ing.m_43947_()) ings.add(ing);
            }
            // No check here for an empty or oversized ingredient list, both of which Minecraft's
            // reader rejects.
            NonNullList<Ingredient> list = NonNullList.m_122780_(ings.size(), Ingredient.f_43901_);
            for (int i = 0; i < ings.size(); i++) list.set(i, ings.get(i));
            JsonObject r = json.getAsJsonObject("result");
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(r.get("item").getAsString()));
            // An unknown result item gives an empty stack here, while Minecraft rejects the
            // recipe.
            ItemStack result = item == null ? ItemStack.f_41583_ : new ItemStack(item, r.has("count") ? r.get("count").getAsInt() : 1);
            return new ShapelessRecipe(id, group, cat, result, list);
        }

        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String group = buf.m_130277_();
            CraftingBookCategory cat = CraftingBookCategory.values()[buf.m_130242_()];
            int n = buf.m_130242_();
            NonNullList<Ingredient> list = NonNullList.m_122780_(n, Ingredient.f_43901_);
            for (int i = 0; i < n; i++) list.set(i, Ingredient.m_43940_(buf));
            Item item = BuiltInRegistries.f_257033_.m_7745_(buf.m_130281_());
            int count = buf.m_130242_();
            return new ShapelessRecipe(id, group, cat, item == null ? ItemStack.f_41583_ : new ItemStack(item, count), list);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe recipe) {
            buf.m_130070_(recipe.group);
            buf.m_130130_(recipe.category.ordinal());
            buf.m_130130_(recipe.ingredients.size());
            for (Ingredient i : recipe.ingredients) i.m_43923_(buf);
            // Only the result's item and count are written and read back here, while Minecraft
            // sends the whole stack with its tag.
            buf.m_130085_(BuiltInRegistries.f_257033_.m_7981_(recipe.result.m_41720_()));
            buf.m_130130_(recipe.result.m_41613_());
        }
    }
}

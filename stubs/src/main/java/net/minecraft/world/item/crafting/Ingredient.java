// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What one slot of a recipe accepts: any of a list of items. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of());

    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = List.copyOf(items);
    }

    public static Ingredient m_43929_(ItemLike... items) {
        List<Item> out = new ArrayList<>();
        for (ItemLike i : items) out.add(i.m_5456_());
        return new Ingredient(out);
    }

    public ItemStack[] m_43908_() {
        ItemStack[] out = new ItemStack[items.size()];
        for (int i = 0; i < out.length; i++) out[i] = new ItemStack(items.get(i));
        return out;
    }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient rejects an empty stack here, while vanilla's empty ingredient
        // accepts one.
        return stack != null && !stack.m_41619_() && items.contains(stack.m_41720_());
    }

    public boolean m_43947_() {
        return items.isEmpty();
    }

    /** One {"item": id} object, or an array of them. */
    public static Ingredient m_43917_(JsonElement json) {
        List<Item> out = new ArrayList<>();
        JsonArray arr = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        if (!json.isJsonArray()) arr.add(json);
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            // Entries without "item", such as tags, are skipped and unknown items dropped, where
            // vanilla reads tags and throws on bad entries.
            if (!o.has("item")) continue;
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(o.get("item").getAsString()));
            if (item != null) out.add(item);
        }
        return new Ingredient(out);
    }

    public void m_43923_(FriendlyByteBuf buf) {
        buf.m_130130_(items.size());
        for (Item i : items) buf.m_130085_(BuiltInRegistries.f_257033_.m_7981_(i));
    }

    public static Ingredient m_43940_(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(buf.m_130281_());
            if (item != null) out.add(item);
        }
        return new Ingredient(out);
    }
}

package com.torlavel.horde.conquest;

import com.google.gson.JsonObject;
import com.torlavel.registry.ModRecipes;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A Conquest knowledge recipe: an ordinary shapeless recipe that only {@link #matches} on the server,
 * and only for a crafting container whose player knows this recipe's banner at its {@link #level}.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public class KnowledgeRecipe extends ShapelessRecipe
{
    /**
     * Banner and level the player must know for this recipe to match.
     */
    public final ConquestBanner banner;
    public final int level;

    public KnowledgeRecipe(ResourceLocation id, String group, CraftingBookCategory cat, ItemStack result,
                           NonNullList<Ingredient> ings, ConquestBanner banner, int level)
    {
        super(id, group, cat, result, ings);
        this.banner = banner;
        this.level = level;
    }

    /**
     * Track which player owns each open crafting container, so {@link #matches} (which only receives
     * the container, not the player) can check that player's clan knowledge. Entries drop with the
     * container.
     */
    private static final Map<Container, UUID> OWNER = new WeakHashMap<>();

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open e)
    {
        // Every crafting container found in the opened menu's slots is mapped to the opening
        // player.
        for (Slot s : e.getContainer().f_38839_)
            if (s.f_40218_ instanceof CraftingContainer c)
                OWNER.put(c, e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e)
    {
        // On a server-side join, the crafting grid of the player's own inventory menu is mapped to
        // that player as well.
        if (!e.getLevel().m_5776_() && e.getEntity() instanceof Player p)
            for (Slot s : p.f_36095_.f_38839_)
                if (s.f_40218_ instanceof CraftingContainer c)
                    OWNER.put(c, p.m_20148_());
    }

    @Override
    public boolean m_5818_(CraftingContainer c, Level lvl)
    {
        // The client never matches. The vanilla ingredient check runs before any owner lookup.
        if (lvl.f_46443_ || !super.m_5818_(c, lvl)) return false; // knowledge is only checked server-side
        // An unrecorded container or an offline owner means no match.
        UUID id = OWNER.get(c);
        ServerPlayer p = (id != null && lvl.m_7654_() != null)
                ? lvl.m_7654_().m_6846_().m_11259_(id) : null;
        return p != null && ConquestStandards.knows(p, banner, level);
    }

    @Override
    public RecipeSerializer<?> m_7707_()
    {
        return ModRecipes.KNOWLEDGE.get();
    }

    /** The crafted result, independent of any container. */
    public ItemStack result()
    {
        return super.m_8043_(RegistryAccess.f_243945_);
    }

    /** JSON form: a vanilla shapeless recipe plus optional {@code "banner"} (default warrior) and {@code "level"} (default 1). */
    public static class Serializer implements RecipeSerializer<KnowledgeRecipe>
    {
        @Override
        public KnowledgeRecipe m_6729_(ResourceLocation id, JsonObject json)
        {
            // The vanilla shapeless parser reads group, category, result and ingredients. Its
            // recipe is then rebuilt as a KnowledgeRecipe.
            ShapelessRecipe base = RecipeSerializer.f_44077_.m_6729_(id, json);
            // Without "banner" the warrior banner is used. Without "level" the level is 1.
            ConquestBanner b = ConquestBanner.byId(json.has("banner") ? json.get("banner").getAsString() : "warrior");
            int lv = json.has("level") ? json.get("level").getAsInt() : 1;
            return new KnowledgeRecipe(id, base.m_6076_(), base.m_245232_(),
                    base.m_8043_(RegistryAccess.f_243945_), base.m_7527_(), b, lv);
        }

        @Override
        public KnowledgeRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf)
        {
            ShapelessRecipe base = RecipeSerializer.f_44077_.m_8005_(id, buf);
            // Read order must mirror the write: the shapeless base, then the banner id (at most 32
            // chars), then the level.
            ConquestBanner b = ConquestBanner.byId(buf.m_130136_(32));
            int lv = buf.m_130242_();
            return new KnowledgeRecipe(id, base.m_6076_(), base.m_245232_(),
                    base.m_8043_(RegistryAccess.f_243945_), base.m_7527_(), b, lv);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, KnowledgeRecipe r)
        {
            RecipeSerializer.f_44077_.m_6178_(buf, r);
            // Keep this order in step with the network read above.
            buf.m_130072_(r.banner.id, 32);
            buf.m_130130_(r.level);
        }
    }
}

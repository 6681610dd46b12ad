// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

/**
 * The vanilla items the mod names. An item takes the class the mod checks it against (swords,
 * bows, armour by slot...); its id is the game's own.
 */
public final class Items {
    /**
     * Blocks such as this are plain items here, not block items as in vanilla, so using one on a
     * block places nothing.
     */
    public static final Item f_151020_ = register("deepslate_bricks", new Item(new Item.Properties()));
    public static final Item f_151034_ = register("deepslate", new Item(new Item.Properties()));
    public static final Item f_151035_ = register("cobbled_deepslate", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41905_ = register("stone", new Item(new Item.Properties()));
    public static final Item f_42018_ = register("stone_bricks", new Item(new Item.Properties()));
    public static final Item f_42146_ = register("anvil", new Item(new Item.Properties()));
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4f, new Item.Properties()));
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8f, new Item.Properties()));
    public static final Item f_42386_ = register("iron_axe", new AxeItem(Tiers.IRON, 6.0f, -3.1f, new Item.Properties()));
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(5).m_38758_(0.6f).m_38767_())));
    public static final Item f_42408_ = register("leather_chestplate", armor(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42419_ = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item f_42420_ = register("wooden_sword", new SwordItem(Tiers.WOOD, 3, -2.4f, new Item.Properties()));
    public static final Item f_42425_ = register("stone_sword", new SwordItem(Tiers.STONE, 3, -2.4f, new Item.Properties()));
    /**
     * Vanilla golden apples also grant regeneration and absorption when eaten; these food
     * properties carry no effects, and the same goes for the enchanted apple below.
     */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties().m_41497_(Rarity.RARE).m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(1.2f).m_38765_().m_38767_())));
    public static final Item f_42437_ = register("enchanted_golden_apple", new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(1.2f).m_38765_().m_38767_())));
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42448_ = register("lava_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42463_ = register("leather_boots", armor(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS));
    public static final Item f_42464_ = register("chainmail_helmet", armor(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET));
    public static final Item f_42465_ = register("chainmail_chestplate", armor(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42468_ = register("iron_helmet", armor(ArmorMaterials.IRON, ArmorItem.Type.HELMET));
    public static final Item f_42469_ = register("iron_chestplate", armor(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42470_ = register("iron_leggings", armor(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS));
    public static final Item f_42471_ = register("iron_boots", armor(ArmorMaterials.IRON, ArmorItem.Type.BOOTS));
    public static final Item f_42473_ = register("diamond_chestplate", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42477_ = register("golden_chestplate", armor(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42518_ = register("slime_ball", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42545_ = register("ender_eye", new Item(new Item.Properties()));
    /**
     * Vanilla makes cooked beef, rotten flesh and spider eye edible; here they have no food
     * properties, so right-clicking them passes.
     */
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties()));
    /**
     * Vanilla stacks ender pearls to 16; the default properties here allow 64.
     */
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties()));
    public static final Item f_42585_ = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42591_ = register("spider_eye", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42680_ = register("player_head", new Item(new Item.Properties()));
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    public static final Item f_42736_ = register("splash_potion", new SplashPotionItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    /**
     * Vanilla's totem stacks to one and is uncommon; here it stacks to 64 and is common.
     */
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties()));
    public static final Item f_42754_ = register("crying_obsidian", new Item(new Item.Properties()));
    public static final Item f_42755_ = register("blackstone", new Item(new Item.Properties()));

    // Vanilla items the mod's code and data name only by id and checks by class: potion, weapons, armour.
    static {
        register("potion", new PotionItem(new Item.Properties().m_41487_(1)));
        register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4f, new Item.Properties()));
        register("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4f, new Item.Properties()));
        register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4f, new Item.Properties()));
        register("stone_axe", new AxeItem(Tiers.STONE, 7.0f, -3.2f, new Item.Properties()));
        register("golden_axe", new AxeItem(Tiers.GOLD, 6.0f, -3.0f, new Item.Properties()));
        register("diamond_axe", new AxeItem(Tiers.DIAMOND, 5.0f, -3.0f, new Item.Properties()));
        register("netherite_axe", new AxeItem(Tiers.NETHERITE, 5.0f, -3.0f, new Item.Properties()));
        register("leather_helmet", armor(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET));
        register("leather_leggings", armor(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS));
        register("golden_helmet", armor(ArmorMaterials.GOLD, ArmorItem.Type.HELMET));
        register("diamond_helmet", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET));
        register("diamond_leggings", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS));
        register("diamond_boots", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS));
        // Vanilla netherite gear and scrap resist fire; these default properties leave that out.
        register("netherite_helmet", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET));
        register("netherite_chestplate", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE));
        register("netherite_leggings", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS));
        register("netherite_boots", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS));
    }

    // Vanilla items the mod's code and data name only by id (loot, equipment, rewards, icons): plain items.
    static {
        // Each id not yet registered becomes a plain common item stacking to 64, while vanilla
        // makes many of them food, blocks, single stacks or rarer items, such as the apple, the
        // chest and the enchanted book.
        for (String id : java.util.List.of(
                "amethyst_cluster", "apple", "baked_potato", "barrier", "beacon", "bell", "blaze_powder",
                "book", "candle", "chain", "chest", "clock", "compass", "cooked_chicken", "cooked_cod",
                "cooked_porkchop", "cracked_deepslate_bricks", "dragon_head", "echo_shard", "enchanted_book",
                "end_crystal", "experience_bottle", "flowering_azalea", "glowstone_dust", "golden_carrot",
                "ink_sac", "iron_door", "iron_ore", "knowledge_book", "lantern", "lodestone", "name_tag",
                "nether_star", "oak_log", "pumpkin_pie", "purple_stained_glass", "raw_iron", "skeleton_skull",
                "sunflower", "tinted_glass", "torch", "white_banner", "wither_skeleton_skull", "writable_book")) {
            if (!BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(id))) register(id, new Item(new Item.Properties()));
        }
    }

    private Items() {
    }

    private static Item armor(ArmorMaterial material, ArmorItem.Type type) {
        return new ArmorItem(material, type, new Item.Properties());
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.f_257033_.register(new ResourceLocation(name), item);
        return item;
    }
}

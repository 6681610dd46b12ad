// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

/**
 * The vanilla items the mod names. An item takes the class the mod checks it against (swords,
 * bows, armour by slot...); its id is the one the mod's own text gives it, else its field name.
 */
public final class Items {
    public static final Item f_151020_ = register("f_151020_", new Item(new Item.Properties()));
    public static final Item f_151034_ = register("f_151034_", new Item(new Item.Properties()));
    public static final Item f_151035_ = register("f_151035_", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41905_ = register("f_41905_", new Item(new Item.Properties()));
    public static final Item f_42018_ = register("f_42018_", new Item(new Item.Properties()));
    public static final Item f_42146_ = register("f_42146_", new Item(new Item.Properties()));
    public static final Item f_42383_ = register("f_42383_", new SwordItem(Tiers.IRON, 3, -2.4f, new Item.Properties()));
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8f, new Item.Properties()));
    public static final Item f_42386_ = register("f_42386_", new AxeItem(Tiers.IRON, 6.0f, -3.1f, new Item.Properties()));
    public static final Item f_42401_ = register("f_42401_", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("f_42402_", new Item(new Item.Properties()));
    public static final Item f_42403_ = register("f_42403_", new Item(new Item.Properties()));
    public static final Item f_42406_ = register("f_42406_", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(5).m_38758_(0.6f).m_38767_())));
    public static final Item f_42408_ = register("f_42408_", armor(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42415_ = register("f_42415_", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42419_ = register("f_42419_", new Item(new Item.Properties()));
    public static final Item f_42420_ = register("f_42420_", new SwordItem(Tiers.WOOD, 3, -2.4f, new Item.Properties()));
    public static final Item f_42425_ = register("f_42425_", new SwordItem(Tiers.STONE, 3, -2.4f, new Item.Properties()));
    public static final Item f_42436_ = register("f_42436_", new Item(new Item.Properties().m_41497_(Rarity.RARE).m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(1.2f).m_38765_().m_38767_())));
    public static final Item f_42437_ = register("f_42437_", new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(1.2f).m_38765_().m_38767_())));
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42448_ = register("lava_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42451_ = register("f_42451_", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("f_42454_", new Item(new Item.Properties()));
    public static final Item f_42463_ = register("f_42463_", armor(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS));
    public static final Item f_42464_ = register("f_42464_", armor(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET));
    public static final Item f_42465_ = register("f_42465_", armor(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42468_ = register("f_42468_", armor(ArmorMaterials.IRON, ArmorItem.Type.HELMET));
    public static final Item f_42469_ = register("f_42469_", armor(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42470_ = register("iron_leggings", armor(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS));
    public static final Item f_42471_ = register("iron_boots", armor(ArmorMaterials.IRON, ArmorItem.Type.BOOTS));
    public static final Item f_42473_ = register("f_42473_", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE));
    public static final Item f_42477_ = register("f_42477_", new Item(new Item.Properties()));
    public static final Item f_42500_ = register("f_42500_", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("f_42516_", new Item(new Item.Properties()));
    public static final Item f_42518_ = register("f_42518_", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("f_42534_", new Item(new Item.Properties()));
    public static final Item f_42545_ = register("f_42545_", new Item(new Item.Properties()));
    public static final Item f_42580_ = register("f_42580_", new Item(new Item.Properties()));
    public static final Item f_42583_ = register("f_42583_", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("f_42584_", new Item(new Item.Properties()));
    public static final Item f_42585_ = register("f_42585_", new Item(new Item.Properties()));
    public static final Item f_42590_ = register("f_42590_", new Item(new Item.Properties()));
    public static final Item f_42591_ = register("f_42591_", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42680_ = register("f_42680_", new Item(new Item.Properties()));
    public static final Item f_42717_ = register("f_42717_", new CrossbowItem(new Item.Properties().m_41503_(465)));
    public static final Item f_42736_ = register("f_42736_", new SplashPotionItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    public static final Item f_42747_ = register("f_42747_", new Item(new Item.Properties()));
    public static final Item f_42754_ = register("f_42754_", new Item(new Item.Properties()));
    public static final Item f_42755_ = register("f_42755_", new Item(new Item.Properties()));

    // Vanilla items the mod's data files name only by id (the roulette chests' rewards): plain items.
    static {
        for (String id : new String[] {"diamond", "golden_apple", "netherite_scrap", "lapis_lazuli",
                "experience_bottle", "amethyst_shard", "enchanted_golden_apple"}) {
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

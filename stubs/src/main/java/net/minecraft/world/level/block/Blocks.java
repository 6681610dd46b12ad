// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla blocks the mod names. A block takes the class whose properties the mod sets on it;
 * its id is the game's own.
 */
public final class Blocks {
    public static final Block f_152468_ = register("deepslate_iron_ore", new Block(p()));
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(p().m_60955_()));
    public static final Block f_152471_ = register("flowering_azalea_leaves", new LeavesBlock(p().m_60955_()));
    public static final Block f_152475_ = register("glow_lichen", new GlowLichenBlock(p()));
    public static final Block f_152477_ = register("lava_cauldron", new Block(p()));
    public static final Block f_152479_ = register("deepslate_emerald_ore", new Block(p()));
    public static final Block f_152480_ = register("light", new LightBlock(p().m_60910_().m_60953_(s -> s.m_61143_(LightBlock.f_153657_))));
    public static final Block f_152481_ = register("dirt_path", new Block(p()));
    public static final Block f_152482_ = register("candle", new CandleBlock(p().m_60955_().m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
    public static final Block f_152490_ = register("amethyst_block", new Block(p()));
    public static final Block f_152491_ = register("budding_amethyst", new Block(p()));
    public static final Block f_152492_ = register("amethyst_cluster", new Block(p()));
    public static final Block f_152493_ = register("large_amethyst_bud", new Block(p()));
    public static final Block f_152496_ = register("tuff", new Block(p()));
    public static final Block f_152497_ = register("calcite", new Block(p()));
    public static final Block f_152498_ = register("tinted_glass", new Block(p()));
    public static final Block f_152541_ = register("azalea", new Block(p()));
    public static final Block f_152542_ = register("flowering_azalea", new Block(p()));
    public static final Block f_152543_ = register("moss_carpet", new Block(p()));
    public static final Block f_152544_ = register("moss_block", new Block(p()));
    public static final Block f_152548_ = register("hanging_roots", new Block(p()));
    public static final Block f_152549_ = register("rooted_dirt", new Block(p()));
    public static final Block f_152550_ = register("deepslate", new Block(p()));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(p()));
    public static final Block f_152555_ = register("polished_deepslate", new Block(p()));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(p()));
    public static final Block f_152562_ = register("deepslate_tile_wall", new Block(p()));
    public static final Block f_152588_ = register("pointed_dripstone", new PointedDripstoneBlock(p().m_60955_()));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(p()));
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(p()));
    public static final Block f_152595_ = register("cracked_deepslate_tiles", new Block(p()));
    public static final Block f_152597_ = register("smooth_basalt", new Block(p()));
    public static final Block f_152598_ = register("raw_iron_block", new Block(p()));
    public static final Block f_220843_ = register("packed_mud", new Block(p()));
    public static final Block f_220860_ = register("verdant_froglight", new Block(p()));
    public static final Block f_220861_ = register("pearlescent_froglight", new Block(p()));
    public static final Block f_271197_ = register("decorated_pot", new Block(p()));
    /**
     * Water and lava here are blocks with no level property, so every state gives the fluid's
     * source state, unlike Minecraft's liquid block, whose level property selects flowing states.
     */
    public static final Block f_49990_ = register("water", fluid(Fluids.f_76193_));
    public static final Block f_49991_ = register("lava", fluid(Fluids.f_76195_));
    public static final Block f_49992_ = register("sand", new Block(p()));
    public static final Block f_49993_ = register("red_sand", new Block(p()));
    public static final Block f_49994_ = register("gravel", new Block(p()));
    public static final Block f_49996_ = register("iron_ore", new Block(p()));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(p()));
    /**
     * These two logs are plain blocks with no axis state, unlike Minecraft, where every log is a
     * rotated pillar with an axis, as the spruce and oak logs are here.
     */
    public static final Block f_50002_ = register("jungle_log", new Block(p()));
    public static final Block f_50004_ = register("dark_oak_log", new Block(p()));
    public static final Block f_50005_ = register("stripped_spruce_log", new Block(p()));
    public static final Block f_50009_ = register("stripped_dark_oak_log", new Block(p()));
    public static final Block f_50016_ = register("air", new Block(p().m_60996_().m_60910_().m_280574_()));
    public static final Block f_50033_ = register("cobweb", new Block(p()));
    /**
     * Grass and fern here are plain blocks without the no-collision and replaceable settings,
     * unlike Minecraft, where they have no collision and give way when a block is placed into
     * them.
     */
    public static final Block f_50034_ = register("grass", new Block(p()));
    public static final Block f_50035_ = register("fern", new Block(p()));
    public static final Block f_50041_ = register("white_wool", new Block(p()));
    public static final Block f_50042_ = register("orange_wool", new Block(p()));
    public static final Block f_50049_ = register("stripped_dark_oak_wood", new Block(p()));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(p().m_60955_()));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(p().m_60955_()));
    /**
     * Jungle leaves are a plain block here, without the distance and persistent states that
     * Minecraft's leaves, and the other leaves here, carry.
     */
    public static final Block f_50053_ = register("jungle_leaves", new Block(p()));
    public static final Block f_50058_ = register("glass", new Block(p()));
    public static final Block f_50062_ = register("sandstone", new Block(p()));
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(p()));
    public static final Block f_50064_ = register("cut_sandstone", new Block(p()));
    public static final Block f_50069_ = register("stone", new Block(p()));
    public static final Block f_50074_ = register("gold_block", new Block(p()));
    public static final Block f_50075_ = register("iron_block", new Block(p()));
    public static final Block f_50076_ = register("bricks", new Block(p()));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(p()));
    public static final Block f_50080_ = register("obsidian", new Block(p()));
    /**
     * The wall torch here has no facing state and sets no light level, unlike Minecraft's, which
     * faces away from its wall and gives light 14.
     */
    public static final Block f_50082_ = register("wall_torch", new Block(p()));
    public static final Block f_50083_ = register("fire", new Block(p().m_60910_().m_280574_().m_60953_(s -> 15)));
    public static final Block f_50085_ = register("spawner", new SpawnerBlock(p().m_60955_()));
    public static final Block f_50087_ = register("chest", new ChestBlock(p().m_60955_()));
    public static final Block f_50091_ = register("crafting_table", new CraftingTableBlock(p()));
    public static final Block f_50096_ = register("magenta_wool", new Block(p()));
    public static final Block f_50098_ = register("yellow_wool", new Block(p()));
    public static final Block f_50101_ = register("gray_wool", new Block(p()));
    public static final Block f_50104_ = register("purple_wool", new Block(p()));
    public static final Block f_50105_ = register("blue_wool", new Block(p()));
    public static final Block f_50106_ = register("brown_wool", new Block(p()));
    public static final Block f_50107_ = register("green_wool", new Block(p()));
    public static final Block f_50108_ = register("red_wool", new Block(p()));
    public static final Block f_50109_ = register("black_wool", new Block(p()));
    public static final Block f_50111_ = register("dandelion", new Block(p()));
    public static final Block f_50112_ = register("poppy", new Block(p()));
    public static final Block f_50121_ = register("cornflower", new Block(p()));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(p().m_280574_()));
    public static final Block f_50127_ = register("snow_block", new Block(p()));
    public static final Block f_50129_ = register("clay", new Block(p()));
    public static final Block f_50137_ = register("basalt", new Block(p()));
    public static final Block f_50138_ = register("polished_basalt", new Block(p()));
    /**
     * No light level is set here for glowstone, the sea lantern, the froglights or shroomlight,
     * all of which give light 15 in Minecraft.
     */
    public static final Block f_50141_ = register("glowstone", new Block(p()));
    public static final Block f_50143_ = register("carved_pumpkin", new Block(p()));
    public static final Block f_50148_ = register("orange_stained_glass", new Block(p()));
    public static final Block f_50153_ = register("dark_oak_sign", new StandingSignBlock(p().m_60910_()));
    public static final Block f_50156_ = register("rail", new RailBlock(p().m_60910_()));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(p().m_60955_()));
    public static final Block f_50183_ = register("iron_bars", new CrossCollisionBlock(p().m_60955_()));
    public static final Block f_50184_ = register("chain", new Block(p()));
    public static final Block f_50191_ = register("vine", new VineBlock(p().m_60910_().m_280574_()));
    public static final Block f_50196_ = register("lily_pad", new Block(p()));
    public static final Block f_50197_ = register("nether_bricks", new Block(p()));
    public static final Block f_50203_ = register("light_blue_stained_glass", new Block(p()));
    public static final Block f_50209_ = register("cyan_stained_glass", new Block(p()));
    public static final Block f_50210_ = register("purple_stained_glass", new Block(p()));
    public static final Block f_50214_ = register("red_stained_glass", new Block(p()));
    public static final Block f_50222_ = register("stone_bricks", new Block(p()));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(p()));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(p()));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(p()));
    public static final Block f_50262_ = register("cocoa", new CocoaBlock(p().m_60955_()));
    public static final Block f_50264_ = register("emerald_ore", new Block(p()));
    public static final Block f_50265_ = register("ender_chest", HorizontalDirectionalBlock.plain(p()));
    public static final Block f_50269_ = register("spruce_stairs", new StairBlock(p()));
    public static final Block f_50274_ = register("cobblestone_wall", new Block(p()));
    public static final Block f_50281_ = register("polished_diorite", new Block(p()));
    public static final Block f_50282_ = register("chiseled_quartz_block", new Block(p()));
    public static final Block f_50283_ = register("quartz_pillar", new Block(p()));
    public static final Block f_50284_ = register("quartz_stairs", new StairBlock(p()));
    public static final Block f_50288_ = register("orange_terracotta", new Block(p()));
    public static final Block f_50296_ = register("cyan_terracotta", new Block(p()));
    public static final Block f_50310_ = register("skeleton_skull", new Block(p()));
    public static final Block f_50316_ = register("player_head", new SkullBlock(p().m_60955_()));
    public static final Block f_50322_ = register("anvil", new Block(p()));
    public static final Block f_50323_ = register("chipped_anvil", new Block(p()));
    public static final Block f_50326_ = register("light_weighted_pressure_plate", new Block(p()));
    public static final Block f_50330_ = register("redstone_block", new Block(p()));
    public static final Block f_50334_ = register("andesite", new Block(p()));
    public static final Block f_50335_ = register("hay_block", new Block(p()));
    public static final Block f_50336_ = register("white_carpet", new Block(p()));
    public static final Block f_50344_ = register("light_gray_carpet", new Block(p()));
    public static final Block f_50348_ = register("brown_carpet", new Block(p()));
    public static final Block f_50350_ = register("red_carpet", new Block(p()));
    public static final Block f_50354_ = register("packed_ice", new Block(p()));
    public static final Block f_50386_ = register("sea_lantern", new Block(p()));
    public static final Block f_50387_ = register("polished_andesite", new Block(p()));
    public static final Block f_50392_ = register("red_wall_banner", new WallBannerBlock(p().m_60910_()));
    /**
     * This slab and the stone brick and mossy cobblestone slabs are plain blocks with no slab type
     * state, unlike Minecraft, where every slab can be bottom, top or double.
     */
    public static final Block f_50399_ = register("spruce_slab", new Block(p()));
    public static final Block f_50403_ = register("dark_oak_slab", new SlabBlock(p()));
    public static final Block f_50405_ = register("smooth_stone_slab", new SlabBlock(p()));
    public static final Block f_50407_ = register("cut_sandstone_slab", new SlabBlock(p()));
    public static final Block f_50409_ = register("cobblestone_slab", new SlabBlock(p()));
    public static final Block f_50411_ = register("stone_brick_slab", new Block(p()));
    public static final Block f_50412_ = register("nether_brick_slab", new SlabBlock(p()));
    public static final Block f_50413_ = register("quartz_slab", new SlabBlock(p()));
    public static final Block f_50414_ = register("white_banner", new Block(p()));
    public static final Block f_50428_ = register("red_banner", new Block(p()));
    public static final Block f_50429_ = register("black_banner", new Block(p()));
    public static final Block f_50440_ = register("grass_block", new Block(p()));
    public static final Block f_50450_ = register("magma_block", new Block(p()));
    public static final Block f_50452_ = register("red_nether_bricks", new Block(p()));
    public static final Block f_50453_ = register("bone_block", new Block(p()));
    public static final Block f_50468_ = register("cut_red_sandstone_slab", new SlabBlock(p()));
    public static final Block f_50470_ = register("smooth_stone", new Block(p()));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(p()));
    public static final Block f_50472_ = register("smooth_quartz", new Block(p()));
    public static final Block f_50479_ = register("spruce_fence", new CrossCollisionBlock(p().m_60955_()));
    /**
     * The dark oak fence is a plain block here with no connection states, unlike the spruce fence
     * above and every fence in Minecraft.
     */
    public static final Block f_50483_ = register("dark_oak_fence", new Block(p()));
    public static final Block f_50489_ = register("end_rod", new Block(p()));
    public static final Block f_50493_ = register("dirt", new Block(p()));
    public static final Block f_50505_ = register("black_concrete", new Block(p()));
    public static final Block f_50527_ = register("orange_glazed_terracotta", new Block(p()));
    public static final Block f_50535_ = register("cyan_glazed_terracotta", new Block(p()));
    public static final Block f_50546_ = register("coarse_dirt", new Block(p()));
    public static final Block f_50568_ = register("blue_ice", new Block(p()));
    public static final Block f_50599_ = register("podzol", new Block(p()));
    public static final Block f_50609_ = register("stone_brick_wall", new Block(p()));
    public static final Block f_50618_ = register("barrel", new Block(p()));
    public static final Block f_50620_ = register("blast_furnace", new Block(p()));
    public static final Block f_50623_ = register("grindstone", new GrindstoneBlock(p()));
    public static final Block f_50624_ = register("lectern", new Block(p()));
    public static final Block f_50647_ = register("mossy_cobblestone_slab", new Block(p()));
    public static final Block f_50649_ = register("smooth_sandstone_slab", new SlabBlock(p()));
    public static final Block f_50652_ = register("cobblestone", new Block(p()));
    public static final Block f_50681_ = register("lantern", new LanternBlock(p().m_60955_().m_60953_(s -> 15)));
    public static final Block f_50682_ = register("soul_lantern", new LanternBlock(p().m_60955_().m_60953_(s -> 10)));
    public static final Block f_50683_ = register("campfire", new CampfireBlock(p().m_60955_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0)));
    /**
     * The soul campfire is a plain block here with no lit state or light, whereas in Minecraft it
     * gives light 10 when lit, as the campfire above gives 15.
     */
    public static final Block f_50684_ = register("soul_campfire", new Block(p()));
    public static final Block f_50701_ = register("shroomlight", new Block(p()));
    public static final Block f_50706_ = register("gilded_blackstone", new Block(p()));
    public static final Block f_50707_ = register("polished_blackstone_stairs", new StairBlock(p()));
    public static final Block f_50708_ = register("polished_blackstone_slab", new SlabBlock(p()));
    public static final Block f_50711_ = register("polished_blackstone_wall", new Block(p()));
    public static final Block f_50712_ = register("chiseled_nether_bricks", new Block(p()));
    public static final Block f_50713_ = register("cracked_nether_bricks", new Block(p()));
    public static final Block f_50714_ = register("quartz_bricks", new Block(p()));
    public static final Block f_50715_ = register("composter", new Block(p()));
    public static final Block f_50723_ = register("crying_obsidian", new Block(p()));
    public static final Block f_50724_ = register("respawn_anchor", new Block(p()));
    public static final Block f_50729_ = register("lodestone", new Block(p()));
    public static final Block f_50730_ = register("blackstone", new Block(p()));
    public static final Block f_50734_ = register("polished_blackstone", new Block(p()));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(p()));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(p()));
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(p()));
    public static final Block f_50741_ = register("spruce_planks", new Block(p()));
    public static final Block f_50743_ = register("jungle_planks", new Block(p()));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(p()));

    // Vanilla blocks the mod's code and data name only by id (fortress themes and rooms, their stairs
    // and wall banners, camp stations, rift deposits, chaos blocks): each of the kind its siblings have.
    static {
        for (String id : java.util.List.of("acacia_planks", "black_carpet", "blue_carpet", "blue_terracotta",
                "bookshelf", "crimson_planks", "cyan_carpet", "diorite", "enchanting_table", "green_carpet",
                "nether_wart_block", "netherrack", "oak_planks", "prismarine", "prismarine_bricks", "purple_carpet",
                "purple_terracotta", "purpur_block", "purpur_pillar", "red_terracotta", "redstone_wall_torch",
                "smithing_table", "soul_torch", "soul_wall_torch", "terracotta", "torch")) {
            // Each of these is a plain block with no states and no light level set, unlike
            // Minecraft, where the torch gives light 14 and the wall torches carry a facing.
            register(id, new Block(p()));
        }
        for (String id : java.util.List.of("acacia_fence", "jungle_fence", "nether_brick_fence")) {
            register(id, new CrossCollisionBlock(p().m_60955_()));
        }
        for (String id : java.util.List.of("polished_andesite_stairs", "polished_blackstone_brick_stairs",
                "polished_diorite_stairs", "smooth_sandstone_stairs", "stone_brick_stairs")) {
            register(id, new StairBlock(p()));
        }
        for (String color : java.util.List.of("blue", "cyan", "orange", "purple", "yellow")) {
            register(color + "_wall_banner", new WallBannerBlock(p().m_60910_()));
        }
        for (String id : java.util.List.of("dispenser", "furnace", "smoker")) {
            register(id, HorizontalDirectionalBlock.plain(p()));
        }
        register("oak_log", new RotatedPillarBlock(p()));
    }

    private Blocks() {
    }

    /**
     * Every block starts from these same properties with one strength of 1.5, unlike Minecraft,
     * where hardness differs per block (obsidian's is 50).
     */
    private static BlockBehaviour.Properties p() {
        return BlockBehaviour.Properties.m_284310_().m_60978_(1.5f);
    }

    /** A source block of a fluid: no collision, and the fluid's source state. */
    private static Block fluid(FlowingFluid fluid) {
        return new Block(p().m_60910_().m_280574_().m_60993_()) {
            @Override
            public FluidState m_5888_(BlockState state) {
                return fluid.m_76068_(false);
            }
        };
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation(name), block);
        return block;
    }
}

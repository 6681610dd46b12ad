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
 * its id is the one the mod's own text gives it, else its field name.
 */
public final class Blocks {
    public static final Block f_152468_ = register("f_152468_", new Block(p()));
    public static final Block f_152470_ = register("f_152470_", new LeavesBlock(p().m_60955_()));
    public static final Block f_152471_ = register("f_152471_", new LeavesBlock(p().m_60955_()));
    public static final Block f_152475_ = register("f_152475_", new MultifaceBlock(p()));
    public static final Block f_152477_ = register("f_152477_", new Block(p()));
    public static final Block f_152479_ = register("f_152479_", new Block(p()));
    public static final Block f_152480_ = register("light", new LightBlock(p().m_60910_().m_60953_(s -> s.m_61143_(LightBlock.f_153657_))));
    public static final Block f_152481_ = register("f_152481_", new Block(p()));
    public static final Block f_152482_ = register("candle", new CandleBlock(p().m_60955_().m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
    public static final Block f_152490_ = register("f_152490_", new Block(p()));
    public static final Block f_152491_ = register("f_152491_", new Block(p()));
    public static final Block f_152492_ = register("f_152492_", new Block(p()));
    public static final Block f_152493_ = register("f_152493_", new Block(p()));
    public static final Block f_152496_ = register("tuff", new Block(p()));
    public static final Block f_152497_ = register("f_152497_", new Block(p()));
    public static final Block f_152498_ = register("f_152498_", new Block(p()));
    public static final Block f_152541_ = register("f_152541_", new Block(p()));
    public static final Block f_152542_ = register("f_152542_", new Block(p()));
    public static final Block f_152543_ = register("f_152543_", new Block(p()));
    public static final Block f_152544_ = register("moss_block", new Block(p()));
    public static final Block f_152548_ = register("f_152548_", new Block(p()));
    public static final Block f_152549_ = register("f_152549_", new Block(p()));
    public static final Block f_152550_ = register("deepslate", new Block(p()));
    public static final Block f_152551_ = register("f_152551_", new Block(p()));
    public static final Block f_152555_ = register("f_152555_", new Block(p()));
    public static final Block f_152559_ = register("f_152559_", new Block(p()));
    public static final Block f_152562_ = register("f_152562_", new Block(p()));
    public static final Block f_152588_ = register("f_152588_", new PointedDripstoneBlock(p().m_60955_()));
    public static final Block f_152589_ = register("f_152589_", new Block(p()));
    public static final Block f_152594_ = register("f_152594_", new Block(p()));
    public static final Block f_152595_ = register("f_152595_", new Block(p()));
    public static final Block f_152597_ = register("f_152597_", new Block(p()));
    public static final Block f_152598_ = register("f_152598_", new Block(p()));
    public static final Block f_220843_ = register("f_220843_", new Block(p()));
    public static final Block f_220860_ = register("f_220860_", new Block(p()));
    public static final Block f_220861_ = register("f_220861_", new Block(p()));
    public static final Block f_271197_ = register("f_271197_", new Block(p()));
    public static final Block f_49990_ = register("water", fluid(Fluids.f_76193_));
    public static final Block f_49991_ = register("lava", fluid(Fluids.f_76195_));
    public static final Block f_49992_ = register("sand", new Block(p()));
    public static final Block f_49993_ = register("red_sand", new Block(p()));
    public static final Block f_49994_ = register("gravel", new Block(p()));
    public static final Block f_49996_ = register("f_49996_", new Block(p()));
    public static final Block f_50000_ = register("f_50000_", new RotatedPillarBlock(p()));
    public static final Block f_50002_ = register("f_50002_", new Block(p()));
    public static final Block f_50004_ = register("f_50004_", new Block(p()));
    public static final Block f_50005_ = register("f_50005_", new Block(p()));
    public static final Block f_50009_ = register("f_50009_", new Block(p()));
    public static final Block f_50016_ = register("air", new Block(p().m_60996_().m_60910_().m_280574_()));
    public static final Block f_50033_ = register("f_50033_", new Block(p()));
    public static final Block f_50034_ = register("f_50034_", new Block(p()));
    public static final Block f_50035_ = register("f_50035_", new Block(p()));
    public static final Block f_50041_ = register("f_50041_", new Block(p()));
    public static final Block f_50042_ = register("f_50042_", new Block(p()));
    public static final Block f_50049_ = register("f_50049_", new Block(p()));
    public static final Block f_50050_ = register("f_50050_", new LeavesBlock(p().m_60955_()));
    public static final Block f_50051_ = register("f_50051_", new LeavesBlock(p().m_60955_()));
    public static final Block f_50053_ = register("f_50053_", new Block(p()));
    public static final Block f_50058_ = register("f_50058_", new Block(p()));
    public static final Block f_50062_ = register("f_50062_", new Block(p()));
    public static final Block f_50063_ = register("f_50063_", new Block(p()));
    public static final Block f_50064_ = register("f_50064_", new Block(p()));
    public static final Block f_50069_ = register("stone", new Block(p()));
    public static final Block f_50074_ = register("f_50074_", new Block(p()));
    public static final Block f_50075_ = register("f_50075_", new Block(p()));
    public static final Block f_50076_ = register("f_50076_", new Block(p()));
    public static final Block f_50079_ = register("f_50079_", new Block(p()));
    public static final Block f_50080_ = register("f_50080_", new Block(p()));
    public static final Block f_50082_ = register("f_50082_", new Block(p()));
    public static final Block f_50083_ = register("fire", new Block(p().m_60910_().m_280574_().m_60953_(s -> 15)));
    public static final Block f_50085_ = register("spawner", new SpawnerBlock(p().m_60955_()));
    public static final Block f_50087_ = register("chest", new ChestBlock(p().m_60955_()));
    public static final Block f_50091_ = register("crafting_table", new CraftingTableBlock(p()));
    public static final Block f_50096_ = register("f_50096_", new Block(p()));
    public static final Block f_50098_ = register("f_50098_", new Block(p()));
    public static final Block f_50101_ = register("f_50101_", new Block(p()));
    public static final Block f_50104_ = register("f_50104_", new Block(p()));
    public static final Block f_50105_ = register("f_50105_", new Block(p()));
    public static final Block f_50106_ = register("f_50106_", new Block(p()));
    public static final Block f_50107_ = register("f_50107_", new Block(p()));
    public static final Block f_50108_ = register("f_50108_", new Block(p()));
    public static final Block f_50109_ = register("f_50109_", new Block(p()));
    public static final Block f_50111_ = register("f_50111_", new Block(p()));
    public static final Block f_50112_ = register("f_50112_", new Block(p()));
    public static final Block f_50121_ = register("f_50121_", new Block(p()));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(p().m_280574_()));
    public static final Block f_50127_ = register("f_50127_", new Block(p()));
    public static final Block f_50129_ = register("f_50129_", new Block(p()));
    public static final Block f_50137_ = register("f_50137_", new Block(p()));
    public static final Block f_50138_ = register("f_50138_", new Block(p()));
    public static final Block f_50141_ = register("f_50141_", new Block(p()));
    public static final Block f_50143_ = register("f_50143_", new Block(p()));
    public static final Block f_50148_ = register("f_50148_", new Block(p()));
    public static final Block f_50153_ = register("f_50153_", new StandingSignBlock(p().m_60910_()));
    public static final Block f_50156_ = register("rail", new RailBlock(p().m_60910_()));
    public static final Block f_50166_ = register("f_50166_", new DoorBlock(p().m_60955_()));
    public static final Block f_50183_ = register("iron_bars", new CrossCollisionBlock(p().m_60955_()));
    public static final Block f_50184_ = register("chain", new Block(p()));
    public static final Block f_50191_ = register("vine", new VineBlock(p().m_60910_().m_280574_()));
    public static final Block f_50196_ = register("f_50196_", new Block(p()));
    public static final Block f_50197_ = register("f_50197_", new Block(p()));
    public static final Block f_50203_ = register("f_50203_", new Block(p()));
    public static final Block f_50209_ = register("f_50209_", new Block(p()));
    public static final Block f_50210_ = register("f_50210_", new Block(p()));
    public static final Block f_50214_ = register("f_50214_", new Block(p()));
    public static final Block f_50222_ = register("f_50222_", new Block(p()));
    public static final Block f_50223_ = register("f_50223_", new Block(p()));
    public static final Block f_50224_ = register("f_50224_", new Block(p()));
    public static final Block f_50225_ = register("f_50225_", new Block(p()));
    public static final Block f_50262_ = register("cocoa", new CocoaBlock(p().m_60955_()));
    public static final Block f_50264_ = register("f_50264_", new Block(p()));
    public static final Block f_50265_ = register("f_50265_", HorizontalDirectionalBlock.plain(p()));
    public static final Block f_50269_ = register("f_50269_", new StairBlock(p()));
    public static final Block f_50274_ = register("f_50274_", new Block(p()));
    public static final Block f_50281_ = register("f_50281_", new Block(p()));
    public static final Block f_50282_ = register("f_50282_", new Block(p()));
    public static final Block f_50283_ = register("f_50283_", new Block(p()));
    public static final Block f_50284_ = register("f_50284_", new StairBlock(p()));
    public static final Block f_50288_ = register("f_50288_", new Block(p()));
    public static final Block f_50296_ = register("f_50296_", new Block(p()));
    public static final Block f_50310_ = register("f_50310_", new Block(p()));
    public static final Block f_50316_ = register("f_50316_", new SkullBlock(p().m_60955_()));
    public static final Block f_50322_ = register("f_50322_", new Block(p()));
    public static final Block f_50323_ = register("f_50323_", new Block(p()));
    public static final Block f_50326_ = register("f_50326_", new Block(p()));
    public static final Block f_50330_ = register("f_50330_", new Block(p()));
    public static final Block f_50334_ = register("andesite", new Block(p()));
    public static final Block f_50335_ = register("f_50335_", new Block(p()));
    public static final Block f_50336_ = register("f_50336_", new Block(p()));
    public static final Block f_50344_ = register("f_50344_", new Block(p()));
    public static final Block f_50348_ = register("f_50348_", new Block(p()));
    public static final Block f_50350_ = register("f_50350_", new Block(p()));
    public static final Block f_50354_ = register("f_50354_", new Block(p()));
    public static final Block f_50386_ = register("f_50386_", new Block(p()));
    public static final Block f_50387_ = register("f_50387_", new Block(p()));
    public static final Block f_50392_ = register("f_50392_", new WallBannerBlock(p().m_60910_()));
    public static final Block f_50399_ = register("f_50399_", new Block(p()));
    public static final Block f_50403_ = register("f_50403_", new SlabBlock(p()));
    public static final Block f_50405_ = register("f_50405_", new SlabBlock(p()));
    public static final Block f_50407_ = register("f_50407_", new SlabBlock(p()));
    public static final Block f_50409_ = register("f_50409_", new SlabBlock(p()));
    public static final Block f_50411_ = register("f_50411_", new Block(p()));
    public static final Block f_50412_ = register("f_50412_", new SlabBlock(p()));
    public static final Block f_50413_ = register("f_50413_", new SlabBlock(p()));
    public static final Block f_50414_ = register("f_50414_", new Block(p()));
    public static final Block f_50428_ = register("f_50428_", new Block(p()));
    public static final Block f_50429_ = register("f_50429_", new Block(p()));
    public static final Block f_50440_ = register("f_50440_", new Block(p()));
    public static final Block f_50450_ = register("magma_block", new Block(p()));
    public static final Block f_50452_ = register("f_50452_", new Block(p()));
    public static final Block f_50453_ = register("f_50453_", new Block(p()));
    public static final Block f_50468_ = register("f_50468_", new SlabBlock(p()));
    public static final Block f_50470_ = register("f_50470_", new Block(p()));
    public static final Block f_50471_ = register("f_50471_", new Block(p()));
    public static final Block f_50472_ = register("f_50472_", new Block(p()));
    public static final Block f_50479_ = register("f_50479_", new CrossCollisionBlock(p().m_60955_()));
    public static final Block f_50483_ = register("f_50483_", new Block(p()));
    public static final Block f_50489_ = register("f_50489_", new Block(p()));
    public static final Block f_50493_ = register("dirt", new Block(p()));
    public static final Block f_50505_ = register("f_50505_", new Block(p()));
    public static final Block f_50527_ = register("f_50527_", new Block(p()));
    public static final Block f_50535_ = register("f_50535_", new Block(p()));
    public static final Block f_50546_ = register("f_50546_", new Block(p()));
    public static final Block f_50568_ = register("f_50568_", new Block(p()));
    public static final Block f_50599_ = register("f_50599_", new Block(p()));
    public static final Block f_50609_ = register("f_50609_", new Block(p()));
    public static final Block f_50618_ = register("f_50618_", new Block(p()));
    public static final Block f_50620_ = register("f_50620_", new Block(p()));
    public static final Block f_50623_ = register("f_50623_", new GrindstoneBlock(p()));
    public static final Block f_50624_ = register("f_50624_", new Block(p()));
    public static final Block f_50647_ = register("f_50647_", new Block(p()));
    public static final Block f_50649_ = register("f_50649_", new SlabBlock(p()));
    public static final Block f_50652_ = register("f_50652_", new Block(p()));
    public static final Block f_50681_ = register("lantern", new LanternBlock(p().m_60955_().m_60953_(s -> 15)));
    public static final Block f_50682_ = register("soul_lantern", new LanternBlock(p().m_60955_().m_60953_(s -> 10)));
    public static final Block f_50683_ = register("campfire", new CampfireBlock(p().m_60955_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0)));
    public static final Block f_50684_ = register("f_50684_", new Block(p()));
    public static final Block f_50701_ = register("f_50701_", new Block(p()));
    public static final Block f_50706_ = register("f_50706_", new Block(p()));
    public static final Block f_50707_ = register("f_50707_", new StairBlock(p()));
    public static final Block f_50708_ = register("f_50708_", new SlabBlock(p()));
    public static final Block f_50711_ = register("f_50711_", new Block(p()));
    public static final Block f_50712_ = register("f_50712_", new Block(p()));
    public static final Block f_50713_ = register("f_50713_", new Block(p()));
    public static final Block f_50714_ = register("f_50714_", new Block(p()));
    public static final Block f_50715_ = register("f_50715_", new Block(p()));
    public static final Block f_50723_ = register("f_50723_", new Block(p()));
    public static final Block f_50724_ = register("f_50724_", new Block(p()));
    public static final Block f_50729_ = register("f_50729_", new Block(p()));
    public static final Block f_50730_ = register("f_50730_", new Block(p()));
    public static final Block f_50734_ = register("f_50734_", new Block(p()));
    public static final Block f_50735_ = register("f_50735_", new Block(p()));
    public static final Block f_50736_ = register("f_50736_", new Block(p()));
    public static final Block f_50737_ = register("f_50737_", new Block(p()));
    public static final Block f_50741_ = register("f_50741_", new Block(p()));
    public static final Block f_50743_ = register("f_50743_", new Block(p()));
    public static final Block f_50745_ = register("f_50745_", new Block(p()));

    private Blocks() {
    }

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

package com.torlavel.craft;

import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.RegistryObject;

/**
 * CraftDecor — blocs de finition DÉCORATIVE : chaque famille de marbre et
 * de pierre gagne Bloc + Escalier + Dalle + Mur + Pilier + version polie + version sculptée,
 * en copiant les propriétés d'un bloc vanilla et en émettant une faible lumière.
 *
 * <p>Les blocs sont enregistrés au chargement de la classe ; {@link #init()} sert à le déclencher.
 */
public final class CraftDecor {

    /**
     * Filled while the class initialises, with one block item per registered block: seven per
     * family, fourteen in all.
     */
    public static final List<RegistryObject<Item>> ITEMS = new ArrayList<>();

    /**
     * Light level returned for every state of every decor block.
     */
    private static final int LIGHT = 4;

    static {
        family("blessed_marble", "polished_blessed_marble", "chiseled_blessed_marble",
                () -> Blocks.f_152497_);
        family("tainted_stone", "polished_tainted_stone", "chiseled_tainted_stone",
                () -> Blocks.f_152550_);
    }

    private CraftDecor() {}

    /**
     * The body is empty on purpose. Calling it forces this class to load, which runs the static
     * registration block.
     */
    public static void init() {}

    private static void family(String base, String polished, String chiseled, Supplier<Block> copy) {
        // A supplier, so the vanilla block is looked up only when each block is built, not during
        // class initialisation.
        Supplier<BlockBehaviour.Properties> props = () -> BlockBehaviour.Properties.m_60926_(copy.get())
                .m_60953_(s -> LIGHT);

        RegistryObject<Block> b = block(base, () -> new Block(props.get()));
        // The base block is read lazily through b, since b holds no value until registration has
        // run.
        block(base + "_stairs", () -> new StairBlock(() -> b.get().m_49966_(), props.get()));
        block(base + "_slab", () -> new SlabBlock(props.get()));
        block(base + "_wall", () -> new WallBlock(props.get()));
        block(base + "_column", () -> new RotatedPillarBlock(props.get()));
        block(polished, () -> new Block(props.get()));
        block(chiseled, () -> new Block(props.get()));
    }

    /**
     * Each block gets a block item under the same id. The item supplier reads blk.get() lazily, so
     * it depends on the block being registered first.
     */
    private static RegistryObject<Block> block(String id, Supplier<Block> sup) {
        RegistryObject<Block> blk = ModBlocks.BLOCKS.register(id, sup);
        ITEMS.add(ModItems.ITEMS.register(id, () -> new BlockItem(blk.get(), new Item.Properties())));
        return blk;
    }
}

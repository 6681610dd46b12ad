// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * {@code /place structure <id> [pos]}: plans the structure in the chunk of pos (the source's position by
 * default) on the level's terrain, records its start with the level's structures, and lays its pieces
 * chunk by chunk.
 */
public final class PlaceCommand {
    private PlaceCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the structure branch exists here; the game's /place also has feature, jigsaw and
        // template, and reads the structure with a registry key argument.
        dispatcher.register(Commands.m_82127_("place").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("structure")
                        .then(Commands.m_82129_("structure", ResourceLocationArgument.m_106984_())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(structures(c.getSource()).m_6566_().stream()
                                        .map(ResourceLocation::toString).sorted(), b))
                                .executes(c -> placeStructure(c.getSource(), c.getArgument("structure", ResourceLocation.class),
                                        BlockPos.m_274446_(c.getSource().m_81373_().m_20182_())))
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(c -> placeStructure(c.getSource(), c.getArgument("structure", ResourceLocation.class),
                                                BlockPosArgument.m_118242_(c, "pos")))))));
    }

    private static ServerLevel level(CommandSourceStack source) {
        return source.m_81373_() == null ? source.m_81377_().m_129783_() : (ServerLevel) source.m_81373_().m_9236_();
    }

    private static Registry<Structure> structures(CommandSourceStack source) {
        return level(source).m_9598_().m_175515_(Registries.f_256944_);
    }

    private static int placeStructure(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = level(source);
        Structure structure = structures(source).m_7745_(id);
        if (structure == null) throw new CommandSyntaxException("There is no structure with type \"" + id + "\"", null, -1);
        ChunkGenerator generator = level.m_7726_().m_8481_();
        StructureStart start = structure.m_226596_(level.m_9598_(), generator, generator.m_62218_(), level.m_7726_().m_214994_(),
                level.m_215082_(), level.m_7328_(), new ChunkPos(pos), 0, level, biome -> true);
        if (!start.m_73603_()) throw new CommandSyntaxException("Failed to place structure", null, -1);
        level.m_215010_().addStart(start);
        BoundingBox box = start.m_73601_();
        // Unlike the game, this does not check that the chunks the box covers are loaded before
        // placing.
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                start.m_226850_(level, level.m_215010_(), generator, level.m_213780_(), new BoundingBox(chunk.m_45604_(),
                        level.m_141937_(), chunk.m_45605_(), chunk.m_45608_(), level.m_151558_(), chunk.m_45609_()), chunk);
            }
        }
        // This sends a literal English message, where the game sends a translatable one with the
        // same wording.
        source.m_288197_(() -> Component.m_237113_("Generated structure \"" + id + "\" at " + pos.m_123341_() + ", "
                + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }
}

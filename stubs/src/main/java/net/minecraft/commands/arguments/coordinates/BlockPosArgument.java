// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A block position typed as three numbers, each absolute or relative to the source ({@code ~}, {@code ~-2}). */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** The three coordinates as typed; resolved against the command's source. */
    public record Coordinates(double x, boolean rx, double y, boolean ry, double z, boolean rz) {
        BlockPos resolve(CommandSourceStack source) {
            Entity e = source.m_81373_();
            Vec3 at = e == null ? new Vec3(0, 0, 0) : e.m_20182_();
            return BlockPos.m_274561_(rx ? at.f_82479_ + x : x, ry ? at.f_82480_ + y : y, rz ? at.f_82481_ + z : z);
        }
    }

    private BlockPosArgument() {
    }

    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** The position, which must lie within the build height. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        BlockPos pos = ctx.getArgument(name, Coordinates.class).resolve(ctx.getSource());
        if (pos.m_123342_() < -64 || pos.m_123342_() >= 320) throw new CommandSyntaxException("Out of the world", null, -1);
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.error("Incomplete (expected 3 coordinates)", reader);
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}

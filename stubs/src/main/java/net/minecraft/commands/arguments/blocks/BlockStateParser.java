// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.commands.arguments.blocks;

import java.util.Optional;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads a block state written as {@code namespace:block[property=value,...]{nbt}}. */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** The state read, and the block entity data when there was some. */
    public record BlockResult(BlockState f_234748_, CompoundTag f_234750_) {
    }

    public static BlockResult m_245437_(HolderGetter<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = text.substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        if (id == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Invalid ID", reader);
        }
        Optional<Holder.Reference<Block>> block = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Unknown block type '" + id + "'", reader);
        }
        BlockState state = block.get().m_203334_().m_49966_();
        StateDefinition<Block, BlockState> def = block.get().m_203334_().m_49965_();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readString();
                // A property given twice is accepted here and the last value wins; Minecraft
                // rejects the repeat with a "can only be set once" error.
                Property<?> p = def.m_61081_(name);
                if (p == null) {
                    reader.setCursor(at);
                    throw CommandSyntaxException.error("Block " + id + " does not have property '" + name + "'", reader);
                }
                reader.skipWhitespace();
                expect(reader, '=');
                reader.skipWhitespace();
                int vat = reader.getCursor();
                String value = reader.readString();
                BlockState next = with(state, p, value);
                if (next == null) {
                    reader.setCursor(vat);
                    throw CommandSyntaxException.error("Block " + id + " does not accept '" + value + "' for " + name + " property", reader);
                }
                state = next;
                reader.skipWhitespace();
                // When neither ',' nor ']' follows a value, this stub goes straight on to read the
                // next property, so [a=1 b=2] passes; Minecraft fails there with "Expected end of
                // properties".
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            expect(reader, ']');
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') {
            nbt = TagParser.m_129359_(reader.getRemaining());
            reader.setCursor(text.length());
        }
        if (reader.canRead()) throw CommandSyntaxException.error("Unexpected trailing data", reader);
        return new BlockResult(state, nbt);
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw CommandSyntaxException.error("Expected '" + c + "'", reader);
        reader.skip();
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        for (T v : p.m_6908_()) {
            if (p.m_6940_(v).equals(value)) return state.m_61124_(p, v);
        }
        return null;
    }
}

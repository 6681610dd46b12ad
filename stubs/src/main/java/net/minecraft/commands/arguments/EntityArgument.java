// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** An entity or player argument: a selector, a player name or a UUID. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91470_() {
        return new EntityArgument(false, true);
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = ctx.getArgument(name, EntitySelector.class).m_121166_(ctx.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found", null, -1);
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector s = EntitySelector.parse(reader);
        if (single && s.many()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error(playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one", reader);
        }
        if (playersOnly && !s.playersOnly()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Only players may be affected by this command, but the provided selector includes entities", reader);
        }
        return s;
    }

    /** The selectors this argument accepts, then the names of the players online. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> out = new java.util.ArrayList<>(List.of("@p", "@r", "@s"));
        if (!single) out.addAll(0, List.of("@a"));
        if (!single && !playersOnly) out.add("@e");
        // In this stub, player names are offered only when the source is a CommandSourceStack, and
        // the selectors are offered to every source. In Minecraft, any suggestion provider gets
        // the online names, including the client's own, and selectors are offered only at
        // permission level 2.
        if (context.getSource() instanceof CommandSourceStack src) {
            for (ServerPlayer p : src.m_81377_().m_6846_().m_11314_()) out.add(p.m_36316_().getName());
        }
        return SharedSuggestionProvider.m_82970_(out, builder);
    }
}

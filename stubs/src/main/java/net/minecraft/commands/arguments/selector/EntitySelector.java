// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who a command names: {@code @s} (the source), {@code @p} (the nearest player), {@code @r} (a random
 * player), {@code @a} (every player), {@code @e} (every entity), a player name, or an entity UUID.
 */
public class EntitySelector {
    private final char kind;
    private final String name;

    private EntitySelector(char kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    /** Reads a selector; '@' kinds take no [arguments] here. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char k = reader.canRead() ? reader.read() : ' ';
            if ("sprae".indexOf(k) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Unknown selector type '@" + k + "'", reader);
            }
            if (reader.canRead() && reader.peek() == '[') {
                throw CommandSyntaxException.error("Selector arguments are not supported here", reader);
            }
            return new EntitySelector(k, null);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw CommandSyntaxException.error("Invalid name or UUID", reader);
        return new EntitySelector('n', text);
    }

    /** Whether the selector can name more than one entity. */
    public boolean many() {
        return kind == 'a' || kind == 'e';
    }

    /** Whether it names players only. */
    public boolean playersOnly() {
        return kind != 'e' && !(kind == 'n' && isUuid(name));
    }

    private static boolean isUuid(String s) {
        try {
            UUID.fromString(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * This stub never checks the source's permission; in Minecraft, an @ selector used by a source
     * below permission level 2 fails.
     */
    public List<? extends Entity> m_121160_(CommandSourceStack source) {
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        Entity self = source.m_81373_();
        switch (kind) {
            case 's':
                return self == null ? List.of() : List.of(self);
            case 'a':
                // In this stub @a skips dead players, while Minecraft's @a also names dead players
                // (its @p, @r and @e do skip them).
                return players.stream().filter(Entity::m_6084_).toList();
            case 'p': {
                Vec3 at = self == null ? new Vec3(0, 0, 0) : self.m_20182_();
                return players.stream().filter(Entity::m_6084_)
                        .filter(p -> self == null || p.m_9236_() == self.m_9236_())
                        .min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(at))).map(List::of).orElse(List.of());
            }
            case 'r': {
                List<ServerPlayer> alive = players.stream().filter(Entity::m_6084_).toList();
                return alive.isEmpty() ? List.of() : List.of(alive.get((int) (Math.random() * alive.size())));
            }
            case 'e': {
                List<Entity> out = new ArrayList<>();
                for (ServerLevel level : source.m_81377_().m_129785_()) {
                    for (Entity e : level.m_8583_()) if (e.m_6084_()) out.add(e);
                }
                return out;
            }
            default: {
                if (isUuid(name)) {
                    UUID id = UUID.fromString(name);
                    for (ServerLevel level : source.m_81377_().m_129785_()) {
                        Entity e = level.m_8791_(id);
                        if (e != null) return List.of(e);
                    }
                    return List.of();
                }
                String lower = name.toLowerCase(Locale.ROOT);
                return players.stream().filter(p -> p.m_36316_().getName().toLowerCase(Locale.ROOT).equals(lower)).toList();
            }
        }
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : m_121160_(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
}

// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Which players a server-to-client packet goes to. */
public final class PacketDistributor<T> {
    /** How far (in blocks) a player sees the entities around: the server's view distance of 10 chunks. */
    private static final double TRACKING_RANGE = 10 * 16;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            s -> { ServerPlayer target = s.get(); return p -> p == target; });
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(s -> p -> true);
    /** The players in a dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
            s -> { ResourceKey<Level> dim = s.get(); return p -> p.m_9236_().m_46472_() == dim; });
    /** The players near a point of a dimension, but the excluded one. */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(
            s -> { TargetPoint t = s.get(); return p -> t.includes(p); });
    /** The players that see an entity (not the entity itself). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            s -> { Entity e = s.get(); return p -> p != e && tracks(p, e); });
    /** The players that see an entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            s -> { Entity e = s.get(); return p -> p == e || tracks(p, e); });

    private final Function<Supplier<T>, Predicate<ServerPlayer>> selector;

    private PacketDistributor(Function<Supplier<T>, Predicate<ServerPlayer>> selector) {
        this.selector = selector;
    }

    private static boolean tracks(ServerPlayer p, Entity e) {
        if (p.m_9236_() != e.m_9236_()) return false;
        double dx = p.m_20185_() - e.m_20185_(), dz = p.m_20189_() - e.m_20189_();
        return dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(selector.apply(input));
    }

    public PacketTarget noArg() {
        return new PacketTarget(selector.apply(() -> null));
    }

    public static final class PacketTarget {
        private final Predicate<ServerPlayer> players;

        PacketTarget(Predicate<ServerPlayer> players) {
            this.players = players;
        }

        public boolean includes(ServerPlayer player) {
            return players.test(player);
        }
    }

    /** A point of a dimension with a radius; the excluded player (may be null) is left out. */
    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r, ResourceKey<Level> dim) {
            TargetPoint t = new TargetPoint(x, y, z, r * r, dim);
            return () -> t;
        }

        boolean includes(ServerPlayer p) {
            if (p == excluded || p.m_9236_().m_46472_() != dim) return false;
            double dx = x - p.m_20185_(), dy = y - p.m_20186_(), dz = z - p.m_20189_();
            return dx * dx + dy * dy + dz * dz < r2;
        }
    }
}

package com.torlavel.horde.skill;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Effets de blocs affichés (BlockDisplay) des compétences de glace, de sable et des décors animés :
 * un bloc mis à l'échelle, centré en XZ sur le point donné et soulevé de {@code lift}, que l'on
 * anime puis retire. Les effets en cours sont comptés (mesure de perf).
 */
public final class IceFx {

    /** Tag des displays créés ici : ceux que l'on ne connaît plus (rechargés avec le monde) sont refusés. */
    public static final String TAG = "ws_icefx";

    private static final Map<UUID, Display.BlockDisplay> ACTIVE = new ConcurrentHashMap<>();

    /** Instance handler (onJoin): register an instance on the Forge bus. */
    public IceFx() {}

    /** Pose un bloc affiché à l'échelle {@code sx×sy×sz}, tourné par {@code rot} autour de son axe vertical. */
    public static Display.BlockDisplay spawn(ServerLevel level, double x, double y, double z, BlockState state,
                                             Quaternionf rot, float sx, float sy, float sz, float lift) {
        if (level == null || state == null) return null;
        Display.BlockDisplay d = EntityType.f_268573_.m_20615_(level);
        if (d == null) return null;
        d.m_7678_(x, y, z, 0f, 0f);
        CompoundTag tag = d.m_20240_(new CompoundTag());
        tag.m_128365_("block_state", NbtUtils.m_129202_(state));
        tag.m_128365_("transformation", pose(rot, sx, sy, sz, lift));
        d.m_20258_(tag);
        d.m_20049_(TAG);
        // Connu avant l'ajout, sinon onJoin le refuserait.
        ACTIVE.put(d.m_20148_(), d);
        if (!level.m_7967_(d)) {
            ACTIVE.remove(d.m_20148_());
            return null;
        }
        return d;
    }

    /** Anime le display vers une nouvelle pose en {@code ticks} ticks (interpolation côté client). */
    public static void animate(Display.BlockDisplay d, Quaternionf rot, float sx, float sy, float sz, float lift, int ticks) {
        if (d == null || d.m_213877_()) return;
        CompoundTag tag = d.m_20240_(new CompoundTag());
        tag.m_128365_("transformation", pose(rot, sx, sy, sz, lift));
        tag.m_128405_("interpolation_duration", Math.max(0, ticks));
        tag.m_128405_("start_interpolation", 0);
        d.m_20258_(tag);
    }

    /** Retire le display (sans effet s'il a déjà disparu). */
    public static void remove(Display.BlockDisplay d) {
        if (d == null) return;
        ACTIVE.remove(d.m_20148_());
        if (!d.m_213877_()) d.m_146870_();
    }

    /** Displays encore présents. */
    public static int activeCount() {
        ACTIVE.values().removeIf(Display.BlockDisplay::m_213877_);
        return ACTIVE.size();
    }

    /** Oublie les displays suivis (arrêt du serveur) : rechargés avec le monde, ils seront refusés. */
    public static void forgetAll() {
        ACTIVE.clear();
    }

    /** Échelle puis rotation ; le décalage tourné garde le bloc centré en XZ sur sa position. */
    private static CompoundTag pose(Quaternionf rot, float sx, float sy, float sz, float lift) {
        Quaternionf q = rot != null ? rot : new Quaternionf();
        Vector3f t = q.transform(new Vector3f(-sx / 2f, 0f, -sz / 2f)).add(0f, lift, 0f);
        CompoundTag tf = new CompoundTag();
        tf.m_128365_("translation", floats(t.x, t.y, t.z));
        tf.m_128365_("left_rotation", floats(q.x, q.y, q.z, q.w));
        tf.m_128365_("scale", floats(sx, sy, sz));
        tf.m_128365_("right_rotation", floats(0f, 0f, 0f, 1f));
        return tf;
    }

    private static ListTag floats(float... vs) {
        ListTag l = new ListTag();
        for (float v : vs) l.add(FloatTag.m_128566_(v));
        return l;
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_()) return;
        if (e.getEntity() instanceof Display.BlockDisplay d && d.m_19880_().contains(TAG)
                && !ACTIVE.containsKey(d.m_20148_())) e.setCanceled(true);
    }
}

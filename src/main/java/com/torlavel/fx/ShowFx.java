/*
 * Plays short-lived display entities as visual effects: block and item displays are spawned
 * through a common register step, posed by serialised transform tags, animated by scheduled steps,
 * and discarded when their expiry tick passes. A counter of its own, advanced once per server
 * tick, drives both the step queue and the expiry map. Displays carrying the tag but missing from
 * the register are refused when they join a level, and stopping the server discards every effect
 * and drops pending steps, so effects are not kept across restarts.
 */
package com.torlavel.fx;

import com.torlavel.TorlaVelMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "torlavel")
public final class ShowFx {

    private ShowFx() {}

    /** Tag posé sur toutes les entités d'effet (repli pour purger les orphelines). */
    public static final String TAG = "ws_showfx";

    /** Displays actifs (durée bornée) : UUID -> display, et UUID -> expiration (tick serveur). */
    private static final Map<UUID, Display> ACTIVE = new HashMap<>();
    /**
     * Each key is in both maps or in neither: add, remove, the expiry loop and onStopping change
     * the two together.
     */
    private static final Map<UUID, Long> EXPIRE = new HashMap<>();

    /** File d'actions différées cadencées au tick serveur. */
    private record Step(long at, Runnable r) {}
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Counts end-of-tick server events since class load, not world time, so every scheduled and
     * expiry value is relative to this counter.
     */
    private static long tick = 0L;

    // =====================================================================
    // File d'animation (cadencée)
    // =====================================================================

    /** Planifie une étape {@code afterTicks} ticks plus tard (≥1). */
    public static void later(int afterTicks, Runnable r) {
        // Delays below 1 become 1, so a step never runs within the tick that scheduled it; with
        // tick at 10, later(3, r) stores 13 and r runs at the third tick event after.
        STEPS.add(new Step(tick + Math.max(1, afterTicks), r));
    }

    // =====================================================================
    // Poses déclaratives (représentations sérialisables du transform d'un display)
    // rotation par quaternion.
    // =====================================================================

    /** Pose d'un BlockDisplay de taille {@code sx×sy×sz}, {@code origin} = centre du cube. */
    public static CompoundTag blockPose(Vector3f origin, Quaternionf rot, float sx, float sy, float sz) {
        // The half-size corner is rotated before subtracting, so the cube's centre lands on origin
        // whatever the rotation; with the identity rotation, size 1 and origin (0.5, 0.5, 0.5),
        // the translation is (0, 0, 0).
        Vector3f center = rot.transform(new Vector3f(sx / 2f, sy / 2f, sz / 2f));
        return pose(new Vector3f(origin).sub(center), rot, sx, sy, sz);
    }

    /** Pose d'un ItemDisplay cubique, {@code center} = centre du cube. */
    public static CompoundTag itemPose(Vector3f center, Quaternionf rot, float scale) {
        // Unlike blockPose there is no corner offset, so center is used directly as the
        // translation.
        return pose(center, rot, scale, scale, scale);
    }

    private static CompoundTag pose(Vector3f t, Quaternionf rot, float sx, float sy, float sz) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("translation", floats(t.x, t.y, t.z));
        tag.m_128365_("left_rotation", floats(rot.x, rot.y, rot.z, rot.w));
        tag.m_128365_("scale", floats(sx, sy, sz));
        // Only left_rotation carries the rotation; the right one is always the identity
        // quaternion.
        tag.m_128365_("right_rotation", floats(0, 0, 0, 1f));
        return tag;
    }

    private static ListTag floats(float... vs) {
        ListTag l = new ListTag();
        for (float v : vs) l.add(FloatTag.m_128566_(v));
        return l;
    }

    // =====================================================================
    // Création de displays à durée bornée
    // =====================================================================

    public static Display.BlockDisplay block(ServerLevel level, BlockPos at, BlockState state,
                                             int durationTicks) {
        var display = EntityType.f_268573_.m_20615_(level);
        // Returns null when the entity type yields no instance, so callers must check before
        // posing or animating.
        if (display == null) return null;
        display.m_7678_(at.m_123341_(), at.m_123342_(), at.m_123343_(), 0f, 0f);
        // The display's current data is written into a tag, the keys below are overwritten, and
        // the tag is loaded back; the same round trip is used by item, bright and animate.
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128365_("block_state", NbtUtils.m_129202_(state));
        tag.m_128365_("transformation", blockPose(new Vector3f(0.5f, 0.5f, 0.5f), new Quaternionf(), 1f, 1f, 1f));
        // Lumière du bloc d'origine, avec un minimum de 4 pour la lumière de bloc
        CompoundTag br = new CompoundTag();
        br.m_128405_("sky", level.m_45517_(LightLayer.SKY, at));
        // Block light is raised to at least 4, so a spot with light 0 shows at 4 while one at 12
        // stays at 12; sky light is copied unchanged.
        br.m_128405_("block", Math.max(4, level.m_45517_(LightLayer.BLOCK, at)));
        tag.m_128365_("brightness", br);
        display.m_20258_(tag);
        return add(level, display, durationTicks);
    }

    public static Display.ItemDisplay item(ServerLevel level, double x, double y, double z, ItemStack stack, float scale,
                                            int durationTicks) {
        var display = EntityType.f_268643_.m_20615_(level);
        if (display == null) return null;
        display.m_7678_(x, y, z, 0f, 0f);
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128365_("item", stack.m_255036_(1).m_41739_(new CompoundTag()));
        tag.m_128359_("item_display", "fixed");
        // The item pose is centred on the entity position with no rotation; scale applies equally
        // on all three axes.
        tag.m_128365_("transformation", itemPose(new Vector3f(0f, 0f, 0f), new Quaternionf(), scale));
        CompoundTag br = new CompoundTag();
        // Item effects always use full light, unlike block effects, which copy the light at their
        // position.
        br.m_128405_("sky", 15);
        br.m_128405_("block", 15);
        tag.m_128365_("brightness", br);
        display.m_20258_(tag);
        return add(level, display, durationTicks);
    }

    /**
     * Registration happens before the entity is added to the level, so onJoin finds its UUID in
     * ACTIVE and lets it in; spawning first would get the new display cancelled as an orphan.
     * Durations below 1 become 1.
     */
    private static <T extends Display> T add(ServerLevel level, T display, int durationTicks) {
        display.m_20049_(TAG);
        ACTIVE.put(display.m_20148_(), display);
        EXPIRE.put(display.m_20148_(), tick + Math.max(1, durationTicks));
        level.m_7967_(display);
        return display;
    }

    /** Éclaire intégralement l'effet (ne dépend plus du bloc d'origine). */
    public static void bright(Display display) {
        if (display == null || display.m_213877_()) return;
        CompoundTag tag = display.m_20240_(new CompoundTag());
        CompoundTag br = new CompoundTag();
        br.m_128405_("sky", 15);
        br.m_128405_("block", 15);
        tag.m_128365_("brightness", br);
        display.m_20258_(tag);
    }

    /** Anime le display vers la pose donnée sur {@code durationTicks} (client-side interpolation). */
    public static void animate(Display display, CompoundTag pose, int durationTicks) {
        if (display == null || display.m_213877_()) return;
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128365_("transformation", pose);
        // Negative durations become 0; start_interpolation at 0 starts the move at once.
        tag.m_128405_("interpolation_duration", Math.max(0, durationTicks));
        tag.m_128405_("start_interpolation", 0);
        display.m_20258_(tag);
    }

    /** Retire un display avant expiration. */
    public static void remove(Display display) {
        if (display == null) return;
        // The entries are dropped even when the display is already gone, so the expiry loop never
        // visits it again.
        ACTIVE.remove(display.m_20148_());
        EXPIRE.remove(display.m_20148_());
        if (!display.m_213877_()) display.m_146870_();
    }

    // =====================================================================
    // Tick serveur : exécute la file, puis expire
    // =====================================================================

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts, so the counter advances once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        tick++;
        if (!STEPS.isEmpty()) {
            // Due steps are moved to a separate list before running, so a step that calls later
            // inserts into STEPS without disturbing this iteration; the new step waits at least
            // one more tick.
            List<Step> due = new ArrayList<>();
            var it = STEPS.iterator();
            while (it.hasNext()) {
                Step s = it.next();
                if (s.at <= tick) { due.add(s); it.remove(); }
            }
            for (Step s : due) {
                // A failing step is logged and skipped; the remaining due steps still run.
                try { s.r.run(); } catch (Exception ex) {
                    TorlaVelMod.LOGGER.warn("[ShowFx] étape d'animation en erreur", ex);
                }
            }
        }
        if (!EXPIRE.isEmpty()) {
            var it = EXPIRE.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                if (en.getValue() <= tick) {
                    it.remove();
                    // Expiry goes through the map's own iterator, so entries can be removed while
                    // scanning.
                    Display d = ACTIVE.remove(en.getKey());
                    if (d != null && !d.m_213877_()) d.m_146870_();
                }
            }
        }
    }

    /** Repli : tout display portant le tag MAIS absent de notre registre (ex. chargé d'une
     *  ancienne sauvegarde) est un orphelin → annulé, donc ne persiste pas. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Only server-side display entities are checked; any other entity joins untouched.
        if (e.getLevel().f_46443_ || !(e.getEntity() instanceof Display)) return;
        if (e.getEntity().m_19880_().contains(TAG) && !ACTIVE.containsKey(e.getEntity().m_20148_())) {
            e.setCanceled(true);
        }
    }

    /** Nettoie au stop du serveur pour ne jamais sauvegarder d'effet. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        // Steps still queued are dropped without running.
        for (Display d : ACTIVE.values()) {
            if (!d.m_213877_()) d.m_146870_();
        }
        ACTIVE.clear();
        EXPIRE.clear();
        STEPS.clear();
    }
}

/*
 * Builds living entities from a CustomEntityData record. create resolves the base type through
 * HordeSpawner.typeOf, places the entity, applies stats, display name and equipment, and returns
 * it without adding it to the level. spawnMobs and spawnBoss then add it and apply scale.
 * spawnMobs can also mark and register each entity as a horde unit and registers its skills with
 * SkillManager, which spawnBoss does not do. applyEquipmentOverride reads a JsonElement, a JSON
 * string or any object Gson can serialize, and HordeSpawner also calls it for templates.
 */
package com.torlavel.horde.spawn;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlavel.TorlaVelMod;
import com.torlavel.compat.PehkuiCompat;
import com.torlavel.config.model.CustomEntityData;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.skill.SkillManager;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Créatures personnalisées de la config ({@link CustomEntityData}) : un type de base avec ses
 * statistiques, son nom, son équipement, son échelle et ses compétences.
 */
public final class CustomEntitySpawner {

    private CustomEntitySpawner() {}

    /**
     * Turns equipment values that are neither JsonElement nor String into a JSON tree.
     */
    private static final Gson GSON = new Gson();
    /**
     * Random yaw for newly created entities.
     */
    private static final Random RNG = new Random();

    /**
     * {@code count} créatures autour de {@code at}. Avec une fiche de horde ({@code template}), ce
     * sont des unités de la horde (marquées et suivies) ; sans fiche, de simples créatures.
     */
    public static List<LivingEntity> spawnMobs(ServerLevel l, CustomEntityData ce, BlockPos at, int radius,
                                               int count, HordeEntity template) {
        // Null inputs, and a count of 0 or less, give an empty list.
        List<LivingEntity> out = new ArrayList<>();
        if (l == null || ce == null || at == null) return out;
        for (int i = 0; i < count; i++) {
            // With radius 0 every entity is placed exactly at the given block; otherwise each one
            // gets its own spot from HordeSpawner.spot.
            BlockPos p = radius > 0 ? HordeSpawner.spot(l, at, radius) : at;
            LivingEntity le = create(l, ce, p);
            if (le == null) break; // type de base inconnu : inutile d'insister
            // The marker is written to persistent data before m_7967_ adds the entity, so it is
            // already set when the entity joins the level.
            if (template != null) le.getPersistentData().m_128379_("ws_horde_unit", true);
            // When m_7967_ returns false the entity is skipped unregistered, so the list can hold
            // fewer than count entries.
            if (!l.m_7967_(le)) continue;
            // A scale of 0 or less, or exactly 1.0, leaves the size untouched.
            if (ce.scale > 0 && ce.scale != 1.0) PehkuiCompat.setScale(le, ce.scale);
            if (template != null) {
                // Difficulty and endless adjustments run only for horde units, and only after the
                // entity is in the level.
                HordeDifficulty.applyToUnit(le);
                Endless.applyToUnit(le);
                MobRegistry.register(le, template);
            }
            // Skills are registered by UUID whether or not the entity is a horde unit.
            if (ce.skills != null && !ce.skills.isEmpty()) SkillManager.register(le.m_20148_(), ce);
            if (le instanceof Mob m) HordeSpawner.aim(l, m);
            out.add(le);
        }
        return out;
    }

    /** Une créature personnalisée, déjà ajoutée au monde, pour servir de boss ; null si impossible. */
    public static LivingEntity spawnBoss(ServerLevel l, CustomEntityData ce, BlockPos at, int radius, BossWave bw) {
        if (l == null || ce == null || at == null) return null;
        BlockPos p = radius > 0 ? HordeSpawner.spot(l, at, radius) : at;
        LivingEntity le = create(l, ce, p);
        if (le == null) return null;
        // Wave equipment is applied after create, so it replaces the slots it names and leaves the
        // others as the record set them.
        if (bw != null && bw.equipment != null && le instanceof Mob m) applyEquipmentOverride(m, bw.equipment);
        // Null when m_7967_ returns false; no horde marker, difficulty, registry or skill
        // registration happens here.
        if (!l.m_7967_(le)) return null;
        if (ce.scale > 0 && ce.scale != 1.0) PehkuiCompat.setScale(le, ce.scale);
        return le;
    }

    private static LivingEntity create(ServerLevel l, CustomEntityData ce, BlockPos p) {
        // An unknown base type is logged and yields null, which ends the spawnMobs loop.
        EntityType<?> type = HordeSpawner.typeOf(ce.baseEntityType);
        if (type == null) {
            TorlaVelMod.LOGGER.warn("[Horde] Créature '{}' : type de base inconnu '{}'", ce.name, ce.baseEntityType);
            return null;
        }
        Entity e = type.m_20615_(l);
        // A created entity that is not a LivingEntity is passed to m_146870_ and null is returned.
        if (!(e instanceof LivingEntity le)) {
            if (e != null) e.m_146870_();
            return null;
        }
        // Centered on the block at x + 0.5 and z + 0.5, with a random yaw from 0 to 360 degrees.
        le.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, RNG.nextFloat() * 360f, 0f);
        if (le instanceof Mob m) {
            // m_6518_ runs with the EVENT spawn type before the attribute writes below, so those
            // values are set after it.
            m.m_6518_(l, l.m_6436_(p), MobSpawnType.EVENT, null, null);
            m.m_21530_();
        }
        // Only positive values replace the base type's attributes; 0 keeps the type's own value.
        if (ce.maxHealth > 0) HordeSpawner.set(le, Attributes.f_22276_, ce.maxHealth);
        if (ce.attackDamage > 0) HordeSpawner.set(le, Attributes.f_22281_, ce.attackDamage);
        if (ce.movementSpeed > 0) HordeSpawner.set(le, Attributes.f_22279_, ce.movementSpeed);
        if (ce.knockbackResistance > 0) HordeSpawner.set(le, Attributes.f_22278_, ce.knockbackResistance);
        // Comes after the attribute writes, so m_21233_ reads the updated value.
        le.m_21153_(le.m_21233_());
        // A null or blank display name leaves the entity unnamed; otherwise the text goes through
        // WSLang.t first.
        String name = ce.displayName != null && !ce.displayName.isBlank() ? ce.displayName : null;
        if (name != null) le.m_6593_(Component.m_237113_(WSLang.t(name)));
        if (ce.equipment != null && le instanceof Mob m) applyEquipmentOverride(m, ce.equipment);
        return le;
    }

    /**
     * Équipe la créature. Formes acceptées : objet {@code {"mainhand": {"item": "minecraft:iron_sword",
     * "count": 1}, "head": "minecraft:iron_helmet", …}} ou liste {@code [{"slot": "head", "item": …}]}.
     * Un emplacement à l'objet vide ou inconnu est vidé.
     */
    public static void applyEquipmentOverride(Mob m, Object equipment) {
        if (m == null || equipment == null) return;
        JsonElement j;
        try {
            // A JsonElement is used as it is, a String is parsed as JSON, and anything else is
            // serialized by Gson; a failure is logged and nothing is equipped.
            j = equipment instanceof JsonElement je ? je
                    : equipment instanceof String s ? com.google.gson.JsonParser.parseString(s)
                    : GSON.toJsonTree(equipment);
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.warn("[Horde] Équipement illisible : {}", ex.getMessage());
            return;
        }
        if (j == null || j.isJsonNull()) return;
        // List form: entries that are not objects, or have no slot key, are skipped.
        if (j.isJsonArray()) {
            for (JsonElement el : j.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                if (o.has("slot")) equip(m, o.get("slot").getAsString(), o);
            }
        } else if (j.isJsonObject()) {
            // Object form: each key is a slot name and its value describes the item.
            for (Map.Entry<String, JsonElement> en : j.getAsJsonObject().entrySet()) equip(m, en.getKey(), en.getValue());
        }
    }

    private static void equip(Mob m, String slotName, JsonElement v) {
        EquipmentSlot slot = slot(slotName);
        // Unknown slot names and JSON null values leave the slot unchanged, unlike a blank item,
        // which empties it.
        if (slot == null || v == null || v.isJsonNull()) return;
        String item = null;
        int count = 1;
        // A bare string is the item id, with count 1.
        if (v.isJsonPrimitive()) item = v.getAsString();
        else if (v.isJsonObject()) {
            JsonObject o = v.getAsJsonObject();
            if (o.has("item") && !o.get("item").isJsonNull()) item = o.get("item").getAsString();
            // count is raised to at least 1, so 0 or -3 give a stack of one.
            if (o.has("count") && o.get("count").isJsonPrimitive()) count = Math.max(1, o.get("count").getAsInt());
        }
        // A missing or blank item empties the slot; otherwise LootItems.resolve builds the stack.
        ItemStack st = item == null || item.isBlank() ? ItemStack.f_41583_ : LootItems.resolve(item, count);
        m.m_8061_(slot, st);
    }

    private static EquipmentSlot slot(String s) {
        if (s == null) return null;
        // Slot names are trimmed and matched without case, so " Helmet " maps to HEAD.
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "mainhand", "main_hand", "hand", "weapon" -> EquipmentSlot.MAINHAND;
            case "offhand", "off_hand" -> EquipmentSlot.OFFHAND;
            case "head", "helmet" -> EquipmentSlot.HEAD;
            case "chest", "chestplate" -> EquipmentSlot.CHEST;
            case "legs", "leggings" -> EquipmentSlot.LEGS;
            case "feet", "boots" -> EquipmentSlot.FEET;
            default -> null;
        };
    }
}

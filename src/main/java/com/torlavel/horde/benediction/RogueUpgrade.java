package com.torlavel.horde.benediction;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Une bénédiction Rogue : modificateurs d'attributs, effets, catégorie, famille, rareté
 * et niveau maximal. Le nom et la description sont des clés traduites à la lecture.
 */
public record RogueUpgrade(String id, String name, String description, String icon, ChatFormatting color,
                           List<AttributeMod> modifiers, int healOnApply,
                           String category, String family, int rarity,
                           List<Effect> effects, int maxLevel) {

    /**
     * The component holds a translation key, and it is translated on each call.
     */
    public String name() { return com.torlavel.i18n.WSLang.t(name); }
    public String description() { return com.torlavel.i18n.WSLang.t(description); }

    /** Un effet : type + paramètres bruts. */
    public record Effect(String type, JsonObject params) {
        /**
         * Returns def when params is null, the key is missing, or the value is not a primitive. A
         * non-numeric string primitive throws.
         */
        public double p(String key, double def) {
            return params != null && params.has(key) && params.get(key).isJsonPrimitive()
                    ? params.get(key).getAsDouble() : def;
        }
    }

    public record AttributeMod(Attribute attribute, double amount, AttributeModifier.Operation operation) {}
}

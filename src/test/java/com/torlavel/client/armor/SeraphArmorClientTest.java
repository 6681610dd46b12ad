/*
 * Checks that SeraphArmorClient builds the head-slot model from the SeraphArmorModel layer. The
 * baked layer has an "armor" child under the head, but the model returned for the head slot is an
 * ArmorFlattener.Dual with no such child. That model takes the 0.3 pose value set on the original
 * head, and a second call for the same slot returns the same object.
 */
package com.torlavel.client.armor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlavel.TestHost;

import java.util.NoSuchElementException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class SeraphArmorClientTest {

    @Test
    void armourModelIsBakedFromTheRegisteredLayerFlattenedAndPosedLikeTheWearer() {
        TestHost.host();
        HumanoidModel<LivingEntity> original =
                new HumanoidModel<>(Minecraft.m_91087_().m_167973_().m_171103_(SeraphArmorModel.LAYER));
        assertDoesNotThrow(() -> original.f_102808_.m_171324_("armor"));
        // Poses the original's head with a value that is not the default, so that copying it onto
        // the returned model can be seen.
        original.f_102808_.f_104203_ = 0.3f;

        HumanoidModel<?> model = SeraphArmorClient.model(EquipmentSlot.HEAD, original);
        assertInstanceOf(ArmorFlattener.Dual.class, model);
        assertSame(model, SeraphArmorClient.model(EquipmentSlot.HEAD, original), "one model per slot");
        assertEquals(0.3f, model.f_102808_.f_104203_);
        assertThrows(NoSuchElementException.class, () -> model.f_102808_.m_171324_("armor"),
                "the helmet's pieces are baked into the head itself");
    }
}

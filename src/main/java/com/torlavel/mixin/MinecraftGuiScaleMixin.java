/*
 * Intercepts the first argument of the Window m_85378_ call inside Minecraft m_5741_ and passes it
 * through GuiScaleLock.adjust.
 */
package com.torlavel.mixin;

import com.torlavel.client.ui.GuiScaleLock;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MinecraftGuiScaleMixin {

    @ModifyArg(method = "m_5741_",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/platform/Window;m_85378_(D)V"),
            index = 0)
    private double ws$lockGuiScale(double originalGuiScale) {
        // The window receives whatever adjust returns instead of the original value.
        return GuiScaleLock.adjust(originalGuiScale);
    }
}

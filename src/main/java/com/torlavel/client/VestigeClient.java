package com.torlavel.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Estado cliente del Vestigio. {@link #target} si hay un Vestigio mapeado, si no null. */
@OnlyIn(Dist.CLIENT)
public final class VestigeClient {
    private VestigeClient() {}
    public static GlobalPos target = null;
    public static void set(boolean has, ResourceLocation dim, BlockPos pos) {
        // When has is false, dim and pos are ignored and target is cleared. Otherwise dim is
        // wrapped as a registry key and paired with pos.
        target = has ? GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim), pos) : null;
    }
}

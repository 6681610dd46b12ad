// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** A curio slot of an entity: its slot type, index, and whether it is cosmetic and visible. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}

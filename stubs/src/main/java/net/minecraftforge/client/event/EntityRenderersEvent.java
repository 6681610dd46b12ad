// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.eventbus.api.Event;

/** Client events about entity renderers and their model layers (mod bus). */
public class EntityRenderersEvent extends Event {

    protected EntityRenderersEvent() {
    }

    /** Posted once on the mod bus: mods register the layer definitions that EntityModelSet bakes. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> DEFINITIONS = new ConcurrentHashMap<>();

        public RegisterLayerDefinitions() {
        }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            DEFINITIONS.put(layer, supplier);
        }

        /** The definition registered for the layer, or null. */
        public static Supplier<LayerDefinition> definition(ModelLayerLocation layer) {
            return DEFINITIONS.get(layer);
        }
    }
}

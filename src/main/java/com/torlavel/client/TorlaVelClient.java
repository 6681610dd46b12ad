package com.torlavel.client;

import com.torlavel.client.armor.RiftArmorModel;
import com.torlavel.client.armor.SeraphArmorModel;

import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** Côté client : couches de modèles, rendus, écrans de menus, overlays et touches des parties présentes. */
public final class TorlaVelClient {

    private TorlaVelClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(TorlaVelClient::onLayers);
    }

    private static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(SeraphArmorModel.LAYER, SeraphArmorModel::createBodyLayer);
        e.registerLayerDefinition(RiftArmorModel.LAYER, RiftArmorModel::createBodyLayer);
    }
}

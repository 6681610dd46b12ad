package com.torlavel.network;

import com.torlavel.TorlaVelMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal réseau du mod : chaque paquet y est enregistré avec son encodeur, son décodeur et son gestionnaire. */
public final class NetworkHandler {

    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(TorlaVelMod.MODID, "main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private NetworkHandler() {}

    public static void register() {
        int id = 0;
        CHANNEL.registerMessage(id++, VestigeTargetPacket.class, VestigeTargetPacket::encode,
                VestigeTargetPacket::decode, VestigeTargetPacket::handle);
    }
}

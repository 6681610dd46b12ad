/*
 * Sends VestigeTargetPacket over NetworkHandler.CHANNEL and checks that the client-side
 * VestigeClient.target follows it. A packet flagged true sets the dimension and the position, and
 * a packet flagged false clears the target. Delivery is checked right after send returns, once
 * through a single-player distributor and once through the all-players one.
 */
package com.torlavel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torlavel.TestHost;
import com.torlavel.client.VestigeClient;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class NetworkHandlerTest {

    @Test
    void vestigeTargetCrossesTheChannelToThePlayersClient() {
        var player = TestHost.host().player;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new VestigeTargetPacket(true, new ResourceLocation("minecraft:the_nether"), new BlockPos(-40, 70, 1234)));
        // The dimension is compared as text against the ResourceLocation that was sent.
        assertEquals("minecraft:the_nether", VestigeClient.target.m_122640_().m_135782_().toString());
        assertEquals(new BlockPos(-40, 70, 1234), VestigeClient.target.m_122646_());

        NetworkHandler.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new VestigeTargetPacket(false, new ResourceLocation("minecraft:overworld"), BlockPos.f_121853_));
        assertNull(VestigeClient.target, "no vestige mapped clears the target");
    }
}

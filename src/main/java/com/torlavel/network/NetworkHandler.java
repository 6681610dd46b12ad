/*
 * Builds the mod's one Forge SimpleChannel and binds 71 packet classes to it, giving each a
 * numeric discriminator in the order of the calls. The channel is created as soon as the class
 * loads. register() must then run on both sides before any packet is exchanged, because the
 * receiver picks the decoder from that number. Packet classes send through CHANNEL, as
 * ShakePacket.send does to a single player. Forge then hands each received message to the handle
 * method registered with it.
 */
package com.torlavel.network;

import com.torlavel.TorlaVelMod;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal réseau du mod : chaque paquet y est enregistré avec son encodeur, son décodeur et son gestionnaire. */
public final class NetworkHandler {

    /**
     * Version string this side advertises, and the only one it accepts, since both acceptance
     * predicates below compare against it with equals. A peer reporting any other string,
     * including the marker Forge uses when the channel is absent, fails the check and the
     * connection is refused.
     */
    private static final String PROTOCOL = "1";

    /**
     * The three lambdas are, in order: the version this side reports, the test the client applies
     * to the server's version, and the test the server applies to the client's version. Both tests
     * demand exact equality with PROTOCOL.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(TorlaVelMod.MODID, "main"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Next discriminator to hand out. It starts at 0 and is never reset, so ids depend only on the
     * order of reg calls. Both sides must run the same register() in the same order: moving or
     * inserting a line shifts the id of every later packet.
     */
    private static int id = 0;

    /**
     * No instances; everything here is static.
     */
    private NetworkHandler() {}

    /**
     * The single type parameter M ties the class, encoder, decoder and handler together, so mixing
     * methods from two packet classes fails to compile instead of mis-decoding at run time.
     */
    private static <M> void reg(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                Function<FriendlyByteBuf, M> decoder,
                                BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // The post-increment passes the current id, then advances it: the first call gets 0, the
        // second 1. No NetworkDirection is given, so each message is accepted in either direction.
        // The side that acts is chosen inside each handler, through DistExecutor or getSender().
        CHANNEL.registerMessage(id++, type, encoder, decoder, handler);
    }

    /**
     * Registers 71 message classes, numbered 0 to 70 in call order. Because id is never reset, a
     * second call would continue numbering from 71 rather than 0.
     */
    public static void register() {
        // Vestiges, autel, vague prête, flux d'événements, effets d'écran.
        reg(VestigeTargetPacket.class, VestigeTargetPacket::encode, VestigeTargetPacket::decode, VestigeTargetPacket::handle);
        reg(EventFeedPacket.class, EventFeedPacket::encode, EventFeedPacket::decode, EventFeedPacket::handle);
        // Worked example of the numbering: VestigeTargetPacket is 0 and EventFeedPacket is 1, so
        // ShakePacket gets 2 and ScreenFxPacket 3.
        reg(ShakePacket.class, ShakePacket::encode, ShakePacket::decode, ShakePacket::handle);
        reg(ScreenFxPacket.class, ScreenFxPacket::encode, ScreenFxPacket::decode, ScreenFxPacket::handle);
        // ReadyPacket has no fields: its encode writes nothing and decode builds a fresh instance,
        // so only its discriminator, 4, identifies it.
        reg(ReadyPacket.class, ReadyPacket::encode, ReadyPacket::decode, ReadyPacket::handle);
        reg(ReadyPromptPacket.class, ReadyPromptPacket::encode, ReadyPromptPacket::decode, ReadyPromptPacket::handle);
        reg(OpenAltarConfirmScreenPacket.class, OpenAltarConfirmScreenPacket::encode,
                OpenAltarConfirmScreenPacket::decode, OpenAltarConfirmScreenPacket::handle);
        // The screen packet (id 6) and its nested Choice reply (id 7) are separate classes with
        // separate ids. The first is handled on the client and the second through the sender on
        // the server, over the same channel.
        reg(OpenAltarConfirmScreenPacket.Choice.class, OpenAltarConfirmScreenPacket.Choice::encode,
                OpenAltarConfirmScreenPacket.Choice::decode, OpenAltarConfirmScreenPacket.Choice::handle);
        reg(AltarBonusPackets.Open.class, AltarBonusPackets.Open::encode, AltarBonusPackets.Open::decode, AltarBonusPackets.Open::handle);
        reg(AltarBonusPackets.Choose.class, AltarBonusPackets.Choose::encode, AltarBonusPackets.Choose::decode, AltarBonusPackets.Choose::handle);
        reg(BossBarMetaPacket.class, BossBarMetaPacket::encode, BossBarMetaPacket::decode, BossBarMetaPacket::handle);
        // StatsPackets.Data is id 11. Its encode writes the map size, each key with its long, then
        // the list of achievement ids, and decode reads them back in that same order.
        reg(StatsPackets.Data.class, StatsPackets.Data::encode, StatsPackets.Data::decode, StatsPackets.Data::handle);

        // Sans fin.
        reg(EndlessTierPacket.class, EndlessTierPacket::encode, EndlessTierPacket::decode, EndlessTierPacket::handle);
        reg(EndlessVotePacket.class, EndlessVotePacket::encode, EndlessVotePacket::decode, EndlessVotePacket::handle);

        // Bénédictions.
        reg(OpenBenedictionScreenPacket.class, OpenBenedictionScreenPacket::encode,
                OpenBenedictionScreenPacket::decode, OpenBenedictionScreenPacket::handle);
        reg(OpenBenedictionListScreenPacket.class, OpenBenedictionListScreenPacket::encode,
                OpenBenedictionListScreenPacket::decode, OpenBenedictionListScreenPacket::handle);
        reg(BenedictionActionPacket.class, BenedictionActionPacket::encode, BenedictionActionPacket::decode, BenedictionActionPacket::handle);
        reg(BenedictionChoicePacket.class, BenedictionChoicePacket::encode, BenedictionChoicePacket::decode, BenedictionChoicePacket::handle);
        reg(BlessingSummaryPacket.class, BlessingSummaryPacket::encode, BlessingSummaryPacket::decode, BlessingSummaryPacket::handle);
        reg(BlessingCatalogPacket.class, BlessingCatalogPacket::encode, BlessingCatalogPacket::decode, BlessingCatalogPacket::handle);

        // Éditeurs (bénédictions, hordes) et échange de configurations.
        reg(BlessingEditorPackets.Data.class, BlessingEditorPackets.Data::encode,
                BlessingEditorPackets.Data::decode, BlessingEditorPackets.Data::handle);
        // The editor and exchange group runs from id 20 (BlessingEditorPackets.Data, just above)
        // to 34 (HordeExchangePackets.DoImport).
        reg(BlessingEditorPackets.Save.class, BlessingEditorPackets.Save::encode,
                BlessingEditorPackets.Save::decode, BlessingEditorPackets.Save::handle);
        reg(BlessingEditorPackets.Delete.class, BlessingEditorPackets.Delete::encode,
                BlessingEditorPackets.Delete::decode, BlessingEditorPackets.Delete::handle);
        reg(BlessingEditorPackets.Revert.class, BlessingEditorPackets.Revert::encode,
                BlessingEditorPackets.Revert::decode, BlessingEditorPackets.Revert::handle);
        reg(BlessingEditorPackets.SaveSettings.class, BlessingEditorPackets.SaveSettings::encode,
                BlessingEditorPackets.SaveSettings::decode, BlessingEditorPackets.SaveSettings::handle);
        reg(BlessingEditorPackets.PackAction.class, BlessingEditorPackets.PackAction::encode,
                BlessingEditorPackets.PackAction::decode, BlessingEditorPackets.PackAction::handle);
        reg(HordeEditorPackets.Open.class, HordeEditorPackets.Open::encode, HordeEditorPackets.Open::decode, HordeEditorPackets.Open::handle);
        reg(HordeEditorPackets.Save.class, HordeEditorPackets.Save::encode, HordeEditorPackets.Save::decode, HordeEditorPackets.Save::handle);
        reg(HordeEditorPackets.Delete.class, HordeEditorPackets.Delete::encode, HordeEditorPackets.Delete::decode, HordeEditorPackets.Delete::handle);
        reg(HordeEditorPackets.Action.class, HordeEditorPackets.Action::encode, HordeEditorPackets.Action::decode, HordeEditorPackets.Action::handle);
        reg(HordeEditorPackets.Result.class, HordeEditorPackets.Result::encode, HordeEditorPackets.Result::decode, HordeEditorPackets.Result::handle);
        reg(HordeExchangePackets.Export.class, HordeExchangePackets.Export::encode,
                HordeExchangePackets.Export::decode, HordeExchangePackets.Export::handle);
        reg(HordeExchangePackets.OpenImport.class, HordeExchangePackets.OpenImport::encode,
                HordeExchangePackets.OpenImport::decode, HordeExchangePackets.OpenImport::handle);
        reg(HordeExchangePackets.Exported.class, HordeExchangePackets.Exported::encode,
                HordeExchangePackets.Exported::decode, HordeExchangePackets.Exported::handle);
        reg(HordeExchangePackets.DoImport.class, HordeExchangePackets.DoImport::encode,
                HordeExchangePackets.DoImport::decode, HordeExchangePackets.DoImport::handle);

        // Roulette, carnet, royaume, vocations, héritage.
        reg(RouletteSummaryPacket.class, RouletteSummaryPacket::encode, RouletteSummaryPacket::decode, RouletteSummaryPacket::handle);
        reg(CarnetPacket.class, CarnetPacket::encode, CarnetPacket::decode, CarnetPacket::handle);
        reg(KingdomTutoPackets.Hud.class, KingdomTutoPackets.Hud::encode, KingdomTutoPackets.Hud::decode, KingdomTutoPackets.Hud::handle);
        reg(KingdomTutoPackets.Action.class, KingdomTutoPackets.Action::encode,
                KingdomTutoPackets.Action::decode, KingdomTutoPackets.Action::handle);
        reg(VocationActionPacket.class, VocationActionPacket::encode, VocationActionPacket::decode, VocationActionPacket::handle);
        reg(VocationSyncPacket.class, VocationSyncPacket::encode, VocationSyncPacket::decode, VocationSyncPacket::handle);
        reg(HeritageSyncPacket.class, HeritageSyncPacket::encode, HeritageSyncPacket::decode, HeritageSyncPacket::handle);
        reg(HeritageBuyPacket.class, HeritageBuyPacket::encode, HeritageBuyPacket::decode, HeritageBuyPacket::handle);

        // Conquête.
        reg(ConquestHudPacket.class, ConquestHudPacket::encode, ConquestHudPacket::decode, ConquestHudPacket::handle);
        // The conquest group spans ids 43 (ConquestHudPacket, just above) to 62
        // (VaultPackets.Result).
        reg(ConquestMinimapPacket.class, ConquestMinimapPacket::encode, ConquestMinimapPacket::decode, ConquestMinimapPacket::handle);
        reg(ConquestLoadingPacket.class, ConquestLoadingPacket::encode, ConquestLoadingPacket::decode, ConquestLoadingPacket::handle);
        reg(ConquestMusicPacket.class, ConquestMusicPacket::encode, ConquestMusicPacket::decode, ConquestMusicPacket::handle);
        reg(ConquestSkyPacket.class, ConquestSkyPacket::encode, ConquestSkyPacket::decode, ConquestSkyPacket::handle);
        reg(ConquestRoomsPacket.class, ConquestRoomsPacket::encode, ConquestRoomsPacket::decode, ConquestRoomsPacket::handle);
        reg(ConquestPackets.MapOpen.class, ConquestPackets.MapOpen::encode, ConquestPackets.MapOpen::decode, ConquestPackets.MapOpen::handle);
        reg(ConquestPackets.EventOpen.class, ConquestPackets.EventOpen::encode,
                ConquestPackets.EventOpen::decode, ConquestPackets.EventOpen::handle);
        reg(ConquestPackets.Vote.class, ConquestPackets.Vote::encode, ConquestPackets.Vote::decode, ConquestPackets.Vote::handle);
        reg(ConquestPackets.Close.class, ConquestPackets.Close::encode, ConquestPackets.Close::decode, ConquestPackets.Close::handle);
        reg(ConquestBannerPackets.Open.class, ConquestBannerPackets.Open::encode,
                ConquestBannerPackets.Open::decode, ConquestBannerPackets.Open::handle);
        reg(ConquestBannerPackets.Choose.class, ConquestBannerPackets.Choose::encode,
                ConquestBannerPackets.Choose::decode, ConquestBannerPackets.Choose::handle);
        reg(ConquestBannerPackets.SaveDesign.class, ConquestBannerPackets.SaveDesign::encode,
                ConquestBannerPackets.SaveDesign::decode, ConquestBannerPackets.SaveDesign::handle);
        reg(ConquestBannerPackets.Doctrine.class, ConquestBannerPackets.Doctrine::encode,
                ConquestBannerPackets.Doctrine::decode, ConquestBannerPackets.Doctrine::handle);
        reg(ConquestBannerPackets.Key.class, ConquestBannerPackets.Key::encode,
                ConquestBannerPackets.Key::decode, ConquestBannerPackets.Key::handle);
        reg(BannerXpPacket.class, BannerXpPacket::encode, BannerXpPacket::decode, BannerXpPacket::handle);
        reg(ChroniclePacket.class, ChroniclePacket::encode, ChroniclePacket::decode, ChroniclePacket::handle);
        // ChroniclePacket is 59 and its nested Request is 60: a nested class is a distinct message
        // type and needs its own reg line.
        reg(ChroniclePacket.Request.class, ChroniclePacket.Request::encode,
                ChroniclePacket.Request::decode, ChroniclePacket.Request::handle);
        reg(VaultPackets.Open.class, VaultPackets.Open::encode, VaultPackets.Open::decode, VaultPackets.Open::handle);
        reg(VaultPackets.Result.class, VaultPackets.Result::encode, VaultPackets.Result::decode, VaultPackets.Result::handle);

        // Faille.
        reg(RiftSkyPacket.class, RiftSkyPacket::encode, RiftSkyPacket::decode, RiftSkyPacket::handle);
        reg(EngineSheetPackets.Sheet.class, EngineSheetPackets.Sheet::encode,
                EngineSheetPackets.Sheet::decode, EngineSheetPackets.Sheet::handle);
        reg(EngineSheetPackets.Action.class, EngineSheetPackets.Action::encode,
                EngineSheetPackets.Action::decode, EngineSheetPackets.Action::handle);
        reg(EngineFirePacket.class, EngineFirePacket::encode, EngineFirePacket::decode, EngineFirePacket::handle);
        reg(TitanCinePackets.Cine.class, TitanCinePackets.Cine::encode, TitanCinePackets.Cine::decode, TitanCinePackets.Cine::handle);
        reg(TitanCinePackets.Skip.class, TitanCinePackets.Skip::encode, TitanCinePackets.Skip::decode, TitanCinePackets.Skip::handle);
        reg(VoidMerchantPackets.Open.class, VoidMerchantPackets.Open::encode,
                VoidMerchantPackets.Open::decode, VoidMerchantPackets.Open::handle);
        // Last registration, id 70. A packet appended after it would receive 71 without shifting
        // any existing id.
        reg(VoidMerchantPackets.Buy.class, VoidMerchantPackets.Buy::encode,
                VoidMerchantPackets.Buy::decode, VoidMerchantPackets.Buy::handle);
    }
}

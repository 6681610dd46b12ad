// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item.trading;

public interface Merchant {
    MerchantOffers m_6616_();
}

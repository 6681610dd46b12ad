package com.torlavel.item;

import com.torlavel.registry.ModEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Sous l'effet Fraîcheur du désert, chaque hausse du temps de feu du joueur
 *  est réduite de moitié ; le dernier temps de feu est suivi en données persistantes. */
public class FreshnessEvents {
  private static final String LAST = "ws_fresh_fire";

  @SubscribeEvent
  public void onPlayerTick(TickEvent.PlayerTickEvent e) {
    if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;
    CompoundTag data = sp.getPersistentData();
    if (!sp.m_21023_(ModEffects.DESERT_FRESHNESS.get())) {
      // Dropping the key makes the next application start again from 0.
      if (data.m_128441_(LAST)) data.m_128473_(LAST);
      return;
    }
    int now = sp.m_20094_();
    // A missing key counts as 0. Right after the effect starts, the current fire time is halved:
    // 40 becomes 20.
    int prev = data.m_128441_(LAST) ? data.m_128451_(LAST) : 0;
    if (now > prev) {
      int extra = (now - prev);
      // On ne garde que la moitié de la hausse du temps de feu.
      now = prev + extra / 2;
      sp.m_7311_(now);
    }
    // Stored even when the value fell, so only later rises are halved. Negative values are stored
    // as 0.
    data.m_128405_(LAST, Math.max(now, 0));
  }
}

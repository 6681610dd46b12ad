/*
 * Runs the conquest events offered between fortresses. pick draws a weighted random event that the
 * current fortress number and the team size allow. options lists the event's message keys,
 * available checks whether the team can pay for or meet the terms of one option, and apply carries
 * out the chosen option. The team is recomputed on every call from the online players who are
 * conquest members and inside the conquest dimension, and the cost items are counted and taken
 * from all their inventories as one pool. The shared state is the static RNG and the last picked
 * id, which keeps pick from drawing the same event twice in a row.
 */
package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ConquestEvents {
  private ConquestEvents() {}

  /**
   * One unseeded generator serves every random draw here: event choice, coin flips, loot rolls and
   * enchant upgrades.
   */
  private static final Random RNG = new Random();

  /** Catalogue : minN = forteresse minimum, multi = 2 joueurs requis. */
  private record Def(String id, int minN, boolean multi) {}
  /**
   * Event catalogue in a fixed order. minN is only the fallback for the "minFortress" config
   * value, and fountain is the one entry that needs two players. The order matters to pick, whose
   * weighted walk follows it.
   */
  private static final List<Def> EVENTS =
      List.of(
          new Def("peddler", 2, false),
          new Def("altar", 3, false),
          new Def("soldier", 1, false),
          new Def("dice", 2, false),
          new Def("spring", 1, false),
          new Def("forge", 2, false),
          new Def("reliquary", 3, false),
          new Def("oracle", 2, false),
          new Def("camp_deserted", 1, false),
          new Def("fountain", 1, true),
          new Def("mercenary", 3, false),
          new Def("bridge", 1, false));

  /**
   * Static, so it is shared by every server in the JVM, and it is written by each pick, including
   * the "spring" fallback.
   */
  private static String last = ""; // jamais deux fois le même d'affilée
  private static final String SEAL = "torlavel:conquest_seal";
  private static final String BREACH = "torlavel:conquest_breach_charge";

  /**
   * Returns the ids in catalogue order, as a new list on each call.
   */
  static List<String> ids() {
    List<String> out = new ArrayList<>();
    for (Def d : EVENTS) out.add(d.id);
    return out;
  }

  /**
   * Rebuilt on every call, so a player who leaves or changes dimension between two calls is no
   * longer counted.
   */
  static List<ServerPlayer> team(MinecraftServer server) {
    List<ServerPlayer> out = new ArrayList<>();
    for (ServerPlayer p : server.m_6846_().m_11314_())
      if (ConquestManager.member(p.m_20148_()) && ConquestManager.inDim(p)) out.add(p);
    return out;
  }

  /** Choisit un événement éligible (fortification atteinte, pondéré config). */
  static String pick(MinecraftServer server, int n) {
    // The team size is read once and is used only for the two-player rule on multi events.
    int players = team(server).size();
    List<String> ok = new ArrayList<>();
    List<Integer> w = new ArrayList<>();
    int total = 0;
    for (Def d : EVENTS) {
      // An event is skipped if its config disables it, if the fortress is below its minimum, if it
      // needs two players and fewer are present, or if it was the last one picked. For example, at
      // fortress 2 the altar entry (minimum 3) is skipped unless the config lowers it.
      if (!ConquestRules.eventEnabled(d.id)
          || n < ConquestRules.eventInt(d.id, "minFortress", d.minN)
          || (d.multi && players < 2)
          || d.id.equals(last)) continue;
      // A weight of zero or below drops the event just as if it were disabled, so every weight
      // kept is positive and total is above zero whenever ok is not empty.
      int wt = Math.max(0, ConquestRules.eventInt(d.id, "weight", 10));
      if (wt <= 0) continue;
      ok.add(d.id);
      w.add(wt);
      total += wt;
    }
    // When no event qualifies, spring is returned even if it was the last pick.
    if (ok.isEmpty()) return (last = "spring");
    // Weighted draw. r is uniform in [0,total) and is compared with running sums. With weights 10,
    // 10 and 20, total is 40, and r=25 passes 10 and 20 and stops at the third.
    int r = RNG.nextInt(total), acc = 0;
    // Preset to the last candidate, though the loop always breaks first because r<total.
    last = ok.get(ok.size() - 1);
    for (int i = 0; i < ok.size(); i++) {
      acc += w.get(i);
      if (r < acc) {
        last = ok.get(i);
        break;
      }
    }
    return last;
  }

  /** Options proposées. */
  static List<String> options(String id) {
    // camp_pact hands off to ConquestPacts. Every other id gives keys of the form
    // conquest.ev.<id>.o<i>, whose index i is the option number that available and apply match on.
    // An index with no case in apply falls to its leave message.
    if (id.equals("camp_pact")) return ConquestPacts.options();
    int n =
        switch (id) {
          case "camp" -> 1;
          case "pact" -> 2;
          default -> 3;
        };
    List<String> out = new ArrayList<>();
    for (int o = 0; o < n; o++) out.add("conquest.ev." + id + ".o" + o);
    return out;
  }

  // ============================================================ ressources

  private static int count(MinecraftServer server, String itemId) {
    // Adds up the stack sizes of matching items over every slot of every team member. Items are
    // matched by their full registry id string.
    int c = 0;
    for (ServerPlayer p : team(server)) {
      Inventory inv = p.m_150109_();
      for (int i = 0; i < inv.m_6643_(); i++) {
        ItemStack st = inv.m_8020_(i);
        if (!st.m_41619_()
            && BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString().equals(itemId))
          c += st.m_41613_();
      }
    }
    return c;
  }

  private static boolean take(MinecraftServer server, String itemId, int n) {
    // The check comes first, so nothing is removed unless the team holds n in total. Removal then
    // drains players in team order and slots in order. For example, to pay 30 when one player
    // holds 20 and the next holds 15, the first loses 20 and the second loses 10.
    if (count(server, itemId) < n) return false;
    for (ServerPlayer p : team(server)) {
      Inventory inv = p.m_150109_();
      for (int i = 0; i < inv.m_6643_() && n > 0; i++) {
        ItemStack st = inv.m_8020_(i);
        if (!st.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString().equals(itemId)) {
          int k = Math.min(n, st.m_41613_());
          st.m_41774_(k);
          n -= k;
        }
      }
    }
    return true;
  }

  /**
   * Rounds up the scaled cost. A base of 30 with a multiplier of 1.25 gives 37.5, which costs 38.
   */
  private static int cost(MinecraftServer server, int base) {
    return (int) Math.ceil(base * ConquestStandards.eventCostMult(server));
  }

  /**
   * Potions count as food here as well as edible items.
   */
  private static boolean isFood(ItemStack st) {
    return !st.m_41619_() && (st.m_41614_() || st.m_41720_() instanceof PotionItem);
  }

  private static boolean hasFood(MinecraftServer server) {
    for (ServerPlayer p : team(server)) {
      Inventory inv = p.m_150109_();
      for (int i = 0; i < inv.m_6643_(); i++) if (isFood(inv.m_8020_(i))) return true;
    }
    return false;
  }

  /**
   * Removes a single item from the first food slot found across the whole team, then stops.
   */
  private static void takeFood(MinecraftServer server) {
    for (ServerPlayer p : team(server)) {
      Inventory inv = p.m_150109_();
      for (int i = 0; i < inv.m_6643_(); i++)
        if (isFood(inv.m_8020_(i))) {
          inv.m_8020_(i).m_41774_(1);
          return;
        }
    }
  }

  /** Option disponible (ressource/condition) ? */
  static boolean available(MinecraftServer server, String id, int o) {
    List<ServerPlayer> members = team(server);
    return switch (id + ":" + o) {
      case "peddler:0" -> count(server, SEAL)
          >= cost(server, ConquestRules.eventInt("peddler", "cost", 30));
      case "soldier:0" -> hasFood(server);
      case "dice:1" -> count(server, SEAL)
          >= cost(server, ConquestRules.eventInt("dice", "cost", 10));
      case "reliquary:1" -> count(server, BREACH) >= 1;
      case "mercenary:0" -> count(server, SEAL)
          >= cost(server, ConquestRules.eventInt("mercenary", "cost", 40));
      case "mercenary:1" -> count(server, SEAL)
          >= cost(server, ConquestRules.eventInt("mercenary", "cost2", 80));
      case "pact:0" -> members.stream().anyMatch(p -> ConquestLives.lives(p.m_20148_()) >= 1);
      case "fountain:0" -> members.size() >= 2
          && members.stream().anyMatch(p -> ConquestLives.lives(p.m_20148_()) >= 1);
      case "fountain:1" -> members.size() >= 2
          && members.stream().allMatch(p -> ConquestLives.lives(p.m_20148_()) >= 1);
      default -> true;
    };
  }

  // ============================================================ résolution

  private static void tell(MinecraftServer server, String key, Object... args) {
    // Sends to current team members only.
    for (ServerPlayer p : team(server)) p.m_213846_(WSLang.c(key, args));
  }

  /**
   * Uses the current fortress number, or 1 when there is none.
   */
  private static int vw() {
    ConquestFortress f = ConquestManager.current();
    return ConquestRules.virtualWave(f != null ? f.n : 1, 0);
  }

  private static int tier() {
    ConquestFortress f = ConquestManager.current();
    return ConquestLoot.tier(f != null ? f.n : 1);
  }

  /**
   * The tier is capped at 3, so callers that pass tier()+1 cannot go past it.
   */
  private static void loot(int rolls, int tier) {
    for (int i = 0; i < rolls; i++)
      ConquestRun.dropAtMonolith(ConquestLoot.roll(Math.min(3, tier), RNG));
  }

  /**
   * The effect list is copied before removal so that it is not changed while being iterated. Only
   * effects in the HARMFUL category are cleared, and only when cleanse is true. Health is restored
   * and food is set to fixed values for every member.
   */
  private static void healAll(MinecraftServer server, boolean cleanse) {
    for (ServerPlayer p : team(server)) {
      p.m_21153_(p.m_21233_());
      p.m_36324_().m_38705_(20);
      p.m_36324_().m_38717_(10f);
      if (cleanse)
        for (MobEffectInstance fx : new ArrayList<>(p.m_21220_()))
          if (fx.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) p.m_21195_(fx.m_19544_());
    }
  }

  private static void repairAll(MinecraftServer server) {
    for (ServerPlayer p : team(server)) {
      Inventory inv = p.m_150109_();
      for (int i = 0; i < inv.m_6643_(); i++) {
        ItemStack st = inv.m_8020_(i);
        // Sets the damage to zero on each stack that passes the m_41763_ check.
        if (!st.m_41619_() && st.m_41763_()) st.m_41721_(0);
      }
    }
  }

  /**
   * Takes the main-hand stack if it passes either m_41792_ or m_41793_, with no further check.
   * Otherwise it takes the first inventory stack that passes m_41763_ and one of those two. It
   * returns the empty stack when nothing matches.
   */
  private static ItemStack weapon(ServerPlayer p) {
    ItemStack main = p.m_21205_();
    if ((!main.m_41619_() && main.m_41792_()) || (!main.m_41619_() && main.m_41793_())) return main;
    Inventory inv = p.m_150109_();
    for (int i = 0; i < inv.m_6643_(); i++) {
      ItemStack st = inv.m_8020_(i);
      if (!st.m_41619_() && st.m_41763_() && (st.m_41792_() || st.m_41793_())) return st;
    }
    return ItemStack.f_41583_;
  }

  /** +1 niveau d'un enchantement de l'objet ou ajout d'un enchantement compatible. */
  private static boolean upgrade(ItemStack st) {
    if (st.m_41619_()) return false;
    Map<Enchantment, Integer> ench = new LinkedHashMap<>(EnchantmentHelper.m_44831_(st));
    List<Enchantment> fresh = new ArrayList<>();
    for (Enchantment e : BuiltInRegistries.f_256876_) {
      if (ench.containsKey(e) || e.m_6589_() || !e.m_6081_(st)) continue;
      boolean ok = true;
      for (Enchantment h : ench.keySet()) if (!e.m_44695_(h)) { ok = false; break; }
      if (ok) fresh.add(e);
    }
    List<Enchantment> up = new ArrayList<>();
    for (var en : ench.entrySet())
      if (!en.getKey().m_6589_() && en.getValue() < en.getKey().m_6586_() + 1) up.add(en.getKey());
    if (!fresh.isEmpty() && (up.isEmpty() || RNG.nextBoolean())) {
      ench.put(fresh.get(RNG.nextInt(fresh.size())), 1);
    } else if (!up.isEmpty()) {
      Enchantment e = up.get(RNG.nextInt(up.size()));
      ench.put(e, ench.get(e) + 1);
    } else return false;
    EnchantmentHelper.m_44865_(ench, st);
    return true;
  }

  /** Résout un choix. Retourne true si un combat spécial a été déclenché. */
  static boolean apply(MinecraftServer server, String id, int o) {
    List<ServerPlayer> members = team(server);
    TorlaVelMod.LOGGER.info("[Conquête] Événement {} : option {}.", id, o);
    for (ServerPlayer p : members)
      p.m_6330_(SoundEvents.f_11871_, SoundSource.MASTER, 0.6f, 0.8f);
    switch (id + ":" + o) {
      case "camp:0" -> { // Réconfort
        healAll(server, true);
        repairAll(server);
        ConquestStandards.campRefill(server);
        tell(server, "conquest.ev.camp.r0");
      }
      case "pact:0" -> { // Vie contre une upgrade
        for (ServerPlayer p : members)
          if (ConquestLives.takeLife(p.m_20148_()))
            RogueUpgradeManager.openMenu(p, vw() + 20, ConquestRules.blessInt("pactRarity", 1));
        tell(server, "conquest.ev.pact.r0");
      }
      case "peddler:0" -> {
        // take both checks and charges, so this is where the seals are actually spent.
        if (!take(server, SEAL, cost(server, ConquestRules.eventInt("peddler", "cost", 30)))) return false;
        if (RNG.nextBoolean()) {
          ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:reliquaire_scelle", 1));
          tell(server, "conquest.ev.peddler.r0_win");
        } else tell(server, "conquest.ev.peddler.r0_lose");
      }
      case "peddler:1" -> {
        tell(server, "conquest.ev.peddler.r1");
        // The tier is captured now, so the reward lambda that runs after the fight uses the tier
        // in effect when the option was chosen.
        int t = tier();
        return ConquestRun.eventFight(server, 2, 2.5, true,
            () -> loot(4, t + 1)); // butin : 4 items
      }
      case "altar:0" -> { // Pacte de l'autel
        for (ServerPlayer p : members)
          RogueUpgradeManager.openMenu(p, 60, ConquestRules.blessInt("altarRarity", 3));
        // A negative config value adds nothing.
        ConquestBonus.curseLeft += Math.max(0, ConquestRules.blessInt("altarCurses", 2));
        tell(server, "conquest.ev.altar.r0");
      }
      case "altar:1" -> {
        ConquestBonus.prMult += 0.15;
        ConquestBonus.addTemp(server, "frail");
        tell(server, "conquest.ev.altar.r1");
      }
      case "soldier:0" -> { // Le soldat vous suit (1 vivre de nourriture)
        takeFood(server);
        ConquestBonus.ALLIES.add(new ConquestBonus.Ally(false, "conquest.ally.soldier", 1));
        tell(server, "conquest.ev.soldier.r0");
      }
      case "soldier:1" -> { // … et livre son arme
        loot(2, tier());
        tell(server, "conquest.ev.soldier.r1");
      }
      case "dice:0" -> {
        boolean win = RNG.nextBoolean();
        for (ServerPlayer p : members) {
          // Each player gains or loses a quarter of their own inventory worth. A worth of 40
          // merges +10 or -10 into that player's FLAT entry.
          double w = ConquestLoot.worth(p) * 0.25; // 1/4 de valeur d'inventaire (en moins si perdu)
          ConquestBonus.FLAT.merge(p.m_20148_(), win ? w : -w, Double::sum);
        }
        tell(server, win ? "conquest.ev.dice.r0_win" : "conquest.ev.dice.r0_lose");
      }
      case "dice:1" -> {
        if (!take(server, SEAL, cost(server, ConquestRules.eventInt("dice", "cost", 10)))) return false;
        boolean win = RNG.nextBoolean();
        if (win) for (ServerPlayer p : members) RogueUpgradeManager.addRerolls(p, 3);
        tell(server, win ? "conquest.ev.dice.r1_win" : "conquest.ev.dice.r1_lose");
      }
      case "spring:0" -> {
        healAll(server, true);
        tell(server, "conquest.ev.spring.r0");
      }
      case "spring:1" -> {
        for (ServerPlayer p : members) {
          // Each member gets two healing potions, which are dropped at the player when the
          // inventory cannot take them.
          ItemStack pot = ConquestLoot.stack("minecraft:potion{Potion:\"minecraft:healing\"}", 2);
          if (!p.m_150109_().m_36054_(pot)) p.m_36176_(pot, false);
        }
        tell(server, "conquest.ev.spring.r1");
      }
      case "spring:2" -> {
        ConquestBonus.addTemp(server, "blessed");
        tell(server, "conquest.ev.spring.r2");
      }
      case "forge:0" -> {
        for (ServerPlayer p : members) {
          ItemStack w = weapon(p);
          // The item name is shown, or "-" for an empty stack, and the message depends on whether
          // the upgrade succeeded.
          p.m_213846_(WSLang.c(upgrade(w) ? "conquest.ev.forge.r0" : "conquest.ev.forge.r0_none",
              w.m_41619_() ? "-" : w.m_41786_().getString()));
        }
      }
      case "forge:1" -> { // Maître-forgeron : réparation totale
        repairAll(server);
        tell(server, "conquest.ev.forge.r1");
      }
      case "forge:2" -> { // Dépeçage
        for (ServerPlayer p : members) {
          ItemStack st = p.m_21205_();
          double v = ConquestLoot.value(st);
          if (st.m_41619_() || v <= 0) {
            p.m_213846_(WSLang.c("conquest.ev.forge.r2_none"));
            continue;
          }
          // Twice the value, rounded, with a floor of 1. A value of 0.3 gives 1 seal and 2.4 gives
          // 5. The held stack is removed from the inventory before the seals are given.
          int seals = Math.max(1, (int) Math.round(v * 2));
          p.m_150109_().m_36057_(st);
          ItemStack s = ConquestLoot.stack(SEAL, seals);
          if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
          p.m_213846_(WSLang.c("conquest.ev.forge.r2", seals));
        }
      }
      case "reliquary:0" -> {
        ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:reliquaire_scelle", 1));
        ConquestBonus.addTemp(server, "blood");
        tell(server, "conquest.ev.reliquary.r0");
      }
      case "reliquary:1" -> {
        if (!take(server, BREACH, 1)) return false;
        ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:reliquaire_scelle", 1));
        tell(server, "conquest.ev.reliquary.r1");
      }
      case "oracle:0" -> {
        ConquestMap.revealMore();
        tell(server, "conquest.ev.oracle.r0");
      }
      case "oracle:1" -> { // -1 et +1
        for (ServerPlayer p : members) {
          Map<String, Integer> lv = RogueUpgradeManager.levels(p);
          if (lv.isEmpty()) {
            p.m_213846_(WSLang.c("conquest.ev.oracle.r1_none"));
            continue;
          }
          List<String> ids = new ArrayList<>(lv.keySet());
          // Removes one level from a random owned upgrade, then opens a menu, so each player
          // trades one level for a new choice.
          RogueUpgradeManager.removeOneLevel(p, ids.get(RNG.nextInt(ids.size())));
          RogueUpgradeManager.openMenu(p, vw() + 15);
        }
        tell(server, "conquest.ev.oracle.r1");
      }
      case "oracle:2" -> { // Divination
        ConquestBonus.prophecy = true;
        tell(server, "conquest.ev.oracle.r2");
      }
      case "camp_deserted:0" -> {
        healAll(server, false);
        for (ServerPlayer p : members)
          if (RNG.nextBoolean()) {
            ConquestLives.addLife(p.m_20148_());
            p.m_213846_(WSLang.c("conquest.vial_gained", ConquestLives.lives(p.m_20148_())));
          }
        if (RNG.nextInt(100) < 40) {
          tell(server, "conquest.ev.camp_deserted.r0_ambush");
          // The ambush fight has no reward callback.
          return ConquestRun.eventFight(server, -1, 1.0, false, null);
        }
        tell(server, "conquest.ev.camp_deserted.r0");
      }
      case "camp_deserted:1" -> {
        loot(4, tier());
        tell(server, "conquest.ev.camp_deserted.r1");
      }
      case "fountain:0" -> { // Vie solidaire
        // Ties keep the earlier player. If everyone has equal lives, rich and poor are the same
        // player, so nothing moves. A life is given only if taking it from the rich player
        // succeeds.
        ServerPlayer rich = null, poor = null;
        for (ServerPlayer p : members) {
          if (rich == null || ConquestLives.lives(p.m_20148_()) > ConquestLives.lives(rich.m_20148_())) rich = p;
          if (poor == null || ConquestLives.lives(p.m_20148_()) < ConquestLives.lives(poor.m_20148_())) poor = p;
        }
        if (rich != null && poor != null && rich != poor && ConquestLives.takeLife(rich.m_20148_())) {
          ConquestLives.addLife(poor.m_20148_());
          tell(server, "conquest.ev.fountain.r0", rich.m_36316_().getName(), poor.m_36316_().getName());
        } else tell(server, "conquest.ev.fountain.r0_none");
      }
      case "fountain:1" -> { // Le Serment
        for (ServerPlayer p : members) {
          // The result of takeLife is ignored, so the menu opens even for a player who had no life
          // to give.
          ConquestLives.takeLife(p.m_20148_());
          RogueUpgradeManager.openMenu(p, vw() + 10,
              ConquestRules.blessInt("fountainRarity", 1));
        }
        tell(server, "conquest.ev.fountain.r1");
      }
      case "mercenary:0" -> {
        if (!take(server, SEAL, cost(server, ConquestRules.eventInt("mercenary", "cost", 40))))
          return false;
        ConquestBonus.ALLIES.add(new ConquestBonus.Ally(false, "conquest.ally.mercenary", 2));
        tell(server, "conquest.ev.mercenary.r0");
      }
      case "mercenary:1" -> {
        if (!take(server, SEAL, cost(server, ConquestRules.eventInt("mercenary", "cost2", 80))))
          return false;
        ConquestBonus.ALLIES.add(new ConquestBonus.Ally(true, "conquest.ally.mercenary_elite", 2));
        tell(server, "conquest.ev.mercenary.r1");
      }
      case "bridge:1" -> {
        ConquestBonus.threatNext = 0.85;
        tell(server, "conquest.ev.bridge.r1");
      }
      case "bridge:2" -> {
        tell(server, "conquest.ev.bridge.r2");
        int t = tier();
        return ConquestRun.eventFight(server, 1, 4.0, true,
            () -> loot(5, t + 1)); // butin : 5 items
      }
      // Covers leave options and every "id:o" pair without a case of its own, such as bridge:0.
      default -> tell(server, "conquest.ev.leave"); // départ : rien
    }
    return false;
  }
}

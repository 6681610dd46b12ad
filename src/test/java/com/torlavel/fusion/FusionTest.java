/*
 * Checks relics built on Curios. A relic used in hand moves into its curio slot. The fusion
 * astrolabe merges two rings into one FusedRelic for renaissance points and a catalyst, then
 * splits it back whole. A fused relic worn in a slot gives both parts' armour, while copies of the
 * parts sit in the hidden FusionCurios.PHANTOM slot and add nothing. The @BeforeAll step registers
 * two items as curios worth 2 and 3 armour and boots the host with Curios and a data pack that
 * tags them as rings, so a fused pair is worth 5. The player is shared, so slots filled in one
 * test can still be filled in the next.
 */
package com.torlavel.fusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.torlavel.TestHost;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.item.RelicEffects;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curios in the pack (run/mods/curios.jar); the mod's data gives the relic slots (ring…) and the hidden "fusion" slot,
 * a data pack in the run folder puts emerald and amethyst in the ring tag. Astrolabe screen at GUI scale 2: separate
 * tab 212 22, action button 281 110.
 */
class FusionTest {

    @BeforeAll
    static void curios() {
        armour(Items.f_42616_, 2);
        armour(Items.f_151049_, 3);
        TestHost.host(Map.of("world/datapacks/gems/data/curios/tags/items/ring.json",
                "{\"values\": [\"minecraft:emerald\", \"minecraft:amethyst_shard\"]}"), "curios");
    }

    @Test
    void aRelicUsedInHandGoesToItsCuriosSlotAndIsWorn() {
        ServerPlayer p = TestHost.host().player;
        // The use is cancelled with SUCCESS and the hand empties, the worn relic counts as level
        // 1, and the attribute read after 20 ticks must be 22.
        assertEquals(List.of("[host] use: cancelled, SUCCESS"), run("hold torlavel:coeur_givre", "use", "tick 20"));
        assertTrue(p.m_21205_().m_41619_());
        assertEquals(1, RelicEffects.level(p, ModItems.COEUR_GIVRE.get()));
        assertEquals(22, p.m_21051_(Attributes.f_22276_).m_22135_());
    }

    /** Another mod's relic: this much armour in any slot. */
    static void armour(Item item, double amount) {
        // Each registered item gives one additive armour modifier of its amount under the uuid
        // Curios passes in, whatever the slot context.
        CuriosApi.registerCurio(item, new ICurioItem() {
            @Override
            public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext ctx, UUID uuid, ItemStack stack) {
                Multimap<Attribute, AttributeModifier> m = LinkedHashMultimap.create();
                m.put(Attributes.f_22284_, new AttributeModifier(uuid, "relic", amount, AttributeModifier.Operation.ADDITION));
                return m;
            }
        });
    }

    /**
     * Runs the console lines in order and joins their outputs, so a whole sequence can be checked
     * at once.
     */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(TestHost.run(l));
        return out;
    }

    @Test
    void twoRingsFuseForPointsAndACatalystAndSeparateWhole() {
        ServerPlayer p = TestHost.host().player;
        // Adds the difference to set the points to exactly 100, so fusing shows as 100 to 60 and
        // separating as 60 to 40.
        RenaissanceStore.addPoints(p, 100 - RenaissanceStore.getPoints(p));
        run("place torlavel:fusion_astrolabe 2 64 2", "useblock 2 64 2",
                "hold minecraft:emerald", "slot 34", "hold minecraft:amethyst_shard", "slot 34", "tick 1");
        FusionAstrolabeMenu menu = (FusionAstrolabeMenu) p.f_36096_;
        // The screen offers no fuse without a catalyst; a late click is refused by the server too.
        assertTrue(run("click 281 110").contains("[host] click 281 110: false"));
        // Sends button 2 for this menu straight from the client, skipping the screen, so the
        // server's own catalyst check must answer with fusion.need_catalyst.
        Minecraft.m_91087_().f_91072_.m_105208_(menu.f_38840_, 2);
        assertTrue(run("tick 1").contains("[action bar] fusion.need_catalyst"));

        // With two catalysts in, the fuse goes through; after 60 ticks slot 3 holds a fused ring,
        // 40 points are spent and one catalyst is left in slot 2.
        run("hold torlavel:fusion_catalyst 2", "slot 34", "tick 1", "click 281 110", "tick 60");
        ItemStack fused = menu.item(3);  // taken out by shift-click, it goes to the last hotbar slot (42)
        assertTrue(FusedRelic.isFused(fused));
        assertEquals("ring", FusedRelic.slot(fused));
        assertEquals(60, RenaissanceStore.getPoints(p));
        assertEquals(1, menu.item(2).m_41613_(), "one catalyst used");

        // Takes the fused ring out of slot 3, opens the separate tab and puts it back from hotbar
        // slot 42; separating costs 20 points and returns both parts in slots 5 and 6.
        run("slot 3", "click 212 22", "slot 42", "tick 1", "click 281 110", "tick 60");
        assertTrue(menu.item(5).m_150930_(Items.f_42616_) && menu.item(6).m_150930_(Items.f_151049_), "both come back whole");
        assertEquals(40, RenaissanceStore.getPoints(p));
    }

    @Test
    void aFusedRelicInItsSlotAddsBothArmoursAndShowsItsPartsInTheHiddenSlot() {
        ServerPlayer p = TestHost.host().player;
        ItemStack fused = FusedRelic.create(ModItems.FUSED_RELIC.get(),
                new ItemStack(Items.f_42616_), new ItemStack(Items.f_151049_), "ring");
        List<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> held = new ArrayList<>();
        CuriosApi.getCuriosInventory(p).ifPresent(held::add);
        var curios = held.get(0);
        // Putting the fused ring straight into the ring slot must fill the first two places of the
        // hidden slot with copies of its parts, in order.
        curios.getStacksHandler("ring").get().getStacks().setStackInSlot(0, fused);
        var hidden = curios.getStacksHandler(FusionCurios.PHANTOM).get().getStacks();
        assertTrue(hidden.getStackInSlot(0).m_150930_(Items.f_42616_) && hidden.getStackInSlot(1).m_150930_(Items.f_151049_));

        // In the ring slot the fused relic yields a single armour modifier of 5, the parts' 2 + 3.
        var inRing = CuriosApi.getAttributeModifiers(new SlotContext("ring", p, 0, false, true), UUID.randomUUID(), fused);
        assertEquals(List.of(5.0), inRing.get(Attributes.f_22284_).stream().map(AttributeModifier::m_22218_).toList());
        var inHidden = CuriosApi.getAttributeModifiers(new SlotContext(FusionCurios.PHANTOM, p, 0, false, true), UUID.randomUUID(),
                hidden.getStackInSlot(0));
        assertTrue(inHidden.isEmpty(), "the hidden copies add nothing");

        // Emptying the ring slot must clear the hidden copies as well.
        curios.getStacksHandler("ring").get().getStacks().setStackInSlot(0, ItemStack.f_41583_);
        assertTrue(hidden.getStackInSlot(0).m_41619_(), "taken off, the parts leave the hidden slot");
    }

    @Test
    void aFusedPairOfRingsUsedInHandIsWornInTheRingSlotsButNeverInTheNecklace() {
        ServerPlayer p = TestHost.host().player;
        List<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> held = new ArrayList<>();
        CuriosApi.getCuriosInventory(p).ifPresent(held::add);
        var rings = held.get(0).getStacksHandler("ring").get().getStacks();
        var necklace = held.get(0).getStacksHandler("necklace").get().getStacks();
        necklace.setStackInSlot(0, ItemStack.f_41583_);  // free, whatever another test wore there
        ItemStack fused = FusedRelic.create(ModItems.FUSED_RELIC.get(),
                new ItemStack(Items.f_42616_), new ItemStack(Items.f_151049_), "ring");
        // Two ring slots take two; the third finds only the necklace, charm, belt and head free.
        for (String answer : List.of("cancelled, SUCCESS", "cancelled, SUCCESS", "PASS")) {
            // Each use gets its own copy, so the ring worn by one use is not the stack held for
            // the next.
            p.m_21008_(InteractionHand.MAIN_HAND, fused.m_41777_());
            assertEquals(List.of("[host] use: " + answer), run("use"));
        }
        run("tick 20");
        assertTrue(FusedRelic.isFused(rings.getStackInSlot(0)) && FusedRelic.isFused(rings.getStackInSlot(1)));
        // Each of the two worn fused rings adds one to the level of the part they share, giving 2.
        assertEquals(2, RelicEffects.level(p, Items.f_42616_), "both worn rings count their parts");
        assertTrue(FusedRelic.isFused(p.m_21205_()) && necklace.getStackInSlot(0).m_41619_(), "refused in the necklace");
        // Both ring slots are emptied so the shared player starts the next test with free rings.
        rings.setStackInSlot(0, ItemStack.f_41583_);
        rings.setStackInSlot(1, ItemStack.f_41583_);
    }
}

/*
 * Declares a deferred register of menu types with one entry per mod screen. Each type is built by
 * IForgeMenuType.create from a menu's fromNetwork factory, which rebuilds the menu on the client
 * from the extra buffer the server wrote when it opened the screen.
 */
package com.torlavel.registry;

import com.torlavel.TorlaVelMod;
import com.torlavel.fusion.FusionAstrolabeMenu;
import com.torlavel.horde.conquest.ConquestNookMenu;
import com.torlavel.horde.kingdom.GleanerMenu;
import com.torlavel.shrine.SeraphShrineMenu;
import com.torlavel.warforge.WarForgeMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Types de menus du mod ; côté client chacun se rebâtit depuis les données envoyées à l'ouverture. */
public final class ModMenus {

    /**
     * Entries exist only once MENUS is attached to the mod event bus; calling get() on any field
     * before then fails.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, TorlaVelMod.MODID);

    /**
     * The full shrine and the mini shrine both use this type: fromNetwork receives only a position
     * from the first, and a position followed by a camp byte from the second.
     */
    public static final RegistryObject<MenuType<SeraphShrineMenu>> SERAPH_SHRINE = MENUS.register("seraph_shrine",
            () -> IForgeMenuType.create(SeraphShrineMenu::fromNetwork));

    public static final RegistryObject<MenuType<GleanerMenu>> GLEANER = MENUS.register("gleaner",
            () -> IForgeMenuType.create(GleanerMenu::fromNetwork));

    public static final RegistryObject<MenuType<ConquestNookMenu>> CONQUEST_NOOK = MENUS.register("conquest_nook",
            () -> IForgeMenuType.create(ConquestNookMenu::fromNetwork));

    public static final RegistryObject<MenuType<FusionAstrolabeMenu>> FUSION_ASTROLABE = MENUS.register("fusion_astrolabe",
            () -> IForgeMenuType.create(FusionAstrolabeMenu::fromNetwork));

    public static final RegistryObject<MenuType<WarForgeMenu>> WAR_FORGE = MENUS.register("war_forge",
            () -> IForgeMenuType.create(WarForgeMenu::fromNetwork));

    private ModMenus() {}
}

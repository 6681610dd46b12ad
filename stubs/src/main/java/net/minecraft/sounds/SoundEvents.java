// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.sounds;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The game's sounds the mod plays. No name table here: a sound is named after its field, except the
 * few that already had a name. Those the mod takes as holders are holders.
 */
public final class SoundEvents {
    private static final ResourceKey<Registry<SoundEvent>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("sound_event"));

    public static final SoundEvent f_11781_ = SoundEvent.m_262824_(new ResourceLocation("item.bucket.fill"));
    public static final SoundEvent f_11783_ = SoundEvent.m_262824_(new ResourceLocation("item.bucket.fill_lava"));
    public static final SoundEvent f_11667_ = sound("f_11667_");
    public static final SoundEvent f_11668_ = sound("f_11668_");
    public static final SoundEvent f_11669_ = sound("f_11669_");
    public static final SoundEvent f_11671_ = sound("f_11671_");
    public static final SoundEvent f_11676_ = sound("f_11676_");
    public static final SoundEvent f_11677_ = sound("f_11677_");
    public static final SoundEvent f_11678_ = sound("f_11678_");
    public static final SoundEvent f_11679_ = sound("f_11679_");
    public static final SoundEvent f_11687_ = sound("f_11687_");
    public static final Holder.Reference<SoundEvent> f_11689_ = holder("f_11689_");
    public static final SoundEvent f_11699_ = sound("f_11699_");
    public static final SoundEvent f_11700_ = sound("f_11700_");
    public static final SoundEvent f_11705_ = sound("f_11705_");
    public static final SoundEvent f_11713_ = sound("f_11713_");
    public static final SoundEvent f_11726_ = sound("f_11726_");
    public static final SoundEvent f_11727_ = sound("f_11727_");
    public static final SoundEvent f_11729_ = sound("f_11729_");
    public static final SoundEvent f_11736_ = sound("f_11736_");
    public static final SoundEvent f_11737_ = sound("f_11737_");
    public static final SoundEvent f_11738_ = sound("f_11738_");
    public static final SoundEvent f_11739_ = sound("f_11739_");
    public static final SoundEvent f_11743_ = sound("f_11743_");
    public static final SoundEvent f_11744_ = sound("f_11744_");
    public static final SoundEvent f_11745_ = sound("f_11745_");
    public static final SoundEvent f_11746_ = sound("f_11746_");
    public static final SoundEvent f_11747_ = sound("f_11747_");
    public static final SoundEvent f_11748_ = sound("f_11748_");
    public static final SoundEvent f_11749_ = sound("f_11749_");
    public static final SoundEvent f_11769_ = sound("f_11769_");
    public static final SoundEvent f_11772_ = sound("f_11772_");
    public static final SoundEvent f_11794_ = sound("f_11794_");
    public static final SoundEvent f_11797_ = sound("f_11797_");
    public static final SoundEvent f_11798_ = sound("f_11798_");
    public static final SoundEvent f_11816_ = sound("f_11816_");
    public static final SoundEvent f_11841_ = sound("f_11841_");
    public static final SoundEvent f_11847_ = sound("f_11847_");
    public static final Holder.Reference<SoundEvent> f_11848_ = holder("f_11848_");
    public static final SoundEvent f_11852_ = sound("f_11852_");
    public static final SoundEvent f_11853_ = sound("f_11853_");
    public static final SoundEvent f_11854_ = sound("f_11854_");
    public static final SoundEvent f_11855_ = sound("f_11855_");
    public static final SoundEvent f_11859_ = sound("f_11859_");
    public static final SoundEvent f_11860_ = sound("f_11860_");
    public static final SoundEvent f_11862_ = sound("f_11862_");
    public static final SoundEvent f_11868_ = sound("f_11868_");
    public static final SoundEvent f_11871_ = sound("f_11871_");
    public static final SoundEvent f_11874_ = sound("f_11874_");
    public static final SoundEvent f_11886_ = sound("f_11886_");
    public static final SoundEvent f_11887_ = sound("f_11887_");
    public static final SoundEvent f_11889_ = sound("f_11889_");
    public static final SoundEvent f_11891_ = sound("f_11891_");
    public static final SoundEvent f_11893_ = sound("f_11893_");
    public static final SoundEvent f_11894_ = sound("f_11894_");
    public static final SoundEvent f_11911_ = sound("f_11911_");
    public static final SoundEvent f_11912_ = sound("f_11912_");
    public static final SoundEvent f_11913_ = sound("f_11913_");
    public static final SoundEvent f_11928_ = sound("f_11928_");
    public static final SoundEvent f_11934_ = sound("f_11934_");
    public static final SoundEvent f_11937_ = sound("f_11937_");
    public static final SoundEvent f_11942_ = sound("f_11942_");
    public static final SoundEvent f_11983_ = sound("f_11983_");
    public static final SoundEvent f_11993_ = sound("f_11993_");
    public static final SoundEvent f_11998_ = sound("f_11998_");
    public static final SoundEvent f_12008_ = sound("f_12008_");
    public static final SoundEvent f_12010_ = sound("f_12010_");
    public static final SoundEvent f_12011_ = sound("f_12011_");
    public static final SoundEvent f_12012_ = sound("f_12012_");
    public static final SoundEvent f_12018_ = sound("f_12018_");
    public static final SoundEvent f_12019_ = sound("f_12019_");
    public static final SoundEvent f_12028_ = sound("f_12028_");
    public static final SoundEvent f_12031_ = sound("f_12031_");
    public static final SoundEvent f_12043_ = sound("f_12043_");
    public static final SoundEvent f_12049_ = sound("f_12049_");
    public static final SoundEvent f_12052_ = sound("f_12052_");
    public static final SoundEvent f_12054_ = sound("f_12054_");
    public static final SoundEvent f_12055_ = sound("f_12055_");
    public static final SoundEvent f_12056_ = sound("f_12056_");
    public static final SoundEvent f_12057_ = sound("f_12057_");
    public static final SoundEvent f_12059_ = sound("f_12059_");
    public static final SoundEvent f_12090_ = sound("f_12090_");
    public static final SoundEvent f_12107_ = sound("f_12107_");
    public static final Holder.Reference<SoundEvent> f_12150_ = holder("f_12150_");
    public static final Holder.Reference<SoundEvent> f_12151_ = holder("f_12151_");
    public static final Holder.Reference<SoundEvent> f_12154_ = holder("f_12154_");
    public static final Holder.Reference<SoundEvent> f_12156_ = holder("f_12156_");
    public static final Holder.Reference<SoundEvent> f_12157_ = holder("f_12157_");
    public static final Holder.Reference<SoundEvent> f_12210_ = holder("f_12210_");
    public static final Holder.Reference<SoundEvent> f_12215_ = holder("f_12215_");
    public static final SoundEvent f_12230_ = sound("f_12230_");
    public static final SoundEvent f_12274_ = sound("f_12274_");
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12286_ = sound("f_12286_");
    public static final SoundEvent f_12287_ = sound("f_12287_");
    public static final SoundEvent f_12288_ = sound("f_12288_");
    public static final SoundEvent f_12311_ = sound("f_12311_");
    public static final SoundEvent f_12312_ = sound("f_12312_");
    public static final SoundEvent f_12321_ = sound("f_12321_");
    public static final SoundEvent f_12331_ = sound("f_12331_");
    public static final Holder.Reference<SoundEvent> f_12355_ = holder("f_12355_");
    public static final SoundEvent f_12360_ = sound("f_12360_");
    public static final SoundEvent f_12363_ = sound("f_12363_");
    public static final SoundEvent f_12376_ = sound("f_12376_");
    public static final SoundEvent f_12404_ = sound("f_12404_");
    public static final SoundEvent f_12406_ = sound("f_12406_");
    public static final SoundEvent f_12419_ = sound("f_12419_");
    public static final SoundEvent f_12423_ = sound("f_12423_");
    public static final SoundEvent f_12432_ = sound("f_12432_");
    public static final SoundEvent f_12435_ = sound("f_12435_");
    public static final SoundEvent f_12442_ = sound("f_12442_");
    public static final SoundEvent f_12443_ = sound("f_12443_");
    public static final SoundEvent f_12445_ = sound("f_12445_");
    public static final SoundEvent f_12447_ = sound("f_12447_");
    public static final SoundEvent f_12450_ = sound("f_12450_");
    public static final Holder.Reference<SoundEvent> f_12490_ = holder("f_12490_");
    public static final SoundEvent f_12496_ = sound("f_12496_");
    public static final SoundEvent f_12504_ = sound("f_12504_");
    public static final SoundEvent f_12507_ = sound("f_12507_");
    public static final SoundEvent f_12512_ = sound("f_12512_");
    public static final SoundEvent f_12513_ = sound("f_12513_");
    public static final SoundEvent f_12538_ = sound("f_12538_");
    public static final SoundEvent f_12554_ = sound("f_12554_");
    public static final SoundEvent f_12555_ = sound("f_12555_");
    public static final SoundEvent f_12556_ = sound("f_12556_");
    public static final SoundEvent f_12563_ = sound("f_12563_");
    public static final SoundEvent f_12598_ = sound("f_12598_");
    public static final SoundEvent f_12601_ = sound("f_12601_");
    public static final SoundEvent f_12630_ = sound("f_12630_");
    public static final SoundEvent f_12634_ = sound("f_12634_");
    public static final SoundEvent f_12644_ = sound("f_12644_");
    public static final SoundEvent f_144050_ = sound("f_144050_");
    public static final SoundEvent f_144053_ = sound("f_144053_");
    public static final SoundEvent f_144058_ = sound("f_144058_");
    public static final SoundEvent f_144096_ = sound("f_144096_");
    public static final SoundEvent f_144098_ = sound("f_144098_");
    public static final SoundEvent f_144106_ = sound("f_144106_");
    public static final SoundEvent f_144108_ = sound("f_144108_");
    public static final SoundEvent f_144206_ = sound("f_144206_");
    public static final SoundEvent f_144242_ = sound("f_144242_");
    public static final SoundEvent f_144243_ = sound("f_144243_");
    public static final SoundEvent f_144245_ = sound("f_144245_");
    public static final SoundEvent f_184215_ = sound("f_184215_");
    public static final Holder.Reference<SoundEvent> f_184222_ = holder("f_184222_");
    public static final Holder.Reference<SoundEvent> f_184223_ = holder("f_184223_");
    public static final Holder.Reference<SoundEvent> f_184224_ = holder("f_184224_");
    public static final SoundEvent f_215676_ = sound("f_215676_");
    public static final Holder.Reference<SoundEvent> f_215729_ = holder("f_215729_");
    public static final SoundEvent f_215750_ = sound("f_215750_");
    public static final SoundEvent f_215762_ = sound("f_215762_");
    public static final SoundEvent f_215769_ = sound("f_215769_");
    public static final SoundEvent f_215771_ = sound("f_215771_");
    public static final SoundEvent f_215780_ = sound("f_215780_");
    public static final SoundEvent f_215781_ = sound("f_215781_");
    public static final Holder.Reference<SoundEvent> f_271257_ = holder("f_271257_");
    public static final SoundEvent f_271369_ = sound("f_271369_");
    public static final SoundEvent f_276532_ = sound("f_276532_");
    public static final Holder.Reference<SoundEvent> f_283840_ = holder("f_283840_");
    /** A list of sounds the mod picks from by index. */
    public static final List<Holder.Reference<SoundEvent>> f_215702_ = List.of(
            holder("f_215702_.0"), holder("f_215702_.1"), holder("f_215702_.2"), holder("f_215702_.3"),
            holder("f_215702_.4"), holder("f_215702_.5"), holder("f_215702_.6"), holder("f_215702_.7"));

    private SoundEvents() {
    }

    private static SoundEvent sound(String name) {
        // A sound made here goes into no registry. In Minecraft, each of these sounds is
        // registered in the built-in sound event registry when the class loads.
        return SoundEvent.m_262824_(new ResourceLocation(name));
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        ResourceLocation id = new ResourceLocation(name);
        // The holder is built already bound to its key and value, and no registry lists it.
        // Minecraft gets these holders by registering each sound in the built-in sound event
        // registry, so there the holder's owner is that registry.
        return new Holder.Reference<>(REGISTRY, ResourceKey.m_135785_(REGISTRY, id), SoundEvent.m_262824_(id));
    }
}

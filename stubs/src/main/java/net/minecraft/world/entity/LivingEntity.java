// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Multimap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * A living entity: attributes (max health...), health, effects, equipment, and the way hits,
 * healing and death go, posting Forge's living events on MinecraftForge.EVENT_BUS.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<LivingEntity> brain = new Brain<>();
    private float health;
    private float absorption;
    private boolean dead;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    private int useTicks;
    public float f_20883_;
    public boolean f_20911_;
    public int f_20916_;
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        Map<Attribute, Double> base = new LinkedHashMap<>(defaultsOf(this).m_22265_().values());
        base.putAll(DefaultAttributes.of(type));
        base.forEach((a, value) -> attributes.put(a, new AttributeInstance(a, value)));
        this.health = m_21233_();
    }

    /** The attributes every entity of this kind has (the type's own ones are laid over them). */
    private static AttributeSupplier.Builder defaultsOf(LivingEntity e) {
        if (e instanceof Player) return Player.m_36340_();
        if (e instanceof net.minecraft.world.entity.monster.Monster) return net.minecraft.world.entity.monster.Monster.m_33035_();
        if (e instanceof Mob) return Mob.m_21552_();
        return m_21183_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return new AttributeSupplier.Builder().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ─── attributes ───

    /** The entity's instance of an attribute, or null when its type does not have it. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** An attribute's value with its modifiers; its default when the entity lacks it. */
    public double m_21133_(Attribute attribute) {
        AttributeInstance a = attributes.get(attribute);
        return a != null ? a.m_22135_() : attribute.m_22082_();
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }


    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    // ─── health ───

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float value) {
        health = Math.max(0f, Math.min(m_21233_(), value));
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float value) {
        absorption = Math.max(0f, value);
    }

    public boolean m_21224_() {
        return health <= 0f;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0f;
    }

    /** Heals, after LivingHealEvent (which may change the amount or cancel it). */
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        float heal = event.getAmount();
        if (heal <= 0f || health <= 0f) return;
        m_21153_(health + heal);
    }

    public LivingEntity m_21188_() {
        // Minecraft forgets the last attacker once it dies or after 100 ticks without a new hit,
        // but this stub keeps it until another living entity hits.
        return lastHurtByMob;
    }

    // ─── hits ───

    /**
     * A hit: LivingAttackEvent (cancel: no hit), then, within the 10 ticks after a hit, only what
     * exceeds the last one; LivingHurtEvent (amount, cancel), armor and resistance, absorption,
     * LivingDamageEvent (amount, cancel), health; at 0 health the entity dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Minecraft's hit also handles shield blocking, knockback from the attacker, hurt sounds
        // and the totem of undying. This stub does none of these, so reaching 0 health goes
        // straight to death.
        if (m_6673_(source) || m_9236_() == null || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        boolean fresh;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
            fresh = true;
        }
        Entity cause = source.m_7639_();
        if (cause instanceof LivingEntity le && cause != this) {
            lastHurtByMob = le;
            if (le instanceof Player p) lastHurtByPlayer = p;
        }
        if (fresh) f_19864_ = true;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** The hit once it lands: Forge's hurt and damage events around armor, resistance and absorption. */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0f) return;
        // Minecraft's armor step also weighs armor toughness against the damage, wears the armor
        // down and applies protection enchantments. Its resistance is skipped by its own damage
        // tags rather than together with armor. This stub does none of this.
        boolean bypass = source.m_269533_(DamageTypeTags.f_268738_);
        if (!bypass) {
            // Each armor point takes 4 % off, at most 80 %.
            amount *= 1f - Math.min(20f, (float) m_21133_(Attributes.f_22284_)) / 25f;
            MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
            if (resistance != null) amount = Math.max(0f, amount * (1f - 0.2f * (resistance.m_19564_() + 1)));
        }
        float afterAbsorption = Math.max(amount - absorption, 0f);
        m_7911_(absorption - (amount - afterAbsorption));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        float dealt = damage.getAmount();
        if (dealt != 0f) m_21153_(health - dealt);
    }

    /**
     * Death: LivingDeathEvent (cancel: it lives on), the drops and experience (LivingDropsEvent,
     * LivingExperienceDropEvent), then the entity leaves its level (a player stays, dead).
     */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        dead = true;
        if (health > 0f) health = 0f;
        List<ItemEntity> drops = new ArrayList<>();
        m_7472_(source, drops);
        Entity cause = source.m_7639_();
        Player killer = cause instanceof Player p ? p : lastHurtByPlayer;
        // In Forge, the looting level passed here comes from the killer's weapon, but this stub
        // always passes 0.
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, killer != null))) {
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
        }
        int xp = m_213860_();
        if (killer != null && xp > 0) {
            LivingExperienceDropEvent event = new LivingExperienceDropEvent(this, killer, xp);
            if (!MinecraftForge.EVENT_BUS.post(event) && event.getDroppedExperience() > 0) {
                m_9236_().m_7967_(new ExperienceOrb(m_9236_(), m_20185_(), m_20186_(), m_20189_(), event.getDroppedExperience()));
            }
        }
        // Minecraft keeps a dead mob in its level for about 20 ticks of death animation before
        // removing it, but this stub removes it at once.
        if (!(this instanceof Player)) m_142687_(RemovalReason.KILLED);
    }

    /** The items the entity drops when it dies (a mob: what it wears, by its drop chances). */
    protected void m_7472_(DamageSource source, List<ItemEntity> drops) {
    }

    /** The experience the entity gives when a player kills it. */
    public int m_213860_() {
        return 0;
    }


    /** A push away from (x, z), weakened by knockback resistance. */
    public void m_147240_(double strength, double x, double z) {
        // Forge posts LivingKnockBackEvent first, which may cancel the push or change its
        // strength, but this stub posts no such event.
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0) return;
        f_19812_ = true;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) return;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_20334_(v.f_82479_ / 2.0 - x / len * strength, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_,
                v.f_82481_ / 2.0 - z / len * strength);
    }

    public void m_5618_(float rot) {
        f_20883_ = rot;
    }

    /**
     * Tries a place: down from it to the first block to stand on (within the level), and there only
     * if the entity fits. Moves there and says so, or stays.
     */
    public boolean m_20984_(double x, double y, double z, boolean broadcast) {
        // This stub ignores the broadcast flag and does not check for liquid. Minecraft refuses a
        // spot that holds liquid, and with the flag set it shows teleport particles.
        Level level = m_9236_();
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        while (pos.m_123342_() > level.m_141937_() && level.m_8055_(pos.m_7495_()).m_60795_()) pos = pos.m_7495_();
        if (pos.m_123342_() <= level.m_141937_()) return false;
        double ty = pos.m_123342_();
        double w = m_20205_() / 2.0;
        if (!level.m_45772_(new net.minecraft.world.phys.AABB(x - w, ty, z - w, x + w, ty + m_20206_(), z + w))) return false;
        m_6021_(x, ty, z);
        return true;
    }

    public boolean m_142582_(Entity other) {
        // Minecraft traces a ray for blocks in between, within a distance limit, but this stub
        // only checks that both entities are in the same level.
        return other.m_9236_() == m_9236_();
    }

    protected SoundEvent m_7975_(DamageSource source) {
        // Minecraft returns the generic hurt sound here and the generic death sound below, but
        // both are null in this stub.
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    public float m_6100_() {
        // Minecraft randomizes the voice pitch around 1, and sets it higher for babies, but this
        // stub always gives 1.
        return 1.0f;
    }

    // ─── effects ───

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    /**
     * Adds an effect; one already there is replaced only by a stronger one, or an equal one that
     * lasts longer. Its attribute modifiers apply while it lasts.
     */
    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = effects.get(instance.m_19544_());
        if (old != null && (instance.m_19564_() < old.m_19564_()
                || instance.m_19564_() == old.m_19564_() && instance.m_19557_() <= old.m_19557_())) {
            return false;
        }
        if (old != null) m_21195_(old.m_19544_());
        MobEffect effect = instance.m_19544_();
        effects.put(effect, instance);
        effect.m_19485_().forEach((attribute, modifier) -> {
            AttributeInstance a = m_21051_(attribute);
            if (a != null) {
                a.m_22120_(modifier.m_22209_());
                a.m_22125_(new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(),
                        modifier.m_22218_() * (instance.m_19564_() + 1), modifier.m_22217_()));
            }
        });
        // In Minecraft 1.20.1 the absorption effect adds 4 per level on top of the current
        // absorption, but this stub only raises absorption to at least that amount.
        if (effect == MobEffects.f_19617_) m_7911_(Math.max(absorption, 4f * (instance.m_19564_() + 1)));
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed == null) return false;
        effect.m_19485_().forEach((attribute, modifier) -> {
            AttributeInstance a = m_21051_(attribute);
            if (a != null) a.m_22120_(modifier.m_22209_());
        });
        if (effect == MobEffects.f_19617_) m_7911_(absorption - 4f * (removed.m_19564_() + 1));
        return true;
    }

    public boolean m_21219_() {
        if (effects.isEmpty()) return false;
        for (MobEffect e : List.copyOf(effects.keySet())) m_21195_(e);
        return true;
    }

    // ─── equipment and hands ───

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_6674_(InteractionHand hand) {
        f_20911_ = true;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || !useItem.m_41619_()) return;
        int duration = stack.m_41720_().m_8105_(stack);
        // Forge lets the start event change the use duration, but this stub ignores any new
        // duration set on the event.
        if (MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, duration))) return;
        useItem = stack;
        useHand = hand;
        useTicks = duration;
    }

    /** The item in use runs its duration down; at the end its finish-using result takes the hand. */
    private void tickUsing() {
        if (useItem.m_41619_()) return;
        if (m_21120_(useHand) != useItem) {
            m_5810_();
            return;
        }
        // Forge posts LivingEntityUseItemEvent.Tick on each tick of use, but this stub does not.
        if (--useTicks != 0) return;
        ItemStack used = useItem;
        m_5810_();
        var finish = new LivingEntityUseItemEvent.Finish(this, used, 0, used);
        finish.setResultStack(used.m_41720_().m_5922_(used, m_9236_(), this));
        MinecraftForge.EVENT_BUS.post(finish);
        m_21008_(useHand, finish.getResultStack());
    }

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
    }

    /**
     * Looks for equipment that changed since last tick: the old stack's attribute modifiers leave,
     * the new one's apply, and LivingEquipmentChangeEvent is posted.
     */
    private void detectEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = m_6844_(slot);
            if (ItemStack.m_41728_(before, now)) continue;
            if (!before.m_41619_()) applyModifiers(before.m_41638_(slot), false);
            if (!now.m_41619_()) applyModifiers(now.m_41638_(slot), true);
            lastEquipment.put(slot, now.m_41777_());
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
        }
    }

    private void applyModifiers(Multimap<Attribute, AttributeModifier> mods, boolean add) {
        mods.forEach((attribute, modifier) -> {
            AttributeInstance a = m_21051_(attribute);
            if (a == null) return;
            a.m_22120_(modifier.m_22209_());
            if (add) a.m_22125_(modifier);
        });
    }

    // ─── ticking ───

    /**
     * A living tick: LivingTickEvent (cancel: nothing more), equipment changes, effects (which act
     * on their ticks and run down), then {@link #m_8107_}.
     */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (m_9236_() != null && !m_9236_().f_46443_) detectEquipmentChanges();
        for (MobEffectInstance e : List.copyOf(effects.values())) {
            if (e.m_19544_().m_6584_(e.m_19557_(), e.m_19564_())) e.m_19544_().m_6742_(this, e.m_19564_());
            if (!e.tickDown()) m_21195_(e.m_19544_());
        }
        if (f_20916_ > 0) f_20916_--;
        tickUsing();
        m_8107_();
        if (m_21224_() && !(this instanceof Player)) f_20919_++;
    }

    /** What the entity does each tick (no AI or movement here). */
    public void m_8107_() {
    }

    // ─── saving ───

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        if (!effects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : effects.values()) list.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("active_effects", list);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        absorption = tag.m_128457_("AbsorptionAmount");
        ListTag list = tag.m_128437_("active_effects", Tag.f_178203_);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
            if (e != null) m_7292_(e);
        }
    }

}

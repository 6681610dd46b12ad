// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** A player: profile, inventory (which holds hands and armor), abilities, hunger, experience, menus. */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    private int attackStrengthTicker;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    /** A player's attributes: a living entity's, with a 1-point fist, attack speed, luck and reach. */
    public static AttributeSupplier.Builder m_36340_() {
        AttributeSupplier.Builder b = LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
        if (ForgeMod.ENTITY_REACH.isPresent()) b.m_22266_(ForgeMod.ENTITY_REACH.get());
        return b;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    /** The player's name as shown, after Forge's NameFormat event. */
    @Override
    public Component m_5446_() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        return event.getDisplayname();
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public abstract boolean m_7500_();

    // ─── hands and armor live in the inventory ───

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, s);
            case OFFHAND -> inventory.f_35976_.set(0, s);
            default -> inventory.f_35975_.set(slot.m_20749_(), s);
        }
    }

    /** Throws a stack from the player's eyes; null when there is nothing to throw. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        m_9236_().m_7967_(item);
        return item;
    }

    /** The ammunition a weapon would shoot: the hands first, then the inventory. */
    public ItemStack m_6298_(ItemStack weapon) {
        if (!(weapon.m_41720_() instanceof ProjectileWeaponItem pw)) return ItemStack.f_41583_;
        for (ItemStack s : new ItemStack[] {m_21206_(), m_21205_()}) {
            if (pw.m_6437_().test(s)) return s;
        }
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (pw.m_6437_().test(s)) return s;
        }
        return ItemStack.f_41583_;
    }

    public boolean m_36298_(BlockState state) {
        return !state.m_60834_() || m_21205_().m_41735_(state);
    }

    // ─── hunger, attacks, experience ───

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_) foodData.m_38703_(exhaustion);
    }

    public boolean m_36391_(boolean ignoreHunger) {
        return abilities.f_35934_ || ignoreHunger || foodData.m_38721_();
    }

    /** How charged the next hit is, from 0 to 1, by the ticks since the last one and the attack speed. */
    public float m_36403_(float partialTick) {
        float delay = (float) (20.0 / m_21133_(Attributes.f_22283_));
        return Math.max(0f, Math.min(1f, (attackStrengthTicker + partialTick) / delay));
    }

    /** Points needed to go from the current level to the next. */
    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    public void m_6756_(int points) {
        f_36080_ += (float) points / m_36323_();
        f_36079_ = Math.max(0, f_36079_ + points);
        while (f_36080_ < 0f) {
            float f = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                f_36078_--;
                f_36080_ = 1f + f / m_36323_();
            } else {
                f_36078_ = 0;
                f_36080_ = 0f;
            }
        }
        while (f_36080_ >= 1f) {
            f_36080_ = (f_36080_ - 1f) * m_36323_();
            f_36078_++;
            f_36080_ /= m_36323_();
        }
    }

    /** Counts a statistic; no statistics are kept here. */
    public void m_36246_(Stat<?> stat) {
    }

    /** The pick-up animation of an item; nothing to show here. */
    public void m_7938_(Entity item, int count) {
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    /** Forge's player tick: START, the living tick (held stacks, hunger, cooldowns, attack charge, open menu sync), END. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        inventory.m_36068_();
        attackStrengthTicker++;
        cooldowns.m_41518_();
        if (!m_9236_().f_46443_ && m_6084_()) foodData.m_38710_(this);
        // Items lying within reach (the box grown 1 block sideways, half a block up and down) are touched.
        if (!m_9236_().f_46443_ && m_6084_() && !m_5833_())
            for (ItemEntity item : m_9236_().m_45976_(ItemEntity.class, m_20191_().m_82377_(1.0, 0.5, 1.0))) item.m_6123_(this);
        // The server sends the open container's changes every tick.
        if (!m_9236_().f_46443_ && f_36096_ != f_36095_) f_36096_.m_38946_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** A chat line for this player. */
    public abstract void m_213846_(Component message);

    /** A line in chat, or above the hotbar when actionBar is set. */
    public abstract void m_5661_(Component message, boolean actionBar);
}

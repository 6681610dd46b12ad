package com.torlavel.entity;

import com.torlavel.horde.chaos.GisementManager;
import com.torlavel.i18n.WSLang;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.Level;

/**
 * Un gisement (filon de minerai) ou un arbre à abattre : immobile, il ne perd qu'un point de vie
 * par coup d'un joueur, et seulement avec un outil du palier requis. Sa taille (0..2) règle les
 * coups à donner ({@link #HIT_MULT}) et le butin ({@link #LOOT_MULT}) ; la liste de ses blocs,
 * son style et sa taille sont envoyés au client pour le dessin.
 */
public class GisementEntity extends Mob {

    /** Coups à donner selon la taille, en multiple d'un gisement normal. */
    public static final double[] HIT_MULT = {1.0, 1.5, 2.2};
    /** Butin selon la taille, en multiple d'un gisement normal. */
    public static final double[] LOOT_MULT = {1.0, 1.6, 2.4};

    private static final EntityDataAccessor<String> BLOCKS =
            SynchedEntityData.m_135353_(GisementEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> TREE =
            SynchedEntityData.m_135353_(GisementEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.m_135353_(GisementEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SIZE =
            SynchedEntityData.m_135353_(GisementEntity.class, EntityDataSerializers.f_135028_);

    /** Palier d'outil requis (0 = à mains nues). */
    private int tier;

    public GisementEntity(EntityType<? extends GisementEntity> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(BLOCKS, "minecraft:stone");
        this.f_19804_.m_135372_(TREE, false);
        this.f_19804_.m_135372_(STYLE, 0);
        this.f_19804_.m_135372_(SIZE, 0);
    }

    /** Blocs (liste d'ids séparés par des virgules ; arbres : {@code bois|feuilles|fruits}) et palier requis. */
    public void setup(String csv, int tier) {
        this.f_19804_.m_135381_(BLOCKS, csv == null || csv.isBlank() ? "minecraft:stone" : csv);
        this.tier = Math.max(0, tier);
    }

    public String getBlocksCsv() { return this.f_19804_.m_135370_(BLOCKS); }

    public void setTree(boolean tree) { this.f_19804_.m_135381_(TREE, tree); }

    public boolean isTree() { return this.f_19804_.m_135370_(TREE); }

    public void setStyle(int style) { this.f_19804_.m_135381_(STYLE, style); }

    public int style() { return this.f_19804_.m_135370_(STYLE); }

    public void setSize(int size) { this.f_19804_.m_135381_(SIZE, Math.max(0, Math.min(HIT_MULT.length - 1, size))); }

    public int getSize() { return this.f_19804_.m_135370_(SIZE); }

    public int tier() { return tier; }

    /** Échelle de dessin : +35 % par cran de taille. */
    public float scale() { return 1.0f + 0.35f * getSize(); }

    /** Niveau de l'outil tenu : -1 sans outil, sinon le niveau du palier (bois 0, pierre 1, fer 2…). */
    private static int toolLevel(ItemStack s) {
        return s.m_41720_() instanceof TieredItem t ? t.m_43314_().m_6604_() : -1;
    }

    /** Seul un joueur récolte, d'un point par coup, avec l'outil du palier requis. */
    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        if (this.m_9236_().f_46443_) return false;
        if (!(src.m_7639_() instanceof ServerPlayer p) || src.m_7640_() != p) return false;
        if (tier > 0 && toolLevel(p.m_21205_()) < tier - 1) {
            p.m_5661_(WSLang.c("gisement.need_tool", tier), true);
            return false;
        }
        boolean hit = super.m_6469_(src, 1.0f);
        if (hit) GisementManager.onHit(this, p);
        return hit;
    }

    @Override
    public void m_6667_(DamageSource src) {
        super.m_6667_(src);
        if (!this.m_9236_().f_46443_) GisementManager.onMined(this, src);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0) GisementManager.adopt(this);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("ws_blocks", getBlocksCsv());
        tag.m_128379_("ws_tree", isTree());
        tag.m_128405_("ws_style", style());
        tag.m_128405_("ws_size", getSize());
        tag.m_128405_("ws_tier", tier);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("ws_blocks")) this.f_19804_.m_135381_(BLOCKS, tag.m_128461_("ws_blocks"));
        setTree(tag.m_128471_("ws_tree"));
        setStyle(tag.m_128451_("ws_style"));
        setSize(tag.m_128451_("ws_size"));
        tier = tag.m_128451_("ws_tier");
    }
}

package com.torlavel.altar;

import com.torlavel.client.MonolithFx;
import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Entité de l'autel runique : preset de particules du monolithe (synchronisé aux clients) et,
 * pour le monolithe d'une arène, la référence de l'arène (id, rotation, origine) et le drapeau
 * de récompense déjà posée.
 */
public class AltarBlockEntity extends BlockEntity {

    /** Horloge client du rendu (pulsation de la lueur), avancée d'une unité par tick client. */
    public int time;

    private String particle;
    private String arenaId;
    private int arenaRot, arenaOx, arenaY0, arenaOz;
    private boolean arenaRewarded;

    public AltarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ALTAR.get(), pos, state);
    }

    /** Tick client : horloge du rendu et particules du monolithe. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, AltarBlockEntity be) {
        be.time++;
        MonolithFx.tick(level, pos, state, be);
    }

    /** Id du preset de particules (cf. {@link AltarParticles}), ou null. */
    public String particle() { return particle; }

    public void setParticle(String id) {
        this.particle = id == null || id.isEmpty() ? null : id;
        changed();
    }

    public String arenaId() { return arenaId; }
    public int arenaRot() { return arenaRot; }
    public int arenaOx() { return arenaOx; }
    public int arenaY0() { return arenaY0; }
    public int arenaOz() { return arenaOz; }

    /** Rattache l'autel à l'arène {@code id} posée avec la rotation {@code rot} (ordinal) en (ox, y0, oz). */
    public void setArena(String id, int rot, int ox, int y0, int oz) {
        this.arenaId = id;
        this.arenaRot = rot;
        this.arenaOx = ox;
        this.arenaY0 = y0;
        this.arenaOz = oz;
        changed();
    }

    public boolean arenaRewarded() { return arenaRewarded; }

    public void setArenaRewarded(boolean v) {
        this.arenaRewarded = v;
        m_6596_();
    }

    /** Marque à sauver et renvoie l'état aux clients (côté serveur). */
    private void changed() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (particle != null) tag.m_128359_("Particle", particle);
        if (arenaId != null) {
            tag.m_128359_("Arena", arenaId);
            tag.m_128405_("ArenaRot", arenaRot);
            tag.m_128405_("ArenaOx", arenaOx);
            tag.m_128405_("ArenaY0", arenaY0);
            tag.m_128405_("ArenaOz", arenaOz);
        }
        tag.m_128379_("ArenaRewarded", arenaRewarded);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        particle = tag.m_128441_("Particle") ? tag.m_128461_("Particle") : null;
        arenaId = tag.m_128441_("Arena") ? tag.m_128461_("Arena") : null;
        arenaRot = tag.m_128451_("ArenaRot");
        arenaOx = tag.m_128451_("ArenaOx");
        arenaY0 = tag.m_128451_("ArenaY0");
        arenaOz = tag.m_128451_("ArenaOz");
        arenaRewarded = tag.m_128471_("ArenaRewarded");
    }

    /** Le client reçoit le preset de particules (le reste ne sert qu'au serveur). */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag t = super.m_5995_();
        if (particle != null) t.m_128359_("Particle", particle);
        return t;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Le monolithe monte à trois blocs : boîte de rendu étendue vers le haut. */
    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_).m_82363_(0, 2, 0);
    }
}
